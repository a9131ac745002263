package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.ModifierGroupDto
import kotlinx.coroutines.launch

// Form dialog for creating or editing a modifier group: its name, selection rule and options.
@Composable
private fun ModifierGroupForm(
    group: ModifierGroupDto?,
    onDismiss: () -> Unit,
    onSave: suspend (Map<String, Any?>) -> String?,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(group?.name ?: "") }
    // Selection rule: ONE (required single pick), OPTIONAL (optional single pick) or MANY.
    var rule by remember {
        mutableStateOf(
            when {
                group == null -> "ONE"
                // An existing group with min 1 and max 1 reads as ONE, and min 0 with max 1 as
                // OPTIONAL. Any other max, including null or 3, reads as MANY.
                group.minSelect >= 1 && group.maxSelect == 1 -> "ONE"
                group.maxSelect == 1 -> "OPTIONAL"
                else -> "MANY"
            },
        )
    }
    // Options as (id, name, price).
    var options by remember {
        // A new group starts with one blank row.
        mutableStateOf(
            group?.options?.map { Triple<String?, String, String>(it.id, it.name, plain(it.price)) }
                ?: listOf(Triple(null, "", "")),
        )
    }
    var error by remember { mutableStateOf<String?>(null) }
    GaldavioDialog(
        title = if (group == null) "New choice group" else "Edit ${group.name}",
        onDismiss = onDismiss,
        width = 560.dp,
        scrollable = true,
    ) {
        TextLine(name, { name = it }, "Name, e.g. Size, Extras, Spice level")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf(
                "ONE" to "Pick one (required)",
                "OPTIONAL" to "Pick one (optional)",
                "MANY" to "Pick any",
            ).forEach { (v, l) ->
                FilterChip(rule == v, { rule = v }, { Text(l) })
            }
        }
        options.forEachIndexed { i, (id, n, p) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit replaces row i with a copy that keeps its id. Existing options stay
                // linked on save, while added rows carry a null id.
                TextLine(n, { v -> options = options.toMutableList().also { it[i] = Triple(id, v, p) } }, "Choice, e.g. Large", Modifier.weight(1f))
                NumberField(p, { v -> options = options.toMutableList().also { it[i] = Triple(id, n, v) } }, "+ ₹", Modifier.width(90.dp))
                // Delete shows only while more than one row exists, so the list never empties.
                if (options.size > 1) {
                    IconButton({ options = options.filterIndexed { j, _ -> j != i } }) {
                        Icon(Icons.Filled.Delete, "Remove")
                    }
                }
            }
        }
        TextButton(onClick = { options = options + Triple<String?, String, String>(null, "", "") }) {
            Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp))
            Text("Add choice")
        }
        ErrorLine(error)
        GaldavioDialogActions(
            onDismiss,
            "Save",
            {
                // onSave suspends, so it is launched in the remembered scope instead of running
                // inside the click handler.
                scope.launch {
                    // Whatever onSave returns becomes the error line, so a null result clears it.
                    // ONE sends min 1 and max 1, OPTIONAL sends min 0 and max 1, and MANY sends
                    // min 0 with a null max. Rows with blank names are dropped, and an unparseable
                    // price is sent as 0.0.
                    error = onSave(
                        mapOf(
                            "name" to name.trim(),
                            "minSelect" to if (rule == "ONE") 1 else 0,
                            "maxSelect" to if (rule == "MANY") null else 1,
                            "options" to options
                                .filter { it.second.isNotBlank() }
                                .map { (id, n, p) -> mapOf("id" to id, "name" to n.trim(), "price" to (p.toDoubleOrNull() ?: 0.0)) },
                        ),
                    )
                }
            },
            // Saving needs a name and at least one named choice.
            enabled = name.isNotBlank() && options.any { it.second.isNotBlank() },
        )
    }
}
