/*
 * Draws a full-width checkbox-and-label row whose checked state belongs to the caller, which gets
 * each tap through onCheckedChange and must pass the new value back in.
 */
package com.galdavio.pos.ui.shift

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** The close-shift choice to charge a cash shortage to the cashier; the whole row toggles it. */
@Composable
fun ChargeToCashierRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the box takes no clicks of its own: taps land on the
        // toggleable row and are announced once, as a checkbox.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, color = GaldavioColors.textPrimary, fontSize = 13.sp)
    }
}
