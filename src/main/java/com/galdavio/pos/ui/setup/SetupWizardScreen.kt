/*
 * Runs first-run setup as one screen whose body switches on the step index in the view model's
 * state, showing a business form, a catalogue import, staff PINs or a finish button. Data comes
 * from the collected uiState and every action goes back through view-model calls; only form text,
 * the chosen file and typed PINs are held locally. Finishing sets a flag that an effect turns into
 * the onSetupComplete callback.
 */
package com.galdavio.pos.ui.setup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.StepBar
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * These four labels feed the step bar and also cap the step index that picks the body; for example
 * a step of 5 becomes 3, the finish step.
 */
private val STEPS = listOf("Your business", "Your items", "Staff and PINs", "Finish")

/**
 * First-run wizard for the owner, one step at a time from [SetupViewModel]: the business
 * profile, the catalogue import (preview, then commit), a PIN for each staff login, and the
 * finish that marks setup complete. Items and PINs can be skipped.
 */
@Composable
fun SetupWizardScreen(viewModel: SetupViewModel, onSetupComplete: () -> Unit) {
    val ui by viewModel.uiState.collectAsState()
    // Keyed on Unit, so the profile is requested once each time the wizard enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadBusiness() }
    // Restarts whenever setupFinished changes and calls back only once it has become true, so
    // finishSetup on the last step reaches the caller through here.
    LaunchedEffect(ui.setupFinished) { if (ui.setupFinished) onSetupComplete() }
    // The view model clamps steps to 0..6; past the last screen the finish step shows.
    val at = ui.step.coerceAtMost(STEPS.size - 1)

    // System bar and keyboard padding keep the fields clear of both; the inner column is capped at
    // 600 dp and centred at the top.
    Box(
        Modifier.fillMaxSize().background(GaldavioColors.background).systemBarsPadding().imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.widthIn(max = 600.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Set up your shop", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
            StepBar(STEPS, at, onGo = { viewModel.goToStep(it) })
            if (ui.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            ErrorLine(ui.error)
            when (at) {
                0 -> BusinessStep(ui, viewModel)
                1 -> CatalogStep(ui, viewModel)
                2 -> StaffStep(ui, viewModel)
                else -> {
                    Text("That's all. You can change any of it later in More → Business setup.",
                        color = GaldavioColors.textSecondary, fontSize = 14.sp)
                    // Disabled while a call is loading, so repeated taps during the request send
                    // nothing more.
                    Button(onClick = { viewModel.finishSetup() }, enabled = !ui.isLoading,
                        modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("Start selling") }
                }
            }
        }
    }
}

@Composable
private fun BusinessStep(ui: SetupUiState, viewModel: SetupViewModel) {
    // The form starts from the loaded profile and follows it when it loads later.
    val form = remember(ui.businessId) {
        // Keyed on businessId only: when the id changes the map is rebuilt from state and earlier
        // edits are dropped, while later changes to other fields under the same id leave what was
        // typed alone.
        mutableStateMapOf(
            "name" to ui.name, "trade_name" to ui.tradeName, "gstin" to ui.gstin, "state_code" to ui.stateCode,
            "address" to ui.address, "city" to ui.city, "pincode" to ui.pincode, "phone" to ui.phone,
            "registration_type" to ui.registrationType,
        )
    }
    // A key with no value reads as an empty string, so the fields and the save call always get
    // plain text.
    fun v(k: String) = form[k] ?: ""
    Field("Business name", v("name")) { form["name"] = it }
    Field("Trade name", v("trade_name")) { form["trade_name"] = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chip's key, not its label, goes into the form and to saveBusiness; a stored value
        // matching none of the three leaves no chip selected.
        listOf("REGULAR" to "Regular GST", "COMPOSITION" to "Composition", "UNREGISTERED" to "Not registered")
            .forEach { (key, label) ->
                FilterChip(selected = v("registration_type") == key, onClick = { form["registration_type"] = key },
                    label = { Text(label) })
            }
    }
    // Hidden when the type is UNREGISTERED, but text already typed stays in the map and is still
    // passed as gstin on save; letters are uppercased as they are typed.
    if (v("registration_type") != "UNREGISTERED") Field("GSTIN", v("gstin")) { form["gstin"] = it.uppercase() }
    // Keeps at most two digits: "2a9" stores "29", and typing a third digit after "29" gives
    // "291", cut back to "29".
    Field("State code", v("state_code"), KeyboardType.Number) { form["state_code"] = it.filter(Char::isDigit).take(2) }
    Field("Address", v("address")) { form["address"] = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) { Field("Town or city", v("city")) { form["city"] = it } }
        // Unlike the state code, the PIN code is stored as typed; the number keyboard is only a
        // hint.
        Box(Modifier.width(140.dp)) { Field("PIN code", v("pincode"), KeyboardType.Number) { form["pincode"] = it } }
    }
    Field("Phone", v("phone"), KeyboardType.Phone) { form["phone"] = it }
    // compositionCategory and businessType are passed from the loaded state unchanged, as the form
    // has no fields for them; the button is disabled while loading or while the name is blank,
    // spaces only included.
    Button(
        onClick = {
            viewModel.saveBusiness(
                name = v("name"), tradeName = v("trade_name"), gstin = v("gstin"), stateCode = v("state_code"),
                address = v("address"), phone = v("phone"), registrationType = v("registration_type"),
                compositionCategory = ui.compositionCategory, city = v("city"), pincode = v("pincode"),
                businessType = ui.businessType,
            )
        },
        enabled = !ui.isLoading && v("name").isNotBlank(),
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) { Text("Save and continue") }
}

@Composable
private fun CatalogStep(ui: SetupUiState, viewModel: SetupViewModel) {
    val context = LocalContext.current
    // Held only in this composition: the commit needs the same file after the preview, and it is
    // forgotten if this step leaves composition, which hides the add button even while a report
    // remains.
    var file by remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and changes nothing; a chosen file is kept and previewed at
    // once.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { file = uri; viewModel.previewCatalog(context, uri) }
    }
    Text("Bring in your items from an Excel or CSV sheet. You can also add them later.",
        color = GaldavioColors.textSecondary, fontSize = 14.sp)
    OutlinedButton(onClick = { pick.launch("*/*") }, enabled = !ui.isLoading) { Text("Choose a file") }
    ui.importReport?.let { r ->
        Text(
            if (ui.importDone) "${r.created} items added, ${r.skipped} skipped."
            else "${r.rows} rows read: ${r.valid} ready to add, ${r.errors.size} with problems.",
            color = GaldavioColors.textPrimary, fontSize = 14.sp,
        )
        // Only the first five problems are listed; one with a row number reads "Row 3: " plus its
        // message.
        r.errors.take(5).forEach { e -> Text("• " + (e.row?.let { "Row $it: " } ?: "") + e.error, color = GaldavioColors.dangerRed, fontSize = 12.sp) }
        val f = file
        // The add button needs an uncommitted preview, a file from this composition and at least
        // one valid row; f is a local copy so the null check can smart-cast.
        if (!ui.importDone && f != null && r.valid > 0) {
            Button(onClick = { viewModel.commitCatalog(context, f) }, enabled = !ui.isLoading) {
                Text("Add ${r.valid} items")
            }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Always enabled, so the import can be skipped; only the label changes once items were
        // added.
        TextButton(onClick = { viewModel.nextStep() }) { Text(if (ui.importDone) "Next" else "Skip for now") }
    }
}

@Composable
private fun StaffStep(ui: SetupUiState, viewModel: SetupViewModel) {
    LaunchedEffect(Unit) { viewModel.loadStaff() }
    // Typed PINs live only here, keyed by user id, and are lost when the step leaves composition;
    // the view model sees one only when Set is pressed.
    val pins = remember { mutableStateMapOf<String, String>() }
    Text("Each person switches in at the counter with a 4-digit PIN.",
        color = GaldavioColors.textSecondary, fontSize = 14.sp)
    ui.staff.forEach { u ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(u.displayName, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = GaldavioColors.textPrimary)
                Text(
                    u.role.lowercase() + if (u.id in ui.pinSetFor || u.hasPin) " · PIN set" else "",
                    fontSize = 12.sp, color = GaldavioColors.textSecondary,
                )
            }
            Box(Modifier.width(120.dp)) {
                Field("PIN for ${u.username}", pins[u.id].orEmpty(), KeyboardType.NumberPassword) {
                    // Digits only, four at most: pasting "12a345" stores "1234".
                    pins[u.id] = it.filter(Char::isDigit).take(4)
                }
            }
            // Enabled only at exactly four digits and not while loading; with nothing typed the
            // entry is null and the length check fails.
            TextButton(onClick = { viewModel.setStaffPin(u.id, pins[u.id].orEmpty()) },
                enabled = !ui.isLoading && pins[u.id]?.length == 4) { Text("Set") }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = { viewModel.nextStep() }) { Text("Next") }
    }
}

@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    // Shows only the value the caller passes, so typing appears once onChange writes it back; any
    // filtering happens in the callers' onChange.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = type),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
    )
}
