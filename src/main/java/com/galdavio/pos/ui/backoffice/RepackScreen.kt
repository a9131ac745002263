/*
 * Lists the stock conversions read from the server and records new ones in a dialog. RepackScreen
 * holds the list, an error text and a reload counter. A LaunchedEffect keyed on that counter
 * fetches the conversions again each time the counter changes. RepackDialog keeps both sides as
 * RepackLine rows with the quantity as text, and RepackSide edits them only by handing new lists
 * to onChange. On Save the dialog checks the lines, posts the body, refreshes the local catalogue
 * and calls onSaved, which bumps the counter so the list is fetched again.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ConversionDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ItemPicker
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.refreshCatalog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalContext

/**
 * Repack or make: stock taken out of some items (a sack, the parts of a kit) and put into others
 * (the packets, the kit), with the list of those done before.
 */
@Composable
fun RepackScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered, so the same client is kept across recompositions.
    val api = remember { ApiClient.growth() }
    // Null means not loaded yet and shows LoadingRows, while an empty list shows the "nothing yet"
    // text.
    var list by remember { mutableStateOf<List<ConversionDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the dialog's onSaved increments this, and each change restarts the LaunchedEffect
    // below.
    var reload by remember { mutableIntStateOf(0) }
    // Kept as state holders rather than delegated vars because they are handed to
    // RepackRowContent, which can set them. The dialog opens while creating is true, and editing
    // is the conversion it is prefilled from.
    val editing = remember { mutableStateOf<ConversionDto?>(null) }
    val creating = remember { mutableStateOf(false) }
    // The error is cleared before each fetch, but a failed fetch leaves list as it was. If the
    // first fetch fails, the loading rows stay shown under the error line.
    LaunchedEffect(reload) {
        error = null
        try {
            val res = api.conversions()
            // A successful reply with no body becomes an empty list.
            if (res.isSuccessful) list = res.body().orEmpty() else error = res.problem()
        } catch (e: Exception) { error = "Can't reach the server." }
    }
    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Repack or make", onBack)
        LazyColumn(
            Modifier.fillMaxSize().pageInsets(),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text("Open a sack into packets, or make a kit from its parts. Stock moves from what is used to what is made.",
                    color = GaldavioColors.textSecondary, fontSize = 13.sp)
                // Editing is cleared first so the dialog opens blank rather than prefilled from an
                // earlier row.
                Button(onClick = { editing.value = null; creating.value = true }, shape = RoundedCornerShape(10.dp)) {
                    Text("+ Repack or make")
                }
                ErrorLine(error)
            }
            // Copied into a local so the when below can smart-cast it, since list is a delegated
            // var.
            val rows = list
            when {
                rows == null -> item { LoadingRows() }
                rows.isEmpty() -> item { Text("Nothing repacked or made yet.", color = GaldavioColors.textSecondary) }
                else -> items(rows, key = { it.id }) { c -> Panel { RepackRowContent(c, true, editing, creating).Content() } }
            }
        }
    }
    // Dismissing and saving both reset the two states, and only saving also bumps reload.
    if (creating.value) RepackDialog(editing.value, onDismiss = { creating.value = false; editing.value = null }) {
        creating.value = false; editing.value = null; reload++
    }
}

/** One side of a conversion while it is typed: the item and the quantity as text. */
private data class RepackLine(val productId: String, val name: String, val uom: String, val qty: String)

/**
 * Dialog for one conversion, prefilled from `from` when given. Its remembered states are set only
 * when it enters composition, and it leaves composition whenever creating turns false, so each
 * opening starts fresh from `from`.
 */
@Composable
private fun RepackDialog(from: ConversionDto?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val api = remember { ApiClient.growth() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var date by remember { mutableStateOf(from?.date ?: AccountDates.today()) }
    var notes by remember { mutableStateOf(from?.notes ?: "") }
    /**
     * Quantities become text through qty() so the fields edit strings, and they are parsed back
     * only on Save.
     */
    var used by remember { mutableStateOf(from?.used.orEmpty().map { RepackLine(it.productId, it.name, it.uom, qty(it.quantity)) }) }
    var made by remember { mutableStateOf(from?.made.orEmpty().map { RepackLine(it.productId, it.name, it.uom, qty(it.quantity)) }) }
    // Which side the item picker adds to: true for used, false for made, null when closed.
    var picking by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    GaldavioDialog(if (from == null) "Repack or make" else "Repack ${from.number}", onDismiss, width = 560.dp, scrollable = true) {
        DateField("Date", date, { date = it }, Modifier.fillMaxWidth())
        RepackSide("Used", used, { used = it }) { picking = true }
        RepackSide("Made", made, { made = it }) { picking = false }
        TextLine(notes, { notes = it }, "Notes (optional)")
        ErrorLine(error)
        GaldavioDialogActions(onDismiss, "Save", {
            // A quantity that does not parse counts as 0.0 and so as bad. For example "abc" and
            // "0" fail, while "2.5" passes.
            val bad = (used + made).any { (it.qty.toDoubleOrNull() ?: 0.0) <= 0 }
            error = when {
                used.isEmpty() || made.isEmpty() -> "Add what was used and what was made."
                bad -> "Every line needs a quantity."
                else -> null
            }
            // Returning keeps the dialog open with the message shown and sends nothing.
            if (error != null) return@GaldavioDialogActions
            // While busy, Save is disabled through confirmEnabled, so a second tap cannot send the
            // body again.
            busy = true
            scope.launch {
                try {
                    val body = mapOf(
                        "id" to from?.id,
                        "date" to date,
                        "notes" to notes.trim(),
                        "used" to used.map { mapOf("product_id" to it.productId, "quantity" to it.qty.toDouble()) },
                        "made" to made.map { mapOf("product_id" to it.productId, "quantity" to it.qty.toDouble()) },
                    )
                    val res = api.createConversion(body)
                    if (res.isSuccessful) {
                        // Stock moved on both sides, so the local catalogue is read again.
                        runCatching { refreshCatalog(context.applicationContext) }
                        onSaved()
                    } else error = res.problem()
                } catch (e: Exception) { error = "Can't reach the server. Nothing was saved." }
                // Reset on every path. After a success onSaved has already asked for the dialog to
                // close.
                busy = false
            }
        }, confirmEnabled = !busy)
    }
    /**
     * The picker is shown whenever picking is set, and the side it holds decides which list gets
     * the new line.
     */
    picking?.let { side ->
        ItemPicker({ picking = null }) { p: ProductCacheEntity ->
            val line = RepackLine(p.id, p.name, p.uom, "1")
            // Nothing checks for duplicates, so picking the same item twice adds two lines.
            if (side) used = used + line else made = made + line
            picking = null
        }
    }
}

/**
 * One side of the dialog: a heading row with "Add item", then one editable row per line.
 */
@Composable
private fun RepackSide(title: String, lines: List<RepackLine>, onChange: (List<RepackLine>) -> Unit, onAdd: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 15.sp)
        TextButton(onClick = onAdd) { Text("Add item") }
    }
    lines.forEachIndexed { i, l ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(l.name, Modifier.weight(1f), fontSize = 14.sp)
            // Copies the list and replaces only line i, so the caller's list is never changed in
            // place.
            NumberField(l.qty, { q -> onChange(lines.toMutableList().also { it[i] = l.copy(qty = q) }) }, l.uom.lowercase(), Modifier.weight(0.6f))
            // Removes by position, so two lines for the same item are removed one at a time.
            TextButton(onClick = { onChange(lines.filterIndexed { j, _ -> j != i }) }) { Text("Remove") }
        }
    }
}
