/*
 * Draws an on-screen mockup of a barcode label for the chosen template inside a column. It shows a
 * heading with the template's size in millimetres, a white card whose shape depends on the
 * template, and a line giving the copy count and template name. The item-label and A4-sheet
 * templates share one flexible card filled by PrintBarcodeLabelPreviewContent. The shelf tag gets
 * a fixed-size card filled by PrintBarcodeLabelShelfContent. The barcode bitmap, its data string
 * and the date text come in already prepared, so this code only lays them out and forwards the MRP
 * and date flags.
 */
package com.galdavio.pos.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.LabelTemplate

/**
 * The ColumnScope receiver means this must be called from inside a Column, and the label and
 * caption stack vertically in that column.
 */
@Composable
internal fun ColumnScope.PrintBarcodeLabelPreview(
    selectedTemplate: LabelTemplate,
    storeName: String,
    product: ProductCacheEntity,
    barcodeBitmap: Bitmap,
    barcodeData: String,
    todayStr: String,
    includeMrp: Boolean,
    includeDate: Boolean,
    copies: Int,
) {
    Text(
        text = "LIVE LABEL PREVIEW (${selectedTemplate.widthMm} x ${selectedTemplate.heightMm} mm)",
        color = GaldavioColors.textTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 12.dp)
    )
    // Visual Preview Mockup
    when (selectedTemplate) {
        // The A4 sheet template reuses the single-label card, so its preview shows one label
        // rather than a sheet of them.
        LabelTemplate.ITEM_LABEL_50X25,
        LabelTemplate.A4_SHEET_24UP -> {
            // The width cap combined with fillMaxWidth lets the card take the available width up
            // to 280 dp: 280 dp in a 400 dp column, 240 dp in a 240 dp column. The minimum height
            // lets it grow with its content. Padding comes after the border, so the 8 dp inset
            // sits inside the outline.
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Color.White,
                shadowElevation = 4.dp,
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .fillMaxWidth()
                    .heightIn(min = 140.dp)
                    .border(1.dp, Color.LightGray, RoundedCornerShape(4.dp))
                    .padding(8.dp)
            ) {
                PrintBarcodeLabelPreviewContent(
                    storeName = storeName,
                    product = product,
                    barcodeBitmap = barcodeBitmap,
                    barcodeData = barcodeData,
                    todayStr = todayStr,
                    includeMrp = includeMrp,
                    includeDate = includeDate
                )
            }
        }


        // The fixed 320 by 210 dp card roughly keeps the 75 by 50 mm proportions (about 1.52
        // against 1.5). No inner padding is applied here, unlike the other card.
        LabelTemplate.SHELF_TAG_75X50 -> {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
                shadowElevation = 6.dp,
                modifier = Modifier
                    .width(320.dp)
                    .height(210.dp)
                    .border(1.dp, Color.LightGray, RoundedCornerShape(6.dp))
            ) {
                PrintBarcodeLabelShelfContent(
                    storeName = storeName,
                    product = product,
                    includeMrp = includeMrp,
                    barcodeBitmap = barcodeBitmap,
                    barcodeData = barcodeData,
                    todayStr = todayStr,
                    includeDate = includeDate
                )
            }
        }
    }

    Spacer(Modifier.height(14.dp))
    // The copy count is interpolated as given, with no plural handling.
    Text(
        text = "Ready to print $copies copies (${selectedTemplate.displayName})",
        color = GaldavioColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}
