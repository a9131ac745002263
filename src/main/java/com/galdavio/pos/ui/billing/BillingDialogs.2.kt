package com.galdavio.pos.ui.billing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

// ── Unit picker: "Sell in" ────────────────────────────────────────────────────

/** Lets the user pick which unit (or the base unit) a cart line sells in. Picking a row sets the
 *  line's unit and closes the dialog. */
@Composable
fun UnitPickDialog(line: CartItemEntity, viewModel: BillingViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var product by remember { mutableStateOf<ProductCacheEntity?>(null) }
    // Keyed on productId so the lookup reruns if the line's product changes; a line with a null
    // productId leaves product null, so only the spinner shows.
    LaunchedEffect(line.productId) {
        product = line.productId?.let { PosDatabase.getDatabase(context).productCacheDao().getProductById(it) }
    }
    // Copied to a local val because the delegated state var cannot be smart-cast after the null
    // check.
    val p = product
    GaldavioDialog("Sell in", onDismiss, line.productName, 420.dp) {
        if (p == null) {
            CircularProgressIndicator()
        } else {
            Column {
                // Base / piece row
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { viewModel.setItemUnit(line, null); onDismiss() }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the whole row takes the tap; a null unitId means the line
                    // sells in the base unit.
                    RadioButton(selected = line.unitId == null, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text("${p.uom} (one item) · ${formatIndianCurrencyDecimal(p.retailSellingPrice)}",
                        color = GaldavioColors.textPrimary, fontSize = 14.sp)
                }
                // Unit rows
                for (u in p.units) {
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { viewModel.setItemUnit(line, u); onDismiss() }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection matches on unit id, not on name or factor.
                        RadioButton(selected = line.unitId == u.id, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        // A unit price of zero or less falls back to the retail price times the
                        // factor, e.g. retail 10.00 with factor 12 shows 120.00.
                        val price = if (u.sellingPrice > 0.0) u.sellingPrice else p.retailSellingPrice * u.factor
                        Text("${u.name} of ${formatQuantity(u.factor)} ${p.uom} · ${formatIndianCurrencyDecimal(price)}",
                            color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
