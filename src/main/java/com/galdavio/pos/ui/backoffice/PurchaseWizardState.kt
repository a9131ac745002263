package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse

object PurchaseWizardState {
    var open by mutableStateOf(false)
    var draft by mutableStateOf<PurchaseInvoiceResponse?>(null)
    // Set when the wizard opens for a goods receipt
    var receipt by mutableStateOf<GoodsReceiptDto?>(null)
    var session by mutableIntStateOf(0); private set   // bumped each time a new draft starts
    /**
     * Each call clears whichever of draft or receipt is not passed, and bumps session so state
     * keyed on it resets even when the same draft reopens.
     */
    fun start(response: PurchaseInvoiceResponse? = null, dto: GoodsReceiptDto? = null) {
        draft = response; receipt = dto; session += 1; open = true
    }
}
