/*
 * Builds the app's Material 3 type scale on one bundled font family. The Mukta family maps each
 * weight to a font file, and ExtraBold reuses the bold file, so those two weights render alike.
 * Every role in GaldavioTypography is made by the private style helper, so all styles share the
 * family and tabular figures. GaldavioType gives components a named handle onto one of those
 * roles.
 */
package com.galdavio.pos.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galdavio.pos.R

/** The bundled Mukta family. */
val Mukta = FontFamily(
    Font(R.font.mukta_regular, FontWeight.Normal),
    Font(R.font.mukta_medium, FontWeight.Medium),
    Font(R.font.mukta_semibold, FontWeight.SemiBold),
    Font(R.font.mukta_bold, FontWeight.Bold),
    Font(R.font.mukta_bold, FontWeight.ExtraBold),
)

/**
 * Size and line are whole sp values, and tracking defaults to zero. For example, style(14,
 * FontWeight.Medium, 20, tracking = 0.1) yields 14.sp text on a 20.sp line with 0.1.sp letter
 * spacing.
 */
private fun style(
    size: Int,
    weight: FontWeight,
    line: Int,
    tracking: Double = 0.0,
): TextStyle = TextStyle(
    fontFamily = Mukta,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = tracking.sp,
    // Tabular figures on every style.
    fontFeatureSettings = "tnum",
)

/**
 * Line height runs 8sp above font size from 48 down to 16, then narrows to 6, 4 and 5sp for 14, 12
 * and 11. headlineSmall and titleLarge are identical, and only labelLarge sets tracking.
 */
val GaldavioTypography = Typography(
    displayLarge = style(48, FontWeight.SemiBold, 56),
    displayMedium = style(40, FontWeight.SemiBold, 48),
    displaySmall = style(32, FontWeight.SemiBold, 40),
    headlineLarge = style(28, FontWeight.SemiBold, 36),
    headlineMedium = style(24, FontWeight.SemiBold, 32),
    headlineSmall = style(20, FontWeight.SemiBold, 28),
    titleLarge = style(20, FontWeight.SemiBold, 28),
    titleMedium = style(16, FontWeight.SemiBold, 24),
    titleSmall = style(14, FontWeight.Medium, 20),
    bodyLarge = style(16, FontWeight.Normal, 24),
    bodyMedium = style(14, FontWeight.Normal, 20),
    bodySmall = style(12, FontWeight.Normal, 16),
    labelLarge = style(14, FontWeight.Medium, 20, tracking = 0.1),
    labelMedium = style(12, FontWeight.Medium, 16),
    labelSmall = style(11, FontWeight.Medium, 16),
)

/** Named text styles some components use, taken from [GaldavioTypography]. */
object GaldavioType {
    // A getter re-reads GaldavioTypography on each access, which here always yields the 14sp
    // Normal bodyMedium style.
    val BodyMD: TextStyle get() = GaldavioTypography.bodyMedium
}
