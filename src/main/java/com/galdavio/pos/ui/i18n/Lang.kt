package com.galdavio.pos.ui.i18n

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text as MaterialText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
 * Runtime localisation. English is the literal source string, so English needs no table. A target
 * language is one `assets/i18n/<code>.json` map (source English string to target string), used by
 * [tr].
 *
 * Lookup order:
 *  1. Exact table hit.
 *  2. Composed pattern from `{0}` placeholders, longest pattern first: the captured parts of the
 *     English text are substituted into the translated template.
 * Anything else passes through as English.
 */
object Lang {
    private const val PREFS = "galdavio_lang"

    val options: List<Pair<String, String>> = listOf("en" to "English", "hi" to "हिन्दी")

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private val tables = mutableMapOf<String, Map<String, String>>()

    // Compiled parameterized patterns per language, longest pattern first.
    private val patterns = mutableMapOf<String, List<Pair<Regex, String>>>()

    // Results for strings without an exact table entry, cleared on each language change.
    private val seen = mutableMapOf<String, String>()

    private val codeState = mutableStateOf("en")
    val code get() = codeState.value

    /** Reads the persisted language (English by default) and activates it. */
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs?.getString("code", "en") ?: "en"
        set(saved)
    }

    fun set(newCode: String) {
        // Each table loads once per language, and English never loads one. A failed load is cached
        // as an empty map.
        if (newCode != "en" && !tables.containsKey(newCode)) {
            val table = load(newCode)
            tables[newCode] = table
            // Only keys containing {0} become patterns. Each {n} becomes a lazy group, so "Paid
            // {0} of {1}" matches "Paid 5 of 9".
            patterns[newCode] = table.filterKeys { "{0}" in it }.map { (k, v) ->
                val parts = k.split(Regex("\\{\\d\\}")).joinToString("(.+?)") { Regex.escape(it) }
                // Anchored, so the whole string must match. Longer patterns sort first, so the
                // more specific template wins.
                Regex("^$parts$", RegexOption.DOT_MATCHES_ALL) to v
            }.sortedByDescending { it.first.pattern.length }
        }
        // Cached results belong to the previous language.
        seen.clear()
        codeState.value = newCode
        prefs?.edit()?.putString("code", newCode)?.apply()
    }

    /**
     * A missing asset, bad JSON or no prior init gives an empty map, so text stays English.
     */
    private fun load(code: String): Map<String, String> = runCatching {
        val json = appContext!!.assets.open("i18n/$code.json").bufferedReader().use { it.readText() }
        Gson().fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
    }.getOrDefault(emptyMap())

    /** Translate an English string to the active language; English or any miss passes through. */
    fun tr(text: String): String {
        if (code == "en") return text
        tables[code]?.get(text)?.let { return it }
        // Misses are cached as the English text itself, so the pattern scan runs once per string.
        return seen.getOrPut(text) {
            patterns[code].orEmpty().firstNotNullOfOrNull { (re, tmpl) ->
                re.matchEntire(text)?.groupValues?.drop(1)
                    ?.foldIndexed(tmpl) { i, out, part -> out.replace("{$i}", part) }
            } ?: text
        }
    }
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
