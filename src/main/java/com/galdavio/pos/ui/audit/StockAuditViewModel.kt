/*
 * Holds Compose state for the stock-audit screens and fills it through ApiViewModel's call helper,
 * each request writing its result into one state field. load fetches the count list and, for
 * managers, branches, people and categories. openCount, record and act all work on the count held
 * in open and replace it with the copy the server returns, so the screen shows the latest state.
 * Starting a count and act also reload the list. The loss, staff and coverage reports share the
 * days window and branchId, which are read each time a report is loaded.
 */
package com.galdavio.pos.ui.audit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.AuditRule
import com.galdavio.pos.data.remote.AuditSettingsDto
import com.galdavio.pos.data.remote.AuditSuggestion
import com.galdavio.pos.data.remote.BranchFull
import com.galdavio.pos.data.remote.CategoryDto
import com.galdavio.pos.data.remote.CoverageReport
import com.galdavio.pos.data.remote.LossReport
import com.galdavio.pos.data.remote.StaffChecks
import com.galdavio.pos.data.remote.StockCountDto
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.ApiViewModel
import java.time.LocalDate

/**
 * The rule keys ticked when a count is set up. setOf keeps this listed order when iterated.
 */
val DEFAULT_RULES = setOf("due", "high_value", "top_sellers", "not_moved", "random", "negative")

/**
 * Firm side of stock audit: counts, losses, staff checks, coverage and audit settings.
 *
 * [isManager] also loads branches, people and categories, and lists counts still in progress.
 */
class StockAuditViewModel : ApiViewModel() {
    // isManager is a plain field, not Compose state, so it must be set before load or loadCounts
    // for the extra lists and the in-progress filter to apply.
    var isManager = false
    var isOwner = false

    // Counts list and selected count
    var counts by mutableStateOf<List<StockCountDto>>(emptyList())
    // Read only when loadCounts runs, so changing it has no effect until the list is loaded again.
    var showDone by mutableStateOf(false)
    var open by mutableStateOf<StockCountDto?>(null)

    // Setup form data
    var rules by mutableStateOf<List<AuditRule>>(emptyList())
    var branches by mutableStateOf<List<BranchFull>>(emptyList())
    var people by mutableStateOf<List<UserDto>>(emptyList())
    var categories by mutableStateOf<List<CategoryDto>>(emptyList())
    // Null means no suggestion is showing, and start resets it to null; an empty list means the
    // server suggested nothing.
    var suggestions by mutableStateOf<List<AuditSuggestion>?>(null)

    /** Human label for a rule key, falling back to built-in names when no loaded rule has one. */
    fun ruleLabel(key: String): String {
        // A loaded rule's label wins; until rules arrive every key falls through to the names
        // below, and any unknown key reads "Chosen".
        rules.firstOrNull { it.key == key }?.label?.let { return it }
        return when (key) {
            "full" -> "Full count"
            "category" -> "Category"
            "added" -> "Found while counting"
            else -> "Chosen"
        }
    }

    fun load() {
        loadCounts()
        // Rules are fetched once per view model; later load calls reuse them.
        if (rules.isEmpty()) call({ it.auditRules() }) { rules = it }
        if (isManager) {
            // Inactive branches are dropped, and categories without an id are dropped below so
            // each listed one has an id to send in suggest.
            call({ it.branches() }) { res -> branches = res.results.filter { b -> b.isActive } }
            call({ it.firmUsers() }) { people = it.results }
            call({ it.categoryList() }) { list -> categories = list.filter { it.id != null } }
        }
    }

    fun loadCounts() = call({ api ->
        api.stockCounts(
            when {
                // Done counts take priority over the manager filter; a non-manager with showDone
                // off sends null, giving no status filter.
                showDone -> "APPROVED,CANCELLED"
                isManager -> "COUNTING,REVIEW"
                else -> null
            }
        )
    }) { counts = it }

    fun openCount(id: String) = call({ it.stockCount(id) }) { open = it }

    // An empty category list is sent as null, and each rule count is wrapped, so {"random": 5}
    // becomes {"random": {"n": 5}}.
    fun suggest(branch: String?, picked: Map<String, Int>, categoryIds: List<String>) = call({
        it.auditSuggest(mapOf(
            "branch_id" to branch,
            "category_ids" to categoryIds.ifEmpty { null },
            "rules" to picked.mapValues { (_, n) -> mapOf("n" to n) }
        ))
    }) { suggestions = it.items }

    fun start(body: Map<String, Any?>, done: () -> Unit) = call({ it.startCount(body) }) {
        message = "${it.number} started with ${it.items} items."
        // The new count becomes open before done runs, then the list reloads to include it.
        suggestions = null
        open = it
        done()
        loadCounts()
    }

    fun record(productId: String?, quantity: String, add: Boolean = false, code: String? = null, onOk: () -> Unit = {}) {
        // Does nothing when no count is open; quantity goes to the server as the typed string.
        val count = open ?: return
        call({ it.countAction(count.id, "record", mapOf("product_id" to productId, "code" to code, "quantity" to quantity, "add" to add)) }) {
            open = it
            onOk()
        }
    }

    fun act(action: String, body: Map<String, Any?> = emptyMap(), done: (StockCountDto) -> Unit = {}) {
        val count = open ?: return
        call({ it.countAction(count.id, action, body) }) {
            open = it
            // With recountsWaiting 2, submit reads "Submitted. 2 item(s) need a recount."; other
            // actions set message to null.
            message = when (action) {
                "cancel" -> "Count cancelled."
                "reopen" -> "Back to counting."
                "submit" -> if (it.recountsWaiting > 0) "Submitted. ${it.recountsWaiting} item(s) need a recount." else "Submitted for approval."
                "approve" -> "Approved. Stock corrected."
                "recount" -> "Marked for recount."
                else -> null
            }
            done(it)
            loadCounts()
        }
    }

    // Loss view
    var days by mutableStateOf(30)
    // Starts at the device's own branch; reports use whatever value is current when loaded.
    var branchId by mutableStateOf(DeviceBranch.id)
    var losses by mutableStateOf<LossReport?>(null)
    var staff by mutableStateOf<StaffChecks?>(null)
    var coverage by mutableStateOf<CoverageReport?>(null)
    var settings by mutableStateOf<AuditSettingsDto?>(null)

    // Returns ISO yyyy-MM-dd strings from days before today to today, recomputed on every call.
    private fun period() = LocalDate.now().let { it.minusDays(days.toLong()).toString() to it.toString() }

    fun loadLosses() = period().let { (from, to) ->
        call({ it.lossReport(from, to, branchId) }) { losses = it }
    }

    fun loadStaff() = period().let { (from, to) ->
        call({ it.staffChecks(from, to, branchId) }) { staff = it }
    }

    fun loadCoverage() {
        // The two requests run independently, so either field may fill first.
        call({ it.countCoverage(branchId) }) { coverage = it }
        call({ it.auditSettings() }) { settings = it }
    }

    fun saveSettings(fields: Map<String, Any?>, done: () -> Unit) =
        call({ it.saveAuditSettings(fields) }) {
            settings = it
            message = "Saved."
            done()
        }
}
