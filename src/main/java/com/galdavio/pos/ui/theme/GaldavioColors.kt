/*
 * Exposes the app's colours as read-only properties that each resolve through one current palette,
 * so replacing that palette changes every colour together. The palette lives in Compose snapshot
 * state and starts as the light variant of PaletteKey.default. Several screens reach the same
 * colour under different names: primaryBlue, selectedRowAccent, accent, primary and PrimaryBlue
 * all return palette.accent.
 */
package com.galdavio.pos.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

object GaldavioColors {
    // Snapshot state, so readers of the colours below recompose when the palette changes.
    private val paletteState = mutableStateOf(PaletteKey.default.light)
    /**
     * The setter is internal, so code outside this module can read the palette but cannot replace
     * it.
     */
    var palette: GaldavioPalette
        get() = paletteState.value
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
    val selectedRowAccent: Color get() = palette.accent

    val iconTile: Color get() = palette.iconTile

    // Names the Alerts inbox and the More hub use.
    val accent: Color get() = palette.accent
    val text: Color get() = palette.textPrimary
    /**
     * This returns the palette's onAccent colour rather than a surface colour, so despite its name
     * it follows whatever the palette uses for content drawn on the accent.
     */
    val surfaceLight: Color get() = palette.onAccent

    // Names the import screen uses.
    val primary: Color get() = palette.accent
    val surfaceContainerLow: Color get() = palette.surfaceVariant
    val onSurfaceVariant: Color get() = palette.textSecondary
    /**
     * This and onSurfaceVariant both resolve to textSecondary, so they cannot be changed apart
     * without editing this mapping.
     */
    val softRowChipInk: Color get() = palette.textSecondary

    // The same colours under the capitalised names some screens use (other JVM names, as the
    // getters of the two spellings would clash).
    @get:JvmName("backgroundAlias") val Background: Color get() = background
    /**
     * Each alias calls the lowercase getter rather than storing a value, so it also tracks palette
     * changes.
     */
    @get:JvmName("surfaceAlias") val Surface: Color get() = surface
    @get:JvmName("surfaceVariantAlias") val SurfaceVariant: Color get() = surfaceVariant
    @get:JvmName("borderAlias") val Border: Color get() = border
    @get:JvmName("textPrimaryAlias") val TextPrimary: Color get() = textPrimary
    @get:JvmName("textSecondaryAlias") val TextSecondary: Color get() = textSecondary
    @get:JvmName("textTertiaryAlias") val TextTertiary: Color get() = textTertiary
    /**
     * Muted has no lowercase twin and resolves to textTertiary, the same colour as TextTertiary.
     */
    @get:JvmName("mutedAlias") val Muted: Color get() = textTertiary
    @get:JvmName("primaryBlueAlias") val PrimaryBlue: Color get() = primaryBlue
    @get:JvmName("successGreenAlias") val SuccessGreen: Color get() = successGreen
    @get:JvmName("dangerRedAlias") val DangerRed: Color get() = dangerRed
    @get:JvmName("warningAmberAlias") val WarningAmber: Color get() = warningAmber
}
