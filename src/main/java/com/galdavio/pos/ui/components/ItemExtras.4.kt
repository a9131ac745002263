package com.galdavio.pos.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ModifierGroupDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

/**
 * The "Choices" sheet for one item: lists the modifier groups, toggles which of them are asked when the item is billed,
 * and opens [ModifierGroupForm] to create or edit a group. A successful save reloads the list and refreshes the catalog.
 */
@Composable
fun ChoicesDialog(item: ProductCacheEntity, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.service }
    // Null means still loading and shows the spinner; an empty list shows the "No choices yet"
    // hint instead.
    var groups by remember { mutableStateOf<List<ModifierGroupDto>?>(null) }
    var editing by remember { mutableStateOf<ModifierGroupDto?>(null) }
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        try {
            val res = api.getModifierGroups()
            // A missing body counts as no groups, so the hint shows rather than a spinner that
            // never ends.
            if (res.isSuccessful) groups = res.body().orEmpty()
            else error = problem(res)
        } catch (e: Exception) { error = e.message ?: "Couldn't load choices" }
    }

    fun toggle(g: ModifierGroupDto, isChecked: Boolean) {
        scope.launch {
            // The full new product list for the group is sent, built from the group as last
            // loaded.
            val newIds = if (isChecked) g.productIds + item.id else g.productIds - item.id
            try {
                val res = api.assignModifierGroupProducts(g.id, newIds)
                if (res.isSuccessful) {
                    // Update the checkbox state in place.
                    groups = groups?.map { gg -> if (gg.id == g.id) gg.copy(productIds = if (isChecked) gg.productIds + item.id else gg.productIds - item.id) else gg }
                    // A success clears any earlier error line.
                    error = null
                    refreshCatalog(context)
                } else {
                    error = problem(res)
                }
            } catch (e: Exception) { error = e.message ?: "Couldn't update the choice" }
        }
    }

    // Keyed on the item id, so the groups load again if the item changes.
    LaunchedEffect(item.id) { reload() }
    if (creating || editing != null) {
        val editingDto = editing
        // A new group is created already attached to this item through "product_ids"; an update
        // sends only the form values.
        ModifierGroupForm(
            editingDto,
            { creating = false; editing = null },
            { values ->
                val res = if (editing == null) api.createModifierGroup(values + ("product_ids" to listOf(item.id)))
                          else api.updateModifierGroup(editing!!.id, values)
                // The form gets null on success and the problem text otherwise, which it can show
                // itself.
                if (res.isSuccessful) {
                    creating = false; editing = null
                    reload()
                    refreshCatalog(context)
                    null
                } else problem(res)
            }
        )
        // Returning here shows the form in place of this dialog, so the list is not drawn while a
        // group is being created or edited.
        return
    }
    GaldavioDialog("Choices", onDismiss, "Asked when ${item.name} is billed", 560.dp, false, true) {
        val list = groups
        if (list == null) CircularProgressIndicator(modifier = Modifier.size(22.dp))
        else {
            if (list.isEmpty()) Text("No choices yet. Make one, like Size (Regular, Large) or Extras (Cheese +₹40).",
                color = GaldavioColors.textSecondary, fontSize = 13.sp)
            list.forEach { g ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val checked = g.productIds.contains(item.id)
                    Checkbox(checked = checked, onCheckedChange = { isChecked -> toggle(g, isChecked) })
                    Column(modifier = Modifier.weight(1f).clickable { editing = g }) {
                        // A minimum selection of one or more marks the group as required.
                        Text(g.name + (if (g.minSelect >= 1) " · required" else ""), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // Options priced at zero are listed by name only.
                        Text(g.options.joinToString(", ") { if (it.price > 0.0) "${it.name} +${plain(it.price)}" else it.name },
                            color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 2)
                    }
                    TextButton(onClick = { editing = g }) { Text("Edit") }
                }
            }
            TextButton(onClick = { creating = true }) { Text("Make a choice") }
            ErrorLine(error)
        }
    }
}
