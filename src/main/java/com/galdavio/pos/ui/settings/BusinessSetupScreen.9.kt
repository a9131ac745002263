package com.galdavio.pos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.ui.components.DangerButton
import com.galdavio.pos.ui.components.LoadingText
import com.galdavio.pos.ui.components.SectionCard
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.SmallButton
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Role codes missing from this map are shown as the raw code.
 */
private val ROLE_NAMES = mapOf(
    "OWNER" to "Owner",
    "MANAGER" to "Manager",
    "CASHIER" to "Cashier",
    "ACCOUNTANT" to "Accountant",
)

/**
 * The shop's login accounts.
 */
@Composable
private fun LoginsSection(vm: BusinessSetupViewModel, ui: BusinessSetupUi) {
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<UserDto?>(null) }

    SectionCard("Logins") {
        Text("Who can sign in to this shop, and where.", color = GaldavioColors.Muted, fontSize = 12.sp)
        ui.users.forEach { user ->
            val isMe = user.id == ui.currentUserId
            // While an operation runs on this login, only this row's buttons are disabled.
            val busy = ui.userBusyId == user.id

            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(user.displayName, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Text(
                        ROLE_NAMES[user.role] ?: user.role,
                        color = GaldavioColors.Muted,
                        fontSize = 12.sp,
                    )
                }
                // Example: "ana, PIN set, can't sign in". The username is skipped when null.
                val credentials = buildList {
                    user.username?.let { add(it) }
                    add(if (user.hasPin) "PIN set" else "no PIN")
                    if (!user.isActive) add("can't sign in")
                }.joinToString(", ")
                Text(credentials, color = GaldavioColors.Muted, fontSize = 12.sp)

                Row {
                    // Admins get every control on every row. Anyone else can only open the dialog
                    // for their own login, without the role picker.
                    if (ui.isAdmin) {
                        SmallButton("Edit", enabled = !busy) { editing = user }
                        DangerButton(if (user.isActive) "Revoke" else "Enable", enabled = !busy) {
                            vm.setUserActive(user.id, !user.isActive)
                        }
                        DangerButton("Delete", enabled = !busy) { vm.deleteUser(user.id) }
                    } else if (isMe) {
                        SmallButton("Change password", enabled = !busy) { editing = user }
                    } else {
                        Text(
                            "Ask your administrator to change this login.",
                            color = GaldavioColors.Muted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        if (ui.isAdmin) {
            // The error and editing are cleared first, so the dialog opens in add mode without a
            // stale message.
            TextButton(
                onClick = {
                    vm.setError(null)
                    editing = null
                    adding = true
                },
            ) { Text("Add a login") }
        }

        if (ui.loginsError != null) {
            Text(ui.loginsError, color = GaldavioColors.DangerRed, fontSize = 13.sp)
        }
        if (ui.loginsLoading) {
            LoadingText()
        }
    }

    // The dialog stays open after Save. Only onDismiss clears adding, editing and the error, so a
    // failed save keeps the typed fields and shows loginsError inside the dialog.
    if (adding || editing != null) {
        LoginDialog(
            user = editing,
            owner = ui.isAdmin,
            busy = ui.userBusyId != null,
            error = ui.loginsError,
            onSave = { body ->
                val user = editing
                if (user != null) {
                    // A non-null editing means update; otherwise this is a new login.
                    vm.updateUser(user.id, body)
                } else {
                    vm.createUser(body)
                }
            },
            onDismiss = {
                adding = false
                editing = null
                vm.setError(null)
            },
        )
    }
}

/**
 * Add or edit one login. Only the owner picks the role; the active switch
 * is shown for existing logins only.
 */
@Composable
private fun LoginDialog(
    user: UserDto?,
    owner: Boolean,
    busy: Boolean,
    error: String?,
    onSave: (Map<String, Any?>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Fields are seeded from user once. remember has no key, so later changes to user don't reach
    // them while the dialog stays open.
    var name by remember { mutableStateOf(user?.displayName ?: "") }
    var username by remember { mutableStateOf(user?.username ?: "") }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(user?.role ?: "CASHIER") }
    var active by remember { mutableStateOf(user?.isActive ?: true) }

    // Save needs a non-blank username for a new login. It stays disabled while any user operation
    // is in flight, not only one on this login.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (user == null) "Add a login" else user.displayName) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                TextLine(name, { name = it }, label = "Name")
                TextLine(
                    value = username,
                    onValueChange = { username = it.trim().lowercase() },
                    label = "Username (to sign in)",
                )

                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(if (user != null) "New password (leave blank to keep)" else "Password (optional)") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter { c -> c.isDigit() }.take(4) },
                    label = { Text(if (user != null) "New PIN (leave blank to keep)" else "PIN (optional)") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )

                if (owner) {
                    // OWNER is never offered here. An existing OWNER keeps that role unless
                    // another option is picked.
                    val options = listOf("CASHIER", "MANAGER", "ACCOUNTANT")
                        .map { SelectOption(it, ROLE_NAMES[it] ?: it) }
                    SelectField(
                        label = "Role",
                        options = options,
                        value = role,
                        onSelected = { role = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // The switch is only shown for existing logins, so new logins are always sent with
                // isActive true.
                if (user != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Can sign in", modifier = Modifier.weight(1f))
                        Switch(checked = active, onCheckedChange = { active = it })
                    }
                }

                if (error != null) {
                    Text(error, color = GaldavioColors.DangerRed, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && (user != null || username.isNotBlank()),
                onClick = {
                    val body = buildMap<String, Any?> {
                        put("displayName", name)
                        put("username", username)
                        // Role is always sent. When the role picker is hidden, this is the login's
                        // current role, or CASHIER for a new login.
                        put("role", role)
                        put("isActive", active)
                        // Empty password or PIN fields are left out of the body, so an edit keeps
                        // the stored ones. A new login may start with neither.
                        if (password.isNotEmpty()) put("password", password)
                        if (pin.isNotEmpty()) put("pin", pin)
                    }
                    onSave(body)
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
