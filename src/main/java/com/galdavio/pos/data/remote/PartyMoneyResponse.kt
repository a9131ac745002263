package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// Risposta di base: saldo post-transazione.
data class PartyMoneyResponse(
    @SerializedName("new_balance") val newBalance: Double
)
