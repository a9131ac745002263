/*
 * Holds Compose state for a pharmacy screen: the H1 register for a date range, lots expiring
 * within a window, and product substitutes. Each action goes through the inherited call helper,
 * whose success block writes the matching state field.
 */
package com.galdavio.pos.ui.pharmacy

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.ExpiryGroup
import com.galdavio.pos.data.remote.ExpiryLot
import com.galdavio.pos.data.remote.H1Register
import com.galdavio.pos.data.remote.SubstituteDto
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.ApiViewModel
import com.galdavio.pos.ui.components.inr
import java.time.LocalDate

class PharmacyViewModel : ApiViewModel() {
    var register by mutableStateOf<H1Register?>(null)
    /**
     * Both dates are ISO yyyy-MM-dd text, so the default range runs from the first of this month
     * to today.
     */
    var from by mutableStateOf(LocalDate.now().withDayOfMonth(1).toString())
    var to by mutableStateOf(LocalDate.now().toString())
    var within by mutableIntStateOf(90)
    var expiring by mutableStateOf<List<ExpiryGroup>>(emptyList())
    /**
     * Null means no search has run yet, which differs from an empty result list.
     */
    var substitutes by mutableStateOf<List<SubstituteDto>?>(null)

    fun loadRegister() = call({ h1Register(from, to) }) { register = it }
    fun loadExpiring() = call({ expiryReturns(within, DeviceBranch.id) }) { expiring = it }

    /** The H1 register for the chosen dates as CSV bytes, or null if the download fails. */
    suspend fun registerCsv(): ByteArray? = runCatching {
        api.h1RegisterCsv(from, to).body()?.bytes()
    }.getOrNull()

    /**
     * Each lot is sent with its full returnable quantity. An empty debit-note list joins to blank,
     * so the fallback message shows.
     */
    fun returnLots(lots: List<ExpiryLot>, done: () -> Unit) = call(
        { returnExpiring(mapOf(
            "branch_id" to DeviceBranch.id,
            "lots" to lots.map { mapOf(
                "bill_item_id" to it.billItemId, "quantity" to it.returnable) }
        )) },
    ) { notes ->
        message = notes.joinToString { "${it.debitNoteNumber} to ${it.supplier} (${inr(it.amount)})" }
            .ifBlank { "Nothing went back." }
        // Reloading afterwards keeps the expiring list in step with what was just returned.
        done(); loadExpiring()
    }

    fun findSubstitutes(productId: String) = call(
        { substitutes(productId, DeviceBranch.id) }
    ) { substitutes = it }
}
