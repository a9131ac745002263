package com.galdavio.pos.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Compact list row for touch POS lists.
 *
 * 15sp title, 12sp secondary line, optional divider below. Optional leading
 * slot, long-press, selection background.
 *
 * Style variants (opt-in; defaults preserve the plain layout):
 *  - [amountValue]: right-aligns the amount as a [MoneyText] instead of a
 *    pre-formatted string. Takes precedence over [amount].
 *  - [chip]: renders a [StatusChip] under the amount column
 *    (pair = label + [StatusTone]). Takes precedence over [status].
 *  - [amountStruck]: renders the [amount] string struck-through.
 *
 * Other names some screens use: [subtitle] for [meta]; [trailing] (with [trailingColor] and a
 * [trailingLabel] under it) for [amountValue]; [badge] with [badgeTone] for [chip]. [pending]
 * puts a [StatusChip] under the meta line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListRow(
    title: String,
    meta: String = "",
    amount: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    status: String? = null,
    statusColor: Color = GaldavioColors.textSecondary,
    amountMuted: Boolean = false,
    amountStruck: Boolean = false,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    longClickLabel: String? = null,
    leading: (@Composable () -> Unit)? = null,
    dividerStart: Dp = 0.dp,
    amountValue: Double? = null,
    chip: Pair<String, StatusTone>? = null,
    showDivider: Boolean = true,
    subtitle: String? = null,
    trailing: Double? = null,
    trailingLabel: String? = null,
    trailingColor: Color? = null,
    pending: Pair<String, StatusTone>? = null,
    badge: String? = null,
    badgeTone: StatusTone = StatusTone.Neutral,
) {
    @Suppress("NAME_SHADOWING") val meta = subtitle ?: meta
    @Suppress("NAME_SHADOWING") val amountValue = amountValue ?: trailing
    @Suppress("NAME_SHADOWING") val chip = chip ?: badge?.let { it to badgeTone }
    @Suppress("NAME_SHADOWING") val status = status ?: trailingLabel
    Column(modifier.fillMaxWidth()) {
        // Modifier order matters: background and combinedClickable come before padding, so the
        // selected tint and the touch and long-press target cover the whole padded row, not just
        // its content.
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (selected) GaldavioColors.selectedRowBg else Color.Transparent)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick,
                    onLongClickLabel = longClickLabel,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                leading()
                Spacer(Modifier.width(12.dp))
            }
            // The weight makes the text column take only the width left after the amount column,
            // so a long title ellipsizes instead of pushing the amount off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = GaldavioColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank meta is dropped rather than kept as an empty line, so the row collapses
                // to the title's height.
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        color = GaldavioColors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                pending?.let { StatusChip(label = it.first, tone = it.second) }
            }
            // The amount column is shown when there is an amount string,
            // a MoneyText amount, a chip or a status to put in it.
            if (amount != null || status != null || amountValue != null || chip != null) {
                Spacer(Modifier.width(12.dp))
                Column(horizontalAlignment = Alignment.End) {
                    // amountValue wins over amount whenever both are set, and amountStruck then
                    // has no effect because only the string path applies LineThrough.
                    if (amountValue != null) {
                        MoneyText(
                            amount = amountValue,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (amountMuted) GaldavioColors.textTertiary else trailingColor,
                        )
                    } else if (amount != null) {
                        Text(
                            amount,
                            color = if (amountMuted) GaldavioColors.textTertiary else GaldavioColors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textDecoration = if (amountStruck) TextDecoration.LineThrough else null,
                        )
                    }
                    // A chip replaces the status text entirely. The 3dp gap is added only above a
                    // chip, even when no amount sits above it.
                    if (chip != null) {
                        Spacer(Modifier.height(3.dp))
                        StatusChip(label = chip.first, tone = chip.second)
                    } else if (status != null) {
                        Text(status, color = statusColor, fontSize = 12.sp)
                    }
                }
            }
        }
        if (showDivider) {
            // To line the divider up with the text after a leading slot, pass 16dp padding plus
            // the slot width plus 12dp, e.g. 68dp for a 40dp slot.
            HorizontalDivider(Modifier.padding(start = dividerStart), color = GaldavioColors.borderSubtle)
        }
    }
}
