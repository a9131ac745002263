/*
 * Small Compose pieces that show the state of a screen: error and empty-list text, loading
 * placeholders, labelled figures, coloured pills, buttons, and a one-shot toast. StatusChip turns
 * a StatusTone into a theme colour and draws it through StatusPill. ToastOn runs inside a
 * LaunchedEffect keyed on the message. It shows the message once and then calls clear, so the
 * caller's state goes back to null and the next message counts as new. Every colour comes from
 * GaldavioColors.
 */
package com.galdavio.pos.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** A red line with the error; nothing when [error] is null or blank. */
@Composable
fun ErrorLine(error: String?) {
    // isNullOrBlank lets the compiler treat error as non-null inside the branch; an empty or
    // whitespace-only message draws nothing and takes no space.
    if (!error.isNullOrBlank()) Text(error, color = GaldavioColors.dangerRed, fontSize = 13.sp)
}

/** Centred title and explanation for an empty list. */
@Composable
fun EmptyHint(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(body, color = GaldavioColors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** Grey placeholder rows while a list loads. */
@Composable
fun LoadingRows(count: Int = 3, modifier: Modifier = Modifier) {
    // With the default count of 3, this is three 48dp bars with two 10dp gaps plus 8dp padding
    // above and below, so 180dp in all.
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A count of zero or less repeats nothing and leaves only the padding.
        repeat(count) {
            Box(Modifier.fillMaxWidth().height(48.dp).background(GaldavioColors.surfaceVariant, RoundedCornerShape(10.dp)))
        }
    }
}

@Composable
fun LoadingText() {
    Text("Loading…", color = GaldavioColors.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
}

/**
 * A label with its value on the right, and an optional line under it. [emphasize], [highlight],
 * [emphasis] are other names for [bold]; [accent] is another name for [color].
 */
@Composable
fun Figure(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    color: Color = GaldavioColors.textPrimary,
    foot: String? = null,
    emphasize: Boolean = false,
    highlight: Boolean = false,
    emphasis: Boolean = false,
    accent: Color? = null,
) {
    // The four flags are ORed, so setting any one makes the value bold at 16sp; no flag can switch
    // another off.
    val strong = bold || emphasize || highlight || emphasis
    Column(modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted label takes only the width the value leaves, so the value stays flush
            // right and a long label wraps.
            Text(label, color = GaldavioColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // A non-null accent wins over color.
            Text(value, color = accent ?: color, fontSize = if (strong) 16.sp else 14.sp,
                fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium)
        }
        // Only a null foot is skipped; an empty string still adds a line.
        foot?.let { Text(it, color = GaldavioColors.textTertiary, fontSize = 11.sp) }
    }
}

/** A small rounded label in [color] on a light tint of it. */
@Composable
fun StatusPill(label: String, color: Color) {
    // The background is the same colour at 12% alpha, and RoundedCornerShape(50) rounds each
    // corner by half the height, which gives pill-shaped ends.
    Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp))
}

/** The kinds of state a [StatusChip] shows. */
enum class StatusTone { Ok, Warn, Info, Neutral }

@Composable
fun StatusChip(label: String, tone: StatusTone) {
    // The when covers every StatusTone, so adding a tone needs a new branch here before the code
    // compiles.
    StatusPill(label, when (tone) {
        StatusTone.Ok -> GaldavioColors.successGreen
        StatusTone.Warn -> GaldavioColors.warningAmber
        StatusTone.Info -> GaldavioColors.primaryBlue
        StatusTone.Neutral -> GaldavioColors.textSecondary
    })
}

@Composable
fun SmallButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(10.dp)) { Text(text, fontSize = 13.sp) }
}

@Composable
fun DangerButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Same shape and text size as SmallButton, but filled with dangerRed instead of outlined.
    Button(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.dangerRed)) { Text(text, fontSize = 13.sp) }
}

/** Shows [message] as a toast once it is set, then [clear]s it. */
@Composable
fun ToastOn(message: String?, clear: () -> Unit) {
    val context = LocalContext.current
    // The effect restarts only when message changes, so setting the same text again without
    // clearing it does not show a second toast.
    LaunchedEffect(message) {
        // This also skips the restart caused by clear setting the message to null.
        if (message.isNullOrBlank()) return@LaunchedEffect
        // The message is passed through Lang.tr before it is shown.
        Toast.makeText(context, Lang.tr(message), Toast.LENGTH_SHORT).show()
        // Clearing after the toast is what lets the same message show again later.
        clear()
    }
}

/** The same, called on the message: `vm.message.ToastOn { vm.message = null }`. */
@JvmName("toastOnMessage")
@Composable
fun String?.ToastOn(clear: () -> Unit) = ToastOn(this, clear)
