package com.galdavio.pos.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and actions used by the bill-branding section: picking a logo, syncing, saving terms.

private fun billBrandingTermsValue(terms: MutableState<String>): String = terms.value

private fun setBillBrandingTerms(terms: MutableState<String>, value: String) {
    terms.value = value
}

private fun billBrandingDeclarationValue(declaration: MutableState<String>): String = declaration.value

private fun setBillBrandingDeclaration(declaration: MutableState<String>, value: String) {
    declaration.value = value
}

private fun billBrandingBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setBillBrandingBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun billBrandingPicked(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    viewModel: BusinessSetupViewModel,
    context: Context,
    uri: Uri?,
) {
    // Picker was dismissed without a selection.
    if (uri == null) return
    // Set busy before launching so it is already true when the coroutine starts; only the callback
    // handed to uploadBillLogoFromUri clears it.
    setBillBrandingBusy(busy, true)
    scope.launch { uploadBillLogoFromUri(viewModel, context, uri) { setBillBrandingBusy(busy, false) } }
}

private fun billBrandingSync(scope: CoroutineScope, viewModel: BusinessSetupViewModel) {
    // Unlike a pick, a sync leaves the busy flag untouched.
    scope.launch { viewModel.logo.retryPending() }
}

private fun billBrandingSaveTerms(
    viewModel: BusinessSetupViewModel,
    terms: MutableState<String>,
    declaration: MutableState<String>,
) {
    // Both fields are trimmed and sent together in one patch, so whitespace-only input is saved as
    // an empty string.
    viewModel.patch(
        mapOf(
            "invoice_terms" to billBrandingTermsValue(terms).trim(),
            "invoice_declaration" to billBrandingDeclarationValue(declaration).trim(),
        ),
        "Bill terms saved.",
    )
}
