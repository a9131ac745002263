package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Shared customer/supplier picker.
 *
 * Searchable list over the cached [PartyCacheEntity] (name/phone/GSTIN) filtered to
 * [types], at most 60 rows. [onPicked] fires with the party. [walkIn], when given,
 * shows a walk-in row while the search is blank.
 *
 * The add-new button opens [NewPartyDialog] inline, prefilled with the search text;
 * the saved party is passed to [onPicked].
 */
@Composable
fun PartyPicker(
    title: String,
    /** Party types to list (a [PartyCacheEntity.partyType], e.g. "CUSTOMER"). */
    types: Set<String>,
    onPicked: (PartyCacheEntity) -> Unit,
    onDismiss: () -> Unit,
    /** Show the outstanding balance on each row. */
    showDues: Boolean = false,
    /** Show the add-new button. */
    allowCreate: Boolean = true,
    /** Party types the inline add-new may create, independent of [types]. */
    createTypes: Set<String> = types,
    walkIn: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // The flow is remembered so recomposition keeps one subscription. Until the first emission the
    // list is empty, so "No one matches." can show briefly.
    val parties by remember { PosDatabase.getDatabase(ctx).partyCacheDao().getAllPartiesFlow() }
        .collectAsState(initial = emptyList())
    var query by remember { mutableStateOf("") }
    // Recomputed only when parties, query or types change. A blank or whitespace query lists every
    // party of types. A null GSTIN never matches. The 60-row cap applies after filtering.
    val results = remember(parties, query, types) {
        val q = query.trim()
        parties.filter {
            it.partyType in types && (q.isEmpty() ||
                it.name.contains(q, true) || it.phone.contains(q, true) ||
                it.gstin?.contains(q, true) == true)
        }.take(60)
    }

    var creating by remember { mutableStateOf(false) }
    // VENDOR goes first when customers can't be created.
    val dialogTypes: List<Pair<String, String>> = PARTY_TYPES
        .filter { it.first in createTypes }
        .sortedBy { if (it.first == "VENDOR" && "CUSTOMER" !in createTypes) 0 else 1 }
    // Only exactly {"VENDOR"} reads "supplier". Any set without VENDOR reads "customer", even if
    // it holds other types.
    val noun = when {
        createTypes == setOf("VENDOR") -> "supplier"
        "VENDOR" !in createTypes -> "customer"
        else -> "customer or supplier"
    }

    // An early return swaps the picker for the dialog instead of stacking them. Query stays
    // remembered, so dismissing the dialog returns to the same search.
    if (creating && allowCreate && dialogTypes.isNotEmpty()) {
        NewPartyDialog(
            types = dialogTypes,
            initialName = query.trim(),
            onCreated = { created -> creating = false; onPicked(created) },
            onDismiss = { creating = false },
        )
        return
    }

    GaldavioDialog(title = title, onDismiss = onDismiss, maxWidth = 480.dp) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search name, phone or GSTIN") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
            // Uses isBlank, matching the trimmed filter, so a spaces-only query still shows
            // walk-in.
            if (walkIn != null && query.isBlank()) item { WalkInItem(walkIn) }
            items(results, key = { it.id }) { p -> PartyRow(p, showDues, onPicked) }
        }
        if (results.isEmpty()) {
            Text("No one matches.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        // Hidden when no PARTY_TYPES entry is in createTypes, mirroring the dialog guard above.
        if (allowCreate && dialogTypes.any()) {
            TextButton(onClick = { creating = true }, contentPadding = PaddingValues(0.dp)) {
                NewPartyLabel(noun = noun, query = query)
            }
        }
    }
}

@Composable
private fun WalkInItem(onClick: () -> Unit) = ListRow("Walk-in customer", "No name needed", null, onClick)

/** One party: name, phone and GSTIN, and what they owe when [showDues]. */
@Composable
private fun PartyRow(p: PartyCacheEntity, showDues: Boolean, onPicked: (PartyCacheEntity) -> Unit) = ListRow(
    p.name,
    listOf(p.phone, p.gstin.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
    if (showDues && p.currentBalance != 0.0) inr(p.currentBalance) else null,
    { onPicked(p) },
)

@Composable
private fun NewPartyLabel(noun: String, query: String) =
    Text(if (query.isBlank()) "+ New $noun" else "+ Add “${query.trim()}” as a new $noun", color = GaldavioColors.primaryBlue, fontSize = 14.sp)
