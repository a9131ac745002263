/*
 * Shows a dialog for editing the shop profile of this account. The form starts from the cached
 * StoreProfile.current values. A one-time load then fetches the first business from the API,
 * overwrites the fields and records its id. Saving is only possible once that id exists. Save
 * sends a PATCH with normalised values, refreshes StoreProfile, then calls onSaved and onDismiss;
 * on failure it shows an error at the bottom of the form instead. Every input goes through the
 * private Field wrapper, and each input's onChange callback filters or truncates the text before
 * it reaches state.
 */
package com.galdavio.pos.ui.settings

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BusinessRequest
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.GstRegistrationFields
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.gstRegistrationProblem
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.launch

@Composable
fun ShopProfileDialog(onDismiss: () -> Unit, onSaved: () -> Unit = {}) {
    val api: ApiService = remember { ApiClient.service }
    val scope = rememberCoroutineScope()
    // p is read again on every recomposition, but the remember blocks below take its values only
    // on first composition; the registration warning and the FSSAI and drug-licence checks use the
    // current p.
    val p = StoreProfile.current

    // Edit the one shop of this account.
    var businessId by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf(p.name) }
    var tradeName by remember { mutableStateOf(p.tradeName) }
    var gstin by remember { mutableStateOf(p.gstin) }
    var stateCode by remember { mutableStateOf(p.stateCode) }
    var phone by remember { mutableStateOf(p.phone) }
    var line1 by remember { mutableStateOf(p.address) }
    // These fields have no source in p, so they start empty until the fetched business fills them.
    var line2 by remember { mutableStateOf("") }
    var phoneAlt by remember { mutableStateOf("") }
    var fssai by remember { mutableStateOf("") }
    var tan by remember { mutableStateOf("") }
    var pan by remember { mutableStateOf("") }
    var drugLicence by remember { mutableStateOf("") }
    var city by remember { mutableStateOf(p.city) }
    var pincode by remember { mutableStateOf(p.pincode) }
    var registration by remember { mutableStateOf(p.registrationType) }
    var category by remember { mutableStateOf(p.compositionCategory) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once while the dialog stays composed. If the body is null or results are empty, nothing
    // is filled, businessId stays null and no error is shown, so Save just stays disabled.
    LaunchedEffect(Unit) {
        try {
            api.getBusinesses().body()?.results?.firstOrNull()?.let { b ->
                businessId = b.id; name = b.name; tradeName = b.tradeName
                // A null GSTIN becomes "" because the text field needs a non-null string.
                gstin = b.gstin ?: ""; stateCode = b.stateCode; phone = b.phone
                city = b.city; pincode = b.pincode
                // Prefer the structured lines; fall back to the single address
                // line when the first line is blank.
                line1 = b.addressLine1.ifBlank { b.address }
                line2 = b.addressLine2
                phoneAlt = b.phoneAlt
                fssai = b.fssaiNumber
                tan = b.tan
                pan = b.pan
                drugLicence = b.drugLicenceNumbers
                registration = b.registrationType
                category = b.compositionCategory
            }
        } catch (_: Exception) { error = "Can't reach the server." }
    }

    fun save() {
        // Returns without launching anything if the business was never loaded.
        val id = businessId ?: return
        // Setting saving disables the confirm button, so one press cannot start a second PATCH;
        // the old error is cleared first.
        saving = true; error = null
        scope.launch {
            try {
                // GSTIN is trimmed, uppercased and sent as null when blank, so " 27abcde1234f1z5 "
                // goes as "27ABCDE1234F1Z5". Fields hidden below, such as fssai or drugLicence,
                // are still sent with whatever was loaded.
                val resp = api.patchBusiness(id, BusinessRequest(
                    name = name.trim(), tradeName = tradeName.trim(),
                    gstin = gstin.trim().uppercase().ifBlank { null },
                    registrationType = registration,
                    compositionCategory = category,
                    stateCode = stateCode.trim(), phone = phone.trim(),
                    addressLine1 = line1, addressLine2 = line2,
                    city = city.trim(), pincode = pincode.trim(),
                    phoneAlt = phoneAlt, pan = pan.trim().uppercase(),
                    tan = tan.trim().uppercase(),
                    fssaiNumber = fssai.trim(),
                    drugLicenceNumbers = drugLicence,
                ))
                val saved = resp.body()
                // A response without a body counts as a failed save, and the dialog stays open
                // with the error.
                if (saved != null) {
                    // The shared profile is refreshed so the next opening of this dialog, and
                    // other readers of StoreProfile.current, start from the saved values.
                    StoreProfile.refresh(api)
                    onSaved(); onDismiss()
                } else error = "Couldn't save shop details."
            } catch (_: Exception) { error = "Can't reach the server." }
            // Reset on both success and failure so the button becomes usable again after an error.
            saving = false
        }
    }

    GaldavioDialog("Shop details", onDismiss,
        "Printed on every invoice and used for e-invoices.", maxWidth = 640.dp) {
        // Scrollable body
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        ) {
            Field("Legal name (as on GST registration)", name, { name = it })
            Field("Trade name (shown on bills)", tradeName, { tradeName = it })
            GstRegistrationFields(
                registrationType = registration, onRegistrationChange = { registration = it },
                category = category, onCategoryChange = { category = it },
                gstin = gstin,
                // Pre-fill the state code from the GSTIN's first two digits.
                onGstinChange = {
                    gstin = it
                    if (it.length >= 2 && it.take(2).all(Char::isDigit)) stateCode = it.take(2)
                },
            )
            // Warns only when the cached profile already has a non-blank type and the selection
            // differs from it; the comparison uses p, not the fetched business.
            if (registration != p.registrationType && p.registrationType.isNotBlank()) {
                Text(
                    "Changing the registration type changes which bills you can " +
                        "issue from the next bill on. Bills already made stay as they are.",
                    fontSize = 12.sp, color = GaldavioColors.warningAmber)
            }
            // Keeps digits only and at most two, so "4a5b" becomes "45".
            Field("State code", stateCode, { stateCode = it.filter(Char::isDigit).take(2) },
                Modifier.width(160.dp), keyboard = KeyboardType.Number)
            Field("Phone", phone, { phone = it }, keyboard = KeyboardType.Phone)
            Field("Second phone (optional)", phoneAlt, { phoneAlt = it },
                keyboard = KeyboardType.Phone)
            Field("Address line 1 (shop no., street)", line1, { line1 = it.take(150) })
            Field("Address line 2 (area, landmark)", line2, { line2 = it.take(150) })
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                Field("City / town", city, { city = it }, Modifier.weight(1f))
                // "560 001" becomes "560001"; anything past six digits is dropped.
                Field("PIN code", pincode, { pincode = it.filter(Char::isDigit).take(6) },
                    Modifier.width(160.dp), keyboard = KeyboardType.Number)
            }
            // Uppercased, then cut to 10 characters; letters and digits are not checked here. TAN
            // below works the same way.
            Field("PAN", pan, { pan = it.uppercase().take(10) })
            Field("TAN (to deduct TDS)", tan, { tan = it.uppercase().take(10) })
            // FSSAI licence: food trades only.
            if (p.businessType in setOf(
                    "KIRANA", "SUPERMARKET", "WHOLESALE", "DISTRIBUTOR", "RESTAURANT")) {
                Field("FSSAI licence (14 digits)", fssai,
                    { fssai = it.filter(Char::isDigit).take(14) }, keyboard = KeyboardType.Number)
            }
            // Drug licence: pharmacies, distributors and wholesalers only.
            if (p.isPharmacy() || p.isDistributor() || p.isWholesale()) {
                // Cut to 120 characters; the text is otherwise free, so several numbers can share
                // the field.
                Field("Drug licence numbers", drugLicence, { drugLicence = it.take(120) })
            }
            error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
        }
        // Confirm needs all four conditions: not already saving, a loaded businessId, a non-blank
        // legal name, and no problem reported by gstRegistrationProblem for the chosen type and
        // GSTIN.
        GaldavioDialogActions(onDismiss = onDismiss, confirm = if (saving) "Saving\u2026" else "Save",
            onConfirm = { save() },
            confirmEnabled = !saving && businessId != null && name.isNotBlank() &&
                gstRegistrationProblem(registration, gstin) == null)
    }
}

/**
 * Wraps OutlinedTextField as a full-width, single-line field with rounded corners. The keyboard
 * type only picks the on-screen keyboard; any filtering of characters or length is left to the
 * caller's onChange.
 */
@Composable
private fun Field(
    label: String, value: String, onChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboard: KeyboardType = KeyboardType.Text, singleLine: Boolean = true,
) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) },
        singleLine = singleLine, modifier = modifier, shape = RoundedCornerShape(10.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard))
}
