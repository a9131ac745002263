package com.galdavio.pos.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

object GaldavioColors {
    // Snapshot state, so readers of the colours below recompose when the palette changes.
    private val paletteState = mutableStateOf(PaletteKey.default.light)
    var palette: GaldavioPalette
        get() = paletteState.value
        /**
         * Only code in this module can switch the palette.
         */
        internal set(value) { paletteState.value = value }

    // Each accessor reads the active palette.
    val primaryBlue: Color get() = palette.accent
    val primaryBlueDark: Color get() = palette.accentDark
    val primaryBlack: Color get() = palette.ink

    val background: Color get() = palette.background
    val surface: Color get() = palette.surface
    val surfaceVariant: Color get() = palette.surfaceVariant
    val border: Color get() = palette.border
    val borderSubtle: Color get() = palette.borderSubtle
    val borderStrong: Color get() = palette.borderStrong

    val textPrimary: Color get() = palette.textPrimary
    val textSecondary: Color get() = palette.textSecondary
    val textTertiary: Color get() = palette.textTertiary

    val successGreen: Color get() = palette.success
    val successGreenBg: Color get() = palette.successBg
    val dangerRed: Color get() = palette.danger
    val dangerRedBg: Color get() = palette.dangerBg
    val warningAmber: Color get() = palette.warning
    val warningAmberBg: Color get() = palette.warningBg

    val selectedRowBg: Color get() = palette.selectedBg
    /**
     * Same colour as primaryBlue.
     */
    val selectedRowAccent: Color get() = palette.accent

    val iconTile: Color get() = palette.iconTile
}
