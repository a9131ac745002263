package com.galdavio.pos.ui.components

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
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.VariantsDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch
import retrofit2.Response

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
    var types by remember { mutableStateOf(listOf("Size" to "", "Colour" to "")) }
    var prices by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var barcodes by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Takes over a server reply: the variants, their prices and the option types they were built from.
    fun load(d: VariantsDto) {
        data = d
        // A price of zero or less shows as an empty field rather than "0", so the row reads as
        // unpriced.
        prices = d.variants.associate { v -> v.id to (if (v.sellingPrice > 0.0) plain(v.sellingPrice) else "") }
        // Barcode fields start empty after every load. A later save sends an empty string for any
        // row left untouched.
        barcodes = emptyMap()
        // Values are joined with ", " so the save button's split on "," gives them back. For
        // example, ["S", "M"] becomes "S, M", which saves as ["S", "M"].
        val fromServer = d.optionTypes.map { it.name to it.values.joinToString(", ") }
        // If the server has no option types, the rows being edited stay, which at first are the
        // Size and Colour defaults.
        if (fromServer.isNotEmpty()) types = fromServer
    }

    // Runs one save call in the background; a successful reply replaces what is shown.
    fun run(call: suspend () -> Response<VariantsDto>) {
        scope.launch {
            // While busy, both save buttons are disabled, so only one save call runs at a time.
            busy = true
            error = null
            try {
                val res = call()
                val fresh = res.body()
                // The reply replaces the screen only when it is successful and has a body. A
                // success with no body counts as a failure.
                if (res.isSuccessful && fresh != null) {
                    load(fresh)
                    Toast.makeText(ctx, "Saved", Toast.LENGTH_SHORT).show()
                } else {
                    error = "Couldn't save."
                }
            } catch (_: Exception) {
                error = "Can't reach the server."
            } finally {
                // This is in finally so the buttons come back even after an exception.
                busy = false
            }
        }
    }

    // Keyed on item.id, so a different product reloads. Only a thrown exception sets an error
    // here.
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

        types.forEachIndexed { i, (name, option) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The list is copied and replaced, never changed in place, so the state sees a new
                // value.
                TextLine(name, { types = types.toMutableList().apply { set(i, it to option) } }, "Option",
                    Modifier.width(110.dp))
                TextLine(option, { types = types.toMutableList().apply { set(i, name to it) } }, "Values, e.g. S, M, L, XL",
                    Modifier.weight(1f))
                // The last remaining row cannot be removed.
                if (types.size > 1) IconButton(onClick = { types = types.filterIndexed { j, _ -> j != i } }) {
                    Icon(Icons.Default.Close, null, tint = GaldavioColors.textTertiary, modifier = Modifier.size(16.dp))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // There are at most three option types.
            if (types.size < 3) TextButton(onClick = { types = types + ("" to "") }) {
                Icon(Icons.Default.Add, null, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(4.dp))
                Text("Another option type", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.weight(1f))
            // Rows with a blank name or blank values are left out. Values are split on commas,
            // trimmed and emptied of blanks, so "S, ,M" saves as ["S", "M"]. If every row is
            // blank, an empty optionTypes list is sent.
            Button(
                onClick = {
                    val body = types.mapNotNull { (n, v) -> if (n.isNotBlank() && v.isNotBlank()) mapOf<String, Any>("name" to n.trim(), "values" to v.split(",").map { it.trim() }.filter { it.isNotBlank() }) else null }
                    run { api.saveVariants(item.id, mapOf("optionTypes" to body)) }
                },
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
            ) { Text(if (data?.variants.isNullOrEmpty()) "Create variants" else "Update variants") }
        }

        // Only active variants are listed, and only they are sent by the save below.
        val variants = data?.variants.orEmpty().filter { it.isActive }
        if (variants.isNotEmpty()) {
            HorizontalDivider(color = GaldavioColors.borderSubtle)
            Text("${variants.size} variants", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            variants.forEach { v ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(v.variantLabel, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text("${plain(v.currentStock).ifBlank { "0" }} in stock · ${v.sku ?: ""}", color = GaldavioColors.textTertiary, fontSize = 11.sp)
                    }
                    NumberField(prices[v.id].orEmpty(), { prices = prices + (v.id to it) }, "Price ₹", Modifier.width(100.dp))
                    TextLine(barcodes[v.id].orEmpty(), { barcodes = barcodes + (v.id to it) }, "Barcode", Modifier.width(130.dp))
                }
            }

            Button(
                onClick = {
                    run {
                        // The price goes to the server as the typed text, and is empty when the
                        // field is blank.
                        api.updateVariants(item.id, variants.map { v ->
                            mapOf<String, Any>("id" to v.id, "sellingPrice" to prices[v.id].orEmpty(), "barcode" to barcodes[v.id].orEmpty())
                        })
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy,
                shape = RoundedCornerShape(10.dp),
            ) { Text("Save prices, barcodes & stock") }
        }

        ErrorLine(error)
    }
}
