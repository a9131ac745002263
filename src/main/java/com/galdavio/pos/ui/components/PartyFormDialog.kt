/*
 * Builds a three-step Compose dialog for adding or editing a customer or supplier, plus a wrapper
 * that sends a new party to the server and caches it on the device. PartyFormDialog keeps every
 * field in remembered state, seeded from the PartyDetailDto when one is given. It checks the
 * Contact fields before moving forward or saving, and hands a map of snake_case keys to onSave;
 * the form does not save anything itself. Errors come back through the error parameter: the form
 * shows them, jumps to the step their wording points at, and clears them on the next edit.
 * NewPartyDialog owns that error and the busy flag, posts the map through ApiClient, writes the
 * created party to the local party cache and then calls onCreated.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CustomerTypeDto
import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.store.CustomFieldStore
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.util.Locale
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.launch

/**
 * Shown under the email field when validEmail fails, both while moving off the Contact step and on
 * save.
 */
private const val EMAIL_HINT = "Enter a valid email, like name@example.com."
/**
 * Shown under either phone field while its text fails validMobile; also stored as phoneError when
 * a step change or save is refused.
 */
private const val MOBILE_HINT = "Enter a 10-digit mobile number, with +91 if you like."

/**
 * Code and label pairs. The code is what is sent as party_type, and the form compares it with
 * "VENDOR" to switch between supplier and customer fields.
 */
val PARTY_TYPES = listOf("CUSTOMER" to "Customer", "WHOLESALER" to "Wholesale buyer", "VENDOR" to "Supplier")

/**
 * The empty code stands for a regular registration. Typing a GSTIN switches between this code and
 * "UNREGISTERED" until the user picks one by hand.
 */
val PARTY_REGISTRATION_TYPES = listOf(
    "" to "Regular GST",
    "COMPOSITION" to "Composition scheme",
    "UNREGISTERED" to "Unregistered",
    "UIN" to "UIN holder",
    "SEZ" to "SEZ unit or developer",
)

// Section code, label and a hint on when the section applies.
val TDS_SECTIONS = listOf(
    Triple("", "No TDS", ""),
    Triple("194C_IND", "194C contractor, individual (1%)", "Transport, labour, repairs. A bill above \u20b930,000 or \u20b91 lakh a year"),
    Triple("194C_OTH", "194C contractor, firm or company (2%)", "A bill above \u20b930,000 or \u20b91 lakh a year"),
    Triple("194I_BLDG", "194I rent of shop, office or land (10%)", "Rent of \u20b950,000 or more a month"),
    Triple("194I_PM", "194I rent of machinery (2%)", "Rent of \u20b950,000 or more a month"),
    Triple("194J_PROF", "194J professional fees (10%)", "CA, lawyer, doctor, consultant. Above \u20b950,000 a year"),
    Triple("194J_TECH", "194J technical services (2%)", "Above \u20b950,000 a year"),
    Triple("194H", "194H commission or brokerage (2%)", "Above \u20b920,000 a year"),
)

/**
 * Pass e as null for a new party, or the stored party to edit it. busy turns the save button into
 * "Saving…" and is passed to StepActions. error is the latest message from the caller; onSave gets
 * the form as a map, and onError gets a message the form itself raises before saving.
 */
@Composable
fun PartyFormDialog(
    e: PartyDetailDto?, busy: Boolean, error: String?,
    onSave: (Map<String, Any?>) -> Unit,
    onError: (String) -> Unit,
    onDismiss: () -> Unit,
    // The party kinds the type picker offers.
    types: List<Pair<String, String>> = PARTY_TYPES,
    defaultType: String = "CUSTOMER",
    // Name a new party starts with.
    initialName: String = "",
    // Step the form opens on: 0 Contact, 1 Address, 2 Tax.
    initialStep: Int = 0,
) {
    // For a new party, every field below falls back to its default: blank, "UNREGISTERED", the
    // store's own state code, or the caller's type and name.
    val initial = e
    var name by remember { mutableStateOf(initial?.name ?: initialName) }
    var type by remember { mutableStateOf(initial?.partyType ?: defaultType) }
    var phone by remember { mutableStateOf(initial?.phone ?: "") }
    var gstin by remember { mutableStateOf(initial?.gstin ?: "") }
    // A party with a blank first address line shows its single address text instead, so older
    // records still fill the Address step.
    var line1 by remember { mutableStateOf(initial?.addressLine1?.takeIf { it.isNotBlank() } ?: initial?.address ?: "") }
    var line2 by remember { mutableStateOf(initial?.addressLine2 ?: "") }
    var phoneAlt by remember { mutableStateOf(initial?.phoneAlt ?: "") }
    var email by remember { mutableStateOf(initial?.email ?: "") }
    var pan by remember { mutableStateOf(initial?.pan ?: "") }
    // A new party starts with the store's state code, so state_code is usually sent even before a
    // GSTIN is typed.
    var stateCode by remember { mutableStateOf(initial?.stateCode ?: StoreProfile.current.stateCode) }
    var fssai by remember { mutableStateOf(initial?.fssaiNumber ?: "") }
    var drugLicence by remember { mutableStateOf(initial?.drugLicenceNumber ?: "") }
    var tan by remember { mutableStateOf(initial?.tan ?: "") }
    var tdsSection by remember { mutableStateOf(initial?.tdsSection ?: "") }
    var registrationType by remember { mutableStateOf(initial?.registrationType ?: "UNREGISTERED") }
    // Once the registration is picked by hand (or the party already exists), typing a GSTIN no longer changes it.
    var registrationPicked by remember { mutableStateOf(initial != null) }
    var lowerTdsCertificate by remember { mutableStateOf(initial?.lowerTdsCertificate ?: "") }
    // The stored rate is shown as text, and a trailing ".0" is dropped: a rate whose text is "2.0"
    // shows as "2", while "0.5" stays as it is.
    var lowerTdsRate by remember { mutableStateOf(initial?.lowerTdsRate?.toString()?.removeSuffix(".0") ?: "") }
    var lowerTdsValidTo by remember { mutableStateOf(initial?.lowerTdsValidTo ?: "") }
    var goodsCarriageDeclaration by remember { mutableStateOf(initial?.goodsCarriageDeclaration ?: false) }
    // A snapshot map that CustomFieldInputs edits in place. It starts with a copy of the party's
    // stored custom fields.
    val customFields = remember { mutableStateMapOf<String, String>().apply { initial?.customFields?.let { putAll(it) } } }
    var city by remember { mutableStateOf(initial?.city ?: "") }
    var pincode by remember { mutableStateOf(initial?.pincode ?: "") }
    // A zero limit is shown as blank.
    var creditLimit by remember { mutableStateOf(initial?.creditLimit?.takeIf { it > 0.0 }?.let { String.format(Locale.US, "%.0f", it) } ?: "") }
    var creditDays by remember { mutableStateOf(initial?.creditDays?.toString() ?: "") }
    var customerType by remember { mutableStateOf(initial?.customerType ?: "") }
    // The customer types are loaded once; a failed load leaves the list empty and the picker hidden.
    var typeList by remember { mutableStateOf<List<CustomerTypeDto>>(emptyList()) }
    // Keyed on Unit, so the load runs only when the dialog first enters composition. An exception
    // or a null body leaves typeList unchanged.
    LaunchedEffect(Unit) { runCatching { ApiClient.growth().customerTypes().body() }.getOrNull()?.let { typeList = it } }
    // Recomputed on every recomposition, so the hint under the customer-type picker and the
    // credit-days placeholder follow the current choice.
    val myType = typeList.firstOrNull { it.id == customerType }
    // The step is clamped to the three steps, so an out-of-range initialStep opens the first or
    // the last one.
    var step by remember { mutableIntStateOf(initialStep.coerceIn(0, 2)) }
    var nameError by remember { mutableStateOf<String?>(null) }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var emailError by remember { mutableStateOf<String?>(null) }
    // The error text shown above the buttons. It is set by the error effect or by a failed
    // custom-field check, and cleared by any edit.
    var shown by remember { mutableStateOf<String?>(null) }
    // The step a server error was filed against, for the step bar.
    var serverStep by remember { mutableStateOf<Int?>(null) }
    // The PAN last filled in from the GSTIN, so a PAN typed by hand is not overwritten.
    var panAuto by remember { mutableStateOf("") }
    // Contact-field errors win over a server error. For example, a blank name with a server error
    // filed against step 2 still marks step 0 in the step bar.
    val badStep = when {
        nameError != null -> 0
        phoneError != null -> 0
        emailError != null -> 0
        else -> serverStep
    }
    // Every field value in one list. The list is compared by content, so the effect below restarts
    // only when a value really changes. customFields.toMap() gives a plain copy, so edits inside
    // the map count too. The step is not in the list, so moving between steps keeps the error on
    // screen.
    val formKey = listOf(
        name, type, phone, phoneAlt, email, gstin, pan, line1, line2, city, pincode, stateCode, fssai,
        drugLicence, tan, tdsSection, registrationType, lowerTdsCertificate, lowerTdsRate, lowerTdsValidTo,
        goodsCarriageDeclaration, creditLimit, creditDays, customerType, customFields.toMap(),
    )
    // Any change to the form clears the last error shown.
    LaunchedEffect(formKey) {
        // Both the shown text and the step-bar mark are dropped; the error parameter itself stays
        // as the caller set it.
        shown = null
        serverStep = null
    }
    // A new error is shown, and the form moves to the step its wording points at.
    LaunchedEffect(error) {
        // The caller sets error to null before each new attempt, which skips this effect and lets
        // the next message count as a new key.
        if (error == null) return@LaunchedEffect
        shown = error
        val m = error.lowercase()
        serverStep = when {
            // The lists are checked in order, and the first match wins. For example, "Invalid
            // GSTIN" lowercases to text containing "gst" and goes to step 2, while "pincode
            // required" contains "pin" and goes to step 1.
            listOf("email", "phone", "mobile", "name").any { it in m } -> 0
            listOf("address", "city", "pin").any { it in m } -> 1
            listOf("gst", "pan", "tan", "fssai", "licence", "credit", "tds", "state").any { it in m } -> 2
            else -> null
        }?.also { step = it } ?: step
    }

    // With the default PARTY_TYPES, which hold VENDOR among other codes, the title is "Add
    // customer or supplier". A list without VENDOR gives "New customer", and a list of only VENDOR
    // gives "New supplier".
    GaldavioDialog(
        title = if (initial != null) "Edit ${initial.name}"
            else if (types.none { it.first == "VENDOR" }) "New customer"
            else if (types.all { it.first == "VENDOR" }) "New supplier"
            else "Add customer or supplier",
        onDismiss = onDismiss, width = 560.dp,
    ) {
        // The weight with fill = false lets the fields scroll inside the dialog while the error
        // text and the buttons below stay visible.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping the step bar sets the step directly and skips the Contact checks that
            // StepActions runs. That is why save checks those fields again.
            StepBar(listOf("Contact", "Address", if (type == "VENDOR") "Tax & terms" else "Tax & credit"), step, { step = it }, badStep)
            when (step) {
                0 -> {
                    // With a single party type there is nothing to choose, so the picker is hidden
                    // and defaultType stays.
                    if (types.size > 1) {
                        SelectField("Type", types.map { SelectOption(it.first, it.second) }, type, { type = it }, Modifier.fillMaxWidth())
                    }
                    // Suppliers get no customer type, and the picker is hidden until the type list
                    // loads with at least one entry.
                    if (type != "VENDOR" && typeList.isNotEmpty()) {
                        // Inactive types stay offered only when they are the party's current one.
                        SelectField(
                            "Customer type (optional)",
                            listOf(SelectOption("", "No type")) + typeList.filter { it.isActive || it.id == customerType }.map { SelectOption(it.id ?: "", it.name) },
                            customerType, { customerType = it }, Modifier.fillMaxWidth(),
                        )
                        // Summarizes what the chosen type brings: for example, a price list name,
                        // discountPercent "5" and creditDays 30 give "<price list> · 5% discount ·
                        // 30 credit days from the type".
                        myType?.let { t ->
                            val priceList = t.priceListName?.takeUnless { it.isBlank() }
                            // discountPercent is text. A whole value prints without decimals ("5"
                            // gives 5%), "2.5" gives 2.5%, and zero or unparsable text leaves the
                            // discount out.
                            val discount = t.discountPercent.toDoubleOrNull()?.takeIf { it > 0.0 }
                                ?.let { Lang.tr("${if (it % 1.0 == 0.0) it.toLong() else it}% discount") }
                            val days = t.creditDays?.let { Lang.tr("$it credit days") }
                            val terms = listOfNotNull(priceList, discount, days).joinToString(" \u00b7 ")
                            if (terms.isNotBlank()) {
                                Text(Lang.tr("$terms from the type"), color = GaldavioColors.TextTertiary, fontSize = 12.sp)
                            }
                        }
                    }
                    // Typing clears the name error only once the text is not blank, so a name of
                    // spaces keeps it.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it; if (it.isNotBlank()) nameError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Name") },
                        supportingText = nameError?.let { { Text(it) } },
                        isError = nameError != null,
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                    // Only digits, '+' and spaces are kept, up to 16 characters. Any edit drops
                    // phoneError, but the hint stays while the number fails validMobile.
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { v -> phone = v.filter { c -> c.isDigit() || c == '+' || c == ' ' }.take(16); phoneError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Phone") },
                        supportingText = (if (!validMobile(phone)) MOBILE_HINT else phoneError)?.let { { Text(it) } },
                        isError = phoneError != null || !validMobile(phone),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                    // Shares phoneError with the main phone, so an edit here also clears an error
                    // raised for the main one.
                    OutlinedTextField(
                        value = phoneAlt,
                        onValueChange = { v -> phoneAlt = v.filter { c -> c.isDigit() || c == '+' || c == ' ' }.take(16); phoneError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Alternate phone (optional)") },
                        supportingText = if (!validMobile(phoneAlt)) { { Text(MOBILE_HINT) } } else null,
                        isError = !validMobile(phoneAlt),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                    // The text is trimmed on every keystroke, so spaces cannot be typed. It is
                    // capped at 120 characters, and the error clears only once the address passes
                    // validEmail.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim().take(120); if (validEmail(email)) emailError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email (optional)") },
                        supportingText = emailError?.let { { Text(it) } },
                        isError = emailError != null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                }

                1 -> {
                    // Both address lines are capped at 150 characters and sent trimmed as
                    // address_line1 and address_line2.
                    OutlinedTextField(
                        value = line1,
                        onValueChange = { line1 = it.take(150) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Address") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                    OutlinedTextField(
                        value = line2,
                        onValueChange = { line2 = it.take(150) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Area / landmark (optional)") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(
                            value = city,
                            onValueChange = { city = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("City") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                        // Only digits are kept, up to six.
                        OutlinedTextField(
                            value = pincode,
                            onValueChange = { v -> pincode = v.filter { c -> c.isDigit() }.take(6) },
                            modifier = Modifier.width(120.dp),
                            label = { Text("PIN") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                    }
                }

                else -> {
                    // Typing a GSTIN can also fill the PAN, the state and the registration type.
                    // For example, typing "27ABCDE1234F1Z5" sets stateCode to "27" after two
                    // characters and pan to "ABCDE1234F" at twelve.
                    OutlinedTextField(
                        value = gstin,
                        onValueChange = { v ->
                            gstin = v.uppercase().take(15)
                            // Characters 3 to 12 of a GSTIN are the PAN, the first two the state code.
                            if (gstin.length >= 12 && (pan.isBlank() || pan == panAuto)) {
                                // The PAN follows the GSTIN only while it is blank or still equal
                                // to the last filled value. A hand-typed PAN stops it.
                                panAuto = gstin.substring(2, 12)
                                pan = panAuto
                            }
                            if (gstin.length >= 2 && gstin.take(2).all { c -> c.isDigit() }) stateCode = gstin.take(2)
                            if (!registrationPicked) registrationType = if (gstin.isBlank()) "UNREGISTERED" else ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("GSTIN") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                    // Picking a value here sets registrationPicked, so later GSTIN edits no longer
                    // change the registration type.
                    SelectField(
                        "GST registration",
                        PARTY_REGISTRATION_TYPES.map { SelectOption(it.first, it.second) },
                        registrationType, { registrationType = it; registrationPicked = true }, Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        StatePicker(stateCode, { stateCode = it }, Modifier.weight(1f))
                        // The PAN is uppercased and capped at 10 characters. Once edited, it
                        // differs from panAuto, and the GSTIN no longer overwrites it.
                        OutlinedTextField(
                            value = pan,
                            onValueChange = { pan = it.uppercase().take(10) },
                            modifier = Modifier.weight(1f),
                            label = { Text("PAN") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                    }
                    // Only digits are kept, up to 14.
                    OutlinedTextField(
                        value = fssai,
                        onValueChange = { v -> fssai = v.filter { c -> c.isDigit() }.take(14) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("FSSAI licence (optional)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                    // The field only shows for pharmacy, distributor or wholesale store profiles.
                    // drugLicence is still sent on save, so an existing party keeps its stored
                    // value.
                    if (StoreProfile.current.let { it.isPharmacy() || it.isDistributor() || it.isWholesale() }) {
                        OutlinedTextField(
                            value = drugLicence,
                            onValueChange = { drugLicence = it.take(120) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Drug licence (optional)") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                    }
                    // Suppliers get a TDS section and customers a TAN. On save, tds_section is
                    // sent empty for non-suppliers, and tan is always sent.
                    if (type == "VENDOR") {
                        SelectField(
                            "TDS you deduct from their bills",
                            TDS_SECTIONS.map { (k, l, hint) -> SelectOption(k, l, hint) },
                            tdsSection, { tdsSection = it }, Modifier.fillMaxWidth(),
                        )
                    } else {
                        OutlinedTextField(
                            value = tan,
                            onValueChange = { tan = it.uppercase().take(10) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("TAN (optional)") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                    }
                    // A lower-deduction certificate only matters for a supplier with a TDS section.
                    if (type == "VENDOR" && tdsSection.isNotBlank()) {
                        OutlinedTextField(
                            value = lowerTdsCertificate,
                            onValueChange = { lowerTdsCertificate = it.take(30) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Lower TDS certificate number (optional)") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                        OutlinedTextField(
                            value = lowerTdsRate,
                            onValueChange = { v -> lowerTdsRate = v.filter { c -> c.isDigit() || c == '.' }.take(5) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Certified rate (%)") },
                            placeholder = { Text("0.5") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                        // Sent as lower_tds_valid_to only when not blank.
                        DateField("s.197 valid to", lowerTdsValidTo, { lowerTdsValidTo = it }, Modifier.fillMaxWidth())
                    }
                    // The switch only shows for 194C sections. If the section changes, the switch
                    // keeps its state, but save sends false.
                    if (type == "VENDOR" && tdsSection.startsWith("194C")) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("194C(6) goods-carriage declaration", Modifier.weight(1f))
                            Switch(goodsCarriageDeclaration, { goodsCarriageDeclaration = it })
                        }
                        Text("PAN given and up to 10 vehicles: freight is paid without TDS.", color = GaldavioColors.TextTertiary, fontSize = 12.sp)
                    }
                    // Edits customFields in place. Save checks them with CustomFieldStore.missing
                    // before sending.
                    CustomFieldInputs("PARTY", customFields)
                    // Suppliers do not see the credit limit, but save still sends credit_limit:
                    // the stored value, or "0" when blank.
                    if (type != "VENDOR") {
                        OutlinedTextField(
                            value = creditLimit,
                            onValueChange = { v -> creditLimit = v.filter { c -> c.isDigit() } },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Credit limit (optional)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                    }
                    // The placeholder shows the chosen customer type's credit days, or 0. A blank
                    // field is sent as an empty string.
                    OutlinedTextField(
                        value = creditDays,
                        onValueChange = { v -> creditDays = v.filter { c -> c.isDigit() }.take(3) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (type == "VENDOR") "Days to pay them (optional)" else "Credit days (optional)") },
                        placeholder = { Text(myType?.creditDays?.toString() ?: "0") },
                        supportingText = { Text(if (type == "VENDOR") "Days you have to pay their bills." else "Days until a credit sale falls due.") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                }
            }
        }
        // Sits outside the scrolling column, so the error stays visible whichever step is open.
        shown?.let { Text(it, color = GaldavioColors.DangerRed, fontSize = 13.sp) }
        StepActions(
            step, 3,
            onStep@{ to ->
                // Leaving the Contact step forward needs a name, valid phones and a valid email.
                if (to > step && step == 0) {
                    if (name.isBlank()) {
                        nameError = "Give the name."
                        return@onStep
                    }
                    // A blank number passes validMobile, so both phones are optional. Only a
                    // filled, malformed one blocks.
                    if (!validMobile(phone) || !validMobile(phoneAlt)) {
                        phoneError = MOBILE_HINT
                        return@onStep
                    }
                    if (!validEmail(email)) {
                        emailError = EMAIL_HINT
                        return@onStep
                    }
                }
                // Only reached when every check passed or none applied.
                step = to
            },
            onDismiss,
            save@{
                // Repeats the Contact checks, since the step bar can skip them. Each failure moves
                // to step 0 so the marked field is visible.
                if (name.isBlank()) {
                    nameError = "Give the name."
                    step = 0
                    return@save
                }
                if (!validMobile(phone) || !validMobile(phoneAlt)) {
                    step = 0
                    phoneError = MOBILE_HINT
                    return@save
                }
                if (!validEmail(email)) {
                    step = 0
                    emailError = EMAIL_HINT
                    return@save
                }
                // A non-null result is the message for a required custom field left empty. It is
                // shown here, passed to onError so the caller can record it, and step 2 is marked
                // and opened.
                val missing = CustomFieldStore.missing("PARTY", customFields)
                if (missing != null) {
                    onError(missing)
                    shown = missing
                    serverStep = 2
                    step = 2
                    return@save
                }
                // Reached only when every check passed. Values are trimmed; supplier-only and
                // customer-only keys depend on the type at save time, so switching type drops the
                // other kind's fields from the map.
                onSave(buildMap<String, Any> {
                    put("name", name.trim())
                    put("party_type", type)
                    put("phone", phone.trim())
                    put("phone_alt", phoneAlt.trim())
                    put("registration_type", registrationType)
                    put("gstin", gstin.trim())
                    put("address_line1", line1.trim())
                    put("address_line2", line2.trim())
                    put("city", city.trim())
                    put("pincode", pincode.trim())
                    put("fssai_number", fssai.trim())
                    put("drug_licence_number", drugLicence.trim())
                    put("tan", tan.trim())
                    // Non-suppliers always send an empty section, whatever was picked before the
                    // type changed.
                    put("tds_section", if (type == "VENDOR") tdsSection else "")
                    if (type == "VENDOR") {
                        put("lower_tds_certificate", lowerTdsCertificate.trim())
                        // The rate and valid-to date are left out of the map when blank, rather
                        // than sent empty.
                        if (lowerTdsRate.isNotBlank()) put("lower_tds_rate", lowerTdsRate.trim())
                        if (lowerTdsValidTo.isNotBlank()) put("lower_tds_valid_to", lowerTdsValidTo)
                        // True only for a 194C section with the switch on, so an old switch state
                        // under another section is sent as false.
                        put("goods_carriage_declaration", tdsSection.startsWith("194C") && goodsCarriageDeclaration)
                    }
                    // Sent as a plain copy, so later edits to the state map do not reach the saved
                    // map.
                    put("custom_fields", customFields.toMap())
                    put("email", email.trim())
                    put("pan", pan.trim())
                    // Without a picked state, the GSTIN's first two digits stand in for it.
                    if (stateCode.isNotBlank()) put("state_code", stateCode)
                    else if (gstin.length >= 2) put("state_code", gstin.take(2))
                    // A blank limit is sent as "0". Credit limit and credit days stay text;
                    // neither is converted to a number.
                    put("credit_limit", creditLimit.ifBlank { "0" })
                    put("credit_days", creditDays)
                    // Suppliers send no customer_type key at all.
                    if (type != "VENDOR") put("customer_type", customerType)
                })
            },
            if (busy) "Saving\u2026" else "Save",
            !busy,
        )
    }
}

// A blank email is accepted; otherwise it must look like local@domain.tld.
private fun validEmail(v: String): Boolean = v.isBlank() || Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}$").matches(v)

/**
 * Spaces are ignored, and a blank number is valid. Otherwise, after an optional "+91", exactly ten
 * digits must remain. For example, "+91 98765 43210" gives "9876543210" and passes, while "98765"
 * fails, and so does a '+' anywhere else, since it is not a digit.
 */
private fun validMobile(v: String): Boolean {
    val t = v.filter { it != ' ' }
    if (t.isEmpty()) return true
    val digits = if (t.startsWith("+91")) t.drop(3) else t
    return digits.length == 10 && digits.all { it.isDigit() }
}

// ── Full New Party dialog → POST backend → caches locally → hands back the party ──

@Composable
fun NewPartyDialog(
    types: List<Pair<String, String>>,   // (code, label)
    initialName: String,
    onCreated: (PartyCacheEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    // The context is taken during composition so the coroutine below can open the database after
    // the network call.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set while a create request is in flight. It makes the form show "Saving…" and is passed to
    // StepActions.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // types must hold at least one entry, because first() throws on an empty list. The first code
    // becomes the form's default type.
    val first = types.first().first

    // Clearing error first makes the error effect run again even if the next failure has the same
    // text.
    val onSubmit: (Map<String, Any?>) -> Unit = { fields ->
        busy = true
        error = null
        scope.launch {
            // A thrown exception and a missing response both give null, and end in the "Can't
            // reach the server." message unless the response has a problem text.
            val resp = runCatching { ApiClient.service.createPartyRaw(fields) }.getOrNull()
            val body = resp?.body()
            // A success status with an empty body counts as a failure too, because the cache entry
            // below needs its fields.
            if (resp?.isSuccessful != true || body == null) {
                error = resp?.problem() ?: "Can't reach the server."
                busy = false
                return@launch
            }
            // Cache immediately so search / the bill can use it without a wait.
            val dto = PartyCacheEntity(body.id, body.name, body.partyType, body.phone, body.gstin, body.stateCode, body.creditLimit, body.currentBalance)
            // A cache write failure is swallowed, so the new party still reaches onCreated.
            runCatching { PosDatabase.getDatabase(context).partyCacheDao().upsertAll(listOf(dto)) }
            busy = false
            onCreated(dto)
        }
    }

    // A new party always starts on the Contact step with the given name. The error text set by
    // this wrapper or by the form's onError comes back in as the error parameter.
    PartyFormDialog(
        e = null,
        busy = busy,
        error = error,
        onSave = onSubmit,
        onError = { error = it },
        onDismiss = onDismiss,
        types = types,
        defaultType = first,
        initialName = initialName,
    )
}
