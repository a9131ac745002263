package com.galdavio.pos.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galdavio.pos.data.remote.BusinessDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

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
    val context = LocalContext.current 
    val scope = rememberCoroutineScope()
    /**
     * Keyed on the server value, so the draft restarts from the fresh text whenever the loaded
     * business changes, and keeps unsaved edits across other recompositions.
     */
    val terms = remember(biz.invoiceTerms) { mutableStateOf(biz.invoiceTerms) }
    val declaration = 
        remember(biz.invoiceDeclaration) { mutableStateOf(biz.invoiceDeclaration) }
    /**
     * Not keyed, so it survives refreshes of biz. It is passed to onLogoPicked, and while it is
     * true both logo buttons are disabled. The picker gives a null uri when the user cancels, and
     * that is passed on as is.
     */
    val busy = remember { mutableStateOf(false) }
    // System photo picker.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> onLogoPicked(scope, busy, viewModel, context, uri) }
 
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Coil loads the logo URL directly.
        if (!biz.logo.isNullOrBlank()) {
            AsyncImage(
                model = biz.logo,
                contentDescription = "Shop logo",
                modifier = Modifier.height(48.dp).widthIn(max = 160.dp),
            )
        } else {
            Text("No logo yet", color = GaldavioColors.textTertiary, fontSize = 13.sp)
        }
        // Pushes the logo buttons to the row's end.
        Spacer(Modifier.weight(1f))
        if (canEdit) {
            TextButton(
                onClick = {
                    picker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }, enabled = !busy.value
            ) {
                Text(if (biz.logo.isNullOrBlank()) "Add a logo" else "Change")
            }
        }
        // Remove is offered only when there is a logo to remove.
        if (canEdit && !biz.logo.isNullOrBlank()) {
            TextButton(onClick = { onRemoveLogo(scope, viewModel) }, enabled = !busy.value) {
                Text("Remove")
            }
        }
    }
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
     * Without edit rights the fields stay read-only and no save control is shown.
     */
    if (canEdit) {
        // Save stays disabled until either draft differs from the loaded values. After a save
        // refreshes biz, the keyed drafts reset and this turns false again.
        val changed = terms.value != biz.invoiceTerms ||
            declaration.value != biz.invoiceDeclaration
        Button(
            onClick = { onSaveTerms(viewModel, terms, declaration) },
            enabled = changed,
        ) {
            Text("Save")
        }
    }
}
