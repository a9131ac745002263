/*
 * Holds the label form state for one product, derives the encoded barcode text and its bitmap, and
 * hands everything to PrintBarcodeLabelDialogContent for layout. The state holders are passed as
 * objects, so the content can change them directly.
 */
package com.galdavio.pos.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.BarcodeLabelGenerator
import com.galdavio.pos.util.LabelTemplate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PrintBarcodeLabelDialog — dialog for configuring and printing barcode labels for a product.
 *
 * The barcode encodes the product barcode, falling back to the SKU and then to the
 * first 8 characters of the product id (upper-cased).
 */
@Composable
fun PrintBarcodeLabelDialog(
    product: ProductCacheEntity,
    storeName: String = "SAMPLE STORE",
    onDismiss: () -> Unit
) {
    val context = LocalContext.current

    // ── Form state ───────────────────────────────────────────────────────────
    val selectedTemplate = remember { mutableStateOf(LabelTemplate.ITEM_LABEL_50X25) }
    // Default copy count follows stock, clamped to 1..50: stock 7.6 gives 7, stock 120 gives 50,
    // stock 0.5 gives 0 and is raised to 1, and zero or negative stock gives 1.
    val copies           = remember {
        mutableStateOf(
            if (product.currentStock > 0) product.currentStock.toInt().coerceIn(1, 50) else 1
        )
    }
    // Text mirror of copies, seeded once from its starting value; the two are separate states, so
    // keeping them in step is left to the content.
    val copiesInput      = remember { mutableStateOf(copies.value.toString()) }
    val includeMrp       = remember { mutableStateOf(true) }
    val includeDate      = remember { mutableStateOf(true) }

    // ── Derived ──────────────────────────────────────────────────────────────
    val barcodeData = remember(product) {
        product.barcode.ifBlank {
            product.sku.ifBlank { product.id.take(8).uppercase() }
        }
    }
    // Rebuilt only when barcodeData changes, not on every recomposition.
    val barcodeBitmap: Bitmap = remember(barcodeData) {
        BarcodeLabelGenerator.generateBarcodeBitmap(barcodeData, 320, 60)
    }
    // Remembered without keys, so the date stays fixed for as long as the dialog stays composed.
    val todayStr = remember {
        SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(Date())
    }
    val wide = isWideScreen()

    // Turning off the platform default width lets the Surface's 92% by 90% fractional size take
    // effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties       = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier       = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f),
            shape          = RoundedCornerShape(16.dp),
            color          = GaldavioColors.surface,
            tonalElevation = 8.dp
        ) {
            // Arguments are positional, so their order must match the content function's parameter
            // list exactly.
            PrintBarcodeLabelDialogContent(
                wide, onDismiss, product, selectedTemplate, copies, copiesInput,
                includeMrp, todayStr, includeDate, storeName, barcodeBitmap, barcodeData, context
            )
        }
    }
}

/**
 * The dialog's body: a header, the options ([PrintBarcodeLabelOptions]) beside the preview on a
 * wide screen (under it otherwise), and the print button.
 */
@Composable
private fun PrintBarcodeLabelDialogContent(
    wide: Boolean,
    onDismiss: () -> Unit,
    product: ProductCacheEntity,
    selectedTemplate: MutableState<LabelTemplate>,
    copies: MutableState<Int>,
    copiesInput: MutableState<String>,
    includeMrp: MutableState<Boolean>,
    todayStr: String,
    includeDate: MutableState<Boolean>,
    storeName: String,
    barcodeBitmap: Bitmap,
    barcodeData: String,
    context: Context,
) {
    val options = PrintBarcodeLabelOptions(selectedTemplate, copies, copiesInput, product, includeMrp, todayStr, includeDate)
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Print labels", color = GaldavioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(product.name, color = GaldavioColors.textSecondary, fontSize = 13.sp)
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close") }
        }
        val preview: @Composable ColumnScope.() -> Unit = {
            PrintBarcodeLabelPreview(selectedTemplate.value, storeName, product, barcodeBitmap, barcodeData, todayStr,
                includeMrp.value, includeDate.value, copies.value)
        }
        if (wide) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    with(options) { Content() }
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, content = preview)
            }
        } else {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                preview()
                with(options) { Content() }
            }
        }
        PrintButton(Modifier.fillMaxWidth(), context, product, storeName, copies.value, selectedTemplate.value, includeMrp.value, includeDate.value)
    }
}
