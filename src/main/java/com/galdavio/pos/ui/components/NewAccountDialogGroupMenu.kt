package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.PickDto
import com.galdavio.pos.data.remote.PickGroupDto
import com.galdavio.pos.ui.i18n.Text

// The "group" dropdown's items: ordered by position in GROUP_ORDER (unknown kinds last), then top groups first, then by name.
// Picking one sets the group, marks it as picked by hand and closes the menu.
@Composable
internal fun ColumnScope.NewAccountDialogGroupMenu(data: PickDto, groupId: MutableState<String?>, pickedByHand: MutableState<Boolean>, choosingGroup: MutableState<Boolean>) {
// indexOf gives -1 for a kind not in GROUP_ORDER, which would sort first, so it is mapped to 99 to
// push it last. false sorts before true, hence !top.
val groups = data.groups.sortedWith(compareBy({ val i = GROUP_ORDER.indexOf(it.kind); if (i < 0) 99 else i }, { !it.top }, { it.name }))
for (g in groups) {
DropdownMenuItem(text = { groupMenuItemText(g) }, onClick = {
groupId.value = g.id
pickedByHand.value = true
choosingGroup.value = false
})
}
}

@Composable
private fun groupMenuItemText(g: PickGroupDto) = Text(g.name)
