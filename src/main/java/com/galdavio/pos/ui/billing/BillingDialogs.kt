/*
 * Compose dialogs for the billing screen: adding a custom charge, choosing the unit a cart line
 * sells in, entering prescription details, and correcting a product's stock count. Each dialog
 * keeps its form input in remembered Compose state and passes a result out only on confirm, either
 * through callback parameters or through BillingViewModel calls. The unit picker reads the product
 * from the local database before it can draw its rows, while the other three dialogs work from
 * values passed in. Confirm buttons are enabled only when the current input passes that dialog's
 * own check, and the click handlers check or parse again before acting.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.util.Locale
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import androidx.compose.ui.res.stringResource
import com.galdavio.pos.R
import com.galdavio.pos.ui.components.GaldavioDialogActions

// Custom charge dialog: remembered form state, the confirm and dismiss buttons,
// and the amount, name, SAC code and tax-rate inputs laid out inside the alert dialog.
@Composable
fun CustomChargeDialog(
    onAddCharge: (name: String, price: Double, taxRate: Double, isTaxInclusive: Boolean, sacCode: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The amount is kept as raw text so partial input like "12." can be typed, and it is parsed
    // only where needed, with any unparsable text counting as 0.0.
    var amountText by remember { mutableStateOf("") }
    var nameText by remember { mutableStateOf("") }
    // The SAC field starts prefilled rather than empty, and its text is passed out trimmed with no
    // format check.
    var sacCode by remember { mutableStateOf("99") }
    // The rate starts at 0.0, which matches the first capsule in the rate list, so the row opens
    // with "Exempt" selected.
    var selectedTaxRate by remember { mutableStateOf(0.0) }
    // Defaults to inclusive, and the flag goes to onAddCharge unchanged, which leaves any tax
    // split to the caller.
    var isTaxInclusive by remember { mutableStateOf(true) }

    // The confirm button parses the amount twice: during composition to set enabled, and again
    // inside onClick so the click acts on the text as it is at that moment. A zero, negative or
    // unparsable amount such as "0" or "-5" keeps the button disabled and is never sent. The
    // description is trimmed but may be empty, because only the amount gates the button.
    GaldavioAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val amt = amountText.toDoubleOrNull() ?: 0.0
            Button(
                onClick = {
                    val a = amountText.toDoubleOrNull() ?: 0.0
                    if (a > 0)
                        onAddCharge(nameText.trim(), a, selectedTaxRate, isTaxInclusive, sacCode.trim())
                },
                enabled = amt > 0,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
            ) { Text("+ Add Charge") }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("Cancel") }
        },
        title = { Text("Add Custom Charge (SAC Code Billing)") },
        text  = {
            Column(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 1. Amount (Required)
                OutlinedTextField(
                    value           = amountText,
                    onValueChange   = { amountText = it },
                    label           = { Text("Amount (₹) *") },
                    placeholder     = { Text("Enter amount") },
                    singleLine      = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier        = Modifier.fillMaxWidth(),
                    shape           = RoundedCornerShape(10.dp),
                    colors          = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor   = GaldavioColors.primaryBlue,
                        unfocusedBorderColor = GaldavioColors.border,
                    )
                )

                // Preset Quick List Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each preset adds to the current amount instead of replacing it, so tapping
                    // +50 twice on an empty field gives "100.00".
                    listOf(50.0, 100.0, 200.0, 500.0).forEach { preset ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(32.dp)
                                .clickable {
                                    // Empty or unparsable text counts as 0.0, so "abc" followed by
                                    // +200 becomes "200.00" and the typed text is discarded.
                                    val current = amountText.toDoubleOrNull() ?: 0.0
                                    amountText = String.format(Locale.US, "%.2f", current + preset)
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = GaldavioColors.surfaceVariant,
                            border = BorderStroke(1.dp, GaldavioColors.border)
                        ) {
                            // Filling the 32 dp tile lets the Box centre the label both
                            // horizontally and vertically.
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                // The label uses Double's string form, so it reads "+50.0" even
                                // though the field gets "50.00".
                                Text(
                                    text = "+$preset",
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = GaldavioColors.primaryBlue
                                )
                            }
                        }
                    }
                }

                // 2. Description & SAC Code
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The weights 1.4 and 0.8 split the row about 64% to 36% between the
                    // description and the SAC code.
                    OutlinedTextField(
                        value         = nameText,
                        onValueChange = { nameText = it },
                        label         = { Text("Description") },
                        placeholder   = { Text("e.g. Software Service") },
                        singleLine    = true,
                        modifier      = Modifier.weight(1.4f),
                        shape         = RoundedCornerShape(10.dp),
                        colors        = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = GaldavioColors.primaryBlue,
                            unfocusedBorderColor = GaldavioColors.border,
                        )
                    )
                    // The Number keyboard only changes the on-screen keys; onValueChange stores
                    // any text unfiltered, unlike the stock count field further down.
                    OutlinedTextField(
                        value           = sacCode,
                        onValueChange   = { sacCode = it },
                        label           = { Text("SAC Code") },
                        placeholder     = { Text("99xxx") },
                        singleLine      = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier        = Modifier.weight(0.8f),
                        shape           = RoundedCornerShape(10.dp),
                        colors          = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = GaldavioColors.primaryBlue,
                            unfocusedBorderColor = GaldavioColors.border,
                        )
                    )
                }

                // 3. Statutory Tax Slab Capsules
                Text("GST Tax Rate", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = GaldavioColors.textSecondary)
                // The capsules share the width equally by weight, and their order comes straight
                // from the list below.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tapping a capsule replaces selectedTaxRate, and the highlight compares
                    // against these same Double literals, so the match is exact and the tapped
                    // capsule is the one marked.
                    listOf(0.0, 5.0, 18.0, 40.0, 3.0).forEach { rate ->
                        val isSelected = selectedTaxRate == rate
                        // Only the fill colour marks the selection; unlike the amount presets,
                        // these capsules draw no border.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(32.dp)
                                .clickable { selectedTaxRate = rate },
                            shape = RoundedCornerShape(8.dp),
                            color = if (isSelected) GaldavioColors.primaryBlue else GaldavioColors.surfaceVariant
                        ) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                // Non-zero rates use Double's string form, so 5.0 reads "5.0%",
                                // while 0.0 reads "Exempt".
                                Text(
                                    text = if (rate == 0.0) "Exempt" else "${rate}%",
                                    fontSize = 11.sp,
                                    color = if (isSelected) Color.White else GaldavioColors.textPrimary
                                )
                            }
                        }
                    }
                }

                // 4. Checkbox for GST Inclusive/Exclusive logic
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.clickable { isTaxInclusive = !isTaxInclusive }
                ) {
                    // Both the Row's clickable and onCheckedChange write isTaxInclusive. A tap on
                    // the text flips the value, and a tap on the box sets the checkbox's new
                    // value, so both paths end in the same state.
                    Checkbox(
                        checked = isTaxInclusive,
                        onCheckedChange = { isTaxInclusive = it },
                        colors = CheckboxDefaults.colors(checkedColor = GaldavioColors.primaryBlue)
                    )
                    Text("Price includes GST", fontSize = 13.sp, color = GaldavioColors.textPrimary)
                }
            }
        },
        containerColor = GaldavioColors.surface,
        shape          = RoundedCornerShape(16.dp),
    )
}

// ── Unit picker: "Sell in" ────────────────────────────────────────────────────

/** Lets the user pick which unit (or the base unit) a cart line sells in. Picking a row sets the
 *  line's unit and closes the dialog. */
@Composable
fun UnitPickDialog(line: CartItemEntity, viewModel: BillingViewModel, onDismiss: () -> Unit) {
    // The context is used only to reach the database from inside the effect.
    val context = LocalContext.current
    // Null means the product has not loaded yet, and the dialog shows a spinner until the effect
    // fills it in.
    var product by remember { mutableStateOf<ProductCacheEntity?>(null) }
    // Keyed on productId, so the lookup runs again only when the line's product changes, not on
    // every recomposition.
    LaunchedEffect(line.productId) {
        // The lookup runs in the effect's coroutine, away from composition, and a null productId
        // skips the query.
        product = line.productId?.let { PosDatabase.getDatabase(context).productCacheDao().getProductById(it) }
    }
    // The value is copied to a local val so it can be smart cast to non-null in the else branch,
    // which a delegated var cannot be.
    val p = product
    GaldavioDialog("Sell in", onDismiss, line.productName, 420.dp) {
        if (p == null) {
            CircularProgressIndicator()
        } else {
            // The base row comes first, followed by one row for each entry in p.units, in list
            // order.
            Column {
                // Base / piece row
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { viewModel.setItemUnit(line, null); onDismiss() }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null leaves taps to the Row's clickable. The base row is marked
                    // when the line has no unitId, which matches the null passed to setItemUnit.
                    RadioButton(selected = line.unitId == null, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text("${p.uom} (one item) · ${formatIndianCurrencyDecimal(p.retailSellingPrice)}",
                        color = GaldavioColors.textPrimary, fontSize = 14.sp)
                }
                // Unit rows
                for (u in p.units) {
                    // One tap both sets the line's unit and closes the dialog, and onDismiss runs
                    // right after setItemUnit.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { viewModel.setItemUnit(line, u); onDismiss() }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A unit row is marked when its id equals the line's unitId.
                        RadioButton(selected = line.unitId == u.id, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        // A unit's own selling price is used when it is positive; otherwise the
                        // base retail price is scaled by the factor. For example, retail 10.00
                        // with factor 12 and selling price 0 shows 120.00.
                        val price = if (u.sellingPrice > 0.0) u.sellingPrice else p.retailSellingPrice * u.factor
                        // The row reads as the unit name, how many base units it holds, and the
                        // resolved price.
                        Text("${u.name} of ${formatQuantity(u.factor)} ${p.uom} · ${formatIndianCurrencyDecimal(price)}",
                            color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

// The prescription dialog holds the patient, doctor and prescription fields
// and saves them to the view model.

@Composable
fun PrescriptionDialog(state: BillingUiState, viewModel: BillingViewModel) {
    // The fields are seeded from the active tab's saved prescription, or left empty when there is
    // no active tab or no saved value.
    val existing = state.activeTab?.tab
    // remember has no keys, so the seeds are read once, and later changes to the tab do not reset
    // what is typed while the dialog stays open.
    var patient by remember { mutableStateOf(existing?.patientName ?: "") }
    var address by remember { mutableStateOf(existing?.patientAddress ?: "") }
    var doctor by remember { mutableStateOf(existing?.doctorName ?: "") }
    var reg by remember { mutableStateOf(existing?.doctorRegNo ?: "") }
    var ref by remember { mutableStateOf(existing?.prescriptionRef ?: "") }
    // Patient and doctor are always required; the registration number only for register sales.
    val valid = patient.isNotBlank() && doctor.isNotBlank() &&
        (!state.prescriptionNeedsRegNo || reg.isNotBlank())
    // Both the dismiss gesture and Cancel call closePrescriptionDialog, so every way out except
    // Continue goes through the same view-model path. The subtitle joins state.prescriptionItems
    // with commas.
    GaldavioDialog(
        title = "Prescription",
        onDismiss = viewModel::closePrescriptionDialog,
        subtitle = state.prescriptionItems.joinToString(", "),
        width = 480.dp,
        scrollable = true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The register note is added only when prescriptionNeedsRegNo is set, which is the
            // same flag that adds the registration check to valid.
            Text(
                "These medicines are sold only on a doctor's prescription." + if (state.prescriptionNeedsRegNo) {
                    " Schedule H1 / X sales go in the register with the doctor's registration number."
                } else {
                    ""
                },
                color = GaldavioColors.textSecondary,
                fontSize = 13.sp,
            )
            OutlinedTextField(
                value = patient,
                onValueChange = { patient = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.billing_prescription_patient_name)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.billing_prescription_patient_address)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = doctor,
                onValueChange = { doctor = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.billing_prescription_doctor)) },
                singleLine = true,
            )
            // The label switches to the required wording under the same flag valid uses, so the
            // field marked required is the one the button waits on.
            OutlinedTextField(
                value = reg,
                onValueChange = { reg = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(if (state.prescriptionNeedsRegNo) {
                        stringResource(R.string.billing_prescription_reg_no_required)
                    } else {
                        stringResource(R.string.billing_prescription_reg_no)
                    })
                },
                singleLine = true,
            )
            OutlinedTextField(
                value = ref,
                onValueChange = { ref = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.billing_prescription_ref)) },
                singleLine = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.align(Alignment.End),
            ) {
                TextButton(onClick = viewModel::closePrescriptionDialog) {
                    Text(stringResource(R.string.action_cancel))
                }
                // Continue passes all five fields as typed and untrimmed, because valid only
                // checks that patient, doctor and, when needed, reg are not blank. This dialog
                // does not close itself here; it only calls setPrescription.
                Button(
                    onClick = {
                        viewModel.setPrescription(patient, address, doctor, reg, ref)
                    },
                    enabled = valid,
                ) {
                    Text(stringResource(R.string.action_continue))
                }
            }
        }
    }
}

/** Field label, with the unit the count is entered in. */
private fun stockFixLabel(target: StockFixTarget): String =
    "Total on hand (${target.uom})"

/**
 * Lets the cashier correct the stock count of a product. This is not a purchase;
 * the entered figure is handed to [onSave] once it parses as a number.
 */
@Composable
fun StockFixDialog(
    target: StockFixTarget,
    busy: Boolean,
    error: String?,
    onSave: (Double) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed by product so the figure is current whenever the dialog opens.
    var counted by remember(target.productId) { mutableStateOf(formatQuantity(target.currentStock)) }

    // The subtitle takes the stock from target when the dialog opens, so it stays fixed while the
    // cashier edits the count.
    GaldavioDialog(
        title    = "Add stock",
        onDismiss = onDismiss,
        subtitle = "${target.name} · showing ${formatQuantity(target.currentStock)} ${target.uom} now",
    ) {
        Text(
            "This corrects the count — it is not a purchase, so no input tax is recorded. " +
                "If the stock came with a supplier bill, enter a purchase instead.",
            color = GaldavioColors.TextSecondary,
            fontSize = 13.sp,
        )
        // Input keeps only digits and '.', up to 10 characters, so signs, commas and letters are
        // dropped; for example, "1,250" becomes "1250". Text like "1.2.3" passes the filter but
        // fails to parse, which keeps Save disabled.
        OutlinedTextField(
            value         = counted,
            onValueChange = { input -> counted = input.filter { it.isDigit() || it == '.' }.take(10) },
            modifier      = Modifier.fillMaxWidth(),
            singleLine    = true,
            label         = { Text(stockFixLabel(target)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape         = RoundedCornerShape(10.dp),
        )
        // The error text comes from the caller and shows under the field until the caller clears
        // it, since typing does not clear it here.
        error?.let {
            Text(it, color = GaldavioColors.DangerRed, fontSize = 13.sp)
        }
        // The save action parses again at click time and does nothing if parsing fails, so "12.5"
        // sends 12.5 to onSave as the entered total. The enabled flag also blocks a second save
        // while busy is true, and the label changes to show the save is in progress.
        GaldavioDialogActions(
            onDismiss,
            if (busy) "Saving…" else "Save count",
            { counted.toDoubleOrNull()?.let { onSave(it) } },
            enabled = !busy && counted.toDoubleOrNull() != null,
        )
    }
}
