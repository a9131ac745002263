package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Asks for a reason (at most 200 characters) before a receipt is cancelled.
@Composable
private fun CancelReceiptDialog(r: GoodsReceiptDto, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    // A missing vendor name or number shows as empty, leaving just " · " when both are null.
    GaldavioDialog("Cancel this goods receipt?", onDismiss,
        subtitle = "${r.vendorName ?: ""} · ${r.number ?: ""}") {
        Text("The stock comes back out. This only works while nothing on it has been billed.",
            color = GaldavioColors.textSecondary, fontSize = 13.sp)
        // Text past 200 characters is cut off, not rejected; the limit counts before trimming.
        TextLine(reason, { reason = it.take(200) }, "Why is it being cancelled?")
        // Confirm stays disabled while the reason is blank, so onConfirm only receives a trimmed,
        // non-empty reason.
        GaldavioDialogActions(onDismiss, "Cancel receipt", { onConfirm(reason.trim()) },
            confirmEnabled = reason.isNotBlank(), destructive = true)
    }
}
