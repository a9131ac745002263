package com.galdavio.pos.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

// Arguments in constructor order: accent, accentDark, ink, background, surface,
// surfaceVariant, border, borderSubtle, strong border, text primary/secondary/tertiary,
// success, successBg, danger, dangerBg, warning, warningBg, selectedBg,
// surface variant, dark (and onAccent where given).
internal val PaperLight = GaldavioPalette(
    Color(0xFF33459E), Color(0xFF26357D),
    Color(0xFF1C1B19), Color(0xFFF6F5F1),
    Color(0xFFFFFFFF), Color(0xFFF0EEE8),
    Color(0xFFE4E1D9), Color(0xFFEEEBE5),
    Color(0xFFCFCAC0), Color(0xFF1C1B19),
    Color(0xFF57544E), Color(0xFF6E6C65),
    Color(0xFF2E7A4E), Color(0xFFEDF5EF),
    Color(0xFFB3261E), Color(0xFFFAEEEC),
    Color(0xFF9A5A0B), Color(0xFFFAF2E4),
    Color(0xFFEDEEF6), Color(0xFFF0EEE8),
    false,
)

internal val PaperDark = GaldavioPalette(
    Color(0xFF7384DA), Color(0xFFB3BDF6),
    Color(0xFFF2F0EA), Color(0xFF1D1C1A),
    Color(0xFF282725), Color(0xFF32312E),
    Color(0xFF3D3B37), Color(0xFF33322F),
    Color(0xFF4A4843), Color(0xFFF2F0EA),
    Color(0xFFB8B4AB), Color(0xFF9B988F),
    Color(0xFF79C394), Color(0xFF1E3226),
    Color(0xFFF08C80), Color(0xFF3B2320),
    Color(0xFFE3AE62), Color(0xFF3A2F1C),
    Color(0xFF30344F), Color(0xFF32312E),
    true,
    // the dark accent is light, so content drawn on it goes dark
    Color(0xFF14161C),
)

val GaldavioShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * ORs in the alpha byte, so any alpha bits in the input are overridden: 0x33459E and 0x0033459E
 * both become 0xFF33459E.
 */
private fun Long.solid(): Color = Color(0xFF000000 or this)

/**
 * Builds a palette from raw RGB values (alpha is forced opaque). Status colors
 * (success, danger, warning) come from the Paper palette of the same mode; the
 * accent's dark variant and the subtle border are derived.
 */
internal fun palette(
    dark: Boolean,
    accent: Long,
    background: Long, surface: Long, surfaceVariant: Long,
    border: Long, borderStrong: Long,
    textPrimary: Long, textSecondary: Long, textTertiary: Long,
    selected: Long,
    onAccent: Long? = null,
): GaldavioPalette {
    // Only the status colors (success, danger, warning and their backgrounds) come from this Paper
    // palette.
    val m = if (dark) PaperDark else PaperLight
    val accentColor = accent.solid()
    // All arguments are positional and must follow the GaldavioPalette constructor order listed
    // above; swapping two Colors still compiles.
    return GaldavioPalette(
        accentColor,
        // dark mode lightens the accent, light mode darkens it
        lerp(accentColor, if (dark) Color.White else Color.Black,
            if (dark) 0.4f else 0.22f),
        textPrimary.solid(),
        background.solid(),
        surface.solid(),
        surfaceVariant.solid(),
        border.solid(),
        // halfway between surface and border
        lerp(surface.solid(), border.solid(), 0.5f),
        borderStrong.solid(),
        textPrimary.solid(),
        textSecondary.solid(),
        textTertiary.solid(),
        m.success,
        m.successBg,
        m.danger,
        m.dangerBg,
        m.warning,
        m.warningBg,
        selected.solid(),
        surfaceVariant.solid(),
        dark,
        onAccent?.solid() ?: if (dark) Color(0xFF14161C) else Color.White,
    )
}

/** Default mode palettes = the Crisp theme */
val lightPalette get() = PaletteKey.CRISP.light
/**
 * Getters, so each read goes through PaletteKey.CRISP again instead of caching a value.
 */
val darkPalette get() = PaletteKey.CRISP.dark

private fun schemeFor(p: GaldavioPalette): ColorScheme {
    // Starting from Material's default scheme for the mode keeps the roles not overridden below at
    // Material's defaults.
    val m = if (p.dark) darkColorScheme() else lightColorScheme()
    // surfaceTint is transparent so tonal elevation adds no accent tint to raised surfaces.
    return m.copy(
        primary = p.accent, onPrimary = p.onAccent, primaryContainer = p.selectedBg, onPrimaryContainer = p.accentDark,
        secondary = p.ink, onSecondary = p.background, secondaryContainer = p.selectedBg, onSecondaryContainer = p.accentDark,
        background = p.background, onBackground = p.textPrimary,
        surface = p.surface, onSurface = p.textPrimary,
        surfaceVariant = p.surfaceVariant, onSurfaceVariant = p.textSecondary,
        surfaceTint = Color.Transparent,
        inverseSurface = p.textPrimary, inverseOnSurface = p.background,
        error = p.danger, onError = p.onAccent,
        errorContainer = p.dangerBg, onErrorContainer = p.danger,
        outline = p.border, outlineVariant = p.borderSubtle,
        // Container roles map onto the palette's neutral surfaces.
        surfaceBright = p.surface, surfaceDim = p.surface,
        surfaceContainer = p.surfaceVariant, surfaceContainerHigh = p.surface, surfaceContainerHighest = p.surface,
        surfaceContainerLow = p.surfaceVariant, surfaceContainerLowest = p.background,
    )
}

/**
 * Always the Crisp light palette, whatever ThemePrefs or the device mode say.
 */
val galdavioLightColorScheme: ColorScheme get() = schemeFor(PaletteKey.CRISP.light)

@Composable
fun GaldavioTheme(content: @Composable () -> Unit) {
    val dark = when (ThemePrefs.mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }
    // GaldavioColors and the Material scheme below are derived from the same
    // palette object, so both theming paths agree.
    val palette = ThemePrefs.palette.resolve(dark)
    // Bar icons follow the resolved palette's own flag rather than the requested mode.
    val isDark = palette.dark
    // Compared by identity, so this assigns only when resolve returns a different object.
    if (GaldavioColors.palette !== palette) {
        GaldavioColors.palette = palette
    }

    // Keep status & nav bar icons contrasting the resolved theme.
    val view = LocalView.current
    // Layout previews have no Activity window; outside them, a non-Activity context also skips
    // quietly.
    if (!view.isInEditMode) {
        // Runs after every successful composition, so the bar flags track the latest isDark.
        SideEffect {
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // A "light" status bar means dark icons, hence the negation for a light theme.
            controller.isAppearanceLightStatusBars = !isDark
            controller.isAppearanceLightNavigationBars = !isDark
        }
    }

    // Text-size preference scales every sp value via density.fontScale;
    // dp values are applied unchanged.
    val density = LocalDensity.current
    // Multiplies on top of the system font scale: system 1.3 with LARGE gives 1.3 × 1.13 = 1.469,
    // so 16.sp renders like 23.5 dp.
    val scaledDensity = Density(
        density = density.density,
        fontScale = density.fontScale * ThemePrefs.textSize.scale,
    )

    // Provided outside MaterialTheme so its typography and all content see the scaled density.
    CompositionLocalProvider(LocalDensity provides scaledDensity) {
        MaterialTheme(
            colorScheme = schemeFor(palette),
            shapes = GaldavioShapes,
            typography = GaldavioTypography,
            content = content,
        )
    }
}
