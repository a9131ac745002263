/*
 * Sends a receipt or payment to the server and folds the result into the view model's state.
 * Success closes the money form, sets a notice and reloads the party; a failed response or an
 * exception only clears saving and sets an error.
 */
package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.remote.PartyMoneyRequest
import com.galdavio.pos.data.remote.neverReachedServer
import com.galdavio.pos.util.formatIndianCurrencyDecimal

import kotlinx.coroutines.flow.update

/**
 * Record a receipt or payment; on success the party is reloaded, on
 * failure the error is shown.
 */
internal suspend fun recordMoney(
    amount: String,
    mode: String,
    note: String,
    tds: String,
    chequeNo: String,
    date: String?,
    ledgerId: String?,
    billAmounts: Map<String, String>?,
    paying: Boolean,
    model: KhataViewModel,
    party: PartyDetailDto,
) {
    try {
        // A blank TDS is sent as "0", and the cheque number is trimmed.
        val req = PartyMoneyRequest(
            amount, mode, note,
            if (tds.isBlank()) "0" else tds,
            chequeNo.trim(), date,
            ledgerId = ledgerId,
            billAmounts = billAmounts,
        )
        val res = if (paying) model.api.payParty(party.id, req)
        else model.api.receiveFromParty(party.id, req)
        if (res.isSuccessful) {
            model._state.update {
                // The notice amount is parsed again from the raw text, so text that doesn't parse
                // shows as zero, e.g. "12a" becomes 0.0.
                val n = amount.toDoubleOrNull() ?: 0.0
                it.copy(
                    showMoney = false,
                    saving = false,
                    notice = if (paying)
                        "Paid ${formatIndianCurrencyDecimal(n)} to ${party.name}."
                    else
                        "Received ${formatIndianCurrencyDecimal(n)} from ${party.name}.",
                )
            }
            // The reload comes after the state update.
            model.openParty(party.id)
        } else {
            val msg = model.errorText(res.errorBody()?.string(), res.code())
            // showMoney is left as it is, so the form stays open with the error text built from
            // the body and HTTP code.
            model._state.update { it.copy(saving = false, error = msg) }
        }
    } catch (e: Exception) {
        // Any failure but one that never reached the server may come after the server saved the entry.
        model._state.update {
            it.copy(saving = false, error = if (e.neverReachedServer()) "Can't reach the server — nothing was recorded."
                else "Couldn't confirm with the server — check the party's ledger before entering it again.")
        }
    }
}
