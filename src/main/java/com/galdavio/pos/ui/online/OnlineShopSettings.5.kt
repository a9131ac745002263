package com.galdavio.pos.ui.online

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.ShopTemplateDto
import com.galdavio.pos.ui.theme.GaldavioColors

// Miniature preview of a shop template: header strip with a title bar, then an accent button.
@Composable
private fun TemplateSwatch(t: ShopTemplateDto) {
    // Unparseable hex values fall back to the border colour.
    fun color(hex: String): Color =
        runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(GaldavioColors.border)

    val accent = color(t.accent)
    val bg = color(t.bg)
    val ink = color(t.ink)
    Box(
        Modifier
            .size(56.dp, 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, GaldavioColors.border, RoundedCornerShape(8.dp))
    ) {
        Column(Modifier.fillMaxSize()) {
            // Any header value other than "band" leaves this strip in the background colour.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(16.dp)
                    .background(if (t.header == "band") accent else bg)
            ) {
                // Centre padding of 18dp puts the 20dp bar in the middle of the 56dp swatch, since
                // 18 + 20 + 18 = 56. On a "band" header the bar takes the background colour so it
                // stays visible on the accent strip.
                Box(
                    Modifier
                        .padding(start = if (t.header == "center") 18.dp else 6.dp, top = 6.dp)
                        .size(20.dp, 4.dp)
                        .background(if (t.header == "band") bg else ink)
                )
            }
            Spacer(Modifier.height(8.dp))
            // The 16dp header plus the 8dp gap puts the button at 24dp. Its 8dp height ends at
            // 32dp, inside the 44dp swatch.
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(22.dp, 8.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(accent)
            )
        }
    }
}
