/*
 * Renders one row per employee from the given UI state, with a divider between consecutive rows.
 * Each row shows the name, a summary line of designation, pay and login, the account balance when
 * it is not near zero, and an arrow button that opens an action menu. No dialog is opened here:
 * tapping the row or a menu item writes the employee into one of the three holder states passed
 * in, and the caller reacts to that value. The only state kept here is the menu visibility, one
 * flag per row.
 */
package com.galdavio.pos.ui.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.EmployeeDto
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The employee list with an action menu per row.
 * Opens a dialog by setting one of the three dialog holder states; closes its own menu.
 */
@Composable
internal fun StaffEmployeeListContent(
    state: StaffUiState,
    editing: MutableState<EmployeeDto?>,
    advanceFor: MutableState<EmployeeDto?>,
    monthFor: MutableState<EmployeeDto?>,
) {
    Column {
        // The divider is drawn before every row except index 0, so none appears above the first
        // row or below the last.
        state.employees.forEachIndexed { index, e ->
            if (index > 0) {
                HorizontalDivider(color = GaldavioColors.borderSubtle)
            }
            // Because remember is called inside the loop, each menu flag is tied to the row's
            // position in the list, not to the employee, so each row's menu opens and closes on
            // its own.
            val menuOpen = remember { mutableStateOf(false) }
            Row(
                modifier = Modifier.fillMaxWidth().clickable { editing.value = e }
                    .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column all the width the other children leave, which keeps
                // the balance and the button at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        e.name + if (!e.isActive) " (left)" else "",
                        color = if (e.isActive) GaldavioColors.textPrimary else GaldavioColors.textTertiary,
                        fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    )
                    // Null entries are dropped, so an empty designation or a missing user id
                    // leaves no stray separator. Any payType other than "MONTHLY" is shown as a
                    // daily wage. For example, "Cook" with MONTHLY pay and a user id gives "Cook ·
                    // inr(monthlySalary) a month · has a login".
                    val bits = listOfNotNull(
                        if (e.designation.isNotBlank()) e.designation else null,
                        if (e.payType == "MONTHLY") "${inr(e.monthlySalary)} a month"
                        else "${inr(e.dailyWage)} a day",
                        if (e.userId != null) "has a login" else null,
                    )
                    Text(bits.joinToString(" · "), color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Balances within 0.004 of zero show nothing. A negative balance is shown as
                    // an advance with its sign flipped, so -250 reads "advance" followed by
                    // inr(250).
                    if (e.accountBalance > 0.004) {
                        Text("owed ${inr(e.accountBalance)}", color = GaldavioColors.warningAmber,
                            fontSize = 13.sp)
                    } else if (e.accountBalance < -0.004) {
                        Text("advance ${inr(-e.accountBalance)}", color = GaldavioColors.textSecondary,
                            fontSize = 13.sp)
                    }
                }
                // Wrapping the button and the menu in one Box anchors the dropdown to the button.
                Box {
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = "Actions for ${e.name}",
                            tint = GaldavioColors.textSecondary,
                        )
                    }
                    DropdownMenu(expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false }) {
                        // Each item clears menuOpen before setting its holder, so the menu is
                        // closed by the time the dialog shows. The edit item does the same as
                        // tapping the row.
                        DropdownMenuItem(text = { Text("Salary payment…") }, onClick = {
                            menuOpen.value = false; advanceFor.value = e
                        })
                        DropdownMenuItem(text = { Text("Month close…") }, onClick = {
                            menuOpen.value = false; monthFor.value = e
                        })
                        DropdownMenuItem(text = { Text("Edit employee…") }, onClick = {
                            menuOpen.value = false; editing.value = e
                        })
                    }
                }
            }
        }
    }
}
