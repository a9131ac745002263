package com.galdavio.pos.ui.i18n

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text as MaterialText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Language state + translation helpers.
 *
 * Currently supported: English (default) and Filipino. To add another language,
 * append a new entry to [catalogs] (keyed by ISO code) and a label to [options].
 * Translations not yet present fall back to the English string, so partial
 * coverage degrades gracefully.
 */
object Lang {
    /**
     * Snapshot state, so composables that read it through tr() recompose when the language
     * changes. The private setter routes every change through set(), which checks the code.
     */
    var code by mutableStateOf("en"); private set

    val options = listOf("en" to "English", "fil" to "Filipino")

    fun set(newCode: String) {
        // Unknown codes are ignored, and the current language stays active.
        if (newCode in catalogs) code = newCode
    }

    /** Translate an English [text] into the active language. Returns [text] unchanged if no match. */
    fun tr(text: String): String {
        // "en" maps to an empty catalog, so English always returns the key itself.
        val lang = catalogs[code] ?: return text
        return lang[text] ?: text
    }

    /**
     * Keys must match the English passed to Text exactly, including case. "Take Out" and "Take
     * out" are separate entries.
     */
    private val fil: Map<String, String> = mapOf(
        // Brand / login
        "GALDAVIO POS" to "GALDAVIO POS",
        "Sign in to start your shift" to "Mag-sign in para mag-start ng shift",
        "Email" to "Email",
        "Password" to "Password",
        "Sign in" to "Mag-sign in",
        "Demo accounts" to "Mga demo account",

        // Bottom nav
        "Sales" to "Benta",
        "Orders" to "Mga Order",
        "Inventory" to "Imbentaryo",
        "Customers" to "Mga Kostumer",
        "Reports" to "Ulat",

        // Filters / status
        "Dine In" to "Kain Dito",
        "Take Out" to "Take Out",
        "Entire day" to "Buong araw",
        "Closed" to "Sarado",

        // Cart / order capture
        "Cart" to "Kart",
        "Take out" to "Take out",
        "Customer (optional)" to "Kostumer (opsyonal)",
        "Clear" to "Limasin",
        "Charge" to "Singilin",
        "Charge all" to "Singilin lahat",
        "Walk-in" to "Walk-in",
        "Scan / search product…" to "I-scan / maghanap ng produkto…",
        "No active shift." to "Walang aktibong shift.",

        // Queue
        "No hold orders. Charged + cancelled live in Charged Orders." to
            "Walang nakahold na order. Ang mga na-charge at kanselado ay nasa Mga Charged Order.",
        "round" to "round",
        "Cancel round" to "Kanselahin ang round",
        "Cancelled (kept out of sales)" to "Kanselado (hindi kasama sa benta)",
        "Adjust items" to "Ayusin ang mga item",
        "PWD/Senior checkout" to "Checkout ng PWD/Senior",
        "Charge to account" to "Singilin sa account",

        // Order detail
        "Order not found." to "Hindi makita ang order.",
        "Unlock to void / reverse" to "I-unlock para i-void / i-reverse",
        "Print slip" to "I-print ang slip",
        "Print (alt)" to "I-print (alt)",
        "Void / Reverse" to "Void / Reverse",
        "Modify" to "Baguhin",
        "Locked" to "Naka-lock",
        "Paid" to "Bayad",
        "Cancel" to "Kanselahin",

        // Charged
        "No charged orders. Live sales + cancelled rounds appear here." to
            "Walang na-charge na order. Lalabas dito ang mga live na benta at kanselado na round.",

        // Reports / Customers
        "Rebuild from ledger" to "I-rebuild mula sa ledger",

        // Value transforms
        "Open" to "Bukas"
    )

    /**
     * Must stay below fil, because object properties initialise in order. Declared earlier, it
     * would capture fil as null. Every code in options needs a key here, or set() ignores it.
     */
    private val catalogs: Map<String, Map<String, String>> = mapOf(
        "en" to emptyMap(),
        "fil" to fil
    )
}

/**
 * Drop-in replacement for Material's Text that translates [text] through [Lang].
 * Single-line label-styled text shrinks step by step while it overflows.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current
) {
    // Only unbounded labelLarge text auto-shrinks. Passing any explicit maxLines opts out.
    val label = maxLines == Int.MAX_VALUE && style == MaterialTheme.typography.labelLarge
    if (!label) {
        MaterialText(
            Lang.tr(text), modifier, color, fontSize, fontStyle, fontWeight, fontFamily, letterSpacing,
            textDecoration, textAlign, lineHeight, overflow, softWrap, maxLines, minLines, onTextLayout, style
        )
        return
    }
    // An explicit fontSize wins, then the style's size, then 14sp.
    val base = when {
        fontSize != TextUnit.Unspecified -> fontSize
        style.fontSize != TextUnit.Unspecified -> style.fontSize
        else -> 14.sp
    }
    // The scale resets to 1 when text or base changes.
    var scale by remember(text, base) { mutableStateOf(1f) }
    // Forcing one unwrapped line turns a too-long label into visual overflow, which onTextLayout
    // can detect. Each shrink step changes state and triggers another layout. For example, 14sp
    // goes to about 12.9, 11.8 and 10.6sp. Once the scale reaches the floor, the text ellipsizes
    // instead of shrinking.
    MaterialText(
        Lang.tr(text), modifier, color, base * scale, fontStyle, fontWeight, fontFamily, letterSpacing,
        textDecoration, textAlign, lineHeight,
        overflow = if (scale <= 0.76f) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        minLines = 1,
        onTextLayout = { r ->
            // Shrink in 8% steps until the text fits or the lower bound is reached.
            if (r.hasVisualOverflow && scale > 0.76f) scale -= 0.08f
            onTextLayout?.invoke(r)
        },
        style = style
    )
}

@Composable
fun LanguagePicker(modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clicks go through set(), so an option missing from catalogs can never be selected.
        Lang.options.forEach { (c, name) ->
            FilterChip(
                selected = Lang.code == c,
                onClick = { Lang.set(c) },
                label = { MaterialText(name) }
            )
        }
    }
}
