/*
 * Two billing dialogs. VariantPicker fetches a parent product's variants through the supplied load
 * function and shows a spinner until they arrive. It then lays them out as a row-by-column grid
 * when every label splits into two " · " parts, or as a list otherwise, and passes the tapped
 * variant to onPick. ModifierSheet keeps the selected option ids for each group in a state map
 * keyed by group id. On every recomposition it derives the chosen modifiers, the first group still
 * short of its minimum, and a unit-scaled total from that map, and it enables Add only when no
 * group is short.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.entities.ChosenModifier
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ModifierGroupLite
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Pick the one variant a customer is buying (size, colour…).
 *
 * Labels that split on " · " into exactly two parts are laid out as a grid of
 * rows and columns; anything else is shown as a list.
 */
@Composable
fun VariantPicker(
    parent: ProductCacheEntity,
    load: suspend (ProductCacheEntity) -> List<ProductCacheEntity>,
    onPick: (ProductCacheEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on parent.id resets the list to null when a different parent is shown, so
    // the spinner reappears instead of the previous parent's variants.
    var variants by remember(parent.id) { mutableStateOf<List<ProductCacheEntity>?>(null) }
    // The effect restarts when the parent id changes, and its result replaces the state that the
    // dialog reads.
    LaunchedEffect(parent.id) { variants = load(parent) }

    GaldavioDialog(
        title = parent.name,
        onDismissRequest = onDismiss,
        subtitle = "Choose the one they're buying",
        width = 640.dp,
        scrollable = true,
    ) {
        // The delegated var is copied to a local so the null and empty checks below can smart-cast
        // it.
        val vs = variants
        // Null means the load has not finished; an empty list means it finished and found no
        // variants.
        if (vs == null) {
            CircularProgressIndicator(Modifier.size(24.dp))
        } else if (vs.isEmpty()) {
            Text("No sizes or colours yet. Add them from the item in Stock.", fontSize = 14.sp)
        } else {
            // A label such as "Red · M" becomes ["Red", "M"], while "Red" stays ["Red"]. A single
            // one-part label is enough to send the whole set to the list layout.
            val parts = vs.map { it.variantLabel.split(" · ") }
            val grid = parts.all { it.size == 2 }
            if (grid) {
                // Row headers come from the first part and column headers from the second, both in
                // first-seen order. For example, "Red · S", "Red · M" and "Blue · M" give rows Red
                // and Blue and columns S and M, which leaves the Blue/S cell empty.
                val rowOf = parts.map { it[0] }.distinct()
                val colOf = parts.map { it[1] }.distinct()
                // Scrolls sideways when the grid is wider than the dialog.
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // This blank corner has the same 56dp width as the row headers, so
                            // each column header sits above its cells.
                            Spacer(Modifier.width(56.dp))
                            colOf.forEach {
                                Text(
                                    it, Modifier.width(84.dp),
                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    color = GaldavioColors.textSecondary,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        rowOf.forEach { r ->
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(r, Modifier.width(56.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                // When no label matches the row and column, indexOfFirst returns
                                // -1 and getOrNull gives null. If two labels share a row and
                                // column, only the first one gets a cell.
                                colOf.forEach { c ->
                                    val v = vs.getOrNull(parts.indexOfFirst { it[0] == r && it[1] == c })
                                    // An empty slot is filled with a spacer as wide as a cell so
                                    // later columns stay aligned.
                                    if (v == null) Spacer(Modifier.width(84.dp))
                                    else VariantCell(v, Modifier.width(84.dp)) { onPick(v) }
                                }
                            }
                        }
                    }
                }
            } else {
                // Labels that don't split into two parts are shown as a list.
                vs.forEach { v ->
                    Row(Modifier.fillMaxWidth().clickable { onPick(v) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A blank variant label falls back to the product name.
                        Text(v.variantLabel.ifBlank { v.name }, Modifier.weight(1f), fontSize = 15.sp)
                        // Stock text is shown only for tracked items; untracked items get an empty
                        // string, so the colour choice has no visible effect for them.
                        Text(
                            if (v.trackInventory) "${formatQuantity(v.currentStock)} left" else "",
                            fontSize = 12.sp,
                            color = if (v.currentStock <= 0) GaldavioColors.dangerRed else GaldavioColors.textSecondary,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(formatIndianCurrencyDecimal(v.retailSellingPrice), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                    HorizontalDivider(color = GaldavioColors.borderSubtle)
                }
            }
        }
    }
}

@Composable
private fun VariantCell(v: ProductCacheEntity, modifier: Modifier, onClick: () -> Unit) {
    // An item counts as out of stock only when inventory is tracked. An out-of-stock cell keeps
    // its onClick and only changes colour and text.
    val out = v.trackInventory && v.currentStock <= 0
    Surface(
        onClick = onClick, modifier = modifier.height(58.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (out) GaldavioColors.surfaceVariant else GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // substringBefore(".00") drops the suffix from whole amounts, so "x.00" shows as "x",
            // while "x.50" is kept as is. A string without ".00" is returned unchanged.
            Text(formatIndianCurrencyDecimal(v.retailSellingPrice).substringBefore(".00"),
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                color = if (out) GaldavioColors.textTertiary else GaldavioColors.textPrimary)
            Text(
                when {
                    !v.trackInventory -> ""
                    out -> "None left"
                    else -> "${formatQuantity(v.currentStock)} left"
                },
                fontSize = 11.sp,
                color = if (out) GaldavioColors.dangerRed else GaldavioColors.textSecondary,
            )
        }
    }
}

/**
 * Choose what the item comes with.
 *
 * The price on the add button is recomputed from the current selection.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ModifierSheet(
    product: ProductCacheEntity,
    unit: ItemUnit?,
    onDone: (List<ChosenModifier>) -> Unit,
    onDismiss: () -> Unit,
) {
    val groups = product.modifierGroups
    // Maps a group id to the ids of its picked options. Keying on product.id starts a new product
    // with an empty map.
    val picked = remember(product.id) { mutableStateMapOf<String, Set<String>>() }
    // Required single-choice groups start with their first option selected.
    LaunchedEffect(product.id) {
        // Only groups that need exactly one choice and have options are preselected. Other
        // required groups start empty, and missing() will report them.
        groups.filter { it.min >= 1 && it.max == 1 && it.options.isNotEmpty() }
            .forEach { picked[it.id] = setOf(it.options.first().id) }
    }

    // A group with no entry in the map counts as having nothing selected.
    fun selected(groupId: String): Set<String> = picked[groupId] ?: emptySet()
    // Chosen modifiers follow group order and then option order, not the order in which they were
    // tapped.
    val chosen = groups.flatMap { g ->
        g.options.filter { it.id in selected(g.id) }
            .map { ChosenModifier(it.id, g.name, it.name, it.price) }
    }
    // Returns the first group, in declared order, whose selection count is below its minimum; with
    // none short it returns null.
    fun missing(): ModifierGroupLite? = groups.firstOrNull { selected(it.id).size < it.min }

    // The unit factor scales the modifiers as well as the base price.
    val factor = unit?.factor ?: 1.0
    // For example, a price of 100 with a factor of 2 and modifiers of 10 and 5 gives 200 + 30 =
    // 230. A null unit uses a factor of 1.
    val total = product.retailSellingPrice * factor + chosen.sumOf { it.price } * factor

    GaldavioDialog(
        title = product.name,
        onDismissRequest = onDismiss,
        subtitle = "Choose what they want",
        width = 560.dp,
        scrollable = true,
    ) {
        groups.forEach { g ->
            Text(
                g.name + when {
                    // The cases are checked in order, so a group with a max of 1 and a min of 0
                    // falls through to "optional". A max of 0 means no cap, which matches the
                    // onClick logic, where 0 never limits selection.
                    g.min >= 1 && g.max == 1 -> " · choose 1"
                    g.max > 1 -> " · up to ${g.max}"
                    g.max == 0 -> " · any"
                    else -> " · optional"
                },
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                color = GaldavioColors.textSecondary,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                g.options.forEach { o ->
                    FilterChip(
                        selected = o.id in selected(g.id),
                        onClick = {
                            val cur = picked[g.id] ?: emptySet()
                            picked[g.id] = when {
                                // Tapping a selected option deselects it, even in a required
                                // single-choice group. That makes missing() non-null and disables
                                // Add until another option is chosen.
                                o.id in cur -> cur - o.id
                                // A group with a max of 1 replaces its selection rather than
                                // adding to it.
                                g.max == 1 -> setOf(o.id)           // single = radio
                                // At the cap the tap is ignored and the set stays the same; with a
                                // max of 0 this check is skipped.
                                g.max > 0 && cur.size >= g.max -> cur
                                else -> cur + o.id
                            }
                        },
                        label = {
                            Text(if (o.price > 0) "${o.name} +${formatIndianCurrencyDecimal(o.price)}" else o.name)
                        },
                    )
                }
            }
        }
        // Computed once per recomposition and used for both the prompt and the primary button's
        // enabled flag.
        val short = missing()
        if (short != null) {
            Text("Choose ${short.name.lowercase()}.", fontSize = 13.sp, color = GaldavioColors.warningAmber)
        }
        // The button label shows the scaled total, and onDone receives the chosen list captured in
        // this composition.
        GaldavioDialogActions(
            onCancel = onDismiss,
            primaryLabel = "Add · ${formatIndianCurrencyDecimal(total)}",
            onPrimary = { onDone(chosen) },
            primaryEnabled = short == null,
        )
    }
}
