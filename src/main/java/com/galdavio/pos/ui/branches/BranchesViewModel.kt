/*
 * Keeps the branch overview, branch list and transfer list as Compose state and fills them through
 * the inherited call helper, whose first lambda makes the request and whose trailing lambda
 * handles the response. load fetches all three; send, receive, cancel and save each make one
 * request, then set a message and call load again to refresh everything. onlyOnTheWay is read only
 * when loadTransfers builds its request, so changing it needs another loadTransfers call.
 */
package com.galdavio.pos.ui.branches

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.BranchFull
import com.galdavio.pos.data.remote.BranchOverview
import com.galdavio.pos.data.remote.TransferDto
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.ApiViewModel
import com.galdavio.pos.ui.components.PickedLine

/**
 * Branch overview, the list of branches (create/edit), and stock transfers
 * between branches (send, receive, cancel).
 */
class BranchesViewModel : ApiViewModel() {
    var overview by mutableStateOf<BranchOverview?>(null)
    var branches by mutableStateOf<List<BranchFull>>(emptyList())
    var transfers by mutableStateOf<List<TransferDto>>(emptyList())
    var onlyOnTheWay by mutableStateOf(true)   // show only in-transit transfers by default

    fun load() {
        // Only this request passes a second lambda, and that lambda sets overview back to null.
        call({ branchOverview() }, { overview = null }) { overview = it }
        call({ branches() }) { branches = it.results }
        loadTransfers()
    }

    fun loadTransfers() {
        // When onlyOnTheWay is false, null is passed instead of a status.
        call({ transfers(if (onlyOnTheWay) "IN_TRANSIT" else null) }) { transfers = it.results }
    }

    fun send(to: BranchFull, lines: List<PickedLine>, vehicle: String, notes: String, done: () -> Unit) {
        // The sending branch is the device's branch, else the first loaded branch; with neither,
        // the method returns without a request and without calling done.
        val from = DeviceBranch.id ?: branches.firstOrNull()?.id ?: return
        call({
            sendTransfer(
                mapOf(
                    "from_branch" to from, "to_branch" to to.id, "vehicle_number" to vehicle, "notes" to notes,
                    "items" to lines.map { mapOf("product_id" to it.product.id, "unit_id" to it.unit?.id, "quantity" to it.quantity) },
                ),
            )
        }) {
            setMessage("Sent on challan ${it.challanNumber}. Stock is on the way to ${to.name}.")
            done()
            load()
        }
    }

    /** received: transfer item id → quantity accepted. */
    fun receive(t: TransferDto, received: Map<String, String>, note: String, done: () -> Unit) {
        call({
            // Quantities stay as the entered strings, so {"a1" to "5"} becomes items = [{item_id:
            // a1, quantity: "5"}].
            receiveTransfer(t.id, mapOf("note" to note, "items" to received.map { (id, qty) -> mapOf("item_id" to id, "quantity" to qty) }))
        }) {
            setMessage("Received at ${it.toBranchName}.")
            done()
            load()
        }
    }

    fun cancel(t: TransferDto) {
        call({ cancelTransfer(t.id) }) {
            setMessage("Cancelled; the goods are back at ${it.fromBranchName}.")
            load()
        }
    }

    fun save(existing: BranchFull?, fields: Map<String, Any?>, done: () -> Unit) {
        call({
            // A null existing creates a new branch; otherwise the same fields update the branch
            // with existing.id.
            if (existing == null) createBranch(fields) else updateBranch(existing.id, fields)
        }) {
            setMessage("Saved ${it.name}.")
            done()
            load()
        }
    }
}
