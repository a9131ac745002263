/*
 * Shows a dialog that creates a delivery driver or edits an existing one. Each field is held in
 * remembered state seeded from the DTO, so edits stay local until Save. Save gathers the trimmed
 * fields into a map, adds or withholds the app-login keys depending on the switch and any existing
 * account, and sends it through the view model's create or update call in a coroutine. A
 * successful result closes the dialog; a failure keeps it open and shows the error message.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.DriverDto
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch
import kotlin.text.isBlank
import kotlin.text.trim

// Dialog that creates a driver (d == null) or edits an existing one.
@Composable
fun DriverDialog(vm: DeliveriesViewModel, d: DriverDto?, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(d?.name ?: "") }
    var phone by remember { mutableStateOf(d?.phone ?: "") }
    var vehicle by remember { mutableStateOf(d?.vehicle ?: "") }
    var licence by remember { mutableStateOf(d?.licenceNumber ?: "") }
    // The app switch starts on only for a driver who already has a username.
    var app by remember { mutableStateOf(d?.username != null) }
    var username by remember { mutableStateOf(d?.username ?: "") }
    // The password always starts empty, so an existing password is never shown.
    var password by remember { mutableStateOf("") }
    // Starts checked only for an existing driver whose isActive is false; a null isActive counts
    // as still active.
    var left by remember { mutableStateOf(d != null && d.isActive == false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The title uses the stored name, so it does not follow edits to the name field.
    GaldavioDialog(title = d?.name ?: "New driver", onDismiss = onDone, width = 520.dp) {
        TextLine(name, { name = it }, "Name")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextLine(phone, { phone = it }, "Phone", Modifier.weight(1f))
            TextLine(vehicle, { vehicle = it }, "Usual vehicle", Modifier.weight(1f))
        }
        TextLine(licence, { licence = it }, "Driving licence no.")

        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = app, onCheckedChange = { app = it })
            Text("Uses the Galdavio app on their phone", Modifier.padding(start = 8.dp), fontSize = 14.sp)
        }
        if (app) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The username is trimmed on every keystroke, so it can hold no leading or
                // trailing spaces.
                TextLine(username, { username = it.trim() }, "Username", Modifier.weight(1f))
                TextLine(
                    password, { password = it },
                    if (d?.username != null) "New password (to reset)" else "Password",
                    Modifier.weight(1f)
                )
            }
        }

        // Only existing drivers get this checkbox, so a new driver is always sent with is_active
        // true.
        if (d != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = left, onCheckedChange = { left = it })
                Text("Has left (also stops the app)", fontSize = 14.sp)
            }
        }

        // Holds the message from the most recent failed save.
        error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }

        GaldavioDialogActions(
            onCancel = onDone,
            confirmLabel = "Save",
            onConfirm = {
                val body = mutableMapOf<String, Any?>(
                    "name" to name.trim(),
                    "phone" to phone.trim(),
                    "vehicle" to vehicle.trim(),
                    "licence_number" to licence.trim(),
                    "is_active" to !left,
                )
                if (app) {
                    // credentials go out for a driver without an account yet,
                    // or when a new password was typed in
                    if (!password.isBlank() || d?.username == null) {
                        // For example, with the switch on, a driver who has an account and a blank
                        // password gets no credentials sent. A new driver with the switch on
                        // always gets both keys.
                        body["username"] = username
                        body["password"] = password
                    }
                } else if (d?.username != null) {
                    // Sent only when the switch was turned off for a driver who had an account. If
                    // there was never an account, the body carries no app key.
                    body["app"] = false
                }
                scope.launch {
                    // In the else branch d is known to be non-null, so d.id can be read directly.
                    val r = if (d == null) vm.driverCreate(body) else vm.driverUpdate(d.id, body)
                    // onDone runs only on success; a failure leaves the dialog open with the
                    // message shown.
                    r.onSuccess { onDone() }.onFailure { error = it.message }
                }
            },
            confirmEnabled = !name.isBlank(),
        )
    }
}
