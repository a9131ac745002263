/*
 * Shows a create hub that either lists what can be added or hands the whole screen to one inline
 * create flow, plus a dialog that creates an account group on the server. CreateMasterSheet keeps
 * a string that selects the flow to render, and every flow's result goes into the caller's onDone
 * with an optional message built from the created record. NewGroupDialog loads the groups once,
 * picks a default parent, and on confirm posts the trimmed name with the parent id. A busy flag
 * blocks repeat submits. The private row and heading helpers lay out the chooser's entries.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.AccountGroupDto
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.books.NewFixedAssetFlow
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

/**
 * The "Add" hub: new items, accounts, groups, fixed assets and parties used in
 * entries. Items go through [onCreateItem]; the rest are created inline.
 *
 * [canAccounts] gates the account/group/asset/party rows. [onDone] carries an
 * optional success message.
 */
@Composable
fun CreateMasterSheet(
    canAccounts: Boolean,
    onCreateItem: (() -> Unit)?,
    onDone: (String?) -> Unit
) {
    // Which sub-create the user is currently filling; null = the chooser.
    val making = remember { mutableStateOf<String?>(null) }

    // Once a key is set, the chooser is replaced rather than stacked. Each sub-flow's result goes
    // straight to the outer onDone, so finishing or cancelling a sub-flow closes the hub instead
    // of returning to the chooser. A null result gives onDone(null), with no message.
    when (making.value) {
        "ACCOUNT" -> NewAccountFlow(
            kinds = "ANY",
            createIn = "Indirect Expenses",
            onDone = { acc -> onDone(acc?.let { "${it.name} added under ${it.group}." }) }
        )
        "GROUP" -> NewGroupDialog(onDone = { g -> onDone(g?.let { "Group ${it.name} added." }) })
        "ASSET" -> NewFixedAssetFlow(onDone = onDone)
        "CUSTOMER" -> NewAccountFlow(
            kinds = "CUSTOMER",
            onDone = { acc -> onDone(acc?.let { "${it.name} added." }) }
        )
        "SUPPLIER" -> NewAccountFlow(
            kinds = "SUPPLIER",
            onDone = { acc -> onDone(acc?.let { "${it.name} added." }) }
        )
        else -> GaldavioDialog(
            title = "Add item or customer",
            onDismiss = { onDone(null) },
            subtitle = "Items, customers, suppliers, accounts, groups and fixed assets you use in entries.",
            body = {
                if (onCreateItem != null) {
                    heading("Stock")
                    // The hub is closed with no message before onCreateItem runs, so the item
                    // editor opens outside this sheet.
                    row(Icons.Default.AddBox, "Item", "Something you sell or buy") { onDone(null); onCreateItem() }
                }
                if (canAccounts) {
                    // With canAccounts false and onCreateItem null, the body has no rows and shows
                    // only the title and subtitle.
                    heading("Money & accounts")
                    // Only the account row passes createIn. The customer and supplier rows pass
                    // just a kinds value, and their messages omit the group.
                    row(Icons.Default.AccountBalanceWallet, "Account", "Expense, income, bank, loan, capital, asset…") { making.value = "ACCOUNT" }
                    row(Icons.Default.FolderOpen, "Group", "A heading for accounts, e.g. Shop expenses under Indirect Expenses") { making.value = "GROUP" }
                    row(Icons.Default.Chair, "Fixed asset", "Furniture, computer, fridge, vehicle: written down each year") { making.value = "ASSET" }
                    heading("Parties")
                    row(Icons.Default.Person, "Customer", "Someone who buys from you") { making.value = "CUSTOMER" }
                    row(Icons.Default.LocalShipping, "Supplier", "Someone you buy from") { making.value = "SUPPLIER" }
                }
            }
        )
    }
}

/**
 * Create an account group. [onDone] carries the created group, or null when
 * cancelled.
 */
@Composable
fun NewGroupDialog(onDone: (AccountGroupDto?) -> Unit) {
    // The scope belongs to this composition, so a pending create request is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val groups = remember { mutableStateOf<List<AccountGroupDto>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    val parent = remember { mutableStateOf<String?>(null) }
    val parentOpen = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Runs once while the dialog is shown. A failure shows a message and leaves the list empty and
    // parent null, so Create stays disabled.
    LaunchedEffect(Unit) {
        try {
            val resp = ApiClient.service.getAccountGroups()
            // A successful response with a null body changes nothing and sets no error, which
            // leaves the parent null and Create disabled.
            if (resp.isSuccessful) resp.body()?.let {
                groups.value = it
                // "Indirect Expenses" is preferred when present, otherwise the first group is
                // used. An empty list leaves the parent null.
                parent.value = it.firstOrNull { g -> g.name == "Indirect Expenses" }?.id
                    ?: it.firstOrNull()?.id
            }
            else error.value = resp.problem()
        } catch (e: Exception) {
            error.value = e.message ?: "Network error"
        }
    }

    GaldavioDialog(title = "New group", onDismiss = { onDone(null) }, body = {
        TextLine(name.value, { name.value = it }, "Group name, e.g. Shop expenses")
        Box {
            OutlinedButton(
                onClick = { parentOpen.value = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp)
            ) {
                // Shows the selected parent's name, or the placeholder when the parent is null or
                // its id is not in the loaded list.
                Text(
                    groups.value.firstOrNull { it.id == parent.value }?.name ?: "Parent group",
                    color = GaldavioColors.primaryBlue
                )
            }
            DropdownMenu(
                expanded = parentOpen.value,
                onDismissRequest = { parentOpen.value = false },
                modifier = Modifier.heightIn(max = 380.dp)
            ) {
                // Sorting by the lowercased name orders the menu case-insensitively. Only the
                // displayed order changes, not the stored list.
                groups.value
                    .sortedBy { it.name.lowercase() }
                    .forEach { g ->
                        DropdownMenuItem(
                            text = { Text(g.name) },
                            onClick = { parent.value = g.id; parentOpen.value = false }
                        )
                    }
            }
        }
        ErrorLine(error.value)
        GaldavioDialogActions(
            onCancel = { onDone(null) },
            confirmLabel = "Create",
            onConfirm = {
                if (!busy.value) {
                // Setting busy before launching makes a second tap ignored, and canConfirm also
                // goes false, so only one request is in flight.
                busy.value = true
                scope.launch {
                    // Clears the previous error before each attempt, so a stale message does not
                    // remain after a retry succeeds.
                    error.value = null
                    try {
                        // The !! depends on canConfirm, which enables Create only when parent is
                        // non-null. The name is trimmed, so "  Shop  " is sent as "Shop".
                        val req = mapOf(
                            "name" to name.value.trim(),
                            "parent_id" to parent.value!!
                        )
                        val resp = ApiClient.service.createAccountGroup(req)
                        // A success with an empty body calls onDone(null), which the caller treats
                        // the same as a cancel.
                        if (resp.isSuccessful) { onDone(resp.body()) }
                        else error.value = resp.problem()
                    } catch (e: Exception) {
                        error.value = e.message ?: "Network error"
                    } finally {
                        // Runs on success, failure and exception alike, so Create becomes enabled
                        // again after an error and the user can retry.
                        busy.value = false
                    }
                }
                }
            },
            canConfirm = name.value.isNotBlank() && parent.value != null && !busy.value
        )
    })
}

/** A tappable row in the create hub. */
@Composable
private fun row(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    // The click covers the full width plus vertical padding, so the whole row, not just the text,
    // opens the chosen flow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so the title text beside it is what describes the
        // row.
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = GaldavioColors.primaryBlue)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = GaldavioColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Small bold secondary-coloured label with top padding that separates the chooser's sections
 * (Stock, Money & accounts, Parties).
 */
@Composable
private fun heading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = GaldavioColors.textSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
