package com.galdavio.pos.ui.settings

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

// The screen that sets up a business: this device's branch and counter, shop kind,
// credit days, staff logins and permissions, bill branding, accounts, tax, payments and backups.
@Composable
fun BusinessSetupScreen(
    viewModel: BusinessSetupViewModel,
    role: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // Export runs in this scope because exportData suspends. The scope is cancelled when the
    // screen leaves the composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Keyed on Unit, load runs once each time the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // The message is cleared after it is shown, so the same toast does not show again on
    // recomposition.
    ToastOn(viewModel.message) { viewModel.message = null }

    val biz = viewModel.business
    // Only the exact role "OWNER" counts as owner. Other roles get read-only controls wherever
    // enabled depends on owner.
    val owner = role == "OWNER"

    androidx.compose.foundation.layout.Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Business setup", onBack, refreshing = viewModel.loading)
        androidx.compose.foundation.layout.Column(
            pageInsets(Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ErrorLine(viewModel.error)

            Section(
                "This device",
                "Bills and stock at: ${DeviceBranch.name.ifBlank { "the first branch" }}",
                startOpen = true,
            ) {
                // Only active branches are offered. The selected id always comes from these
                // options, so the lookup below finds it.
                val active = viewModel.branches.filter { it.isActive }
                // Choosing a branch saves it for this device at once, but its stock and shift load
                // only after a restart, as the message says.
                SelectField(
                    label = "Branch",
                    options = active.map { SelectOption(it.id, it.name) },
                    value = DeviceBranch.id,
                    onValueChange = { id ->
                        val b = active.first { it.id == id }
                        DeviceBranch.set(b.id, b.name)
                        viewModel.message =
                            "This device now bills at ${b.name}. Restart the app to load its stock and shift."
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The switch starts from the stored value. It is read once per composition, so a
                // change made elsewhere does not show until the screen is composed again.
                var bills by remember { mutableStateOf(DeviceBranch.takesBills) }
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                        Text("Takes bills", fontSize = 14.sp)
                        Text(
                            if (bills) "A counter: its own cash drawer and shifts."
                            else "Reports, stock and accounts only; no counter on your plan.",
                            color = GaldavioColors.textTertiary, fontSize = 12.sp,
                        )
                    }
                    // The flag is saved at once, but a counter appears only after the app
                    // restarts.
                    Switch(
                        checked = bills,
                        onCheckedChange = {
                            bills = it
                            DeviceBranch.takesBills = it
                            viewModel.message = if (it)
                                "This device takes bills again. Restart the app to get its counter."
                            else "This device no longer takes bills."
                        },
                    )
                }
                // Clears this device's setup and restarts the activity so it goes through setup again.
                TextButton(
                    onClick = {
                        DeviceBranch.markSetUp(ApiClient.activeFirmId, false)
                        DeviceBranch.counterId = null
                        (context as? Activity)?.let {
                            // The setup flags are cleared before this, so the relaunched activity,
                            // started with the same intent, goes through device setup again.
                            // Starting from a finishing activity still works.
                            it.finish()
                            it.startActivity(it.intent)
                        }
                    },
                    contentPadding = PaddingValues(0.dp),
                ) { Text("Set up this device again", fontSize = 12.sp) }
                // Counter name (if this device bills).
                var counterName by remember { mutableStateOf(DeviceBranch.counterLabel) }
                // This scope belongs to this part of the composition, so a rename still running is
                // cancelled when the section leaves the composition.
                val sectionScope = rememberCoroutineScope()
                // The counter name fields show only when this device takes bills.
                if (bills) {
                    Text(
                        "This device's counter",
                        color = GaldavioColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
                if (bills) {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The counter name is capped at 60 characters as it is typed.
                        com.galdavio.pos.ui.components.TextLine(
                            value = counterName,
                            onValueChange = { counterName = it.take(60) },
                            label = "Counter name, e.g. Front counter",
                            modifier = Modifier.weight(1f),
                        )
                        // Save stays disabled for a blank or whitespace-only name.
                        TextButton(
                            onClick = {
                                sectionScope.launch { viewModel.renameCounter(counterName) }
                            },
                            enabled = counterName.isNotBlank(),
                        ) { Text("Save") }
                    }
                }
            }

            // The business sections show only once load has returned a business.
            if (biz != null) {
            // Shop profile -- the preset list turns on the matching features.
            Section("Kind of shop", "Turns on the matching features") {
                // A patch is sent only when a different kind is picked, so picking the current
                // kind again sends no request.
                SelectField(
                    label = "Kind of shop",
                    options = listOf(
                        "KIRANA" to "Kirana",
                        "SUPERMARKET" to "Supermarket",
                        "PHARMACY" to "Pharmacy",
                        "WHOLESALE" to "Wholesale",
                        "DISTRIBUTOR" to "Distributor",
                        "RESTAURANT" to "Restaurant / QSR",
                        "OTHER" to "Other",
                    ).map { SelectOption(it.first, it.second) },
                    value = biz.businessType,
                    onValueChange = { k -> if (k != biz.businessType) viewModel.patch(mapOf("business_type" to k)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = owner || role == "MANAGER",
                )
                // The distributor note depends on the saved kind, so it appears once the patch
                // reloads the business.
                if (biz.businessType == "DISTRIBUTOR") {
                    Text(
                        "Deliveries (loading sheet, dispatch, settlement) are on the web portal: Sales \u2192 Deliveries.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }
                // Credit terms: default days for parties without their own.
                var custDays by remember(biz.customerCreditDays) { mutableStateOf(biz.customerCreditDays.toString()) }
                // The fields are keyed on the server values, so a reload with different days
                // replaces what was typed but not saved.
                var suppDays by remember(biz.supplierCreditDays) { mutableStateOf(biz.supplierCreditDays.toString()) }
                androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only digits are kept, up to three, so the field holds 0 to 999 days. Pasted
                    // text such as "3 0" becomes "30".
                    OutlinedTextField(
                        value = custDays,
                        onValueChange = { v -> custDays = v.filter { it.isDigit() }.take(3) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Customer credit days") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true)
                    OutlinedTextField(
                        value = suppDays,
                        onValueChange = { v -> suppDays = v.filter { it.isDigit() }.take(3) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Supplier credit days") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true)
                    // Both credit days go in one patch. A blank field is saved as 0.
                    TextButton({ viewModel.patch(mapOf("customer_credit_days" to (custDays.toIntOrNull() ?: 0), "supplier_credit_days" to (suppDays.toIntOrNull() ?: 0))) }, enabled = owner || role == "MANAGER") { Text("Save") }
                }
                Text("Used for parties without their own terms. A customer with bills past their days needs a manager to get more credit.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
                // Scale barcode format -- prefix + payload mode.
                var prefix by remember(biz.scaleBarcodePrefix) { mutableStateOf(biz.scaleBarcodePrefix) }
                SectionLabel("Weighing-scale labels")
                androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The prefix is cut to two characters, for example "21". It is saved only with
                    // Save. The mode chips save as soon as they are tapped.
                    NumberField(prefix, { prefix = it.take(2) }, "Barcode prefix (e.g. 21)", Modifier.weight(1f), false)
                    FilterChip(selected = biz.scaleBarcodeMode == "WEIGHT", onClick = { viewModel.patch(mapOf("scale_barcode_mode" to "WEIGHT")) }, label = { Text("Weight") })
                    FilterChip(selected = biz.scaleBarcodeMode == "PRICE", onClick = { viewModel.patch(mapOf("scale_barcode_mode" to "PRICE")) }, label = { Text("Price") })
                    TextButton({ viewModel.patch(mapOf("scale_barcode_prefix" to prefix)) }) { Text("Save") }
                }
                Text("The scale prints: prefix \u00b7 the item's scale code (set on the item) \u00b7 weight in grams or price in paise. Scan it like any barcode.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
                // Pharmacy details -- drug-licence numbers + pharmacist, printed on bills.
                if (biz.businessType == "PHARMACY") {
                    // Each field is keyed on its server value, so a reload that changes the value
                    // replaces unsaved edits.
                    var dl by remember(biz.drugLicenceNumbers) { mutableStateOf(biz.drugLicenceNumbers) }
                    var ph by remember(biz.pharmacistName) { mutableStateOf(biz.pharmacistName) }
                    var reg by remember(biz.pharmacistRegNo) { mutableStateOf(biz.pharmacistRegNo) }
                    SectionLabel("Pharmacy (printed on bills)")
                    com.galdavio.pos.ui.components.TextLine(dl, { dl = it }, "Drug licence numbers (20B / 21B)")
                    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        com.galdavio.pos.ui.components.TextLine(ph, { ph = it }, "Pharmacist", modifier = Modifier.weight(1f))
                        com.galdavio.pos.ui.components.TextLine(reg, { reg = it }, "Registration no.", modifier = Modifier.weight(1f))
                    }
                    // All three pharmacy fields are saved in one patch.
                    Button(onClick = { viewModel.patch(mapOf("drug_licence_numbers" to dl, "pharmacist_name" to ph, "pharmacist_reg_no" to reg)) }, shape = RoundedCornerShape(10.dp)) { Text("Save pharmacy details") }
                }
            }
            }

            // Only owners and managers see staff logins. Owner-only actions there depend on the
            // owner flag.
            if (biz != null && role in setOf("OWNER", "MANAGER")) {
                Section("Staff logins", "Who signs in, their role and counter PIN") {
                    LoginsSection(viewModel, owner)
                }
            }

            // Staff permissions -- the switches that allow or stop actions for cashiers.
            if (biz != null) {
                // Cashier permissions are visible to every role but can be changed only by the
                // owner.
                Section("What cashiers can do", if (owner) "Only the owner changes these" else "Set by the owner") {
                    PERMISSIONS.forEach { (key, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, modifier = Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                            // A permission missing from the map shows as off. Each change sends
                            // only its own key under staff_permissions. The switch is disabled
                            // while loading, so no new change starts while a load is running.
                            Switch(
                                checked = biz.staffPermissions[key] ?: false,
                                onCheckedChange = { on -> viewModel.patch(mapOf("staff_permissions" to mapOf(key to on))) },
                                enabled = owner && !viewModel.loading,
                            )
                        }
                    }
                    Text(
                        "Managers can do everything; accountants see the books and enter purchases. A cashier with a branch works only there.",
                        color = GaldavioColors.textTertiary, fontSize = 12.sp,
                    )
                }
            }

            // Owners, accountants and managers can see bill numbering.
            if (biz != null && role in setOf("OWNER", "ACCOUNTANT", "MANAGER")) {
                Section("Bill numbering", "Prefix, year and next number of bills, notes and vouchers") {
                    NumberSeriesForm()
                }
            }

            if (biz != null) {
                Section("Stock", "Selling below zero stock, billing after the close") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Allow selling more than the stock shows", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                            Text(
                                "When off, a bill can't take an item below zero; the counter says how many are left. Services are never stopped.",
                                color = GaldavioColors.textSecondary, fontSize = 12.sp,
                            )
                        }
                        Switch(
                            checked = biz.allowNegativeStock,
                            onCheckedChange = { viewModel.patch(mapOf("allow_negative_stock" to it)) },
                            enabled = owner,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Keep billing after the day is closed", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                            Text(
                                "On: billing goes on after the close, and the closed day's sheet shows how much was sold after it. Off: no new bills until tomorrow (4 am).",
                                color = GaldavioColors.textSecondary, fontSize = 12.sp,
                            )
                        }
                        // A missing value counts as on: only an explicit false turns the switch
                        // off.
                        Switch(
                            checked = biz.billAfterDayClose != false,
                            onCheckedChange = { viewModel.patch(mapOf("bill_after_day_close" to it)) },
                            enabled = owner,
                        )
                    }
                }
            }

            if (biz != null) {
                Section("On your bills", "Logo, terms and declaration") {
                    // Owners and managers can edit the bill branding.
                    BillBranding(biz, owner || role == "MANAGER", viewModel)
                }
            }

            if (biz != null) {
                Section("Accounts", "Stock valuation, depreciation") {
                    Text("Value closing stock at", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    ChoiceRow(
                        listOf("FIFO" to "First in, first out", "LAST_COST" to "Latest purchase cost"),
                        biz.stockValuation,
                        owner,
                    ) { viewModel.patch(mapOf("stock_valuation" to it)) }
                    Text(
                        "FIFO values what's left at the cost of the latest purchases, as auditors expect. Closed years keep their stock value.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Depreciation", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    ChoiceRow(
                        listOf("HALF_YEAR" to "Income Tax rule", "DAYS" to "By days held"),
                        biz.depreciationRule,
                        owner,
                    ) { viewModel.patch(mapOf("depreciation_rule" to it)) }
                    Text(
                        "Income Tax: half the rate for an asset used under 180 days in its first year. Companies use days held.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }
            }

            // The tax section needs a registered store. The TDS switch inside it also needs
            // regular GST.
            if (biz != null && StoreProfile.current.isRegistered()) {
                Section("Tax", "TDS on purchases, e-way bill limit") {
                    if (StoreProfile.current.isRegularGst) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Deduct TDS on purchases (s.194Q)", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                                Text(
                                    "If last year's turnover was above \u20b910 crore: 0.1% on purchases above \u20b950 lakh from a supplier.",
                                    color = GaldavioColors.textSecondary, fontSize = 12.sp,
                                )
                            }
                            Switch(
                                checked = biz.tds194qApplicable,
                                onCheckedChange = { viewModel.patch(mapOf("tds_194q_applicable" to it)) },
                                enabled = owner,
                            )
                        }
                    }
                    // Only the part before the decimal point is shown, so "50000.00" from the
                    // server becomes "50000". Because the state is keyed on the server value,
                    // unsaved edits are reset whenever a reload brings a different limit.
                    var limit by remember(biz.ewayIntraStateLimit) {
                        mutableStateOf(biz.ewayIntraStateLimit.substringBefore("."))
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        NumberField(limit, { limit = it }, "E-way bill limit within the state (\u20b9)", Modifier.weight(1f), false)
                        // The limit is sent as typed, with no parsing on this screen.
                        TextButton({ viewModel.patch(mapOf("eway_intra_state_limit" to limit)) }, enabled = owner) { Text("Save") }
                    }
                    Text(
                        "\u20b950,000 unless your state allows more (some allow \u20b91 lakh). Going to another state it's always \u20b950,000.",
                        color = GaldavioColors.textTertiary, fontSize = 12.sp,
                    )
                }
            }

            // The payments section appears only after payment settings have loaded.
            viewModel.payments?.let { ps ->
                Section(
                    "Online payments & reminders",
                    if (ps.gateway.isActive) "Payment gateway on" else "Not set up",
                ) {
                    PaymentsForm(ps, owner, viewModel)
                }
            }

            // e-Invoicing straight from the bill, for regular GST shops.
            if (StoreProfile.current.isRegularGst) {
                Section(
                    "E-invoice straight from the bill",
                    if (viewModel.einvoice["is_active"] == true) "On" else "Off \u2014 manual upload",
                ) {
                    EInvoiceForm(viewModel.einvoice, owner, viewModel)
                }
            }

            val backup = viewModel.backup
            // The subtitle is empty until the backup status loads. Hours are rounded to a whole
            // number, so 5.6 shows "6 h", and missing hours show "?".
            val backupLine = backup?.let {
                if (it.lastBackupAt == null) "No server backup yet"
                else "Last backup ${it.hoursAgo?.let { h -> "%.0f h".format(h) } ?: "?"} ago" +
                    (if (it.offsite) ", kept off the server" else "")
            } ?: ""
            Section("Backups & your data", backupLine) {
                val b = viewModel.backup
                // Until the backup status loads, b is null, healthy is false and the warning text
                // shows.
                val healthy = b != null && b.healthy
                // Only the first ten characters of the last restore check are shown.
                Text(
                    if (healthy) "The server backs up everyone's data every night" +
                        (b?.lastRestoreCheck?.let { " and test-restores it weekly (last ${it.take(10)})." } ?: ".")
                    else "The server's nightly backup hasn't run recently \u2014 tell your Tillora provider.",
                    color = if (healthy) GaldavioColors.successGreen else GaldavioColors.warningAmber,
                    fontSize = 13.sp,
                )
                // Only the owner can download the data.
                if (owner) {
                    OutlinedButton(
                        onClick = { scope.launch { viewModel.exportData(context) } },
                        shape = RoundedCornerShape(10.dp),
                    ) { Text("Download my data") }
                }
            }
        }
    }
}
