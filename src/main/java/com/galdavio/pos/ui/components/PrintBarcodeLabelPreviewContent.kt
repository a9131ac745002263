/*
 * Renders the Compose preview of one barcode label from its parameters alone, with no state of its
 * own. Content runs top to bottom: the store name, the product name, the barcode bitmap, the
 * barcode text, then a bottom row. That row holds an optional struck-through MRP and either the
 * date or the unit on the left, with the selling price on the right. The two flags only switch
 * what text appears and never change the layout order.
 */
package com.galdavio.pos.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.i18n.Text
import java.util.Locale

/**
 * The 50 x 25 item label (and one cell of the A4 sheet). barcodeData is printed unchanged under
 * the image and is not checked against the bitmap.
 */
@Composable
internal fun PrintBarcodeLabelPreviewContent(
    storeName: String,
    product: ProductCacheEntity,
    barcodeBitmap: Bitmap,
    barcodeData: String,
    todayStr: String,
    includeMrp: Boolean,
    includeDate: Boolean
) {
    // Every line is centred horizontally with 2 dp between rows. The store name is uppercased, and
    // the product name is cut to one line so that a long name cannot push the rest of the label
    // down.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // 1. Store Name
        Text(
            text = storeName.uppercase(),
            color = Color.Black,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )

        // 2. Item Name
        Text(
            text = product.name,
            color = Color.DarkGray,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )

        // 3. Barcode Image
        Image(
            bitmap = barcodeBitmap.asImageBitmap(),
            contentDescription = "Barcode",
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .height(40.dp)
        )

        // 4. Barcode Number text below the barcode
        Text(
            text = barcodeData,
            color = Color.Black,
            fontSize = 9.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
        )

        // 5. Bottom Row: MRP and date (or unit if no date) + Price
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween in the enclosing Row pins this column to the left edge and the price to
            // the right. When includeDate is true the column shows "PKD:" with todayStr, otherwise
            // the product's uom.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // MRP if applicable
                if (includeMrp && product.retailMrp > product.retailSellingPrice) {
                    // The MRP appears only when the flag is on and MRP is strictly above the
                    // selling price. For MRP 120 and price 99.5, it shows a struck-through "MRP:
                    // ₹120" and the price reads "₹ 99.50". With MRP and price both 99.5, no MRP
                    // line is shown. %.0f rounds, so 119.6 prints as 120, and Locale.US keeps a
                    // dot as the decimal separator.
                    Text(
                        text = "MRP: ₹${"%.0f".format(Locale.US, product.retailMrp)}",
                        color = Color.Gray,
                        fontSize = 9.sp,
                        textDecoration = TextDecoration.LineThrough
                    )
                }
                
                // Date or Unit
                Text(
                    text = if (includeDate) "PKD: $todayStr" else "Unit: ${product.uom}",
                    color = Color.Gray,
                    fontSize = 8.sp
                )
            }

            // Price
            Text(
                text = "₹ ${"%.2f".format(Locale.US, product.retailSellingPrice)}",
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
