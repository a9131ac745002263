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

// Custom charge dialog: remembered form state, the confirm and dismiss buttons,
// and the amount, name, SAC code and tax-rate inputs laid out inside the alert dialog.
@Composable
fun CustomChargeDialog(
    onAddCharge: (name: String, price: Double, taxRate: Double, isTaxInclusive: Boolean, sacCode: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The amount is kept as raw text so partial input like "12." survives recomposition. It is
    // parsed only when the presets or the confirm button use it.
    var amountText by remember { mutableStateOf("") }
    // The description is not required. It may reach onAddCharge as an empty string after trimming.
    var nameText by remember { mutableStateOf("") }
    // The SAC code starts as "99" and is only trimmed on submit. Its length and digits are not
    // checked here.
    var sacCode by remember { mutableStateOf("99") }
    var selectedTaxRate by remember { mutableStateOf(0.0) }
    // Defaults to inclusive. The entered price is passed unchanged either way, and this flag tells
    // the caller whether GST is already inside it.
    var isTaxInclusive by remember { mutableStateOf(true) }

    // The confirm button is enabled only when the amount parses above 0. onClick parses it again
    // instead of trusting that state. Adding a charge never calls onDismiss here, so closing the
    // dialog afterwards is left to onAddCharge.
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
                    listOf(50.0, 100.0, 200.0, 500.0).forEach { preset ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(32.dp)
                                .clickable {
                                    val current = amountText.toDoubleOrNull() ?: 0.0
                                    amountText = String.format(Locale.US, "%.0f", current + preset)
                                },
                            shape = RoundedCornerShape(8.dp),
                            color = GaldavioColors.surfaceVariant,
                            border = BorderStroke(1.dp, GaldavioColors.border)
                        ) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                // The label uses Double's string form, so it reads "+50.0" even
                                // though the field gets "50".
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
                    // KeyboardType.Number only chooses the soft keyboard. Pasted or hardware-typed
                    // text is stored as it is.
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
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection compares Doubles exactly. That works because selectedTaxRate is
                    // only ever set from this list or to its initial 0.0, so one capsule is always
                    // highlighted.
                    listOf(0.0, 5.0, 18.0, 40.0, 3.0).forEach { rate ->
                        val isSelected = selectedTaxRate == rate
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(32.dp)
                                .clickable { selectedTaxRate = rate },
                            shape = RoundedCornerShape(8.dp),
                            color = if (isSelected) GaldavioColors.primaryBlue else GaldavioColors.surfaceVariant
                        ) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                // 0.0 reads "Exempt". Other rates show Double's string form, e.g.
                                // "18.0%".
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
                    // The row and the checkbox both change isTaxInclusive. The row flips it, and
                    // the checkbox sets the value it reports.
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
