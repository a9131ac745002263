package com.galdavio.pos.ui.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.R
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// The prescription dialog holds the patient, doctor and prescription fields
// and saves them to the view model.

@Composable
fun PrescriptionDialog(state: BillingUiState, viewModel: BillingViewModel) {
    // Fields are seeded from the active tab only on first composition, because remember has no
    // keys. If the active tab changes while the dialog stays open, the typed values are kept and
    // not reloaded.
    val existing = state.activeTab?.tab
    var patient by remember { mutableStateOf(existing?.patientName ?: "") }
    var address by remember { mutableStateOf(existing?.patientAddress ?: "") }
    var doctor by remember { mutableStateOf(existing?.doctorName ?: "") }
    var reg by remember { mutableStateOf(existing?.doctorRegNo ?: "") }
    // Missing tab or null fields start as empty strings, so a new prescription opens blank and
    // fails the required checks until filled.
    var ref by remember { mutableStateOf(existing?.prescriptionRef ?: "") }
    // Patient and doctor are always required; the registration number only for register sales.
    val valid = patient.isNotBlank() && doctor.isNotBlank() &&
        (!state.prescriptionNeedsRegNo || reg.isNotBlank())
    GaldavioDialog(
        title = "Prescription",
        onDismiss = viewModel::closePrescriptionDialog,
        subtitle = state.prescriptionItems.joinToString(", "),
        width = 480.dp,
        scrollable = true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The register sentence is added only when a registration number is required.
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
            // The registration field is always shown. Only its label and the validity rule change
            // with prescriptionNeedsRegNo, so a number entered for a non-register sale is still
            // saved.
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
                // Cancel and outside dismissal both call closePrescriptionDialog, so closing
                // without Continue discards every edit.
                TextButton(onClick = viewModel::closePrescriptionDialog) {
                    Text(stringResource(R.string.action_cancel))
                }
                // Values are passed exactly as typed, untrimmed. Validation only rejects blank
                // patient or doctor, so address and reference may be empty, and surrounding spaces
                // reach the view model.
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
