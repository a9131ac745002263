/*
 * Shows a print button that builds a label PDF from the current product and options and then sends
 * it to printing through BarcodeLabelGenerator. Both steps run synchronously inside the click
 * handler. Any exception from either step is reported as a long toast instead of propagating. The
 * click lambda is remembered against every input, so it is rebuilt only when one of them changes.
 */
package com.galdavio.pos.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.BarcodeLabelGenerator
import com.galdavio.pos.util.LabelTemplate

@Composable
internal fun PrintButton(
    modifier: Modifier,
    context: Context,
    product: ProductCacheEntity,
    storeName: String,
    copies: Int,
    selectedTemplate: LabelTemplate,
    includeMrp: Boolean,
    includeDate: Boolean,
) {
    val buttonColors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue)
    val buttonShape = RoundedCornerShape(8.dp)
    // The remember keys cover every value printLabel reads. Leaving one out would let a tap print
    // with a stale copy count, template or flag.
    val onPrintClick = remember(context, product, storeName, copies, selectedTemplate, includeMrp, includeDate) {
        {
            printLabel(
                context = context,
                product = product,
                storeName = storeName,
                copies = copies,
                template = selectedTemplate,
                includeMrp = includeMrp,
                includeDate = includeDate
            )
        }
    }

    Button(
        onClick = onPrintClick,
        modifier = modifier,
        shape = buttonShape,
        colors = buttonColors
    ) {
        PrintButtonContent(copies = copies)
    }
}

private fun printLabel(
    context: Context,
    product: ProductCacheEntity,
    storeName: String,
    copies: Int,
    template: LabelTemplate,
    includeMrp: Boolean,
    includeDate: Boolean
) {
    try {
        // Generation must finish first, because its returned file is what gets printed. The print
        // job is named "Label_" followed by the product name.
        val pdfFile = BarcodeLabelGenerator.generateLabelPdf(
            context = context,
            product = product,
            storeName = storeName,
            copies = copies,
            template = template,
            includeMrp = includeMrp,
            includeDate = includeDate
        )
        BarcodeLabelGenerator.printPdfDocument(context, pdfFile, "Label_${product.name}")
    } catch (e: Exception) {
        // The exception message is shown as it stands, so an exception without a message produces
        // "Print Error: null".
        Toast.makeText(context, "Print Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
