/*
 * Edits the extras of one catalog item in a point-of-sale app: its variant matrix (option types,
 * then each variant's price and barcode), the modifier groups asked at billing, and the recipe of
 * ingredients a sale uses up. It also rebuilds the local Room product cache from the server's
 * export. Each dialog keeps its edits as text in remembered Compose state, loads from
 * ApiClient.service in a LaunchedEffect keyed on the item id, and sends saves from a coroutine in
 * rememberCoroutineScope, showing failures through ErrorLine. The choices dialog calls
 * refreshCatalog after each successful change, so the cached products match the server. The
 * helpers that take MutableState parameters do the same load, save and refresh work on state
 * holders that are passed in.
 */
package com.galdavio.pos.ui.components

import android.content.Context
import androidx.room.withTransaction

import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ProductCacheItemDto
import com.galdavio.pos.data.remote.toCacheEntity
import com.galdavio.pos.data.store.DeviceBranch
import java.math.BigDecimal
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.VariantsDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch
import retrofit2.Response
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.clickable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import com.galdavio.pos.data.remote.ModifierGroupDto
import com.galdavio.pos.data.remote.ApiService
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import com.galdavio.pos.data.remote.RecipeDto
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlin.collections.plus
import kotlin.text.toDoubleOrNull

/**
 * Gets the database from the context and hands off to the overload below.
 */
suspend fun refreshCatalog(context: Context) {
    refreshCatalog(PosDatabase.getDatabase(context))
}

// Replaces the local product cache with the branch's catalog; failures are ignored.
suspend fun refreshCatalog(db: PosDatabase) {
    try {
        val api = ApiClient.service
        // A null body, such as from an error response, returns here before anything is deleted, so
        // the old cache stays in place.
        val resp = api.exportProductCache(DeviceBranch.id).body() ?: return
        // A missing product list also returns before the delete. An empty list does not: it goes
        // on and leaves the cache empty.
        val entities = resp.products?.map(ProductCacheItemDto::toCacheEntity) ?: return
        // Both steps run in one transaction. If the upsert throws, the delete is rolled back and
        // the catch below swallows the exception, so the previous cache survives.
        db.withTransaction {
            db.productCacheDao().deleteAll()
            db.productCacheDao().upsertAll(entities)
        }
    } catch (e: Exception) { }
}

// Zero gives an empty string; other values drop trailing zeros.
private fun plain(v: Double) =
    if (v == 0.0) "" else BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

/*
 * The sizes and colours dialog for one product: loads its variants from the server and lets
 * the user edit the option types, then the prices and barcodes of the active variants.
 */
@Composable
fun VariantsDialog(item: ProductCacheEntity, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.service }
    var data by remember { mutableStateOf<VariantsDto?>(null) }
    // Starts with two blank option rows. They stay only if the server reports no option types.
    var types by remember { mutableStateOf(listOf("Size" to "", "Colour" to "")) }
    // Prices and barcodes are kept as the text in their fields, keyed by variant id, until a save
    // sends them.
    var prices by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var barcodes by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Takes over a server reply: the variants, their prices and the option types they were built from.
    fun load(d: VariantsDto) {
        data = d
        // A price of zero or below gives a blank field. For example, 120.50 shows as "120.5" and
        // 0.0 shows as "".
        prices = d.variants.associate { v -> v.id to (if (v.retailSellingPrice > 0.0) plain(v.retailSellingPrice) else "") }
        // Barcode fields start from the variants' own barcodes, so a save keeps any row left
        // untouched.
        barcodes = d.variants.associate { v -> v.id to (v.barcode ?: "") }
        // Values are joined for editing. For example, Size with [S, M, L] becomes ("Size", "S, M,
        // L").
        val fromServer = d.optionTypes.map { it.name to it.values.joinToString(", ") }
        // With no server types, the rows the user typed stay, so an empty reply does not wipe the
        // form.
        if (fromServer.isNotEmpty()) types = fromServer
    }

    // Runs one save call in the background; a successful reply replaces what is shown.
    fun run(call: suspend () -> Response<VariantsDto>) {
        // Either save button can start this. While busy is true both buttons are disabled, so only
        // one call runs at a time from this dialog.
        scope.launch {
            busy = true
            error = null
            try {
                val res = call()
                val fresh = res.body()
                // A 2xx reply with an empty body counts as a failure here, and the shown data is
                // left as it was.
                if (res.isSuccessful && fresh != null) {
                    load(fresh)
                    Toast.makeText(ctx, "Saved", Toast.LENGTH_SHORT).show()
                } else {
                    error = "Couldn't save."
                }
            } catch (_: Exception) {
                // Any thrown exception, such as a network failure, shows this message instead of
                // the one for a refused save.
                error = "Can't reach the server."
            } finally {
                // In finally, so the buttons are enabled again whether the call succeeded, was
                // refused or threw.
                busy = false
            }
        }
    }

    // Keyed on the item id, so it reloads when the dialog is shown for another item. A null body
    // leaves data null, so no variant rows show and the button reads "Create variants".
    LaunchedEffect(item.id) {
        try {
            api.getVariants(item.id).body()?.let { load(it) }
        } catch (_: Exception) { error = "Can't reach the server." }
    }

    GaldavioDialog(
        title = "Sizes & colours", onDismiss = onDismiss, subtitle = item.name, width = 640.dp, scrollable = true,
    ) {
        Text(
            "Each combination becomes its own item with its own price, barcode and stock. Billing asks which one.",
            color = GaldavioColors.textSecondary, fontSize = 12.sp,
        )

        // Each row edits one option type. Edits build a new list, so the state change triggers
        // recomposition.
        types.forEachIndexed { i, (name, option) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextLine(name, { types = types.toMutableList().apply { set(i, it to option) } }, "Option",
                    Modifier.width(110.dp))
                TextLine(option, { types = types.toMutableList().apply { set(i, name to it) } }, "Values, e.g. S, M, L, XL",
                    Modifier.weight(1f))
                // The remove button only shows with two or more rows, so at least one option type
                // row always remains.
                if (types.size > 1) IconButton(onClick = { types = types.filterIndexed { j, _ -> j != i } }) {
                    Icon(Icons.Default.Close, null, tint = GaldavioColors.textTertiary, modifier = Modifier.size(16.dp))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The add button hides at three rows, so the form holds at most three option types.
            if (types.size < 3) TextButton(onClick = { types = types + ("" to "") }) {
                Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp))
                Text("Another option type", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.weight(1f))
            // Rows with a blank name or blank values are left out. Values are split on commas,
            // trimmed and stripped of blanks. For example, ("Size", "S, M,,L ") is sent as name
            // "Size" with values [S, M, L].
            Button(
                onClick = {
                    val body = types.mapNotNull { (n, v) -> if (n.isNotBlank() && v.isNotBlank()) mapOf<String, Any>("name" to n.trim(), "values" to v.split(",").map { it.trim() }.filter { it.isNotBlank() }) else null }
                    run { api.setVariants(item.id, mapOf("optionTypes" to body)) }
                },
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
            ) { Text(if (data?.variants.isNullOrEmpty()) "Create variants" else "Update variants") }
        }

        // Inactive variants are neither shown nor sent with the price and barcode save.
        val variants = data?.variants.orEmpty().filter { it.isActive }
        if (variants.isNotEmpty()) {
            HorizontalDivider(color = GaldavioColors.borderSubtle)
            Text("${variants.size} variants", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            variants.forEach { v ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(v.variantLabel, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // Stock of zero shows "0", because plain returns an empty string for zero.
                        // A null sku shows as blank.
                        Text("${plain(v.currentStock).ifBlank { "0" }} in stock · ${v.sku ?: ""}", color = GaldavioColors.textTertiary, fontSize = 11.sp)
                    }
                    // Price edits are stored as typed and are not checked as numbers before they
                    // are sent.
                    NumberField(prices[v.id].orEmpty(), { prices = prices + (v.id to it) }, "Price ₹", Modifier.width(100.dp))
                    TextLine(barcodes[v.id].orEmpty(), { barcodes = barcodes + (v.id to it) }, "Barcode", Modifier.width(130.dp))
                }
            }

            Button(
                onClick = {
                    run {
                        // Sends one entry per active variant, with sellingPrice and barcode as raw
                        // text. A cleared field goes out as an empty string.
                        api.updateVariants(item.id, mapOf("variants" to variants.map { v ->
                            mapOf<String, Any>("id" to v.id, "sellingPrice" to prices[v.id].orEmpty(), "barcode" to barcodes[v.id].orEmpty())
                        }))
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy,
                shape = RoundedCornerShape(10.dp),
            ) { Text("Save prices, barcodes & stock") }
        }

        // Shows the message from the last failed load or save. A new save clears it when it
        // starts.
        ErrorLine(error)
    }
}

/**
 * Each of these four accessors returns the current value of the state holder it is given.
 */
internal fun variantsData(data: MutableState<VariantsDto?>): VariantsDto? = data.value

internal fun variantTypes(types: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = types.value

internal fun variantPrices(prices: MutableState<Map<String, String>>): Map<String, String> = prices.value

internal fun variantBarcodes(barcodes: MutableState<Map<String, String>>): Map<String, String> = barcodes.value

/** Load a built matrix into state, seeding prices + barcodes from the variants. */
private fun loadVariants(
    data: MutableState<VariantsDto?>,
    types: MutableState<List<Pair<String, String>>>,
    prices: MutableState<Map<String, String>>,
    barcodes: MutableState<Map<String, String>>,
    d: VariantsDto,
) {
    // Unlike the dialog's own load, a negative price is kept as text here. Only zero becomes
    // blank, through plain.
    data.value = d
    // Option types are replaced only when the server sends some, so the rows the user typed stay
    // otherwise.
    if (d.optionTypes.isNotEmpty()) {
        types.value = d.optionTypes.map { it.name to it.values.joinToString(", ") }
    }
    prices.value = d.variants.associate { it.id to plain(it.retailSellingPrice) }
    barcodes.value = d.variants.associate { it.id to (it.barcode ?: "") }
}

/** Run a variants call, load the returned matrix, refresh the catalog. */
private fun CoroutineScope.runVariantsFetch(
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<VariantsDto?>,
    types: MutableState<List<Pair<String, String>>>,
    prices: MutableState<Map<String, String>>,
    barcodes: MutableState<Map<String, String>>,
    block: suspend () -> Response<VariantsDto>,
): Job = launch {
    // Marks the call as running and clears the last error before the request.
    busy.value = true
    error.value = null
    try {
        val res = block()
        // A successful reply with a null body still refreshes the catalog but leaves the shown
        // matrix unchanged.
        if (res.isSuccessful) {
            res.body()?.let { loadVariants(data, types, prices, barcodes, it) }
            // refreshCatalog swallows its own failures, so a failed refresh never sets the error
            // here.
            refreshCatalog(context)
        } else error.value = res.problem()
    } catch (e: Exception) {
        // Covers network failures and anything thrown while loading the reply or refreshing.
        error.value = "Can't reach the server."
    }
    // Reset after both the success and the failure branches.
    busy.value = false
}

/**
 * The "Choices" sheet for one item: lists the modifier groups, toggles which of them are asked when the item is billed,
 * and opens [ModifierGroupForm] to create or edit a group. A successful save reloads the list and refreshes the catalog.
 */
@Composable
fun ChoicesDialog(item: ProductCacheEntity, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.service }
    // Null means the list has not loaded yet and shows a spinner. An empty list means it loaded
    // with no groups.
    var groups by remember { mutableStateOf<List<ModifierGroupDto>?>(null) }
    // Setting editing to a group, or creating to true, swaps this sheet for the form.
    var editing by remember { mutableStateOf<ModifierGroupDto?>(null) }
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // On failure the current list is kept and only the error is set.
    suspend fun reload() {
        try {
            val res = api.getModifierGroups()
            if (res.isSuccessful) groups = res.body().orEmpty()
            else error = res.problem()
        } catch (e: Exception) { error = e.message ?: "Couldn't load choices" }
    }

    fun toggle(g: ModifierGroupDto, isChecked: Boolean) {
        scope.launch {
            // Builds the group's whole product id list with this item added or removed. The
            // request sends the full list, not a change.
            val newIds = if (isChecked) g.productIds + item.id else g.productIds - item.id
            try {
                // Sends only the product id list for this group.
                val res = api.updateModifierGroup(g.id, mapOf("product_ids" to newIds))
                if (res.isSuccessful) {
                    // Update the checkbox state in place.
                    groups = groups?.map { gg -> if (gg.id == g.id) gg.copy(productIds = if (isChecked) gg.productIds + item.id else gg.productIds - item.id) else gg }
                    // A successful toggle clears any earlier error message.
                    error = null
                    // Runs after the local patch, so the checkbox updates before the catalog
                    // refresh finishes.
                    refreshCatalog(context)
                } else {
                    error = res.problem()
                }
            } catch (e: Exception) { error = e.message ?: "Couldn't update the choice" }
        }
    }

    // Loads the groups once per item id.
    LaunchedEffect(item.id) { reload() }
    // While the form is open it replaces the sheet. The return below skips composing the list.
    if (creating || editing != null) {
        // Holds the group being edited so the form is built from one fixed value.
        val editingDto = editing
        ModifierGroupForm(
            editingDto,
            { creating = false; editing = null },
            { form ->
                // The endpoints are typed with non-null values; the map goes out as it is.
                @Suppress("UNCHECKED_CAST") val values = form as Map<String, Any>
                // The lambda returns null on success or a message for the form to show. An
                // exception is turned into that message.
                val res = try {
                    // A new group is created already linked to this item. The form's map has no
                    // product_ids entry, so an edit leaves the group's links out of the request.
                    if (editing == null) api.createModifierGroup(values + ("product_ids" to listOf(item.id)))
                    else api.updateModifierGroup(editing!!.id, values)
                } catch (e: Exception) { return@ModifierGroupForm e.message ?: "Couldn't save the choice" }
                // Clearing both flags closes the form, so the next composition shows the list
                // again.
                if (res.isSuccessful) {
                    creating = false; editing = null
                    // Closing the form ends its scope, so the reload runs in this dialog's.
                    scope.launch { reload(); refreshCatalog(context) }
                    // Null tells the form the save succeeded.
                    null
                } else res.problem()
            }
        )
        return
    }
    GaldavioDialog("Choices", onDismiss, "Asked when ${item.name} is billed", 560.dp, false, true) {
        val list = groups
        // Shows a spinner until the first successful load sets the list.
        if (list == null) CircularProgressIndicator(modifier = Modifier.size(22.dp))
        else {
            if (list.isEmpty()) Text("No choices yet. Make one, like Size (Regular, Large) or Extras (Cheese +₹40).",
                color = GaldavioColors.textSecondary, fontSize = 13.sp)
            list.forEach { g ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box is ticked when this item's id is among the group's product ids.
                    val checked = g.productIds.contains(item.id)
                    Checkbox(checked = checked, onCheckedChange = { isChecked -> toggle(g, isChecked) })
                    Column(modifier = Modifier.weight(1f).clickable { editing = g }) {
                        // A group whose minSelect is at least 1 gets the " · required" suffix.
                        Text(g.name + (if (g.minSelect >= 1) " · required" else ""), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // Options with a price show it. For example, Cheese at 40.0 shows as
                        // "Cheese +40" and Regular at 0.0 as "Regular".
                        Text(g.options.joinToString(", ") { if (it.price > 0.0) "${it.name} +${plain(it.price)}" else it.name },
                            color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 2)
                    }
                    TextButton(onClick = { editing = g }) { Text("Edit") }
                }
            }
            // Opens the form with no group, so saving it goes to createModifierGroup.
            TextButton(onClick = { creating = true }) { Text("Make a choice") }
            ErrorLine(error)
        }
    }
}

/**
 * Loads the modifier groups for the choices dialog. If the server can't be
 * reached, the error is shown and the list is cleared.
 */
private suspend fun reloadGroups(
    api: ApiService,
    error: MutableState<String>,
    groups: MutableState<List<ModifierGroupDto>>,
) {
    // A thrown call sets the error and empties the list. A refused call has a null body, so the
    // list also empties but no error is set.
    groups.value = try {
        api.getModifierGroups().body().orEmpty()
    } catch (e: Exception) {
        error.value = "Can't reach the server."
        emptyList()
    }
}

/**
 * Adds the item to a modifier group, or removes it from one, then reloads the
 * groups and refreshes the local catalog.
 */
private fun toggleGroup(
    scope: CoroutineScope,
    item: ProductCacheEntity,
    api: ApiService,
    context: Context,
    error: MutableState<String>,
    groups: MutableState<List<ModifierGroupDto>>,
    g: ModifierGroupDto,
    on: Boolean,
): Job = scope.launch {
    // Adds or removes this item's id from the group's current product ids.
    val ids = if (on) g.productIds + item.id else g.productIds - item.id
    // distinct drops a repeated id when the item was already in the group.
    val res = api.updateModifierGroup(g.id, mapOf("product_ids" to ids.distinct()))
    // A refused update shows the server's reason and skips the reload and the refresh.
    if (!res.isSuccessful) {
        error.value = res.problem()
        return@launch
    }
    // Reloads the list from the server instead of patching it locally.
    reloadGroups(api, error, groups)
    refreshCatalog(context)
}

// Form dialog for creating or editing a modifier group: its name, selection rule and options.
@Composable
private fun ModifierGroupForm(
    group: ModifierGroupDto?,
    onDismiss: () -> Unit,
    onSave: suspend (Map<String, Any?>) -> String?,
) {
    // The form's own scope, used to call the suspending onSave.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(group?.name ?: "") }
    // Selection rule: ONE (required single pick), OPTIONAL (optional single pick) or MANY.
    var rule by remember {
        mutableStateOf(
            when {
                group == null -> "ONE"
                // A minSelect of 1 or more with maxSelect 1 gives ONE, and maxSelect 1 alone gives
                // OPTIONAL. Anything else gives MANY. For example, min 1 and max 3 becomes MANY,
                // and saving it then sends min 0 and max null.
                group.minSelect >= 1 && group.maxSelect == 1 -> "ONE"
                group.maxSelect == 1 -> "OPTIONAL"
                else -> "MANY"
            },
        )
    }
    // Options as (id, name, price).
    var options by remember {
        // Existing options keep their ids so the save can send them back. New rows carry a null
        // id, and a new group starts with one blank row.
        mutableStateOf(
            group?.options?.map { Triple<String?, String, String>(it.id, it.name, plain(it.price)) }
                ?: listOf(Triple(null, "", "")),
        )
    }
    var error by remember { mutableStateOf<String?>(null) }
    GaldavioDialog(
        title = if (group == null) "New choice group" else "Edit ${group.name}",
        onDismiss = onDismiss,
        width = 560.dp,
        scrollable = true,
    ) {
        TextLine(name, { name = it }, "Name, e.g. Size, Extras, Spice level")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf(
                "ONE" to "Pick one (required)",
                "OPTIONAL" to "Pick one (optional)",
                "MANY" to "Pick any",
            ).forEach { (v, l) ->
                FilterChip(rule == v, { rule = v }, { Text(l) })
            }
        }
        // Each row edits one option as its name and its price text.
        options.forEachIndexed { i, (id, n, p) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An edit replaces the triple at this index and keeps its id.
                TextLine(n, { v -> options = options.toMutableList().also { it[i] = Triple(id, v, p) } }, "Choice, e.g. Large", Modifier.weight(1f))
                NumberField(p, { v -> options = options.toMutableList().also { it[i] = Triple(id, n, v) } }, "+ ₹", Modifier.width(90.dp))
                // Deleting only shows with two or more rows, so at least one row always remains.
                if (options.size > 1) {
                    IconButton({ options = options.filterIndexed { j, _ -> j != i } }) {
                        Icon(Icons.Filled.Delete, "Remove")
                    }
                }
            }
        }
        // A new row has no id and a blank name and price.
        TextButton(onClick = { options = options + Triple<String?, String, String>(null, "", "") }) {
            Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp))
            Text("Add choice")
        }
        ErrorLine(error)
        GaldavioDialogActions(
            onDismiss,
            "Save",
            {
                // onSave suspends, so it runs in a coroutine. Its result becomes the shown error,
                // and null clears it.
                scope.launch {
                    // ONE sends min 1 and max 1, OPTIONAL sends 0 and 1, and MANY sends 0 and
                    // null. Rows with a blank name are dropped, and price text that is not a
                    // number sends 0.0. For example, "40" sends 40.0 and "" sends 0.0.
                    error = onSave(
                        mapOf(
                            "name" to name.trim(),
                            "minSelect" to if (rule == "ONE") 1 else 0,
                            "maxSelect" to if (rule == "MANY") null else 1,
                            "options" to options
                                .filter { it.second.isNotBlank() }
                                .map { (id, n, p) -> mapOf("id" to id, "name" to n.trim(), "price" to (p.toDoubleOrNull() ?: 0.0)) },
                        ),
                    )
                }
            },
            // Saving needs a name and at least one named choice.
            enabled = name.isNotBlank() && options.any { it.second.isNotBlank() },
        )
    }
}

/**
 * Edits the ingredients (and their quantities) that selling one unit of [item] uses up.
 * Lines are kept as (ingredient id, label, quantity text) triples.
 */
@Composable
fun RecipeDialog(
    item: ProductCacheEntity,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.service }
    // Each line is an ingredient id, a display label and the quantity text as typed.
    var lines by remember { mutableStateOf(listOf<Triple<String, String, String>>()) }
    // Holds the server's recipe, whose foodCost feeds the cost line.
    var recipe by remember { mutableStateOf<RecipeDto?>(null) }
    var picking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(item.id) {
        try {
            api.getRecipe(item.id).body()?.let { r ->
                recipe = r
                // Builds the label from the ingredient and its lowercase unit. For example, Flour
                // with KG gives "Flour (kg)". A quantity of 0.25 shows as "0.25", and zero shows
                // blank.
                lines = r.lines.map { l ->
                    val u = l.uom.lowercase()
                    Triple(l.ingredientId, "${l.ingredient} ($u)", plain(l.quantity))
                }
            }
        } catch (e: Exception) {
            error = "Can't reach the server."
        }
    }

    // While true, the ingredient picker replaces the dialog, and the return below skips the rest.
    if (picking) {
        // Picking an ingredient replaces the dialog until the picker closes.
        ItemPicker({ picking = false }, item.id) { p ->
            picking = false
            // Picking an ingredient that is already listed just closes the picker without adding a
            // row.
            if (lines.none { it.first == p.id }) {
                val u = p.uom.lowercase()
                // A new line starts with a blank quantity, which keeps Save disabled until it is
                // filled.
                lines = lines + Triple(p.id, "${p.name} ($u)", "")
            }
        }
        return
    }

    GaldavioDialog(
        title = "Recipe",
        message = "What one ${item.name} uses up",
        onDismiss = onDismiss,
        width = 560.dp,
        showActions = true,
    ) {
        Text(
            "Selling it takes these out of stock (the dish itself keeps no stock).",
            color = GaldavioColors.textSecondary,
            fontSize = 12.sp,
        )
        lines.forEachIndexed { i, (id, label, q) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Replaces only the quantity at this index. The id and label stay the same.
                NumberField(q, { v -> lines = lines.mapIndexed { j, t -> if (j == i) Triple(id, label, v) else t } }, "Qty", Modifier.width(90.dp))
                // Removing a line drops it by index.
                IconButton(onClick = { lines = lines.filterIndexed { j, _ -> j != i } }) { Text("x") }
            }
        }
        TextButton(onClick = { picking = true }) { Text("Add ingredient") }
        // Shown only once the server has given a foodCost. It is not recomputed locally from
        // edited lines.
        recipe?.foodCost?.let { cost ->
            val pct = if (item.retailSellingPrice > 0) (cost / item.retailSellingPrice * 100).toInt() else 0
            Text("Food cost ${formatIndianCurrencyDecimal(cost)} · $pct% of the price", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        ErrorLine(error)
        // Every line needs a positive quantity. An empty list passes, so a recipe with no lines
        // can still be saved.
        val allFilled = lines.all { (_, _, q) -> (q.toDoubleOrNull() ?: 0.0) > 0.0 }
        GaldavioDialogActions(
            onDismiss = onDismiss,
            onPrimary = {
                scope.launch {
                    try {
                        // Each line is sent as an ingredient id with its quantity parsed to a
                        // number. Unparseable text becomes 0.0.
                        val portions = lines.map { (id, _, q) ->
                            mapOf("ingredient_id" to id, "quantity" to (q.toDoubleOrNull() ?: 0.0))
                        }
                        // Sends the whole set of lines, which replaces the recipe on the server.
                        val saved = api.setRecipe(item.id, mapOf("lines" to portions))
                        // A refused save shows the server's reason. After a success it refetches
                        // so foodCost matches the saved lines. The edited lines themselves are
                        // left as they are.
                        if (!saved.isSuccessful) error = saved.problem()
                        else api.getRecipe(item.id).body()?.let { recipe = it }
                    } catch (e: Exception) {
                        // Any thrown call shows this message. A refused save shows the server's
                        // reason from problem() instead.
                        error = "Can't reach the server."
                    }
                }
            },
            primaryEnabled = allFilled,
            primaryLabel = "Save recipe",
        )
    }
}
