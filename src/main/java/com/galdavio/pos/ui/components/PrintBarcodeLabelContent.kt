/*
 * Lays out a shelf barcode label in Compose: the internal shelf composable stacks the store name,
 * product name, a price block, the barcode image with its data string and an optional packed date.
 * The price block comes from a private helper that shows the selling price and, only when asked
 * and the MRP is higher, a struck-through MRP with the saving. The caller supplies the barcode
 * bitmap, its text and the date string ready-made.
 */
package com.galdavio.pos.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import java.util.Locale

@Composable
private fun PrintBarcodeLabelContent(
    product: ProductCacheEntity,
    includeMrp: Boolean,
) {
    Row(
        modifier = androidx.compose.ui.Modifier.padding(6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("OUR PRICE", color = Color.DarkGray, fontSize = 8.sp, fontWeight = FontWeight.Bold)
            // Formatting with Locale.US to two decimals keeps a dot separator on any device
            // locale, so 49.5 prints as "₹ 49.50".
            Text(
                "₹ ${String.format(Locale.US, "%.2f", product.retailSellingPrice)}",
                color = GaldavioColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        // The MRP block appears only when MRP is strictly above the selling price, so the saving
        // shown is always positive; equal prices hide it.
        if (includeMrp && product.retailMrp > product.retailSellingPrice) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                Text("MRP: ₹${String.format(Locale.US, "%.0f", product.retailMrp)}",
                    color = Color.Gray, fontSize = 9.sp, textDecoration = TextDecoration.LineThrough)
                // MRP and saving are rounded to whole rupees by "%.0f", e.g. MRP 60.0 and price
                // 45.0 give "MRP: ₹60" and "SAVE ₹15".
                val saving = product.retailMrp - product.retailSellingPrice
                Text("SAVE ₹${String.format(Locale.US, "%.0f", saving)}",
                    color = GaldavioColors.SuccessGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The 75 x 50 shelf talker: store, item, the price block above, barcode and packed date. */
@Composable
internal fun PrintBarcodeLabelShelfContent(
    storeName: String,
    product: ProductCacheEntity,
    includeMrp: Boolean,
    barcodeBitmap: Bitmap,
    barcodeData: String,
    todayStr: String,
    includeDate: Boolean,
) {
    // SpaceBetween spreads the five rows over the full label height, leaving the leftover space
    // between them.
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.SpaceBetween) {
        Text(storeName.uppercase(), color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(product.name, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        PrintBarcodeLabelContent(product, includeMrp)
        // The barcode is stretched to the full label width at a fixed 36dp height, whatever the
        // bitmap's own size.
        Image(barcodeBitmap.asImageBitmap(), "Barcode", Modifier.fillMaxWidth().height(36.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(barcodeData, color = Color.Black, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            // The weighted spacer pushes the packed date to the right edge, opposite the barcode
            // text.
            Spacer(Modifier.weight(1f))
            if (includeDate) Text("PKD: $todayStr", color = Color.Gray, fontSize = 8.sp)
        }
    }
}
