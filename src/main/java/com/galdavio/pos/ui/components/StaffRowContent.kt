/*
 * Draws one staff entry as a row with a round initial avatar beside the full name and role. The
 * class implements a composable function type, so an instance can be passed directly wherever a
 * composable content lambda is expected. When isManagerOrOwner is true, the avatar background and
 * the role text both use primaryBlue; otherwise both use textSecondary.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Staff row content component
 */
class StaffRowContent(
    private val staff: UserDto
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(
                        if (staff.isManagerOrOwner) GaldavioColors.primaryBlue
                        else GaldavioColors.textSecondary
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Shows the first character of displayName in upper case, for example "maria"
                // gives "M"; an empty displayName gives an empty string, leaving a plain coloured
                // circle.
                Text(
                    text = staff.displayName.take(1).uppercase(),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Column {
                // The name is limited to one line and ellipsized, so a long name is cut off rather
                // than making the row taller.
                Text(
                    text = staff.displayName,
                    color = GaldavioColors.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The role string is shown exactly as stored, with no line limit, so a long role
                // can wrap onto more lines.
                Text(
                    text = staff.role,
                    color = if (staff.isManagerOrOwner) GaldavioColors.primaryBlue
                    else GaldavioColors.textSecondary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}
