package com.galdavio.pos.ui.theme

import androidx.compose.ui.graphics.Color

/** One set of colours for one mode; GaldavioColors and the Material scheme both read it. */
data class GaldavioPalette(
    val accent: Color,
    val accentDark: Color,
    val ink: Color,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val border: Color,
    val borderSubtle: Color,
    val borderStrong: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val success: Color,
    val successBg: Color,
    val danger: Color,
    val dangerBg: Color,
    val warning: Color,
    val warningBg: Color,
    val selectedBg: Color,
    val iconTile: Color,
    val dark: Boolean,
    val onAccent: Color = Color.White,
)

/** A named palette with its light and dark forms; [key] is what prefs and the server store. */
enum class PaletteKey(val key: String, val light: GaldavioPalette, val dark: GaldavioPalette) {
    CRISP(
        "crisp",
        palette(false, 0x2F5BD3, 0xF7F8FA, 0xFFFFFF, 0xF1F3F6, 0xE2E5EA, 0xC9CED6, 0x15181D, 0x4F5661, 0x6B7280, 0xEAF0FD),
        palette(true, 0x7FA2FF, 0x121417, 0x1B1E22, 0x24282D, 0x33383F, 0x474D55, 0xF1F3F6, 0xB4BAC3, 0x8F96A0, 0x26304A),
    ),
    PAPER("paper", PaperLight, PaperDark);

    fun resolve(dark: Boolean): GaldavioPalette = if (dark) this.dark else light

    companion object {
        val default = CRISP

        /** A null or unknown key falls back to the default. */
        fun of(key: String?): PaletteKey = entries.firstOrNull { it.key == key } ?: default
    }
}
