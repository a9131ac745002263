package com.galdavio.pos.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.RecipeDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlinx.coroutines.launch
import kotlin.collections.plus
import kotlin.text.toDoubleOrNull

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
    var lines by remember { mutableStateOf(listOf<Triple<String, String, String>>()) }
    var recipe by remember { mutableStateOf<RecipeDto?>(null) }
    var picking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(item.id) {
        try {
            // A null body leaves the list empty and shows no error.
            api.getRecipe(item.id).body()?.let { r ->
                recipe = r
                lines = r.lines.map { l ->
                    val u = l.uom.lowercase()
                    Triple(l.ingredientId, "${l.ingredient} ($u)", plain(l.quantity))
                }
            }
        } catch (e: Exception) {
            error = "Can't reach the server."
        }
    }

    if (picking) {
        // Picking an ingredient replaces the dialog until the picker closes.
        ItemPicker({ picking = false }, item.id) { p ->
            picking = false
            // An ingredient already on the list is ignored, but the picker still closes.
            if (lines.none { it.first == p.id }) {
                val u = p.uom.lowercase()
                lines = lines + Triple(p.id, "${p.name} ($u)", "")
            }
        }
        // Nothing else renders while picking. The lines survive because they are held in
        // remembered state.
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
                NumberField(q, { v -> lines = lines.mapIndexed { j, t -> if (j == i) Triple(id, label, v) else t } }, "Qty", Modifier.width(90.dp))
                IconButton(onClick = { lines = lines.filterIndexed { j, _ -> j != i } }) { Text("x") }
            }
        }
        TextButton(onClick = { picking = true }) { Text("Add ingredient") }
        recipe?.foodCost?.let { cost ->
            val pct = if (item.retailSellingPrice > 0) (cost / item.retailSellingPrice * 100).toInt() else 0
            Text("Food cost ${formatIndianCurrencyDecimal(cost)} · $pct% of the price", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        ErrorLine(error)
        // Save is enabled only when every quantity parses to a number above zero, so a blank or
        // "0" line blocks it. An empty list passes all(), so a recipe with no lines can be saved.
        val allFilled = lines.all { (_, _, q) -> (q.toDoubleOrNull() ?: 0.0) > 0.0 }
        GaldavioDialogActions(
            onDismiss = onDismiss,
            onPrimary = {
                scope.launch {
                    try {
                        // The save button gate guarantees a positive number here, so the 0.0
                        // fallback is never sent.
                        val portions = lines.map { (id, _, q) ->
                            RecipePortion(id, q.toDoubleOrNull() ?: 0.0)
                        }
                        api.saveRecipe(item.id, SaveRecipeRequest(portions))
                        // Refetches after saving so foodCost matches the saved lines. The edited
                        // lines themselves are left as they are.
                        api.getRecipe(item.id).body()?.let { recipe = it }
                    } catch (e: Exception) {
                        error = "Can't reach the server."
                    }
                }
            },
            primaryEnabled = allFilled,
            primaryLabel = "Save recipe",
        )
    }
}
