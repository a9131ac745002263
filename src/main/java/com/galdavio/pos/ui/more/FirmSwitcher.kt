/*
 * Shows the device's active firm as a compact row with its GSTIN and firm count, and opens a
 * dialog for switching to another firm or, for owners, adding a new one. FirmCard loads the firm
 * list once from the API and holds that list along with the dialog's open flag. FirmDialog
 * receives the list and the role, and reports back through onAdded or onSwitch. Both callbacks
 * close the dialog and pass the chosen firm on to FirmCard's caller. The add form keeps each field
 * in its own state holder and hands the holders, not their values, to addFirm along with the
 * error, saving and adding flags.
 */
package com.galdavio.pos.ui.more

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FirmDto
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.launch

/** Shows the current firm with a button to switch firms or add one. */
@Composable
fun FirmCard(role: String, onSwitch: (FirmDto) -> Unit) {
    // Remembered so recompositions keep using the same service reference.
    val api = remember { ApiClient.service }
    var firms by remember { mutableStateOf<List<FirmDto>>(emptyList()) }
    var open by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time the card enters composition. A thrown exception
    // or a null body both give an empty list, and for a non-owner an empty list hides the card
    // through the check below.
    LaunchedEffect(Unit) {
        firms = try {
            api.getFirms().body() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    // A single firm needs no active-firm surface — unless the owner can add a
    // second one, in which case the switcher stays available.
    if (firms.size < 2 && role != "OWNER") return

    // If no firm is flagged active, the name falls back to StoreProfile.current.displayName and
    // the subtitle shows "No GSTIN".
    val active = firms.firstOrNull { it.isActive }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Business, null, Modifier.size(20.dp), tint = GaldavioColors.primaryBlue)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                active?.displayName ?: StoreProfile.current.displayName,
                color = GaldavioColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For example, an active firm with a blank GSTIN among 3 firms shows "No GSTIN · 3
            // firms", while a single firm shows only its GSTIN part.
            Text(
                listOfNotNull(
                    active?.gstin?.ifBlank { null } ?: "No GSTIN",
                    if (firms.size > 1) "${firms.size} firms" else null,
                ).joinToString(" · "),
                color = GaldavioColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
        // The "Add a firm" label appears when there are fewer than two firms, which the early
        // return allows only for OWNER.
        TextButton(onClick = { open = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
            Text(
                if (firms.size > 1) "Switch firm" else "Add a firm",
                fontSize = 13.sp,
            )
        }
    }

    // The added firm is appended to the local list so the count and label update without a reload,
    // then it is forwarded to onSwitch just as a picked firm would be.
    if (open) FirmDialog(
        firms = firms,
        role = role,
        onDismiss = { open = false },
        onAdded = { firm ->
            firms = firms + firm
            open = false
            onSwitch(firm)
        },
        onSwitch = { firm ->
            open = false
            onSwitch(firm)
        },
    )
}

/**
 * Dialog with two modes: a list of firms to switch between, and a form to add a firm. It opens in
 * add mode when there are fewer than two firms, because the list would have nothing to switch to.
 */
@Composable
private fun FirmDialog(
    firms: List<FirmDto>,
    role: String,
    onDismiss: () -> Unit,
    onAdded: (FirmDto) -> Unit,
    onSwitch: (FirmDto) -> Unit,
) {
    val api = remember { ApiClient.service }
    val scope = rememberCoroutineScope()
    // remember computes this once, so later changes to firms do not reset the mode while the
    // dialog stays open.
    val addingState = remember { mutableStateOf(firms.size < 2) }
    var adding by addingState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val tradeNameState = remember { mutableStateOf("") }
    var tradeName by tradeNameState
    val gstinState = remember { mutableStateOf("") }
    var gstin by gstinState
    // State code and phone are prefilled from StoreProfile.current, so a new firm starts with the
    // current store's values.
    val stateCodeState = remember { mutableStateOf(StoreProfile.current.stateCode) }
    var stateCode by stateCodeState
    val phoneState = remember { mutableStateOf(StoreProfile.current.phone) }
    var phone by phoneState
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState

    GaldavioDialog(
        title = if (adding) "Add a firm" else "Your firms",
        onDismiss = onDismiss,
        subtitle = if (adding) "A separate business with its own GSTIN, bills, stock, customers and books."
        else "This device works in one firm at a time.",
        maxWidth = 600.dp,
    ) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (adding) {
                OutlinedTextField(name, { name = it }, label = { Text("Firm name") },
                    singleLine = true, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth())
                OutlinedTextField(tradeName, { tradeName = it }, label = { Text("Trade name (optional)") },
                    singleLine = true, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Input is uppercased and cut to 15 characters, so pasting a longer lowercase
                    // string keeps only its first 15 characters, uppercased.
                    OutlinedTextField(gstin, { gstin = it.uppercase().take(15) }, label = { Text("GSTIN") },
                        singleLine = true, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f))
                    // Only digits are kept, up to two, so typing "2a9x7" leaves "29". The confirm
                    // button needs exactly two digits.
                    OutlinedTextField(stateCode, { stateCode = it.filter(Char::isDigit).take(2) }, label = { Text("State code") },
                        singleLine = true, shape = RoundedCornerShape(10.dp), modifier = Modifier.width(130.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") },
                    singleLine = true, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth())
                OutlinedTextField(address, { address = it }, label = { Text("Address") },
                    shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth())
                Text(
                    "After adding it, switch to it to set up its catalog, opening balances and staff.",
                    color = GaldavioColors.textTertiary, fontSize = 12.sp,
                )
            } else {
                // The active firm's row is not clickable and gets the blue border, so onSwitch
                // only ever receives an inactive firm.
                firms.forEach { firm ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !firm.isActive) { onSwitch(firm) },
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, if (firm.isActive) GaldavioColors.primaryBlue else GaldavioColors.border),
                    ) {
                        FirmDialogItemContent(firm).Content()
                    }
                }
                Text(
                    "Switching clears this device's copy of the current firm (open bills, cached items and customers) and loads the other firm's.",
                    color = GaldavioColors.textTertiary,
                    fontSize = 12.sp,
                )
                // Only OWNER can move from the list to the add form.
                if (role == "OWNER") {
                    TextButton(onClick = { adding = true }) { Text("+ Add another firm") }
                }
            }
            // Errors show in both modes, below the form or the list.
            error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
        }

        // Cancel closes the whole dialog when there are fewer than two firms, since there is no
        // list to return to. Otherwise it goes back to the list. Confirm is disabled while saving,
        // which blocks a second submission, and it also needs a non-blank name and a two-digit
        // state code. saving is set and the old error cleared before the coroutine starts, so the
        // button changes at once.
        if (adding) {
            GaldavioDialogActions(
                onDismiss = { if (firms.size < 2) onDismiss() else adding = false },
                confirmLabel = if (saving) "Adding…" else "Add firm",
                onConfirm = {
                    saving = true
                    errorState.value = null
                    scope.launch {
                        // On success onAdded closes the dialog; on failure the form stays open
                        // with the server's message for a retry.
                        addFirm(api, onAdded, nameState, tradeNameState, gstinState, stateCodeState,
                            phoneState, addressState, addingState, errorState, savingState)
                    }
                },
                confirmEnabled = !saving && name.isNotBlank() && stateCode.length == 2,
            )
        } else {
            // In list mode the only button is Close, and both confirm and dismiss simply close the
            // dialog.
            GaldavioDialogActions(
                onDismiss = onDismiss,
                confirmLabel = "Close",
                onConfirm = onDismiss,
                showDismiss = false,
            )
        }
    }
}
