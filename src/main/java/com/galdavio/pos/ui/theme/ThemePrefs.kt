package com.galdavio.pos.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The owner's interface choice — theme, palette and text size — persisted and
 * held in compose-observable state, so flipping any of them restyles the app
 * immediately and persists across launches.
 *
 * Reads are safe before [init] (fall back to defaults); persisting before [init]
 * is a no-op.
 */
object ThemePrefs {

    private var context: Context? = null

    /**
     * These defaults hold until init reads the stored values.
     */
    var mode: ThemeMode by mutableStateOf(ThemeMode.SYSTEM)
        private set

    var palette: PaletteKey by mutableStateOf(PaletteKey.default)
        private set

    var textSize: TextSize by mutableStateOf(TextSize.NORMAL)
        private set

    /** Transient override for the active palette (not persisted). */
    var shopPalette: PaletteKey? by mutableStateOf(null)
        private set

    private fun prefs() =
        context?.getSharedPreferences("galdavio_ui", Context.MODE_PRIVATE)

    fun init(context: Context) {
        // The application context is kept rather than the caller's, since this object outlives any
        // single activity.
        this.context = context.applicationContext
        val p = prefs() ?: return
        // Current key "mode"; fall back to the older "theme" key.
        mode = com.galdavio.pos.ui.theme.ThemeMode.of(
            p.getString("mode", null) ?: p.getString("theme", null)?.lowercase()
        )
        palette = com.galdavio.pos.ui.theme.PaletteKey.of(p.getString("palette", null))
        textSize = com.galdavio.pos.ui.theme.TextSize.of(p.getString("text_size", null))
    }

    /**
     * State changes first, so the UI restyles even before init; the write is skipped while no
     * context is set.
     */
    fun applyMode(m: ThemeMode) { mode = m; prefs()?.edit()?.putString("mode", m.key)?.apply() }
    fun applyPalette(k: PaletteKey) { palette = k; prefs()?.edit()?.putString("palette", k.key)?.apply() }
    fun applyTextSize(t: TextSize) { textSize = t; prefs()?.edit()?.putString("text_size", t.key)?.apply() }

    /** Transient palette override; clear with null for default. */
    fun applyShopPalette(k: PaletteKey?) { shopPalette = k }
}
