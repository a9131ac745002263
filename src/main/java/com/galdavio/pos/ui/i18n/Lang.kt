package com.galdavio.pos.ui.i18n

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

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
