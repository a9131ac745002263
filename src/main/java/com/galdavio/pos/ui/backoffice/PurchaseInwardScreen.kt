/*
 * Shows the back-office purchases area as one of three views, chosen on each composition: the
 * purchase wizard, the goods receipt form, or a header above the purchase tab. The choice reads
 * the open flags on PurchaseWizardState and GoodsReceiptFlow. Each overlay's callback clears its
 * own flag, so the screen falls back to the next view.
 */
package com.galdavio.pos.ui.backoffice

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The wizard is checked first, so if both flags are set the receipt form appears only after the
 * wizard closes.
 */
@Composable
fun PurchaseInwardScreen(
    viewModel: BackOfficeViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Purchase Wizard takes over the whole content area when open
    if (PurchaseWizardState.open) {
        // The context is read during composition because onComplete runs later, outside a
        // composable scope where LocalContext can't be read.
        val ctx = LocalContext.current
        Box(modifier.fillMaxSize()) {
            // On completion, both open and draft are reset so the next opening starts without the
            // old draft. A null message skips the toast, and invoices reload either way.
            PurchaseWizard(
                draft = PurchaseWizardState.draft,
                backOffice = viewModel,
                onComplete = { msg ->
                    PurchaseWizardState.open = false
                    PurchaseWizardState.draft = null
                    if (msg != null) Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                    viewModel.loadPurchaseInvoices()
                },
            )
        }
        // Returning early keeps the header and tab from composing under the overlay.
        return
    }
    if (GoodsReceiptFlow.open) {
        val ctx = LocalContext.current
        Box(modifier.fillMaxSize()) {
            // Unlike the wizard path, closing this form does not reload purchase invoices.
            GoodsReceiptForm(
                onClose = { msg ->
                    GoodsReceiptFlow.open = false
                    if (msg != null) Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                },
            )
        }
        return
    }
    Column(
        modifier = modifier.fillMaxSize().background(GaldavioColors.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(GaldavioColors.surface)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Default.ArrowBack, null) }
            Text(
                "Purchases",
                color = GaldavioColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(color = GaldavioColors.border)
        // The tab gets a new Modifier because the caller's modifier already sizes the enclosing
        // Column.
        PurchaseInwardTab(viewModel, modifier = Modifier.fillMaxSize().padding(top = 8.dp))
    }
}
