/*
 * Renders a business-setup screen in Jetpack Compose that reads its data from
 * BusinessSetupViewModel and writes each change back through the view model's patch and save
 * calls. The main composable loads the view model once. It then builds a scrolling column of
 * collapsible Section panels. Device-only settings go straight into DeviceBranch. Business fields
 * from viewModel.business are sent to patch as small maps with snake_case keys. Most business
 * panels appear only after business has loaded, some are also limited by the role string, and many
 * controls are enabled only for OWNER or MANAGER. The payments, e-invoice, login and bill-branding
 * forms keep their own remembered field state and build payload maps that leave out blank secret
 * fields. A logo chosen in the system photo picker is read into memory in a coroutine and uploaded
 * as one multipart part.
 */
package com.galdavio.pos.ui.settings

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BusinessDto
import com.galdavio.pos.data.remote.PaymentSettings
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.NumberSeriesForm
import com.galdavio.pos.ui.backoffice.SwitchRow
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionCard
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.shareText
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Ordered pairs of permission key and switch label, shown in this order. The key is looked up in
 * biz.staffPermissions and sent inside the staff_permissions patch. A key missing from the
 * business map shows as off.
 */
private val PERMISSIONS = listOf(
    "returns"          to "Take returns and refund",
    "credit_sales"     to "Sell on credit",
    "collect_payments" to "Record money received",
    "purchases"        to "Enter supplier bills",
    "transfers"        to "Send / receive stock between branches",
    "edit_items"       to "Add items and change prices",
    "see_cost"         to "See cost prices and margins",
    "reports"          to "See sales and GST reports",
)

/**
 * Server role codes mapped to display labels. Every caller falls back to the raw code when a role
 * is not listed, so an unknown code is shown exactly as it arrives.
 */
private val ROLE_NAMES = mapOf(
    "OWNER" to "Owner", "MANAGER" to "Manager", "CASHIER" to "Cashier", "ACCOUNTANT" to "Accountant",
)

/** A pick-one row — a select field that reports only a changed choice. */
@Composable
private fun ChoiceRow(
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    // The label is empty because callers put their own Text heading above the row. onSelect
    // ignores a pick equal to the current value, so re-choosing the same option never calls onPick
    // and sends no patch.
    SelectField(
        label    = "",
        options  = options.map { SelectOption(it.first, it.second) },
        selected = selected,
        onSelect = { if (it != selected) onPick(it) },
        modifier = Modifier.fillMaxWidth(),
        enabled  = enabled,
    )
}

// Collapsible panel: tapping the header row toggles whether the content is shown.
@Composable
private fun Section(
    title: String,
    subtitle: String,
    startOpen: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Plain remember keyed on nothing: the open flag survives recomposition but starts again from
    // startOpen whenever this Section leaves and re-enters composition.
    val open = remember { mutableStateOf(startOpen) }
    Panel {
        // The whole header row, not just the chevron, is the toggle target.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { open.value = !open.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = GaldavioColors.textSecondary, fontSize = 12.sp)
            }
            Icon(if (open.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
        // Content is composed only while open. Any state remembered inside it is dropped on
        // collapse and rebuilt from its source on reopen. Unsaved typing in a collapsed panel is
        // therefore lost, for example a counter name or credit days.
        if (open.value) {
            Column(
                modifier = Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }
}

// The screen that sets up a business: this device's branch and counter, shop kind,
// credit days, staff logins and permissions, bill branding, accounts, tax, payments and backups.
@Composable
fun BusinessSetupScreen(
    viewModel: BusinessSetupViewModel,
    role: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Needed outside composition: the reset button casts it to an Activity to restart, and the
    // data export receives it.
    val context = LocalContext.current

    // This scope belongs to the screen's composition, so an export launched from it is cancelled
    // if the screen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // The callback sets message back to null, so the same text is not offered again on the next
    // recomposition. Several handlers below put their user feedback in viewModel.message.
    ToastOn(viewModel.message) { viewModel.message = null }

    // Null until load has filled it. Each business-based panel below checks it, while the device,
    // payments, e-invoice and backup panels do not depend on it.
    val biz = viewModel.business
    // An exact string match. Other checks in this file compare role against the literals MANAGER
    // and ACCOUNTANT in the same way.
    val owner = role == "OWNER"

    androidx.compose.foundation.layout.Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        // The header's refreshing indicator follows the view model's loading flag, the same flag
        // that disables some switches and save buttons.
        ScreenHeader("Business setup", onBack, refreshing = viewModel.loading)
        androidx.compose.foundation.layout.Column(
            pageInsets(Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Shows viewModel.error. The login dialog also prints the same error, and closing that
            // dialog clears it.
            ErrorLine(viewModel.error)

            // Always shown and open at the start, because it edits only this device's DeviceBranch
            // settings and needs no business data. The subtitle falls back to a generic phrase
            // when DeviceBranch.name is blank.
            Section(
                "This device",
                "Bills and stock at: ${DeviceBranch.name.ifBlank { "the first branch" }}",
                startOpen = true,
            ) {
                // Inactive branches are left out of the choices. The selection handler searches
                // this same list, so first always finds the picked id.
                val active = viewModel.branches.filter { it.isActive }
                // Picking stores the branch id and name in DeviceBranch and sets a message asking
                // for a restart. Nothing here reloads stock or shifts.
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
                // A local copy read from DeviceBranch.takesBills when the panel composes. The
                // switch writes both this copy and DeviceBranch, so the two agree while the panel
                // stays open.
                var bills by remember { mutableStateOf(DeviceBranch.takesBills) }
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                        Text("Takes bills", fontSize = 14.sp)
                        // The helper line follows the local flag, so it changes the moment the
                        // switch flips, before any restart.
                        Text(
                            if (bills) "A counter: its own cash drawer and shifts."
                            else "Reports, stock and accounts only; no counter on your plan.",
                            color = GaldavioColors.textTertiary, fontSize = 12.sp,
                        )
                    }
                    // Device-only: it updates DeviceBranch.takesBills and the message, and sends
                    // nothing to the server.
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
                            // finish comes first, then the same intent is started again. Because
                            // markSetUp(false) and counterId = null ran before this, the new
                            // instance sees an unset device. If context is not an Activity, the
                            // flags are still cleared but no restart happens.
                            it.finish()
                            it.startActivity(it.intent)
                        }
                    },
                    contentPadding = PaddingValues(0.dp),
                ) { Text("Set up this device again", fontSize = 12.sp) }
                // Counter name (if this device bills).
                var counterName by remember { mutableStateOf(DeviceBranch.counterLabel) }
                // A scope owned by the section content. The content is removed when the panel
                // collapses, so a rename still in flight is cancelled if the user collapses it.
                val sectionScope = rememberCoroutineScope()
                // This heading and the field row below are both shown only while the device takes
                // bills.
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
                        // Each edit keeps at most the first 60 characters, so pasting 80
                        // characters leaves 60.
                        com.galdavio.pos.ui.components.TextLine(
                            value = counterName,
                            onValueChange = { counterName = it.take(60) },
                            label = "Counter name, e.g. Front counter",
                            modifier = Modifier.weight(1f),
                        )
                        // Disabled for blank names. The text is passed to renameCounter as typed,
                        // untrimmed.
                        TextButton(
                            onClick = {
                                sectionScope.launch { viewModel.renameCounter(counterName) }
                            },
                            enabled = counterName.isNotBlank(),
                        ) { Text("Save") }
                    }
                }
            }

            // Everything from here to the matching brace reads biz fields, so it waits for load.
            if (biz != null) {
            // Shop profile -- the preset list turns on the matching features.
            Section("Kind of shop", "Turns on the matching features") {
                // Editable by owner or manager. The handler patches business_type only when the
                // pick differs from the stored value. A successful refresh of biz then moves the
                // selection and shows or hides the distributor note and pharmacy fields.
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
                // Information only; no setting is tied to it.
                if (biz.businessType == "DISTRIBUTOR") {
                    Text(
                        "Deliveries (loading sheet, dispatch, settlement) are on the web portal: Sales \u2192 Deliveries.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }
                // Credit terms: default days for parties without their own.
                var custDays by remember(biz.customerCreditDays) { mutableStateOf(biz.customerCreditDays.toString()) }
                // Both fields are remembered with the server value as the key. A refresh that
                // brings a new value resets the field, while typing keeps the edit until then.
                var suppDays by remember(biz.supplierCreditDays) { mutableStateOf(biz.supplierCreditDays.toString()) }
                androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each edit keeps digits only and at most three of them, so "12a34" becomes
                    // "123" and the largest value is 999.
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
                    // Both values are saved together. A blank or unparseable field is sent as 0,
                    // so clearing the customer field and saving sets customer days to 0.
                    TextButton({ viewModel.patch(mapOf("customer_credit_days" to (custDays.toIntOrNull() ?: 0), "supplier_credit_days" to (suppDays.toIntOrNull() ?: 0))) }, enabled = owner || role == "MANAGER") { Text("Save") }
                }
                Text("Used for parties without their own terms. A customer with bills past their days needs a manager to get more credit.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
                // Scale barcode format -- prefix + payload mode.
                var prefix by remember(biz.scaleBarcodePrefix) { mutableStateOf(biz.scaleBarcodePrefix) }
                SectionLabel("Weighing-scale labels")
                androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The prefix is cut to two characters and is saved only by the Save button at
                    // the end of the row.
                    NumberField(prefix, { prefix = it.take(2) }, "Barcode prefix (e.g. 21)", Modifier.weight(1f), false)
                    // The chips patch at once on tap. Their selected state comes from biz, so it
                    // moves only after the refreshed business arrives.
                    FilterChip(selected = biz.scaleBarcodeMode == "WEIGHT", onClick = { viewModel.patch(mapOf("scale_barcode_mode" to "WEIGHT")) }, label = { Text("Weight") })
                    FilterChip(selected = biz.scaleBarcodeMode == "PRICE", onClick = { viewModel.patch(mapOf("scale_barcode_mode" to "PRICE")) }, label = { Text("Price") })
                    TextButton({ viewModel.patch(mapOf("scale_barcode_prefix" to prefix)) }) { Text("Save") }
                }
                Text("The scale prints: prefix \u00b7 the item's scale code (set on the item) \u00b7 weight in grams or price in paise. Scan it like any barcode.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
                // Pharmacy details -- drug-licence numbers + pharmacist, printed on bills.
                if (biz.businessType == "PHARMACY") {
                    // Each field is keyed on its server value, and all three exist only while the
                    // business type is PHARMACY. Switching type away drops any unsaved text.
                    var dl by remember(biz.drugLicenceNumbers) { mutableStateOf(biz.drugLicenceNumbers) }
                    var ph by remember(biz.pharmacistName) { mutableStateOf(biz.pharmacistName) }
                    var reg by remember(biz.pharmacistRegNo) { mutableStateOf(biz.pharmacistRegNo) }
                    SectionLabel("Pharmacy (printed on bills)")
                    com.galdavio.pos.ui.components.TextLine(dl, { dl = it }, "Drug licence numbers (20B / 21B)")
                    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        com.galdavio.pos.ui.components.TextLine(ph, { ph = it }, "Pharmacist", modifier = Modifier.weight(1f))
                        com.galdavio.pos.ui.components.TextLine(reg, { reg = it }, "Registration no.", modifier = Modifier.weight(1f))
                    }
                    // Sends all three fields together, even ones that are unchanged.
                    Button(onClick = { viewModel.patch(mapOf("drug_licence_numbers" to dl, "pharmacist_name" to ph, "pharmacist_reg_no" to reg)) }, shape = RoundedCornerShape(10.dp)) { Text("Save pharmacy details") }
                }
            }
            }

            // Only owners and managers see logins. owner is passed on so the list can narrow which
            // logins a manager may edit.
            if (biz != null && role in setOf("OWNER", "MANAGER")) {
                Section("Staff logins", "Who signs in, their role and counter PIN") {
                    LoginsSection(viewModel, owner)
                }
            }

            // Staff permissions -- the switches that allow or stop actions for cashiers.
            if (biz != null) {
                // Every role can read these switches, but only the owner can flip them, and not
                // while a load is running.
                Section("What cashiers can do", if (owner) "Only the owner changes these" else "Set by the owner") {
                    PERMISSIONS.forEach { (key, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, modifier = Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                            // A key missing from staffPermissions shows as off. A flip patches
                            // only that key, for example turning on returns sends
                            // staff_permissions = {returns: true}.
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

            // Visible to owner, accountant and manager. NumberSeriesForm is called with no
            // arguments, so it gets nothing from this view model.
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
                        // Owner-only. The switch reflects biz, so it changes only once patched
                        // data comes back.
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
                        // Uses != false, so both true and a missing (null) value show as on. Only
                        // an explicit false shows off.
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
                    // Logo, terms and declaration are editable by owner or manager. Other roles
                    // see the values read-only.
                    BillBranding(biz, owner || role == "MANAGER", viewModel)
                }
            }

            if (biz != null) {
                Section("Accounts", "Stock valuation, depreciation") {
                    Text("Value closing stock at", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    // Owner-only. The valuation code is sent only when a different option is
                    // picked.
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
                    // Same owner-only, change-only behaviour as the stock valuation choice above.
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

            // Needs both loaded business data and a registered store profile. The TDS switch
            // inside also needs regular GST.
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
                    // Keyed on the server value. substringBefore(".") drops any decimal part, so
                    // "50000.00" shows as "50000", and a value with no dot stays whole.
                    var limit by remember(biz.ewayIntraStateLimit) {
                        mutableStateOf(biz.ewayIntraStateLimit.substringBefore("."))
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        NumberField(limit, { limit = it }, "E-way bill limit within the state (\u20b9)", Modifier.weight(1f), false)
                        // Owner-only. The limit is sent as the typed string, not converted to a
                        // number.
                        TextButton({ viewModel.patch(mapOf("eway_intra_state_limit" to limit)) }, enabled = owner) { Text("Save") }
                    }
                    Text(
                        "\u20b950,000 unless your state allows more (some allow \u20b91 lakh). Going to another state it's always \u20b950,000.",
                        color = GaldavioColors.textTertiary, fontSize = 12.sp,
                    )
                }
            }

            // Shown only when the view model has payment settings. The subtitle reflects the saved
            // gateway's active flag, not the unsaved switch in the form.
            viewModel.payments?.let { ps ->
                Section(
                    "Online payments & reminders",
                    if (ps.gateway.isActive) "Payment gateway on" else "Not set up",
                ) {
                    PaymentsForm(viewModel, ps)
                }
            }

            // e-Invoicing straight from the bill, for regular GST shops.
            if (StoreProfile.current.isRegularGst) {
                // Depends only on the GST profile, not on biz. The subtitle shows On only when
                // einvoice["is_active"] is exactly true, so a null or non-boolean value reads Off.
                Section(
                    "E-invoice straight from the bill",
                    if (viewModel.einvoice["is_active"] == true) "On" else "Off \u2014 manual upload",
                ) {
                    EInvoiceForm(viewModel.einvoice, owner, viewModel)
                }
            }

            // The subtitle is built before the panel. A null backup gives an empty subtitle, and a
            // backup with no lastBackupAt gives the "no backup yet" line.
            val backup = viewModel.backup
            // hoursAgo is formatted with %.0f, so 5.6 hours shows as "6 h". A null hoursAgo shows
            // "?", and an offsite copy adds a suffix.
            val backupLine = backup?.let {
                if (it.lastBackupAt == null) "No server backup yet"
                else "Last backup ${it.hoursAgo?.let { h -> "%.0f h".format(h) } ?: "?"} ago" +
                    (if (it.offsite) ", kept off the server" else "")
            } ?: ""
            Section("Backups & your data", backupLine) {
                val b = viewModel.backup
                // False when backup is null, so the amber warning also shows before backup data
                // arrives.
                val healthy = b != null && b.healthy
                // Only the first ten characters of lastRestoreCheck are shown. With no restore
                // check the sentence simply ends with a full stop.
                Text(
                    if (healthy) "The server backs up everyone's data every night" +
                        (b?.lastRestoreCheck?.let { " and test-restores it weekly (last ${it.take(10)})." } ?: ".")
                    else "The server's nightly backup hasn't run recently \u2014 tell your Tillora provider.",
                    color = if (healthy) GaldavioColors.successGreen else GaldavioColors.warningAmber,
                    fontSize = 13.sp,
                )
                // Owner-only. The export runs in the screen-level scope with the composable's
                // context.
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

/** Pull config from the built-in cloud source. */
@Composable
private fun TalkToCloudCard(vm: BusinessSetupViewModel) {
    // collectAsState re-renders this card whenever cloudResult emits. A null result hides the
    // result text and its spacer.
    val res by vm.cloudResult.collectAsState()
    SectionCard("Acme cloud") {
        Button(onClick = { vm.talkToCloud() }, modifier = Modifier.fillMaxWidth()) {
            Text("Talk to Cloud — pull config from Acme")
        }
        res?.let { Spacer(Modifier.height(8.dp)); Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Payments → WhatsApp automation. */
@Composable
private fun PaymentsForm(vm: BusinessSetupViewModel, ps: PaymentSettings) {
    // All fields below are remembered with no key and read from ps only at first composition, so a
    // later payments refresh does not overwrite what the user has typed.
    val gw = ps.gateway
    // A fixed provider default is used when the stored gateway has none.
    var provider by remember { mutableStateOf(gw.provider ?: "razorpay") }
    var keyId    by remember { mutableStateOf(gw.keyId ?: "") }
    // Secrets never come from the server. They start empty, and the save leaves blank ones out so
    // the stored values stay.
    var secret   by remember { mutableStateOf("") }          // blank = keep stored
    var hook     by remember { mutableStateOf("") }          // blank = keep stored
    // A gateway with no active flag is treated as on.
    var active   by remember { mutableStateOf(gw.isActive ?: true) }

    val ms = ps.messaging
    // Messaging settings may be absent, so each field has its own default.
    var waProvider by remember { mutableStateOf(ms?.provider ?: "wati") }
    var phoneId    by remember { mutableStateOf(ms?.phoneNumberId ?: "") }
    var token      by remember { mutableStateOf("") }        // blank = keep stored
    var template   by remember {
        mutableStateOf(ms?.reminderTemplate ?: "invoice_reminder")
    }
    var auto     by remember { mutableStateOf(ms?.autoReminders ?: true) }
    // Both day counts are text fields. A missing value starts at 7, and the save parses them back
    // to numbers.
    var after    by remember { mutableStateOf((ms?.remindAfterDays ?: 7).toString()) }
    var repeat   by remember { mutableStateOf((ms?.repeatEveryDays ?: 7).toString()) }
    // Unlike the gateway, reminders default to off when no setting exists.
    var waActive by remember { mutableStateOf(ms?.isActive ?: false) }

    // Used only to share the webhook URL.
    val context = LocalContext.current

    OutlinedTextField(
        provider,
        {
            provider = it
        },
        label = { Text("Provider") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )

    OutlinedTextField(
        keyId,
        {
            keyId = it
        },
        label = { Text("Key ID") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )

    // Masked input. Typing here replaces the stored key secret on save, and leaving it empty keeps
    // the stored one.
    OutlinedTextField(
        secret,
        {
            secret = it
        },
        label = { Text("Key secret (leave blank to keep)") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )

    // Not masked, unlike the other secret fields. Empty keeps the stored webhook secret.
    OutlinedTextField(
        hook,
        {
            hook = it
        },
        label = { Text("Webhook secret (blank = keep)") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )

    SwitchRow(
        "Accept payments",
        active
    ) {
        active = it
    }

    // One save sends both the gateway and messaging maps. The WhatsApp card below edits state this
    // click reads, so its fields are included even though the card comes after the button.
    PrimaryButtonPill(
        text = "Save payments",
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            vm.savePayments(
                mapOf(
                    "gateway" to buildMap<String, Any?> {
                        // Provider, key id and the active flag are always sent, even when empty.
                        put("provider", provider)
                        put("key_id", keyId)
                        put("is_active", active)
                        // isNotBlank means a secret of only spaces is left out, just like an empty
                        // one.
                        if (secret.isNotBlank()) {
                            put("key_secret", secret)
                        }
                        if (hook.isNotBlank()) {
                            put("webhook_secret", hook)
                        }
                    },
                    "messaging" to buildMap<String, Any?> {
                        // Phone id, template and both flags are always sent as they currently
                        // stand.
                        put("provider", waProvider)
                        put("phone_number_id", phoneId)
                        put("reminder_template", template)
                        put("auto_reminders", auto)
                        // A day count that does not parse falls back to 7, so "" or "7d" is sent
                        // as 7.
                        put("remind_after_days", after.toIntOrNull() ?: 7)
                        put("repeat_every_days", repeat.toIntOrNull() ?: 7)
                        put("is_active", waActive)
                        // The access token is added only when something non-blank was typed.
                        if (token.isNotBlank()) {
                            put("access_token", token)
                        }
                    },
                ),
            )
        },
    )

    // Webhook URL to register at the payment gateway, with a share action.
    if (!ps.gateway.webhookUrl.isNullOrBlank()) {
        // This block shows only when the saved gateway has a non-blank webhook URL.
        Spacer(Modifier.height(8.dp))
        Text("Your Razorpay webhook URL", style = MaterialTheme.typography.bodySmall)
        Text(ps.gateway.webhookUrl, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // shareText receives the URL so the user can send it elsewhere and register it with
            // the gateway.
            TextButton(onClick = { shareText(context, ps.gateway.webhookUrl) }) { Text("Share") }
        }
        Text(
            "Add this URL in Razorpay Dashboard → Webhooks → Add New Webhook. " +
                "Tick the payment_link.paid and refund.processed events, enter the " +
                "Webhook Secret you set in the field above, save, then create a TEST " +
                "payment link — the invoice shows Paid in the app within seconds.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // A card grouping the reminder fields. It has no save button of its own and depends on the
    // Save payments button above.
    SectionCard("WhatsApp reminders") {
        OutlinedTextField(
            waProvider,
            {
                waProvider = it
            },
            label = { Text("Provider") },
            placeholder = { Text("wati / gupshup / …") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            phoneId,
            {
                phoneId = it
            },
            label = { Text("Phone number ID") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            template,
            {
                template = it
            },
            label = { Text("Reminder template key") },
            placeholder = { Text("invoice_reminder") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // Toggles the auto_reminders value. The separate switch at the end sets is_active for
        // messaging.
        SwitchRow("Auto reminders", auto) { auto = it }
        OutlinedTextField(
            after,
            {
                after = it
            },
            label = { Text("First reminder after (days)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            repeat,
            {
                repeat = it
            },
            label = { Text("Repeat every (days)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // Masked like the key secret. Left blank, the stored token is kept.
        OutlinedTextField(
            token,
            {
                token = it
            },
            label = { Text("Access token (blank = keep)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        SwitchRow(
            "Send WhatsApp reminders",
            waActive
        ) {
            waActive = it
        }
    }
}

/**
 * The form for the direct e-invoice API connection. Non-secret fields are keyed on the settings
 * map, so a new map replaces their unsaved text. Secret fields start empty, are not keyed, and are
 * never filled from the map. Save passes the MutableState holders themselves to
 * saveEInvoiceSettings, which reads their values at click time. Saving is owner-only and blocked
 * while loading.
 */
@Composable
private fun EInvoiceForm(current: Map<String, Any?>, owner: Boolean, vm: BusinessSetupViewModel) {
    val e = current
    // Direct-API fields: the IRN is generated from the bill (no file upload).
    // Secrets start empty and are only sent when typed in.
    val baseUrlState = remember(e) { mutableStateOf(e["base_url"]?.toString() ?: "https://einv-apisandbox.nic.in") }
    var baseUrl by baseUrlState
    val clientIdState = remember(e) { mutableStateOf(e["client_id"]?.toString() ?: "") }
    var clientId by clientIdState
    // No key here, so a typed but unsaved secret survives a refresh of the settings map.
    val clientSecretState = remember { mutableStateOf("") }
    var clientSecret by clientSecretState
    val apiUserState = remember(e) { mutableStateOf(e["api_username"]?.toString() ?: "") }
    var apiUser by apiUserState
    val apiPassState = remember { mutableStateOf("") }
    var apiPass by apiPassState
    val nicKeyState = remember { mutableStateOf("") }
    var nicKey by nicKeyState
    // On only when is_active is exactly true.
    val useApiState = remember(e) { mutableStateOf(e["is_active"] == true) }
    var useApi by useApiState
    Text(
        "Get the IRN from the bill instead of uploading files. Needs API access on the e-invoice portal (through your GSP) and the GSP's client id and address.",
        color = GaldavioColors.textSecondary, fontSize = 12.sp,
    )
    // The address, client id and user name are trimmed on every edit. The secret fields keep
    // spaces as typed.
    TextLine(baseUrl, { baseUrl = it.trim() }, "API address (GSP / NIC)")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TextLine(clientId, { clientId = it.trim() }, "Client id", Modifier.weight(1f))
        // Whatever the map holds for client_secret is appended to the label. When it is absent,
        // trim removes the trailing space.
        TextLine(clientSecret, { clientSecret = it }, "Client secret ${e["client_secret"] ?: ""}".trim(), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TextLine(apiUser, { apiUser = it.trim() }, "API user name", Modifier.weight(1f))
        TextLine(apiPass, { apiPass = it }, "API password ${e["api_password"] ?: ""}".trim(), Modifier.weight(1f))
    }
    // A multi-line field at least 80 dp high for pasting a key. The label changes when the map
    // reports the key as "set".
    OutlinedTextField(
        nicKey, { nicKey = it },
        Modifier.fillMaxWidth().heightIn(min = 80.dp),
        label = {
            Text(
                if (e["nic_public_key"] == "set") "NIC public key (saved; paste to replace)" else "NIC public key (PEM)"
            )
        },
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only this switch is owner-limited. The text fields stay editable, but the Save button
        // below is owner-only.
        Switch(useApi, { useApi = it }, enabled = owner)
        Spacer(Modifier.width(8.dp))
        Text("Use the API")
    }
    // Untouched secret fields are left out, so the stored ones stay.
    Button(
        onClick = {
            saveEInvoiceSettings(
                vm, baseUrlState, clientIdState, apiUserState, useApiState,
                clientSecretState, apiPassState, nicKeyState,
            )
        },
        enabled = owner && !vm.loading,
        shape = RoundedCornerShape(10.dp),
    ) { Text("Save API connection") }
}

// Builds the e-invoice settings map from the form state and saves it. The client secret,
// password and public key are only added when they are not blank.
private fun saveEInvoiceSettings(
    vm: BusinessSetupViewModel,
    baseUrlState: MutableState<String>,
    clientIdState: MutableState<String>,
    userState: MutableState<String>,
    activeState: MutableState<Boolean>,
    clientSecretState: MutableState<String>,
    passwordState: MutableState<String>,
    keyState: MutableState<String>,
) {
    // The delegated vals read each state's value at the moment of the call, so the payload
    // reflects the form as it is when Save is tapped.
    val baseUrl by baseUrlState
    val clientId by clientIdState
    val user by userState
    val active by activeState
    val clientSecret by clientSecretState
    val password by passwordState
    val key by keyState
    // Address, client id, user name and the active flag are always sent, so clearing the client id
    // sends an empty string.
    val payload = buildMap<String, Any> {
        put("base_url", baseUrl)
        put("client_id", clientId)
        put("api_username", user)
        put("is_active", active)
        // A secret made only of spaces counts as blank and is left out, so the stored value is
        // kept.
        if (clientSecret.isNotBlank()) put("client_secret", clientSecret)
        if (password.isNotBlank()) put("api_password", password)
        if (key.isNotBlank()) put("nic_public_key", key)
    }
    // Sends the payload to the view model's e-invoice save.
    vm.saveEinvoice(payload)
}

/**
 * Lists every login with an Edit action where allowed, and opens one shared dialog for both adding
 * and editing. Which mode it uses depends on the editing and adding flags.
 */
@Composable
private fun LoginsSection(viewModel: BusinessSetupViewModel, owner: Boolean) {
    // The login being edited, or null. Together with adding, it decides whether the dialog shows
    // and what it is filled with.
    var editing by remember { mutableStateOf<UserDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    for (u in viewModel.logins) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1F)) {
                // Inactive logins are drawn in the tertiary colour.
                Text(u.displayName, color = if (u.isActive) GaldavioColors.textPrimary else GaldavioColors.textTertiary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // listOfNotNull drops missing parts, and the rest are joined with a middle dot. An
                // active cashier with a PIN reads like "front1 · Cashier · PIN set".
                Text(
                    listOfNotNull(u.username, ROLE_NAMES[u.role] ?: u.role, if (u.hasPin) "PIN set" else "no PIN", if (!u.isActive) "can't sign in" else null).joinToString(" \u00b7 "),
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // Owners can edit every non-owner login; others only cashiers.
            if (u.role != "OWNER" && (owner || u.role == "CASHIER")) {
                // Sets editing, which opens the dialog below filled from this login.
                TextButton(onClick = { editing = u }) { Text("Edit") }
            }
        }
    }
    // Shown for zero or one login, and also when the list has not loaded yet.
    if (viewModel.logins.size < 2) {
        Text("Only you so far. Add a login for each person who bills, so every bill shows who made it.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
    }
    // Sets only adding. editing stays null, so the dialog opens empty as a new login.
    OutlinedButton(onClick = { adding = true }, shape = RoundedCornerShape(10.dp)) { Text("Add login") }
    if (adding || editing != null) {
        // The dialog is composed only while a flag is set, so its remembered fields restart from
        // the user on every opening. Dismissing clears the view-model error and both flags, so an
        // old error does not show the next time.
        LoginDialog(
            user = editing,
            owner = owner,
            busy = viewModel.loading,
            error = viewModel.error,
            onSave = { body ->
                viewModel.saveLogin(editing?.id, body) {
                    // The dialog closes only through this callback to saveLogin. Until saveLogin
                    // runs it, the dialog stays open and can show viewModel.error.
                    adding = false
                    editing = null
                }
            },
            onDismiss = {
                viewModel.setError(null)
                adding = false
                editing = null
            },
        )
    }
}

/**
 * Add or edit one login. Only the owner picks the role; the active switch
 * is shown for existing logins only.
 */
@Composable
private fun LoginDialog(
    user: UserDto?,
    owner: Boolean,
    busy: Boolean,
    error: String?,
    onSave: (Map<String, Any?>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Fields start from the login being edited. Password and PIN always start empty, because the
    // existing ones are never shown.
    var name by remember { mutableStateOf(user?.displayName ?: "") }
    var username by remember { mutableStateOf(user?.username ?: "") }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // A new login starts as CASHIER. Non-owners have no role picker, so logins added by a manager
    // are sent with this role.
    var role by remember { mutableStateOf(user?.role ?: "CASHIER") }
    // New logins are active. Only existing logins show the switch that changes this.
    var active by remember { mutableStateOf(user?.isActive ?: true) }

    // Save is disabled while busy. For a new login it also needs a non-blank username, while an
    // edit can save with any username text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (user == null) "Add a login" else user.displayName) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                TextLine(name, { name = it }, label = "Name")
                // Each edit trims and lowercases, so " Front1 " is stored as "front1".
                TextLine(
                    value = username,
                    onValueChange = { username = it.trim().lowercase() },
                    label = "Username (to sign in)",
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(if (user != null) "New password (leave blank to keep)" else "Password (optional)") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Keeps digits only, up to four, so "12a345" becomes "1234".
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter { c -> c.isDigit() }.take(4) },
                    label = { Text(if (user != null) "New PIN (leave blank to keep)" else "PIN (optional)") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )

                // The role options leave out OWNER, so this dialog cannot create or promote an
                // owner.
                if (owner) {
                    val options = listOf("CASHIER", "MANAGER", "ACCOUNTANT")
                        .map { SelectOption(it, ROLE_NAMES[it] ?: it) }
                    SelectField(
                        label = "Role",
                        options = options,
                        value = role,
                        onSelected = { role = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // A new login has no switch, so active stays true for it.
                if (user != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Can sign in", modifier = Modifier.weight(1f))
                        Switch(checked = active, onCheckedChange = { active = it })
                    }
                }

                // Shows the view-model error inside the dialog, since the screen's error line is
                // behind the dialog.
                if (error != null) {
                    Text(error, color = GaldavioColors.DangerRed, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && (user != null || username.isNotBlank()),
                onClick = {
                    val body = buildMap<String, Any?> {
                        // The keys here are camelCase, unlike the snake_case keys sent to patch
                        // elsewhere in this file.
                        put("displayName", name)
                        put("username", username)
                        put("role", role)
                        put("isActive", active)
                        // isNotEmpty, not isNotBlank: an empty field keeps the stored password or
                        // PIN, but a password of only spaces is sent.
                        if (password.isNotEmpty()) put("password", password)
                        if (pin.isNotEmpty()) put("pin", pin)
                    }
                    onSave(body)
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/**
 * A plain value holder for business details. Being a data class, it gets equals, hashCode, copy
 * and componentN functions.
 */
data class BusinessInput(
    val name: String,
    val address: String,
    val firs: String,
    val currency: String,
    val accentHex: String,
    val showRentTutorial: Boolean,
    val ownerName: String,
    val ownerPhone: String,
    val businessPhone: String,
    val businessEmail: String,
    val businessWebsite: String,
)

/**
 * Invoice branding: the shop logo with its pick and remove actions, the invoice
 * terms and declaration fields, and the save control.
 */
@Composable
private fun BillBranding(
    biz: BusinessDto, 
    canEdit: Boolean, 
    viewModel: BusinessSetupViewModel
) {
    /**
     * Passed on to the upload helper, which reads the picked image through its content resolver.
     */
    val context = LocalContext.current 
    val scope = rememberCoroutineScope()
    /**
     * Terms and declaration are keyed on the server text. A refresh with new text resets the
     * field, and otherwise unsaved edits stay.
     */
    val terms = remember(biz.invoiceTerms) { mutableStateOf(biz.invoiceTerms) }
    val declaration = 
        remember(biz.invoiceDeclaration) { mutableStateOf(biz.invoiceDeclaration) }
    /**
     * Not keyed, so it survives refreshes of biz. It is passed to billBrandingPicked, and while it is
     * true both logo buttons are disabled. The picker gives a null uri when the user cancels, and
     * that is passed on as is.
     */
    val busy = remember { mutableStateOf(false) }
    // System photo picker.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> billBrandingPicked(scope, busy, viewModel, context, uri) }
 
    /**
     * Shows the logo or a placeholder on the left and the edit actions on the right.
     */
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Coil loads the logo URL directly.
        if (!biz.logo.isNullOrBlank()) {
            // Limited to 48 dp high and at most 160 dp wide. The image is loaded from the logo
            // string as given.
            AsyncImage(
                model = biz.logo,
                contentDescription = "Shop logo",
                modifier = Modifier.height(48.dp).widthIn(max = 160.dp),
            )
        } else {
            Text("No logo yet", color = GaldavioColors.textTertiary, fontSize = 13.sp)
        }
        // A weighted spacer that pushes the buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        if (canEdit) {
            // Opens the system picker for images only. It is disabled while an upload is running.
            TextButton(
                onClick = {
                    picker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }, enabled = !busy.value
            ) {
                // The label depends on whether a logo already exists.
                Text(if (biz.logo.isNullOrBlank()) "Add a logo" else "Change")
            }
        }
        // Remove appears only when there is a logo. It does not set busy; it only launches the
        // view model's logo removal.
        if (canEdit && !biz.logo.isNullOrBlank()) {
            TextButton(onClick = { onRemoveLogo(scope, viewModel) }, enabled = !busy.value) {
                Text("Remove")
            }
        }
    }
    /**
     * Editable only when canEdit. The text is kept as typed, and the save trims it.
     */
    OutlinedTextField(
        value = terms.value,
        onValueChange = { terms.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = canEdit,
        label = { Text("Terms") },
        placeholder = { Text("e.g. No refund on bulk.") },
        minLines = 2,
    )
    OutlinedTextField(
        value = declaration.value,
        onValueChange = { declaration.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = canEdit,
        label = { Text("Declaration") },
        placeholder = { Text("Goods sold are exempt of VAT under Section 146 of the VAT Act.") },
        minLines = 2,
    )
    /**
     * changed compares the raw text with the server value. Adding a trailing space enables Save,
     * and the trimmed save then sends the original text back.
     */
    if (canEdit) {
        val changed = terms.value != biz.invoiceTerms ||
            declaration.value != biz.invoiceDeclaration
        // Disabled until terms or declaration differ from the stored values.
        Button(
            onClick = { billBrandingSaveTerms(viewModel, terms, declaration) },
            enabled = changed,
        ) {
            Text("Save")
        }
    }
}

// State accessors and actions used by the bill-branding section: picking a logo, syncing, saving terms.

private fun billBrandingTermsValue(terms: MutableState<String>): String = terms.value

/**
 * Writes straight into the remembered state, which recomposes the field that reads it.
 */
private fun setBillBrandingTerms(terms: MutableState<String>, value: String) {
    terms.value = value
}

private fun billBrandingDeclarationValue(declaration: MutableState<String>): String = declaration.value

private fun setBillBrandingDeclaration(declaration: MutableState<String>, value: String) {
    declaration.value = value
}

private fun billBrandingBusy(busy: MutableState<Boolean>): Boolean = busy.value

/**
 * Drives the enabled state of both logo buttons.
 */
private fun setBillBrandingBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/**
 * The picker result handler. A null uri means nothing was picked and is ignored. Otherwise busy is
 * set and the upload runs in the given scope.
 */
private fun billBrandingPicked(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    viewModel: BusinessSetupViewModel,
    context: Context,
    uri: Uri?,
) {
    // Picker was dismissed without a selection.
    if (uri == null) return
    // busy is set before the coroutine starts, so both logo buttons disable in the same frame as
    // the pick.
    setBillBrandingBusy(busy, true)
    // The done callback clears busy when the upload helper finishes. The scope comes from
    // BillBranding, so leaving that composable cancels the upload.
    scope.launch { uploadBillLogoFromUri(viewModel, context, uri) { setBillBrandingBusy(busy, false) } }
}

/**
 * Launches the logo helper's retryPending in the given scope.
 */
private fun billBrandingSync(scope: CoroutineScope, viewModel: BusinessSetupViewModel) {
    scope.launch { viewModel.logo.retryPending() }
}

/**
 * Saves both texts in one patch after trimming, and passes a confirmation message to the view
 * model.
 */
private fun billBrandingSaveTerms(
    viewModel: BusinessSetupViewModel,
    terms: MutableState<String>,
    declaration: MutableState<String>,
) {
    viewModel.patch(
        mapOf(
            "invoice_terms" to billBrandingTermsValue(terms).trim(),
            "invoice_declaration" to billBrandingDeclarationValue(declaration).trim(),
        ),
        "Bill terms saved.",
    )
}

/**
 * Launches logo removal without a busy flag or a confirmation step.
 */
private fun onRemoveLogo(scope: CoroutineScope, viewModel: BusinessSetupViewModel) {
    scope.launch { viewModel.logo.remove() }
}

// Reads the picked picture and uploads it as the bill logo; done runs whatever the outcome.
private suspend fun uploadBillLogoFromUri(
    viewModel: BusinessSetupViewModel,
    context: Context,
    uri: Uri,
    done: () -> Unit,
) {
    // runCatching covers both opening and reading. An exception or a null stream gives null bytes,
    // which becomes an error message. The whole image is read into memory.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    // When the resolver reports no MIME type, image/jpeg is assumed.
    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
    // The file name uses the MIME subtype, so image/png is sent as "logo.png" in a form part named
    // "logo". toMediaTypeOrNull yields null for a type it cannot parse.
    if (bytes == null) viewModel.setError("Can't read that picture.")
    else viewModel.logo.upload(
        MultipartBody.Part.createFormData("logo", "logo.${type.substringAfter('/')}", bytes.toRequestBody(type.toMediaTypeOrNull())),
    )
    // Runs after the error path or after upload returns, and clears the busy flag set by the
    // caller.
    done()
}

/**
 * A filled button with pill-shaped ends, used for the payments save.
 */
@Composable
private fun PrimaryButtonPill(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // RoundedCornerShape(50) takes a percentage, so each corner rounds by half the button height
    // and the ends are fully round.
    Button(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(50)) { Text(text) }
}
