package com.galdavio.pos.ui.components

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.store.CustomFieldStore
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.GST_STATES
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.util.Calendar
import java.util.Locale

/** One-line text input with a floating [label]. */
@Composable
fun TextLine(value: String, onValueChange: (String) -> Unit, label: String = "", modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        modifier = modifier.fillMaxWidth(),
    )
}

/** A number input: digits, plus one decimal point unless [decimal] is false; [suffix] follows the value. */
@Composable
fun NumberField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    decimal: Boolean = true,
    suffix: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { v ->
            val t = v.filter { it.isDigit() || (decimal && it == '.') }
            if (t.count { it == '.' } <= 1) onValueChange(t)
        },
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        suffix = suffix?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
        shape = RoundedCornerShape(10.dp),
        modifier = modifier,
    )
}

/** A date as "YYYY-MM-DD": typed, or picked from the calendar button. */
@Composable
fun DateField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it.isDigit() || it == '-' }.take(10)) },
        label = { Text(label) },
        placeholder = { Text("YYYY-MM-DD") },
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = {
                // The calendar opens on the typed date, or today when there is none.
                val c = Calendar.getInstance()
                Regex("""(\d{4})-(\d{2})-(\d{2})""").matchEntire(value)?.destructured?.let { (y, m, d) -> c.set(y.toInt(), m.toInt() - 1, d.toInt()) }
                DatePickerDialog(context, { _, y, m, d -> onValueChange(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)) },
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
            }) { Icon(Icons.Default.DateRange, contentDescription = "Pick a date") }
        },
        shape = RoundedCornerShape(10.dp),
        modifier = modifier,
    )
}

/** The state, picked from the GST state list; [code] is its two-digit GST code. */
@Composable
fun StatePicker(code: String, onPick: (String) -> Unit, modifier: Modifier = Modifier) =
    SelectField("State", GST_STATES.map { SelectOption(it.first, it.second) }, code, onPick, modifier)

/** An input for each custom field the shop set up for [entity]; the values live in [values] by key. */
@Composable
fun CustomFieldInputs(entity: String, values: SnapshotStateMap<String, String>) {
    CustomFieldStore.forEntity(entity).forEach { f ->
        val label = if (f.required) "${f.label} *" else f.label
        if (f.choices.isNotEmpty()) {
            SelectField(label, f.choices.map { SelectOption(it, it) }, values[f.key], { values[f.key] = it }, Modifier.fillMaxWidth())
        } else {
            TextLine(values[f.key].orEmpty(), { values[f.key] = it }, label)
        }
    }
}

/** A product from the local catalog with the unit (null = its base unit) and quantity picked for it. */
data class PickedLine(val product: ProductCacheEntity, val unit: ItemUnit?, val quantity: Double, val rate: Double? = null)

/**
 * Search box over the local catalog with the matches under it; picking one hands it to [onPick].
 * [listAll] shows the catalog before anything is typed. [reserved] (product id → quantity held on
 * orders) is taken off the stock shown.
 */
@Composable
private fun CatalogSearch(
    price: ItemPrice,
    onPick: (ProductCacheEntity) -> Unit,
    exclude: String? = null,
    reserved: Map<String, Double> = emptyMap(),
    enabled: Boolean = true,
    listAll: Boolean = true,
) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<ProductCacheEntity>()) }
    LaunchedEffect(query) {
        found = if (!listAll && query.isBlank()) emptyList()
        else runCatching { PosDatabase.getDatabase(context).productCacheDao().searchProducts(query.trim()) }
            .getOrDefault(emptyList()).filter { it.id != exclude }.take(50)
    }
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Search items") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        found.forEach { p ->
            val rate = when (price) {
                ItemPrice.SALE -> p.retailSellingPrice
                ItemPrice.PURCHASE -> p.purchasePrice
                ItemPrice.NONE -> null
            }
            val stock = p.currentStock - (reserved[p.id] ?: 0.0)
            Row(
                Modifier.fillMaxWidth().clickable(enabled = enabled) { query = ""; onPick(p) }.padding(vertical = 10.dp, horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text("${formatQuantity(stock)} ${p.uom} in stock", color = GaldavioColors.textTertiary, fontSize = 12.sp)
                }
                rate?.let { Text(formatIndianCurrencyDecimal(it), color = GaldavioColors.textSecondary, fontSize = 13.sp) }
            }
            HorizontalDivider(color = GaldavioColors.borderSubtle)
        }
    }
}

/** Inline item search in a form; a picked item comes back as one of its base unit. */
@Composable
fun ItemSearchField(
    onPick: (ProductCacheEntity, ItemUnit?, Double) -> Unit,
    price: ItemPrice = ItemPrice.SALE,
    reserved: Map<String, Double> = emptyMap(),
    enabled: Boolean = true,
) {
    CatalogSearch(price, { onPick(it, null, 1.0) }, reserved = reserved, enabled = enabled, listAll = false)
}

/** A dialog to pick one item of the catalog, leaving out [exclude]. */
@Composable
fun ItemPicker(
    onDismiss: () -> Unit,
    exclude: String? = null,
    price: ItemPrice = ItemPrice.NONE,
    onPick: (ProductCacheEntity) -> Unit,
) {
    GaldavioDialog("Pick an item", onDismiss, width = 520.dp, scrollable = true) {
        CatalogSearch(price, onPick, exclude)
    }
}

/**
 * A dialog to pick an item, then its unit and quantity (unless [askQuantity] is false, when one of
 * the base unit comes back). [onAdd] and [onPicked] are other names for [onPick].
 */
@Composable
fun ItemLinePicker(
    title: String,
    onDismiss: () -> Unit,
    askQuantity: Boolean = true,
    onAdd: ((PickedLine) -> Unit)? = null,
    onPicked: ((PickedLine) -> Unit)? = null,
    onPick: (PickedLine) -> Unit = {},
) {
    val done = onAdd ?: onPicked ?: onPick
    var product by remember { mutableStateOf<ProductCacheEntity?>(null) }
    var unit by remember { mutableStateOf<ItemUnit?>(null) }
    var qty by remember { mutableStateOf("1") }
    GaldavioDialog(title, onDismiss, product?.name, 520.dp, scrollable = true) {
        val p = product
        if (p == null) {
            CatalogSearch(ItemPrice.SALE, { if (askQuantity) product = it else done(PickedLine(it, null, 1.0)) })
        } else {
            if (p.units.isNotEmpty()) {
                SelectField("Unit", listOf(SelectOption<ItemUnit?>(null, p.uom)) + p.units.map { SelectOption<ItemUnit?>(it, it.name) },
                    unit, { unit = it }, Modifier.fillMaxWidth())
            }
            NumberField(qty, { qty = it }, "Quantity", Modifier.fillMaxWidth())
            val n = qty.toDoubleOrNull() ?: 0.0
            GaldavioDialogActions({ product = null; unit = null; qty = "1" }, "Add", { done(PickedLine(p, unit, n)) }, enabled = n > 0.0, secondaryLabel = "Back")
        }
    }
}
