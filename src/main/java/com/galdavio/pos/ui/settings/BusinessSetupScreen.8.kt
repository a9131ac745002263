package com.galdavio.pos.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Display names for the server's role codes; unknown codes are shown as-is.
private val ROLE_NAMES = mapOf(
    "OWNER" to "Owner",
    "MANAGER" to "Manager",
    "CASHIER" to "Cashier",
    "ACCOUNTANT" to "Accountant",
)

@Composable
private fun LoginsSection(viewModel: BusinessSetupViewModel, owner: Boolean) {
    var editing by remember { mutableStateOf<UserDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    for (u in viewModel.logins) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1F)) {
                // Inactive logins are dimmed but still listed.
                Text(u.displayName, color = if (u.isActive) GaldavioColors.textPrimary else GaldavioColors.textTertiary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // listOfNotNull drops null parts, so "can't sign in" appears only for inactive
                // logins. Parts are joined with a middle dot.
                Text(
                    listOfNotNull(u.username, ROLE_NAMES[u.role] ?: u.role, if (u.hasPin) "PIN set" else "no PIN", if (!u.isActive) "can't sign in" else null).joinToString(" \u00b7 "),
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // Owners can edit every non-owner login; others only cashiers.
            if (u.role != "OWNER" && (owner || u.role == "CASHIER")) {
                TextButton(onClick = { editing = u }) { Text("Edit") }
            }
        }
    }
    // This also shows when the list is empty.
    if (viewModel.logins.size < 2) {
        Text("Only you so far. Add a login for each person who bills, so every bill shows who made it.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
    }
    OutlinedButton(onClick = { adding = true }, shape = RoundedCornerShape(10.dp)) { Text("Add login") }
    // One dialog serves both cases: a null editing means a new login, and saveLogin then gets a
    // null id.
    if (adding || editing != null) {
        // Dismissing clears the view model's error, which is shared, so an old message doesn't
        // show the next time the dialog opens.
        LoginDialog(
            user = editing,
            owner = owner,
            busy = viewModel.loading,
            error = viewModel.error,
            onSave = { body ->
                viewModel.saveLogin(editing?.id, body) {
                    // Both flags are reset because either one may have opened the dialog.
                    adding = false
                    editing = null
                }
            },
            onDismiss = {
                viewModel.clearError()
                adding = false
                editing = null
            },
        )
    }
}
