package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.EntryDto
import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.remote.PartyMoneyRequest

/**
 * Payment preview: asks the server for the ledger entries a receipt or
 * payment would produce and hands them (or the error text) to the model.
 */
internal suspend fun previewMoney(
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
        // A blank TDS is sent as "0" and the cheque number is trimmed, matching the request
        // recordMoney sends.
        val req = PartyMoneyRequest(
            amount, mode, note,
            if (tds.isBlank()) "0" else tds,
            chequeNo.trim(), date,
            ledgerId = ledgerId,
            billAmounts = billAmounts,
        )
        val res = if (paying) model.api.previewPay(party.id, req)
        else model.api.previewReceive(party.id, req)
        if (res.isSuccessful) {
            // A success with no body yields an empty entry list and no error text.
            model.preview = res.body()?.entries.orEmpty() to null
        } else {
            model.preview = emptyList<EntryDto>() to
                model.errorText(res.errorBody()?.string(), res.code())
        }
    } catch (e: Exception) {
        // Any failure before a response clears the preview entries and replaces them with this
        // message.
        model.preview = emptyList<EntryDto>() to "Can't reach the server."
    }
}
