/*
 * Renders one tappable product tile for a point-of-sale grid and derives the text it shows. The
 * entity overload turns a cached product row into plain values: it gets the price from the caller,
 * the stock label and flags from stockLabelFor, and the in-cart count from the map keyed by
 * product id. It then passes them to the layout overload, which draws the tile. Both stockLabelFor
 * and the tile's quantity badge use formatQuantity, so stock and cart counts print in the same
 * way. The functions are stateless: each recomposition recomputes everything from its arguments.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.util.Locale

/**
 * POS product tile, 112dp high.
 *
 *   TOP    — optional 40dp thumbnail, product name (up to 2 lines, ellipsized)
 *            and, when the product is in the cart, a filled quantity badge.
 *   BOTTOM — price, an optional badge / stock line below it, and a trailing
 *            keypad button when [onKeypad] is set.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProductGridCard(
    name: String,
    price: Double,
    taxRate: Double,
    stockLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    categoryLabel: String? = null,
    hsnCode: String = "",
    outOfStock: Boolean = false,
    lowStock: Boolean = false,
    inCartQuantity: Double = 0.0,
    onLongClick: (() -> Unit)? = null,
    imageUrl: String = "",
    /**
     * Quantity keypad affordance, shown as an icon button at the end of the
     * price/stock row.
     */
    onKeypad: (() -> Unit)? = null,
    /**
     * Short label shown before the stock label, below the price.
     */
    badge: String? = null,
) {
    // Only a positive quantity counts as in the cart. Zero or a negative value leaves the tile
    // unhighlighted and hides the badge.
    val isInCart = inCartQuantity > 0.0

    // The clip comes before combinedClickable, so the press ripple is bounded by the same 12dp
    // rounded shape the Surface draws. When the product is in the cart, the background, border
    // width and border colour all switch together.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(112.dp)
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        shape = RoundedCornerShape(12.dp),
        color = if (isInCart) GaldavioColors.selectedRowBg else GaldavioColors.surface,
        border = BorderStroke(
            width = if (isInCart) 2.dp else 1.dp,
            color = if (isInCart) GaldavioColors.primaryBlue else GaldavioColors.border,
        ),
    ) {
        // The end padding is only 4dp so the trailing keypad button can sit close to the edge. The
        // top row adds its own 6dp, which gives its content 10dp on each side, the same as the
        // start.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 10.dp,
                    top = 8.dp,
                    end = 4.dp,
                    bottom = 2.dp,
                ),
        ) {
            // ── TOP ZONE — (image) + name + in-cart badge ──────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A blank URL skips the image entirely, so the name moves to the left edge. The
                // content description is null because the name text beside the image already
                // identifies the product.
                if (imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The weight takes whatever width is left after the optional image and badge. This
                // keeps the badge pinned to the end, and a long name ellipsizes instead of pushing
                // it off the tile.
                Text(
                    text = name,
                    color = GaldavioColors.textPrimary,
                    fontSize = 14.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // In-cart quantity badge — bold numeral on the primary-blue fill.
                if (isInCart) {
                    // The badge is sized by its text, so "12.5" makes a wider pill than "3".
                    Surface(
                        color = GaldavioColors.primaryBlue,
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        // Whole quantities print without decimals, for example 2.0 shows as "2",
                        // while 1.5 shows as "1.5".
                        Text(
                            text = formatQuantity(inCartQuantity),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }

            // Pushes the price/stock row to the bottom of the card.
            Spacer(modifier = Modifier.weight(1f))

            // ── BOTTOM ZONE — price, badge / stock, keypad ─────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The weight lets the price column fill the row so the keypad button, when
                // present, sits at the far end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // The price is passed through unchanged. Whatever the caller supplied is what
                    // the tile shows.
                    Text(
                        text = formatIndianCurrencyDecimal(price),
                        color = GaldavioColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // The secondary line is omitted when there is neither a badge nor stock text,
                    // which leaves only the price.
                    if (badge != null || stockLabel.isNotBlank()) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            if (badge != null) {
                                Text(
                                    text = badge,
                                    color = GaldavioColors.textSecondary,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                                // The middle-dot separator appears only when both a badge and a
                                // stock label are shown.
                                if (stockLabel.isNotBlank()) {
                                    Text(
                                        text = "\u00b7",
                                        color = GaldavioColors.textSecondary,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                            // The checks run in order, so outOfStock wins over lowStock.
                            // stockLabelFor never sets both flags at once.
                            if (stockLabel.isNotBlank()) {
                                val stockColor = when {
                                    outOfStock -> GaldavioColors.dangerRed
                                    lowStock -> GaldavioColors.warningAmber
                                    else -> GaldavioColors.textSecondary
                                }
                                // The stock text is bolded only for the out-of-stock and low-stock
                                // states, so it stands out next to the plain badge.
                                Text(
                                    text = stockLabel,
                                    color = stockColor,
                                    fontSize = 11.sp,
                                    fontWeight = if (outOfStock || lowStock) FontWeight.SemiBold else FontWeight.Normal,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                // The keypad button appears only when a handler is given. The icon has no
                // description of its own, so the button's semantics supply a label that names the
                // product for screen readers.
                if (onKeypad != null) {
                    IconButton(
                        onClick = onKeypad,
                        modifier = Modifier
                            .size(40.dp)
                            .semantics { contentDescription = "Quantity or rate for $name" },
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Edit,
                            contentDescription = null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The tile for one catalog [product]: its price through [priceOf], its stock label and flags from
 * [stockLabelFor] (low stock at the reorder level, only when [stockWarnings]), and how many are in
 * the cart.
 */
@Composable
fun ProductGridCard(
    product: ProductCacheEntity,
    cartQuantities: Map<String, Double>,
    stockWarnings: Boolean,
    priceOf: (ProductCacheEntity) -> Double,
    onClick: (ProductCacheEntity) -> Unit,
    onKeypad: ((ProductCacheEntity) -> Unit)? = null,
    onLongClick: ((ProductCacheEntity) -> Unit)? = null,
) {
    // When warnings are off, the threshold is passed as 0.0, which disables the low-stock branch.
    // A reorder level of 5 with warnings on and stock 3 gives "Only 3 … left" with low set.
    val (stockLabel, out, low) = stockLabelFor(product.currentStock, product.uom, if (stockWarnings) product.reorderLevel else 0.0)
    // With warnings off, outOfStock is forced false, so zero stock still reads "Out of stock" but
    // in the normal secondary colour. No badge is passed, and ids missing from the map give
    // quantity 0.0.
    ProductGridCard(
        name = product.name,
        price = priceOf(product),
        taxRate = product.taxRate,
        stockLabel = stockLabel,
        onClick = { onClick(product) },
        categoryLabel = product.categoryName.ifBlank { null },
        hsnCode = product.hsnCode,
        outOfStock = stockWarnings && out,
        lowStock = low,
        inCartQuantity = cartQuantities[product.id] ?: 0.0,
        onLongClick = onLongClick?.let { { it(product) } },
        imageUrl = product.imageUrl,
        onKeypad = onKeypad?.let { { it(product) } },
    )
}

/**
 * Whole values (where the remainder modulo 1 is 0) print as a Long, for example 4.0 gives "4".
 * Other values are formatted to three places and then stripped of trailing zeros and the dot: 2.5
 * becomes "2.500", then "2.5", and 0.1234 rounds to "0.123". Locale.US guarantees that the decimal
 * separator is '.', which the trimming relies on.
 */
internal fun formatQuantity(quantity: Double): String =
    if (quantity % 1.0 == 0.0) quantity.toLong().toString() else String.format(Locale.US, "%.3f", quantity).trimEnd('0').trimEnd('.')

/**
 * Compute the stock-label text + flags (outOfStock, lowStock) for a
 * SKU tile:
 *
 *   - out of stock (q ≤ 0)               → "Out of stock" + outOfStock=true
 *   - low stock (0 < q ≤ threshold)      → "Only $q $uom left" + lowStock=true
 *   - otherwise                          → "$q left"
 */
internal fun stockLabelFor(stock: Double, uom: String, lowThreshold: Double = 0.0): Triple<String, Boolean, Boolean> {
    // The branches are checked in order: zero or less means out of stock. The low branch requires
    // a positive threshold, and its unit is lowercased with Locale.ROOT, so "KG" becomes "kg". Any
    // other stock shows the plain count without a unit.
    val base = if (stock <= 0.0) "Out of stock"
        else if (lowThreshold > 0.0 && stock <= lowThreshold) "Only ${formatQuantity(stock)} ${uom.lowercase(Locale.ROOT)} left"
        else "${formatQuantity(stock)} left"
    // The flags repeat the label's conditions, so they always agree with the text. Stock 0 gives
    // (true, false). Stock 3 with threshold 5 gives (false, true). Stock 8 with threshold 5 gives
    // (false, false).
    return Triple(base, stock <= 0.0, lowThreshold > 0.0 && stock > 0.0 && stock <= lowThreshold)
}
