/*
 * Runs first-run setup for a device. It loads firms, active branches and the server's counter
 * count, fills in default answers, and on finish either stores the place as a non-billing device
 * or claims a counter from the server. reload fills remembered state, the form edits the answers,
 * and finish saves the place through DeviceBranch before any claim is made. A failed claim is read
 * from its error body and routed to one of two dialogs: one lists counters that can be taken over,
 * the other asks for a PIN whose approval id goes with the next finish call.
 */
package com.galdavio.pos.ui.setup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.Gson
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BranchDto
import com.galdavio.pos.data.remote.CounterClaimProblem
import com.galdavio.pos.data.remote.CounterRoomDto
import com.galdavio.pos.data.remote.FirmDto
import com.galdavio.pos.data.remote.VerifyPinRequest
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.ManagerPinDialog
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.launch

/**
 * First-run setup of *this* device: the firm and the shop or godown it belongs to, and whether
 * it takes bills. A device that takes bills claims a counter from the server; one that doesn't
 * only stores its place.
 *
 * On `COUNTER_BUSY` / `PLAN_LIMIT` the operator is shown the exact problem together with the
 * counters that could be taken over.
 */
@Composable
fun DeviceSetupScreen(
    onSwitchFirm: (FirmDto) -> Unit,
    onDone: () -> Unit,
) {
    // The service is fetched once per composition lifetime, so reload and finish both use the same
    // instance.
    val api = remember { ApiClient.service }
    val scope = rememberCoroutineScope()

    // Null means the first load hasn't succeeded yet. It drives the progress bar, and the whole
    // form stays hidden until this becomes non-null.
    var firms by remember { mutableStateOf<List<FirmDto>?>(null) }
    var branches by remember { mutableStateOf<List<BranchDto>>(emptyList()) }
    var room by remember { mutableStateOf<CounterRoomDto?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Answers
    var branchId by remember { mutableStateOf(DeviceBranch.id) }
    // Starts from the saved counter label. reload only proposes a name when this is blank, so a
    // saved or typed name is never overwritten.
    var name by remember { mutableStateOf(DeviceBranch.counterLabel) }
    var takesBills by remember { mutableStateOf(true) }

    // True only while a claim request is in flight. It disables Finish and every Take over button
    // so a second claim can't start.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // When non-null, this shows the take-over dialog. It is cleared on success, on dismiss, or
    // when the operator picks reports-only.
    var problem by remember { mutableStateOf<CounterClaimProblem?>(null) }
    var askPin by remember { mutableStateOf(false) }
    // Written by the PIN check, and read when the PIN dialog finishes to pass into the next claim.
    var approvalId by remember { mutableStateOf<String?>(null) }

    // Can run more than once (first composition and each Retry). Every run recomputes the branch,
    // the role default and the proposed name from fresh server data.
    fun reload() = scope.launch {
        loadError = null
        try {
            val f = api.getFirms()
                .let { if (it.isSuccessful) it.body() else throw IllegalStateException("HTTP ${it.code()}") }
                ?: emptyList()
            // Keeps branches whose isActive is true or null and drops only those explicitly marked
            // false.
            val b = api.getBranches()
                .let { if (it.isSuccessful) it.body() else throw IllegalStateException("HTTP ${it.code()}") }
                ?.results.orEmpty().filter { it.isActive != false }
            firms = f; branches = b
            // Being unable to read the room shouldn't strand the operator, so a missing count
            // degrades rather than blocks.
            room = runCatching { api.counterRoom().body() }.getOrNull()
            // Proposes a name only when the field is blank and the room was read.
            if (name.isBlank() && room != null) {
                // The number is the used count, plus one only when every listed counter already
                // has a device. For example, used 3 with one deviceless counter gives "Counter 3";
                // used 3 with all counters taken gives "Counter 4".
                val n = (room!!.used) + (if (room!!.counters.any { !it.hasDevice }) 0 else 1)
                name = "Counter $n"
            }
            // Keeps the current branch if it is still among the active ones. Otherwise it picks
            // the first shop that isn't a godown, then any first branch, and ends up null only
            // when the list is empty.
            branchId = branchId?.takeIf { id -> b.any { it.id == id } }
                ?: b.firstOrNull { !it.isWarehouse }?.id
                ?: b.firstOrNull()?.id
            val active = f.firstOrNull { it.isActive }
            // Billing defaults to off for ACCOUNTANT and DRIVER roles and on for every other role,
            // including when no firm is active (role is null).
            takesBills = active?.role !in listOf("ACCOUNTANT", "DRIVER")
            // A salesman's device doesn't bill; finish setup without asking.
            if (active?.role == "SALESMAN") {
                // For this role setup completes inside reload itself: no counter is claimed and
                // the form is never submitted.
                b.firstOrNull { it.id == branchId }?.let { DeviceBranch.set(it.id, it.name) }
                DeviceBranch.takesBills = false
                DeviceBranch.markSetUp(ApiClient.activeFirmId)
                onDone()
            }
        } catch (e: Exception) {
            // Any failure of the firm or branch calls lands here. Firms stay unchanged, so on the
            // first load the spinner gives way to the Retry button.
            loadError = "Can't reach the server. Check the connection and try again."
        }
    }

    LaunchedEffect(Unit) { reload() }

    // The parameters carry a chosen counter (take-over) or a PIN approval. The approvalId
    // parameter shadows the state of the same name inside this body.
    fun finish(counterId: String? = null, approvalId: String? = null) = scope.launch {
        // Does nothing when the selected id matches no branch. The Finish button is already
        // disabled while branchId is null.
        val b = branches.firstOrNull { it.id == branchId } ?: return@launch
        // The place is saved before any counter is claimed.
        DeviceBranch.set(b.id, b.name)
        DeviceBranch.takesBills = takesBills
        // A non-billing device ends here without contacting the server, after the place and flag
        // are stored.
        if (!takesBills) {
            DeviceBranch.markSetUp(ApiClient.activeFirmId)
            onDone()
            return@launch
        }
        // Clears the previous error so a stale message doesn't sit beside a new attempt.
        busy = true; error = null
        try {
            val resp = api.claimCounter(
                mapOf(
                    "device_id" to DeviceBranch.deviceId,
                    "branch_id" to b.id,
                    "name" to name.trim(),
                    "counter_id" to counterId,
                    "approval_id" to approvalId,
                )
            )
            val counter = resp.body()
            // Both a 2xx status and a parsed body are required. The counter's id and label are
            // stored before the device is marked set up.
            if (resp.isSuccessful && counter != null) {
                DeviceBranch.counterId = counter.id
                DeviceBranch.counterLabel = counter.label
                DeviceBranch.markSetUp(ApiClient.activeFirmId)
                problem = null
                onDone()
                return@launch
            }
            // A structured error body names the problem; everything else is a plain failure.
            val p = runCatching {
                Gson().fromJson(
                    resp.errorBody()?.string(), CounterClaimProblem::class.java
                )
            }.getOrNull()
            // Each code picks one UI path. A busy counter or full plan opens the take-over dialog;
            // a needed approval opens the PIN dialog; anything else becomes an inline error.
            when (p?.code) {
                "COUNTER_BUSY", "PLAN_LIMIT" -> problem = p
                "NEEDS_APPROVAL" -> {
                    // Still not approved after a PIN: show the reason and ask again.
                    error = if (approvalId != null) p?.detail else null
                    askPin = true
                }
                else -> error = p?.detail ?: "Couldn't set up this device."
            }
        } catch (e: Exception) {
            error = "Can't reach the server. Check the connection and try again."
        } finally {
            // Runs on every path, including after onDone, so the buttons re-enable whether the
            // claim succeeded, failed or threw.
            busy = false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(GaldavioColors.background)
            .systemBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 600dp for tablets, and the column scrolls so the form stays reachable
        // above the keyboard.
        Column(
            Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Set up this device", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                "Once for each device. You can change it later in More → Business setup → This device.",
                color = GaldavioColors.textSecondary, fontSize = 14.sp,
            )

            ErrorLine(loadError)
            // Retry appears only while a load error is set, and it re-runs the whole load.
            if (loadError != null) {
                OutlinedButton(onClick = { reload() }) { Text("Retry") }
            }
            // Shown only during the first load. Once firms is set, a later failed retry keeps the
            // form visible instead.
            if (firms == null && loadError == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            firms?.let { all ->
                val active = all.firstOrNull { it.isActive } ?: all.firstOrNull()

                Card("Company") {
                    // Picking a firm other than the active one switches to it.
                    if (all.size > 1) {
                        // The picker appears only when there is more than one firm. Choosing the
                        // already active firm finds no target and does nothing.
                        SelectField(
                            label = "This device works for",
                            options = all.map {
                                SelectOption(it.businessId, it.displayName, it.gstin)
                            },
                            selectedId = active?.businessId,
                            onSelected = { id ->
                                val target = all.firstOrNull { it.businessId == id && !it.isActive }
                                if (target != null) onSwitchFirm(target)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text(active?.displayName ?: "", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    active?.let {
                        Text(
                            listOfNotNull(
                                it.gstin.takeIf { g -> g.isNotBlank() }?.let { g -> "GSTIN $g" },
                                "you sign in as ${it.role.lowercase()}",
                            ).joinToString(" · "),
                            color = GaldavioColors.textTertiary, fontSize = 12.sp,
                        )
                    }
                }

                Card("Where is this device?") {
                    // With no active branches there is nothing to select, branchId stays null and
                    // Finish stays disabled.
                    if (branches.isEmpty()) {
                        Text(
                            "Add a shop first (More → Branches).",
                            color = GaldavioColors.textSecondary, fontSize = 14.sp,
                        )
                    } else {
                        SelectField(
                            label = "Shop or godown",
                            options = branches.map {
                                SelectOption(it.id, it.name, if (it.isWarehouse) "Godown" else "Shop")
                            },
                            selectedId = branchId,
                            onSelected = { branchId = it },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Text(
                        "Its bills, stock and shifts belong to this place.",
                        color = GaldavioColors.textTertiary, fontSize = 12.sp,
                    )
                }

                Card("This device") {
                    // Input is cut to 60 characters as it is typed.
                    TextLine(name, { name = it.take(60) }, "Name, e.g. Front counter or Ramesh's phone")

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text("Takes bills", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            Text(
                                if (takesBills)
                                    "A counter: its own cash drawer and shifts."
                                else
                                    "Reports, stock and accounts only. It doesn't use a counter on your plan.",
                                color = GaldavioColors.textTertiary, fontSize = 12.sp,
                            )
                        }
                        Switch(checked = takesBills, onCheckedChange = { takesBills = it })
                    }

                    if (takesBills) {
                        // Hidden when the room couldn't be read. When limit is null the plan is
                        // shown as uncapped, with only the used count.
                        room?.let { r ->
                            val text = if (r.limit != null)
                                "${r.used} of ${r.limit} counters in use on the ${r.plan} plan."
                            else
                                "${r.used} counters in use."
                            Text(text, color = GaldavioColors.textSecondary, fontSize = 13.sp)
                            // Warns when the server says no counter can be added, before the claim
                            // is even attempted.
                            if (!r.canAdd) {
                                Text(
                                    "The plan is full: this device can take over a counter, or work without billing.",
                                    color = GaldavioColors.warningAmber, fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }

                ErrorLine(error)
                Button(
                    onClick = { finish() },
                    enabled = !busy && branchId != null && name.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(if (busy) "Setting up…" else "Finish setup", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Lets the operator resolve a failed counter claim.
    problem?.let { p ->
        GaldavioDialog(
            title = "Choose a counter for this device",
            onDismiss = { problem = null },
            subtitle = p.detail,
            widthDp = 560.dp,
            scrollable = true,
        ) {
            // A counter can be taken over unless its shift is open by someone else.
            p.counters.forEach { c ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(c.label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(
                            buildString {
                                append(c.branchName)
                                // An open shift is checked first, so a counter with both an open
                                // shift and a device is labelled by its shift.
                                when {
                                    c.shiftOpen -> append(" · shift open (${c.shiftBy})")
                                    c.hasDevice -> append(" · on another device")
                                    else -> append(" · free")
                                }
                            },
                            color = GaldavioColors.textSecondary, fontSize = 12.sp,
                        )
                    }
                    // Enabled when the counter's shift is closed or is the operator's own. The
                    // claim reuses the chosen branch and name and adds only this counter's id.
                    TextButton(
                        onClick = { finish(counterId = c.id) },
                        enabled = !busy && (!c.shiftOpen || c.shiftMine),
                    ) { Text("Take over") }
                }
                HorizontalDivider(color = GaldavioColors.borderSubtle)
            }

            // Or set the device up without billing.
            OutlinedButton(
                onClick = { problem = null; takesBills = false; finish() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Use it for reports, stock and accounts only") }
        }
    }

    // A new counter needs the owner's or a manager's PIN; the approval id from a verified PIN
    // is sent with the next claim.
    if (askPin) {
        // Returns true only for a successful response carrying an approval id. A thrown call or
        // empty body sets approvalId to null and reports failure.
        val verifyPin: suspend (String) -> Boolean = { pin ->
            val r = runCatching {
                api.verifyPin(
                    VerifyPinRequest(
                        pin = pin,
                        action = "NEW_COUNTER",
                    )
                )
            }.getOrNull()
            approvalId = r?.body()?.approvalId
            r?.isSuccessful == true && approvalId != null
        }
        // onDone reads the approvalId state set by verifyPin and passes it as the claim's
        // approval.
        ManagerPinDialog(
            title = "Add this device",
            subtitle = "A new counter needs the owner's or a manager's PIN.",
            onVerify = verifyPin,
            onDone = { askPin = false; finish(approvalId = approvalId) },
            onDismiss = { askPin = false },
        )
    }
}

/**
 * Wraps a titled section of the setup form in a bordered 14dp-rounded surface, stacking the
 * caller's content under the title with 10dp gaps.
 */
@Composable
private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                color = GaldavioColors.textSecondary,
            )
            content()
        }
    }
}

/**
 * Notice for a device that was set up without billing, with a way to its settings.
 */
@Composable
fun NotACounterNotice(onOpenSettings: () -> Unit) {
    // Centres the message on the full screen, with the text column capped at 480dp.
    Box(
        Modifier.fillMaxSize().background(GaldavioColors.background).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 480.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("This device doesn't take bills", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "It was set up for reports, stock and accounts. To bill on it, turn on Takes bills " +
                    "in More → Business setup → This device.",
                color = GaldavioColors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            // The button only calls onOpenSettings; opening the settings screen is up to the
            // caller.
            Button(onClick = onOpenSettings) { Text("Open settings") }
        }
    }
}
