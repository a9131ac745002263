package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.util.UUID

// Form for recording goods received from a supplier before the bill arrives: header with close
// button, supplier / challan / date fields, the received lines, notes and the save button,
// plus the supplier picker and the line editor dialogs.
@Composable
internal fun GoodsReceiptForm(onClose: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { PosDatabase.getDatabase(context) }
    val api = remember { ApiClient.service }
    // Created once per form instance, so every save attempt from this form, including retries
    // after an error, carries the same key.
    val idempotencyKey = remember { UUID.randomUUID().toString() }

    // The State objects are kept alongside the delegates because saveGoodsReceipt takes the
    // holders themselves: it reads current values at tap time and writes saving and error back.
    val vendorState = remember { mutableStateOf<PartyCacheEntity?>(null) }
    var vendor by vendorState
    var pickingVendor by remember { mutableStateOf(false) }
    val challanState = remember { mutableStateOf("") }
    var challanNo by challanState
    val receivedAtState = remember { mutableStateOf(AccountDates.today()) }
    var receivedAt by receivedAtState
    val notesState = remember { mutableStateOf("") }
    var notes by notesState
    val linesState = remember { mutableStateOf(listOf<GrnLine>()) }
    var lines by linesState
    var editingLine by remember { mutableStateOf<GrnLine?>(null) }

    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    Column(Modifier.fillMaxSize().background(GaldavioColors.background)) {
        Row(
            Modifier.fillMaxWidth().background(GaldavioColors.surface).padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null tells the caller the form closed without a saved receipt.
            IconButton(onClick = { onClose(null) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Text("Back")) }
            Column(Modifier.weight(1f)) {
                Text("New goods receipt", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                Text("Goods received, bill to come", fontSize = 12.sp, color = GaldavioColors.textSecondary)
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Pick(
                    label = Text("Supplier") + " *", primary = vendor?.name ?: "",
                    secondary = vendor?.city ?: " ",
                    secondaryPlaceholder = vendor == null,
                ) { pickingVendor = true }
            }
            item {
                OutlinedTextField(
                    value = challanNo, onValueChange = { challanNo = it }, label = { Text(Text("Supplier challan no.")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // Free text starting at today's date. No format is checked on input.
                OutlinedTextField(
                    value = receivedAt, onValueChange = { receivedAt = it }, label = { Text(Text("Received on") + " *") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }

            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(Text("Items") + " (${lines.size})", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // The new line is appended before the editor opens, so the editor works on a
                    // row already in the list. Dismissing the editor keeps that row with its
                    // defaults (quantity "1", unit "PCS"); only Delete removes it.
                    TextButton(
                        onClick = {
                            val line = GrnLine(UUID.randomUUID().toString(), "", "", "1", "PCS", "")
                            lines = lines + line
                            editingLine = line
                        },
                        enabled = !pickingVendor,
                    ) { Text(Text("Add item")) }
                }
            }
            // Keys are random UUIDs from Add item, so rows stay matched to their own state across
            // edits and deletes. Compose rejects duplicate keys in one lazy list.
            items(lines, key = { it.key }) { line ->
                GoodsReceiptLine(line, onClick = { editingLine = line })
            }
            // Shown only while the list is empty. It sits in the space the item rows would fill.
            if (lines.isEmpty()) item {
                Text(Text("Tap Add item to add a line to the receipt."), color = GaldavioColors.textSecondary, fontSize = 12.sp)
            }

            item {
                OutlinedTextField(
                    value = notes, onValueChange = { notes = it }, label = { Text(Text("Notes (optional)")) },
                    modifier = Modifier.fillMaxWidth(), minLines = 2,
                )
            }
        }

        Surface(color = GaldavioColors.surface, shadowElevation = 6.dp) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ErrorLine(error)
                // Disabled while a save is running, so a second tap cannot start a parallel
                // submit.
                Button(
                    onClick = {
                        saveGoodsReceipt(
                            scope,
                            vendorState,
                            linesState,
                            errorState,
                            savingState,
                            api,
                            idempotencyKey,
                            onClose,
                            receivedAtState,
                            challanState,
                            notesState,
                            context
                        )
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    if (saving) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                    else Text(Text("Save goods receipt"), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Both vendor and wholesaler parties can be chosen, and the filter cannot be changed. A party
    // created from here is always a vendor.
    if (pickingVendor) {
        PartyPicker(
            "Choose supplier",
            types = setOf("VENDOR", "WHOLESALER"),
            onPick = { vendor = it; pickingVendor = false },
            onDismiss = { pickingVendor = false },
            lockTypes = true,
            createTypes = setOf("VENDOR"),
        )
    }
    // Copied to a local so the null check smart-casts, and so the callbacks below match rows by
    // the key of the line that was opened.
    val editing = editingLine
    if (editing != null) {
        ReceiptLineEditor(
            line = editing,
            onDismiss = { editingLine = null },
            onDelete = {
                lines = lines.filter { it.key != editing.key }
                editingLine = null
            },
            onUpdate = { upd ->
                lines = lines.map { if (it.key == editing.key) upd else it }
                editingLine = null
            },
        )
    }
}
