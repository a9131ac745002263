package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Search bar with a clear button and a trailing "scan" button that
 * fires the camera-barcode path.
 *
 * When a keyboard-wedge scanner types its characters followed by Return,
 * the single-line field turns the Return into the Search action, which
 * forwards the trimmed text to [onBarcodeScanned].
 */
@Composable
fun SearchBarComponent(
    query: String,
    onQueryChange: (String) -> Unit,
    onBarcodeScanned: (String) -> Unit,
    onOpenScanner: () -> Unit = {},
    placeholder: String = "Search or scan",
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, GaldavioColors.border)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                modifier = Modifier.size(20.dp),
                tint = GaldavioColors.textSecondary
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The field's own border is made transparent, and the Surface draws the outline.
            OutlinedTextField(
                value = query,
                onValueChange = { newText ->
                    // Wedge scanners append a Return character at the end
                    // of a scan; a trailing newline means "scan submitted".
                    if (newText.endsWith("\n")) {
                        // trim() drops the trailing newline along with any surrounding whitespace.
                        // On this path onQueryChange is not called, so clearing or replacing the
                        // query after a scan is up to the caller.
                        onBarcodeScanned(newText.trim())
                    } else {
                        // Scanner characters typed before the newline still come through here one
                        // at a time. The query therefore holds the partial scan until the Return
                        // arrives.
                        onQueryChange(newText)
                    }
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text(placeholder) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onBarcodeScanned(query.trim()) }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = GaldavioColors.textPrimary,
                    unfocusedTextColor = GaldavioColors.textPrimary,
                    // Clear the outlined border so the wrapping Surface
                    // owns the chrome.
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                )
            )
            // The clear button appears only while there is text to clear. Clearing goes through
            // onQueryChange, never through onBarcodeScanned.
            if (query.isNotEmpty()) {
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(Icons.Default.Close, contentDescription = "Clear", tint = GaldavioColors.textSecondary)
                }
            }
            // onOpenScanner defaults to a no-op, so this button does nothing unless the caller
            // supplies a handler.
            IconButton(onClick = onOpenScanner) {
                Icon(Icons.Default.Add, contentDescription = "Scan", tint = GaldavioColors.primaryBlue)
            }
        }
    }
}

/**
 * Product picker: an optional category chip row above an adaptive grid
 * of product cards. When there are no products, an empty-state message
 * and a create-item button are shown instead of the grid.
 */
@Composable
fun ProductGrid(
    products: List<ProductCacheEntity>,
    selectedCategoryId: String,
    onSelectCategory: (String) -> Unit,
    onProductClick: (ProductCacheEntity) -> Unit,
    // Optional keypad handler for a card; `null` disables it.
    onProductKeypad: ((ProductCacheEntity) -> Unit)? = null,
    onCreateItemClick: () -> Unit,
    /** Quantity to display on the "in cart" badge for each product. */
    cartQuantities: Map<String, Double>,
    /** Current search query — powers the create-as-you-type empty state. */
    query: String,
    modifier: Modifier = Modifier,
    /** Category chip row — `(id, label)` pairs. The row is hidden when
     * this is empty, unless the "Sold often" chip applies. */
    categories: List<Pair<String, String>> = emptyList(),
    /** Long-press handler for a card; `null` disables it. */
    onProductLongClick: ((ProductCacheEntity) -> Unit)? = null,
    /** The price shown on each card. Defaults to the cached retail
     * selling price. */
    priceOf: (ProductCacheEntity) -> Double = { it.retailSellingPrice },
    /** Show the stock warnings on the cards. */
    stockWarnings: Boolean = true,
    // Put a "Sold often" shortcut chip first and the "All" chip last.
    soldOftenFirst: Boolean = false,
    /** Whether anything was sold lately — gates the "Sold often" chip. */
    hasSoldOften: Boolean = false,
) {
    // fillMaxSize gives the Column a bounded height, so the weighted
    // grid below fills the remaining space.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Category chip row — "Sold often" (when available) + categories +
        // "All" when soldOftenFirst, otherwise "All items" + categories.
        val chips = buildList {
            // In this layout "Sold often" goes first, only when hasSoldOften is true. "All" moves
            // to the end with the shorter label.
            if (soldOftenFirst) {
                if (hasSoldOften) add("OFTEN" to "Sold often")
                addAll(categories)
                add("ALL" to "All")
            } else {
                // Without the "Sold often" layout, "All items" always leads the row.
                add("ALL" to "All items")
                addAll(categories)
            }
        }
        // The row is hidden when it would hold nothing but the "All" chip. That happens with no
        // categories, unless the "Sold often" chip is also present.
        if (categories.isNotEmpty() || (soldOftenFirst && hasSoldOften)) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chip ids are the LazyRow keys, and duplicate keys make a lazy list throw. A
                // category whose id is "ALL", "OFTEN" or a repeat of another category id would
                // crash this row.
                items(chips, key = { it.first }) { (id, label) ->
                    val selected = selectedCategoryId == id
                    androidx.compose.material3.FilterChip(
                        selected = selected,
                        onClick = { onSelectCategory(id) },
                        label = {
                            com.galdavio.pos.ui.i18n.Text(
                                label,
                                fontSize = 13.sp,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                            )
                        },
                        shape = RoundedCornerShape(20.dp),
                    )
                }
            }
        }

        if (products.isEmpty()) {
            // weight(1f) lets the empty state take the space left below the chip row, just as the
            // grid does.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Empty-state copy adapts to which view we're on:
                //   • typed query           → no match, offer create-as-you-type
                //   • "OFTEN" (Sold often)  → nothing sold lately yet
                //   • non-ALL category      → an empty category, NOT the catalog
                //   • ALL + no query        → the catalog really is empty
                val emptyText = when {
                    // A non-blank query takes precedence over the selected chip. A query of only
                    // spaces counts as no query.
                    query.isNotBlank() -> "No item matches \"${query.trim()}\"."
                    selectedCategoryId == "OFTEN" -> "Nothing sold lately."
                    // Any id other than "ALL" or "OFTEN" counts as a category here, including an
                    // id that is missing from the chip list.
                    selectedCategoryId != "ALL" -> "No items in this category."
                    else -> "No items in the catalog yet."
                }
                com.galdavio.pos.ui.i18n.Text(emptyText,
                    color = GaldavioColors.textSecondary, fontSize = 14.sp)
                OutlinedButton(
                    onClick = onCreateItemClick,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // This uses the same blank test as the empty-state text, so the button offers
                    // to create the typed item exactly when the "no match" message is shown.
                    com.galdavio.pos.ui.i18n.Text(if (query.isBlank()) "Add an item" else "Create \"${query.trim()}\"")
                }
            }
        } else {
            // With a 156 dp minimum cell width and 8 dp spacing, a 360 dp wide grid fits 2 columns
            // (156 × 2 + 8 = 320). Three columns would need 484 dp.
            LazyVerticalGrid(
                // Adaptive columns keep the cards uniform across screen widths.
                columns = GridCells.Adaptive(minSize = 156.dp),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Product ids are the grid keys, so they must be unique within products for the
                // same reason.
                items(products, key = { it.id }) { product ->
                    ProductGridCard(
                        product = product,
                        cartQuantities = cartQuantities,
                        stockWarnings = stockWarnings,
                        priceOf = priceOf,
                        onClick = onProductClick,
                        onKeypad = onProductKeypad,
                        onLongClick = onProductLongClick,
                    )
                }
            }
        }
    }
}
