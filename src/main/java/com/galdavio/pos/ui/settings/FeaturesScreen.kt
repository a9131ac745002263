/*
 * Shows a settings page where the owner turns optional features on or off, saving each change to
 * the server as it is made. On first composition it loads the first business the server returns;
 * if that business carries a capability list, the list replaces the built-in FEATURES triples and
 * supplies each key's kind and locked state. No switch is drawn until the flags map is set. Each
 * toggle sends a one-key patch, stores the returned flags and then refreshes StoreProfile, while
 * FeatureSwitch draws each row from the values the screen passes down.
 */
package com.galdavio.pos.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.launch

/**
 * Built-in list of feature switches: key, name and hint. Switching one off
 * keeps the menu short.
 */
private val FEATURES =
    listOf(
        Triple(
            "repack", "Repack or make",
            "Turn a sack into packets, or items into a kit.",
        ),
        Triple(
            "pharmacy", "Pharmacy and batches",
            "Near expiry, the H1 register and substitutes.",
        ),
        Triple(
            "deliveries", "Delivery trips",
            "Loading sheet, dispatch and settlement for route deliveries.",
        ),
        Triple(
            "online_shop", "Online orders",
            "Show orders from your online shop in the menu.",
        ),
        Triple(
            "cheques", "Cheques",
            "Post-dated cheques, deposits, clearing and bounces.",
        ),
        Triple(
            "bank_reco", "Bank reconciliation",
            "Tick the bank statement off against the books.",
        ),
        Triple(
            "recurring", "Recurring entries",
            "Rent, EMIs and provisions that post by themselves.",
        ),
        Triple(
            "cost_centres", "Profit by cost centre",
            "Each shop's profit, and parts of the business you choose.",
        ),
        Triple(
            "month_by_month", "Month by month",
            "Profit & loss and balance sheet, each month side by side.",
        ),
        Triple(
            "edit_log", "Edit log",
            "For your auditor: reversals, back-dated entries and changes.",
        ),
        Triple(
            "einvoice", "E-invoices",
            "IRN for bills to registered customers.",
        ),
        Triple(
            "eway", "E-way bills",
            "Prepare, note the number and cancel.",
        ),
        Triple(
            "job_work", "Job work",
            "Goods sent to job workers and back (ITC-04).",
        ),
    )

@Composable
fun FeaturesScreen(role: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Requests launched by save run in this scope, so they are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Exact match: any other role string sees every switch disabled and the owner-only note at the
    // bottom.
    val owner = role == "OWNER"
    // Stays null until a business loads; while null, save returns at once and the switches stay
    // disabled.
    var businessId by remember { mutableStateOf<String?>(null) }
    // The server's catalogue replaces this built-in list when it sends one.
    var catalogue by remember { mutableStateOf(FEATURES) }
    // Filled only from server capabilities; with the built-in list it stays empty, so every switch
    // lands in the first section.
    var kinds by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keys the server marks as locked; their switches show on and cannot be toggled.
    var locked by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Null means not loaded yet, or loading failed; the whole switch list is drawn only once it is
    // set.
    var flags by remember { mutableStateOf<Map<String, Boolean>?>(null) }
    // Key of the switch being saved; while non-null every switch is disabled, so only one patch
    // runs at a time.
    var busy by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // The save confirmation goes through ToastOn, which gets a callback that resets it to null.
    ToastOn(message, clear = { message = null })

    // The Unit key makes the load run once each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            val response = ApiClient.service.getBusinesses().body()
            // Only the first business in the results is used.
            val biz = response?.results?.firstOrNull()
            businessId = biz?.id
            // An empty capability list counts as none, so the built-in catalogue is kept.
            val caps = biz?.capabilities?.takeIf { it.isNotEmpty() }
            if (caps != null) {
                catalogue = caps.map { Triple(it.key, it.label, it.description) }
                kinds = caps.associate { it.key to it.kind }
                locked = caps.filter { it.locked }.map { it.key }.toSet()
            }
            // With no featureFlags from the server, every catalogue key defaults to on; the
            // built-in list gives 13 keys, all true.
            flags =
                biz?.featureFlags ?: catalogue.associate { it.first to true }
            // Set after flags, so a missing business still shows the default switches, disabled
            // because businessId is null.
            if (biz == null) error = "Couldn't load your shop."
        } catch (e: Exception) {
            // Here flags stays null, so no switches appear; the header stops loading because error
            // is now set.
            error = "Can't reach the server."
        }
    }

    Column(modifier = modifier.fillMaxSize().background(GaldavioColors.background)) {
        // The header shows loading only while neither flags nor an error has arrived.
        ScreenHeader("Features", onBack, loading = flags == null && error == null)

        Column(
            modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .pageInsets()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ErrorLine(error)
            Text(
                "Switch off what you don't use to keep the menu short. " +
                    "Anything you already use stays on until you turn it off.",
                color = GaldavioColors.textSecondary,
                fontSize = 13.sp,
            )
            // on is the flags map as of this composition; save merges into it when the server
            // returns no flags.
            flags?.let { on ->
                fun save(
                    key: String,
                    value: Boolean,
                ) {
                    val id = businessId ?: return
                    // Set before the coroutine starts, so all switches disable on the same frame
                    // as the tap.
                    busy = key
                    error = null
                    scope.launch {
                        try {
                            val res =
                                ApiClient.service.patchBusiness(
                                    id,
                                    mapOf("features" to mapOf(key to value)),
                                )
                            if (res.isSuccessful) {
                                // Prefers the server's full flag map; otherwise adds the change to
                                // the snapshot, e.g. {cheques=true} toggled off becomes
                                // {cheques=false}.
                                flags = res.body()?.featureFlags ?: on + (key to value)
                                // Runs only after a successful patch, so StoreProfile reloads with
                                // the new features.
                                StoreProfile.refresh(ApiClient.service)
                                message = "Saved."
                            } else {
                                // flags is left alone on failure, so the switch goes back to its
                                // saved value.
                                error = res.problem()
                            }
                        } catch (e: Exception) {
                            error = "Can't reach the server."
                        }
                        // Reached after success, error response and caught exception alike, which
                        // enables the switches again.
                        busy = null
                    }
                }

                @Composable
                fun render(list: List<Triple<String, String, String>>) {
                    Panel {
                        // Each triple splits into key, name and hint; a divider goes between rows
                        // but not before the first.
                        list.forEachIndexed { i, (key, name, hint) ->
                            if (i > 0) HorizontalDivider(color = GaldavioColors.borderSubtle)
                            // A key missing from the flags map shows as on, matching the note that
                            // used features stay on.
                            FeatureSwitch(
                                name,
                                hint,
                                checked = on[key] ?: true,
                                locked = key in locked,
                                enabled = owner && busy == null && businessId != null,
                                onToggle = { save(key, it) },
                            )
                        }
                    }
                }
                // Switches of kind "behaviour" get their own section below the rest.
                render(catalogue.filter { kinds[it.first] != "behaviour" })
                // The billing behaviour heading and list appear only when the server marks at
                // least one key with that kind.
                val behaviours = catalogue.filter { kinds[it.first] == "behaviour" }
                if (behaviours.isNotEmpty()) {
                    SectionLabel("Billing behaviour")
                    Text(
                        "How billing and stock work. They start from your kind of business.",
                        color = GaldavioColors.textSecondary,
                        fontSize = 13.sp,
                    )
                    render(behaviours)
                }
            }
            // Non-owners still see every switch, only disabled.
            if (!owner) {
                Text(
                    "Only the owner can change these.",
                    color = GaldavioColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Draws one feature row, with the name and hint on the left and the switch on the right; a locked
 * row adds an always-on note and cannot be toggled.
 */
@Composable
private fun FeatureSwitch(
    name: String,
    hint: String,
    checked: Boolean,
    locked: Boolean,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the width the switch leaves, so long hints wrap instead of
        // pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = GaldavioColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(hint, color = GaldavioColors.textSecondary, fontSize = 12.sp)
            if (locked) {
                Text(
                    "Always on for your business.",
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        // Locked keys show as on even when their flag is false; onToggle receives the new checked
        // value from the switch.
        Switch(
            checked = locked || checked,
            onCheckedChange = onToggle,
            enabled = enabled && !locked,
        )
    }
}
