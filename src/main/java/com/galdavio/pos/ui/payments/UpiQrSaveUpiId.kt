/*
 * Sends the account's ledger id and the typed UPI id to the growth API. On success the returned
 * accounts go to onSaved. On a failed response or a caught exception, a message goes into error,
 * and busy is cleared after either path.
 */
package com.galdavio.pos.ui.payments

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.UpiAccountDto
import com.galdavio.pos.data.remote.UpiAccountsDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.i18n.Lang

internal suspend fun saveUpiId(
    account: UpiAccountDto,
    onSaved: (UpiAccountsDto) -> Unit,
    value: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = ApiClient.growth().setUpiId(
            mapOf("ledger_id" to account.ledgerId, "upi_id" to value.value),
        )
        // A successful response with a null body neither calls onSaved nor sets error, so the
        // caller sees no change.
        if (r.isSuccessful) r.body()?.let(onSaved) else error.value = r.problem()
    } catch (_: Exception) { error.value = Lang.tr("Can't reach the server.") }
    // Placed after the catch so the flag is reset on success, on a failed response and on a caught
    // exception alike.
    busy.value = false
}
