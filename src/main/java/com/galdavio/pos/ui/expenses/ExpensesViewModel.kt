/*
 * Holds Compose-observable state for an expenses screen and talks to the backend through
 * ApiClient.service. load fetches entries into rows. save first resolves a category through
 * categoryFor, then posts the entry and reloads the list. Both run in viewModelScope, wrap the
 * request in a busy flag, rethrow cancellation and turn any other exception into a fixed message.
 * Load failures go to error; save and category failures go to formError.
 */
package com.galdavio.pos.ui.expenses

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ExpenseEntryDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ExpensesViewModel : ViewModel() {
    /**
     * Replaced only on a successful response with a body, so a failed reload keeps the previous
     * list on screen.
     */
    var rows by mutableStateOf<List<ExpenseEntryDto>>(emptyList())
    /**
     * Set true after the first successful load and never reset here.
     */
    var loaded by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var formError by mutableStateOf<String?>(null)
    var saving by mutableStateOf(false)
    /** Success or warning line from the last save. */
    var message by mutableStateOf<String?>(null)

    fun load() {
        viewModelScope.launch {
            // Clears the previous error before the request so a stale message does not linger
            // during a retry.
            loading = true; error = null
            try {
                val res = ApiClient.service.getExpenseEntries()
                val b = res.body()
                if (res.isSuccessful && b != null) { rows = b.results; loaded = true }
                else error = res.problem()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                error = "Can't reach the server. This needs a connection."
            }
            // Reached after success and after caught exceptions, but not after cancellation, which
            // is rethrown first.
            loading = false
        }
    }

    /**
     * Find the backend category whose name or ledger name matches, or create one
     * (name = ledger name) the first time.
     */
    private suspend fun categoryFor(accountName: String, accountId: String?): String? {
        val service = ApiClient.service
        // A failed request or null body gives an empty list, so the code falls through to creating
        // a category.
        val existing = service.getExpenseCategories().body()?.results.orEmpty()
        // Match by category name or by its ledger's name, ignoring case.
        existing.firstOrNull {
            it.name.equals(accountName, true) || it.ledgerName.equals(accountName, true)
        }?.let { return it.id }
        // The ledger key is sent only when an account id exists.
        val made = service.createExpenseCategory(
            buildMap { put("name", accountName); accountId?.let { put("ledger", it) } },
        )
        // save sees null and skips posting, so formError from here is the only error shown.
        if (!made.isSuccessful) { formError = made.problem(); return null }
        // A successful response with no body also yields null, but leaves formError unset.
        return made.body()?.id
    }

    /**
     * Record a manual expense — amount, how it was paid, and the account
     * to charge it to. Creates/finds the backing category first, then posts the entry.
     */
    fun save(
        accountId: String?, accountName: String?, amount: String, mode: String,
        paidFromId: String?, paidTo: String, date: String, notes: String,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            saving = true; formError = null
            try {
                // A null account name falls back to this fixed name, which is matched or created
                // like any other.
                val catId = categoryFor(accountName ?: "Petty & miscellaneous expenses", accountId)
                if (catId != null) {
                    val service = ApiClient.service
                    val res = service.createExpenseEntry(
                        buildMap {
                            put("category", catId)
                            put("amount", amount)
                            put("payment_mode", mode)
                            put("paid_to", paidTo.trim())
                            put("expense_date", date)
                            put("notes", notes.trim())
                            accountId?.let { put("debit_ledger", it) }
                            // For CASH_DRAWER, credit_ledger is left out even when paidFromId is
                            // given.
                            if (mode != "CASH_DRAWER") {
                                paidFromId?.let { put("credit_ledger", it) }
                            }
                            DeviceBranch.counterId?.let { put("counter_id", it) }
                        },
                    )
                    if (res.isSuccessful) {
                        // A warning is used only if the body is a JsonObject whose warning field
                        // is a primitive; otherwise the default text is used.
                        val warning = (res.body() as? JsonObject)?.get("warning")
                            ?.takeIf { it.isJsonPrimitive }?.asString
                        message = warning ?: "Expense saved."
                        onDone()
                        // load starts its own coroutine, so saving becomes false without waiting
                        // for the refresh.
                        load()
                    } else formError = res.problem()
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                formError = "Can't reach the server — nothing was saved."
            }
            saving = false
        }
    }
}
