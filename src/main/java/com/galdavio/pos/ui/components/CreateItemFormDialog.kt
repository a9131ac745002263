/*
 * Builds the dialog that creates or edits an item. Every field is its own remembered state, seeded
 * once from the existing item, with zero numbers shown blank. Pressing Save hands all those states
 * to `ItemFormSaveAction`, which also receives the shared `isSaving` and `error` flags. The
 * barcode scanner and the variants, choices and recipe dialogs replace the form through early
 * returns. The states are remembered before those returns, so typed values are still there when
 * the form comes back. Packs follow two paths: for an existing item, `PacksEditor` adds and
 * removes packs on the server at once and `saveLocal` mirrors the result into the product cache.
 * For a new item, packs are collected as `PackDraft`s in `newPacks` and sent with the form.
 */
package com.galdavio.pos.ui.components

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ItemFormData
import com.galdavio.pos.data.remote.PackDraft
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.scanner.CameraBarcodeScannerDialog
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

/** Units an item is counted in. */
val UOM_OPTIONS = listOf("PCS", "KGS", "GM", "LTR", "ML", "MTR", "BOX", "PKT", "DOZ", "BTL", "SET", "PAIR")

/** Long names of the [UOM_OPTIONS] codes. */
val UOM_NAMES = mapOf(
    "PCS" to "Pieces", "KGS" to "Kilograms", "GM" to "Grams", "LTR" to "Litres", "ML" to "Millilitres",
    "MTR" to "Metres", "BOX" to "Box", "PKT" to "Packet", "DOZ" to "Dozen", "BTL" to "Bottle", "SET" to "Set", "PAIR" to "Pair",
)

/**
 * Whole-percent GST slabs offered in the GST picker. The item's rate is held as an Int to match
 * them.
 */
private val GST_RATES = listOf(0, 5, 12, 18, 28)
/**
 * Drug schedules offered only for pharmacy stores. A blank stored schedule is read as "OTC".
 */
private val SCHEDULES = listOf("OTC", "H", "H1", "X", "NDPS")

/** A labelled number input of the item form. */
@Composable
internal fun FormField(label: String, value: String, modifier: Modifier, decimal: Boolean, onValueChange: (String) -> Unit) =
    NumberField(value, onValueChange, label, modifier, decimal)

/** Keeps [list] as the item's packs, on screen and in the local product cache. */
internal suspend fun saveLocal(context: Context, item: ProductCacheEntity, packs: MutableState<List<ItemUnit>>, list: List<ItemUnit>) {
    // The screen list is set before the cache write, so the rows change even while the database
    // call is still running.
    packs.value = list
    // A copy of `item` is written with only `unitsJson` replaced by the encoded list. All other
    // columns are taken from the `item` passed in.
    PosDatabase.getDatabase(context).productCacheDao().upsertAll(listOf(item.copy(unitsJson = ItemUnit.encode(list))))
}

/**
 * Zero becomes an empty string, so a new item, or a stored value of 0, shows an empty field rather
 * than "0". Any other value goes through `formatQuantity`.
 */
private fun plainNumber(v: Double) = if (v == 0.0) "" else formatQuantity(v)

/**
 * The item form: add a new item ([existing] null) or edit one. [onSave] gets the form and answers
 * (saved, message); [onDelete], when given, deletes [existing]. [availableCategories] are
 * (id, name) pairs. An existing item also opens its packs, sizes & colours, choices and recipe.
 */
@Composable
fun ItemFormDialog(
    existing: ProductCacheEntity?,
    availableCategories: List<Pair<String, String>>,
    onSave: suspend (ItemFormData) -> Pair<Boolean, String?>,
    onDismiss: () -> Unit,
    onDelete: (suspend () -> Pair<Boolean, String?>)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val e = existing
    // These `remember` calls have no keys, so each state is seeded from `existing` only when the
    // dialog first enters composition. A different `existing` passed later does not reseed them.
    val name = remember { mutableStateOf(e?.name ?: "") }
    val barcode = remember { mutableStateOf(e?.barcode ?: "") }
    val sku = remember { mutableStateOf(e?.sku ?: "") }
    val hsn = remember { mutableStateOf(e?.hsnCode ?: "") }
    // A new item starts counted in PCS, the first of `UOM_OPTIONS`.
    val uom = remember { mutableStateOf(e?.uom ?: "PCS") }
    val selling = remember { mutableStateOf(plainNumber(e?.retailSellingPrice ?: 0.0)) }
    val mrp = remember { mutableStateOf(plainNumber(e?.retailMrp ?: 0.0)) }
    val cost = remember { mutableStateOf(plainNumber(e?.purchasePrice ?: 0.0)) }
    val wholesale = remember { mutableStateOf(plainNumber(e?.wholesaleRate ?: 0.0)) }
    // Stock always starts blank, and its field is shown only for a new item.
    val stock = remember { mutableStateOf("") }
    // The stored tax rate is truncated to a whole percent, so 18.0 becomes 18. With no item the
    // rate is 0.
    val gst = remember { mutableStateOf(e?.taxRate?.toInt() ?: 0) }
    // A new item's price starts as tax-inclusive, and so does an existing item whose flag is null.
    val inclusive = remember { mutableStateOf(e?.isTaxInclusive ?: true) }
    // The categories are copied into local state so that one created from this form can be
    // appended and picked without the caller's list changing.
    val categories = remember { mutableStateOf(availableCategories) }
    val categoryId = remember { mutableStateOf(e?.categoryId) }
    val newCategory = remember { mutableStateOf("") }
    val reorderLevel = remember { mutableStateOf(plainNumber(e?.reorderLevel ?: 0.0)) }
    val reorderQty = remember { mutableStateOf(plainNumber(e?.reorderQty ?: 0.0)) }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    val removePhoto = remember { mutableStateOf(false) }
    val plu = remember { mutableStateOf(e?.pluCode ?: "") }
    val salt = remember { mutableStateOf(e?.salt ?: "") }
    val maker = remember { mutableStateOf(e?.manufacturer ?: "") }
    // Both a null and a blank schedule fall back to "OTC".
    val schedule = remember { mutableStateOf(e?.schedule?.ifBlank { "OTC" } ?: "OTC") }
    // Custom-field answers start empty for new and existing items alike. `CustomFieldInputs` fills
    // this map.
    val custom = remember { mutableStateMapOf<String, String>() }
    // Only a new item uses these drafts. An existing item's packs go straight to the server.
    val newPacks = remember { mutableStateOf<List<PackDraft>>(emptyList()) }
    val showOnline = remember { mutableStateOf(e?.showOnline ?: true) }
    val keepStock = remember { mutableStateOf(e?.trackInventory ?: true) }
    val cessRate = remember { mutableStateOf(plainNumber(e?.cessRate ?: 0.0)) }
    val cessPerUnit = remember { mutableStateOf(plainNumber(e?.cessPerUnit ?: 0.0)) }
    // `isSaving` is shared with the category and save actions. While it is true, the Save and
    // Delete buttons are disabled and the dialog cannot be dismissed.
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scanning = remember { mutableStateOf(false) }
    // `extra` names the sub-dialog that replaces the form. A null value shows the form.
    val extra = remember { mutableStateOf<String?>(null) }
    // A null uri, when the user backs out of the picker, changes nothing. A picked photo clears
    // `removePhoto`, so the new bytes are kept instead of being treated as a removal.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { photoPickerLoadBytes(context, uri)?.let { photo.value = it; removePhoto.value = false } }
    }

    // A name typed into the category picker is made a category at once and chosen.
    LaunchedEffect(newCategory.value) {
        // Trimming means a name of only spaces never creates a category.
        val typed = newCategory.value.trim()
        // The `LaunchedEffect` restarts on every change of the typed text and cancels any run
        // still in progress. When a run succeeds, the callback appends the (id, name) pair and
        // selects the new id.
        if (typed.isNotEmpty()) NewCategorySaveAction({ id, n ->
            categories.value = categories.value + (id to n)
            categoryId.value = id
        }, isSaving, error, typed)()
    }

    // While scanning, only the scanner is shown. Both a scanned code and a dismissal clear
    // `scanning`, which brings the form back with its fields intact.
    if (scanning.value) {
        CameraBarcodeScannerDialog(onBarcodeScanned = { barcode.value = it; scanning.value = false }, onDismiss = { scanning.value = false })
        return
    }
    // The sub-dialogs exist only for a saved item. Each one closes by setting `extra` back to
    // null, and any other value of `extra` falls through to the form.
    if (e != null) when (extra.value) {
        "VARIANTS" -> return VariantsDialog(e) { extra.value = null }
        "CHOICES" -> return ChoicesDialog(e) { extra.value = null }
        "RECIPE" -> return RecipeDialog(e) { extra.value = null }
    }

    // The title names the item being edited. With `canDismiss` false during a save, both Back and
    // the close button do nothing.
    GaldavioDialog(
        title = if (e == null) "New item" else "Edit ${e.name}",
        onDismiss = onDismiss,
        width = 640.dp,
        scrollable = true,
        canDismiss = !isSaving.value,
        actions = {
            ErrorLine(error.value)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Delete appears only when editing and when the caller passed `onDelete`.
                // `itemFormDeleteResult` receives `onDismiss` and `error` so it can close the
                // dialog or report the failure.
                if (e != null && onDelete != null) TextButton(onClick = {
                    scope.launch { itemFormDeleteResult(onDelete, context, e, onDismiss, error) }
                }, enabled = !isSaving.value) { Text("Delete", color = GaldavioColors.dangerRed) }
                GaldavioDialogActions(onDismiss, if (isSaving.value) "Saving…" else "Save", {
                    // The flags are set before the coroutine starts, so the button turns to
                    // "Saving…" and disables on the same frame as the tap, and any stale error
                    // disappears.
                    isSaving.value = true
                    error.value = null
                    scope.launch {
                        // Every field state goes in, along with `e != null` to say whether this is
                        // an edit. Save is enabled only once the name has some non-blank text.
                        ItemFormSaveAction(
                            custom, e != null, onSave, context, onDismiss, name, barcode, sku, hsn, uom, selling, mrp, cost,
                            wholesale, stock, gst, inclusive, categoryId, reorderLevel, reorderQty, photo, removePhoto, plu,
                            salt, maker, schedule, newPacks, showOnline, keepStock, cessRate, cessPerUnit, isSaving, error,
                        )()
                    }
                }, enabled = name.value.isNotBlank() && !isSaving.value)
            }
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Freshly picked bytes take precedence over the stored URL. A blank URL, or one the
            // user chose to remove, shows no photo. `shown` is typed `Any?` because it is either a
            // byte array or a URL string.
            val shown: Any? = photo.value ?: e?.imageUrl?.takeIf { it.isNotBlank() && !removePhoto.value }
            if (shown != null) AsyncImage(shown, contentDescription = "Photo", modifier = Modifier.size(56.dp))
            TextButton(onClick = { picker.launch("image/*") }) { Text(if (shown == null) "Add photo" else "Change photo") }
            // Removing a photo drops any picked bytes and sets `removePhoto`, so the stored URL
            // also stops showing.
            if (shown != null) TextButton(onClick = { photo.value = null; removePhoto.value = true }) { Text("Remove photo") }
        }
        TextLine(name.value, { name.value = it }, "Item name")
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextLine(barcode.value, { barcode.value = it }, "Barcode", Modifier.weight(1f))
            // The scan button gets the `scanning` state, and the scanner opens when that state
            // becomes true.
            ItemFormScanButton(scanning)()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextLine(sku.value, { sku.value = it }, "SKU", Modifier.weight(1f))
            TextLine(hsn.value, { hsn.value = it }, "HSN code", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            uomField(uom)(Modifier.weight(1f))
            categoryField(categories.value, categoryId, newCategory)(Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FormField("Selling price", selling.value, Modifier.weight(1f), true) { selling.value = it }
            mrpField(mrp)(Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            costField(cost)(Modifier.weight(1f))
            wholesaleField(wholesale)(Modifier.weight(1f))
        }
        // Opening stock can only be set when an item is created.
        if (e == null) FormField("Opening stock", stock.value, Modifier.fillMaxWidth(), true) { stock.value = it }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each slab is offered as its whole-number value with a "%" label, for example 12
            // shown as "12%".
            SelectField("GST", GST_RATES.map { SelectOption(it, "$it%") }, gst.value, { gst.value = it }, Modifier.weight(1f))
            Text("Price includes GST", fontSize = 13.sp, color = GaldavioColors.textSecondary)
            Switch(inclusive.value, { inclusive.value = it })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FormField("Cess %", cessRate.value, Modifier.weight(1f), true) { cessRate.value = it }
            FormField("Cess per unit ₹", cessPerUnit.value, Modifier.weight(1f), true) { cessPerUnit.value = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FormField("Reorder at", reorderLevel.value, Modifier.weight(1f), true) { reorderLevel.value = it }
            FormField("Reorder quantity", reorderQty.value, Modifier.weight(1f), true) { reorderQty.value = it }
        }
        TextLine(plu.value, { plu.value = it }, "Scale PLU code")
        // The pharmacy fields are hidden in other stores, but their states still exist and are
        // still passed to the save.
        if (StoreProfile.current.isPharmacy()) {
            TextLine(salt.value, { salt.value = it }, "Salt (composition)")
            TextLine(maker.value, { maker.value = it }, "Manufacturer")
            SelectField("Schedule", SCHEDULES.map { SelectOption(it, it) }, schedule.value, { schedule.value = it }, Modifier.fillMaxWidth())
        }
        // The custom fields are those defined for the "PRODUCT" kind, and their answers go into
        // `custom`.
        CustomFieldInputs("PRODUCT", custom)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Keep stock of it", fontSize = 14.sp, modifier = Modifier.weight(1f))
            Switch(keepStock.value, { keepStock.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show in the online shop", fontSize = 14.sp, modifier = Modifier.weight(1f))
            Switch(showOnline.value, { showOnline.value = it })
        }
        // Pack rows are labelled in the unit currently selected, so changing the unit relabels
        // them without changing any factor.
        PacksEditor(e, newPacks, uom.value)
        // Sizes & colours, Choices and Recipe need a saved item, so these buttons appear only when
        // editing.
        if (e != null) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { extra.value = "VARIANTS" }) { Text("Sizes & colours") }
            TextButton(onClick = { extra.value = "CHOICES" }) { Text("Choices") }
            TextButton(onClick = { extra.value = "RECIPE" }) { Text("Recipe") }
        }
    }
}

/**
 * The packs an item is sold or bought in (a BOX of 12 PCS). An existing [item]'s packs are added
 * and removed on the server at once; a new item's go out as [drafts] with it.
 */
@Composable
private fun PacksEditor(item: ProductCacheEntity?, drafts: MutableState<List<PackDraft>>, uom: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The packs are seeded once from the item's units. With no item the list is empty, so the
    // delete handler below, which uses `item!!`, is only reachable for an existing item.
    val packs = remember { mutableStateOf(item?.units.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    // These four states back the add-pack fields, and they are cleared each time the fields are
    // opened.
    val name = remember { mutableStateOf("") }
    val factor = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    SectionLabel("Packs")
    packs.value.forEach { u ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A pack named BOX with factor 12, under unit PCS, reads as BOX, then "=", then the
            // formatted 12, then PCS.
            Text("${u.name} = ${formatQuantity(u.factor)} $uom", fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Deletes go to the server through `packsEditorDeleteUnit`, which receives `busy` and
            // `packs` to update. Every delete button stays disabled while `busy` is set.
            IconButton(onClick = { scope.launch { packsEditorDeleteUnit(u, context, busy, packs, item!!) } }, enabled = !busy.value) {
                Icon(Icons.Default.Delete, contentDescription = "Remove ${u.name}")
            }
        }
    }
    // Drafts are only removed locally. List minus removes the first element equal to `d`.
    drafts.value.forEach { d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${d.name} = ${formatQuantity(d.factor)} $uom", fontSize = 14.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = { drafts.value = drafts.value - d }) { Icon(Icons.Default.Delete, contentDescription = "Remove ${d.name}") }
        }
    }
    // While the add fields are closed, only the "Add a pack" button is drawn, and `return` skips
    // the fields below. Opening them resets all four inputs first.
    if (!adding.value) {
        TextButton(onClick = { name.value = ""; factor.value = ""; code.value = ""; price.value = ""; adding.value = true }) { Text("Add a pack") }
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextLine(name.value, { name.value = it }, "Pack, e.g. BOX", Modifier.weight(1f))
        NumberField(factor.value, { factor.value = it }, "$uom in it", Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextLine(code.value, { code.value = it }, "Pack barcode", Modifier.weight(1f))
        NumberField(price.value, { price.value = it }, "Pack price ₹", Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = { adding.value = false }) { Text("Cancel") }
        Button(
            onClick = {
                if (item != null) scope.launch { packsEditorAddUnit(context, busy, item, name, factor, code, price, packs, adding) }
                else {
                    drafts.value = drafts.value + PackDraft(name.value.trim(), factor.value.toDouble(), code.value.trim(), price.value.toDoubleOrNull() ?: 0.0)
                    adding.value = false
                }
            },
            enabled = name.value.isNotBlank() && (factor.value.toDoubleOrNull() ?: 0.0) > 0.0 && !busy.value,
            shape = RoundedCornerShape(10.dp),
        ) { Text("Add pack") }
    }
}
