/*
 * Compose view model that loads posting rules, cash accounts, payment-mode ledgers, non-party
 * ledgers, account groups and categories into observable state. Every change goes through run,
 * which sets busy, turns failures into error text and, on success, sets message and calls load
 * again so the screen refreshes. newAccount is the one exception: it creates a ledger directly and
 * appends it to ledgers without a reload. It can only find a parent group after load has filled
 * groups.
 */
package com.galdavio.pos.ui.books

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.AccountGroupDto
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CashAccountsDto
import com.galdavio.pos.data.remote.CashPlaceDto
import com.galdavio.pos.data.remote.CategoryDto
import com.galdavio.pos.data.remote.CreateLedgerRequest
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.PaymentModeChange
import com.galdavio.pos.data.remote.PaymentModeLedgerDto
import com.galdavio.pos.data.remote.PaymentModesRequest
import com.galdavio.pos.data.remote.PostingRuleDto
import com.galdavio.pos.data.remote.PostingRulesDto
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Which ledger each business act credits or debits — every rule, default and
 * cash account in one place.
 */
class AccountsUsedViewModel : ViewModel() {

    private val api: ApiService = ApiClient.service

    var data by mutableStateOf<PostingRulesDto?>(null); private set
    var cash by mutableStateOf<CashAccountsDto?>(null); private set
    var modes by mutableStateOf<List<PaymentModeLedgerDto>>(emptyList()); private set

    /** Active ledgers that are not tied to a party. */
    var ledgers by mutableStateOf<List<LedgerDto>>(emptyList()); private set
    var groups by mutableStateOf<List<AccountGroupDto>>(emptyList()); private set
    var categories by mutableStateOf<List<CategoryDto>>(emptyList()); private set

    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    /**
     * Public setter so the UI can clear the error once it has been shown.
     */
    var error by mutableStateOf<String?>(null)

    /** Confirmation for the last thing that worked. */
    var message by mutableStateOf<String?>(null)

    fun load(): Job = viewModelScope.launch {
        loading = true
        try {
            // Only the posting-rules response updates error; a failed answer from any later call
            // leaves the earlier values in place.
            api.getPostingRules().apply {
                if (isSuccessful) { data = body(); error = null } else error = problem()
            }
            api.getCashAccounts().body()?.let { cash = it }
            api.getPaymentModes().body()?.let { modes = it }
            // Unlike cash and modes, a failed ledger fetch empties the list instead of keeping the
            // old one.
            ledgers = api.getLedgers().body().orEmpty()
                .filter { it.isActive && it.partyId == null }

            // Groups and categories are fetched only while still empty.
            if (groups.isEmpty()) api.getAccountGroups().body()?.let { groups = it }
            if (categories.isEmpty()) api.getCategories().body()?.let { categories = it }
        } catch (_: Exception) {
            // An exception from any call keeps whatever earlier calls in this pass already stored.
            error = "Can't reach the server."
        } finally {
            loading = false
        }
    }

    /**
     * done runs before load is launched, and load is not awaited, so done(true) and busy = false
     * both happen before the refreshed data arrives.
     */
    private fun run(said: String, done: (Boolean) -> Unit = {}, call: suspend () -> Response<*>): Job =
        viewModelScope.launch {
            busy = true
            try {
                val res = call()
                if (res.isSuccessful) {
                    message = said; error = null; done(true); load()
                } else {
                    // A 403 gets a fixed permission message; any other failing code uses the
                    // server's problem text.
                    error = if (res.code() == 403)
                        "Only the owner, a manager or an accountant can change this."
                    else res.problem()
                    done(false)
                }
            } catch (_: Exception) { error = "Can't reach the server."; done(false) }
            finally { busy = false }
        }

    fun setDefault(role: String, label: String, ledgerId: String, done: (Boolean) -> Unit): Job =
        run("$label now goes to the chosen account.", done) {
            api.setDefaultAccount(mapOf("role" to role, "ledger_id" to ledgerId))
        }

    /**
     * Sends a one-element change list; a null ledgerId is passed through unchanged.
     */
    fun setMode(row: PaymentModeLedgerDto, ledgerId: String?): Job = run("Saved.") {
        api.updatePaymentModes(
            PaymentModesRequest(
                listOf(PaymentModeChange(row.mode, row.direction, ledgerId))
            )
        )
    }

    fun saveRule(kind: String, rate: String?, categoryId: String?, ledgerId: String, done: (Boolean) -> Unit): Job =
        run("Rule saved.", done) {
            api.savePostingRule(
                mapOf(
                    "kind" to kind,
                    "tax_rate" to rate,
                    "category_id" to categoryId,
                    "ledger_id" to ledgerId
                )
            )
        }

    /**
     * Takes no callback, so the caller learns the outcome only from message or error.
     */
    fun deleteRule(rule: PostingRuleDto): Job =
        run("Rule removed.") { api.deletePostingRule(rule.id) }

    fun setCash(place: CashPlaceDto, ledgerId: String?, newName: String?, done: (Boolean) -> Unit): Job =
        run("Cash account saved.", done) {
            api.setCashAccount(
                mapOf(
                    "branch_id" to if (place.counterId == null) place.branchId else null,
                    "counter_id" to place.counterId,
                    "ledger_id" to ledgerId,
                    "new_name" to newName?.trim()?.takeIf { it.isNotBlank() }
                )
            )
        }

    /** Creates a ledger under the top-level group for [kind]; returns it, or null when that fails. */
    suspend fun newAccount(name: String, kind: String): LedgerDto? {
        // Only a root group (parentId null) whose name equals KIND_GROUP[kind] matches. With no
        // match, or before groups has loaded, the method returns null without sending a request.
        val group = groups.firstOrNull { it.name == KIND_GROUP[kind] && it.parentId == null }
            ?: return null
        // runCatching turns a network exception into null without setting error, so only a
        // non-success response reports a problem.
        return runCatching {
            val res = api.createLedger(CreateLedgerRequest(name = name.trim(), groupId = group.id))
            if (res.isSuccessful) {
                // A successful response with no body returns null and leaves ledgers unchanged.
                res.body()?.also { ledgers = ledgers + it }
            } else {
                error = res.problem()
                null
            }
        }.getOrNull()
    }
}
