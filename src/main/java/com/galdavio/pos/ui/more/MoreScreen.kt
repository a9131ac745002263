/*
 * Draws the More hub in one of three states, picked afresh on each recomposition: the rows of an
 * open group, search results while the query has text, or the default list of firm card, groups,
 * help and sign-out. The open group is hoisted, so the caller passes `group` in and gets changes
 * back through `onGroup`, while the search text is local remembered state. All three states read
 * one group list built from the role, the current store profile and the counts passed in. All
 * three states draw their rows through `MoreMenuItem`.
 */
package com.galdavio.pos.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.FirmDto
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.PosPermissions

/**
 * The More hub. With no [group] open it shows the firm card, a search over every screen the
 * role may open, the groups from [buildMoreGroups], help and sign-out; with a group open, that
 * group's rows. Opening a row goes through [onOpen]; the shell decides what it shows.
 */
@Composable
fun MoreScreen(
    role: String,
    group: MoreGroupId?,
    onGroup: (MoreGroupId?) -> Unit,
    onOpen: (MoreSubScreen) -> Unit,
    onSwitchFirm: (FirmDto) -> Unit,
    onSwitchCashier: () -> Unit,
    onSignOut: () -> Unit,
    lowStockCount: Int = 0,
    draftPurchasesCount: Int = 0,
    receivablesCount: Int = 0,
    onlineShopOn: Boolean = false,
    onlineWaiting: Int = 0,
) {
    // Rebuilt on every recomposition, so badges follow the counts the caller passes, and the group
    // list and search index never disagree.
    val groups = buildMoreGroups(
        role, StoreProfile.current, lowStockCount, draftPurchasesCount, receivablesCount,
        onlineShopOn, onlineWaiting,
    )
    // Remembered outside the branches, so the query survives opening a group and still filters the
    // hub after going back.
    var query by remember { mutableStateOf("") }
    // A `group` id that is null or missing from this role's list gives null, so the hub falls back
    // to its main view rather than an empty group page.
    val open = groups.firstOrNull { it.id == group }

    Column(
        Modifier.fillMaxSize().background(GaldavioColors.background).verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (open != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only asks the caller to clear the group; the page changes when the caller passes
                // null back in as `group`.
                IconButton(onClick = { onGroup(null) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text(open.id.title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
            }
            open.rows.forEach { r ->
                MoreMenuItem(r.title, r.subtitle, r.icon, GaldavioColors.iconTile, GaldavioColors.primaryBlue,
                    badge = r.badge, badgeColor = r.badgeColor, onClick = { onOpen(r.screen) })
            }
            // Ends the column early so the firm card, search field and group list are not drawn
            // under an open group.
            return@Column
        }

        Text("More", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
        FirmCard(role = role, onSwitch = onSwitchFirm)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        // A query of only spaces counts as blank and leaves the normal list showing.
        if (query.isNotBlank()) {
            // Flattens every row of every group into one index, with the group title as its
            // location and the row subtitle as extra search words, then adds a help entry; every
            // entry here is marked allowed.
            val index = groups.flatMap { g ->
                g.rows.map { r -> MoreSearchEntry(r.title, g.id.title, r.subtitle, true) { onOpen(r.screen) } }
            } + MoreSearchEntry("Help & feedback", "More", "ask problem idea", true) { onOpen(MoreSubScreen.HELP) }
            // Splitting on single spaces and dropping blanks handles repeated spaces, so "  low
            // stock " gives the two words "low" and "stock".
            val words = query.trim().lowercase().split(" ").filter { it.isNotBlank() }
            // Each word must appear somewhere in the joined title, location and words, ignoring
            // case, so "help idea" matches only the help entry through its extra words.
            val hits = index.filter { e ->
                e.allowed && words.all { w -> "${e.title} ${e.where} ${e.words}".lowercase().contains(w) }
            }
            if (hits.isEmpty()) {
                Text("Nothing matches “${query.trim()}”.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
            }
            // Results show a search icon and the group title as subtitle rather than the row's own
            // icon and subtitle.
            hits.forEach { e ->
                MoreMenuItem(e.title, e.where, Icons.Default.Search, GaldavioColors.iconTile,
                    GaldavioColors.primaryBlue, onClick = e.open)
            }
            return@Column
        }

        // A role with no back-office screens gets the way to hand over to someone who has.
        if (!PosPermissions.hasAnyBackOfficeAccess(role)) LockedBackOfficeSection(onSwitchCashier)
        // Tapping a group opens it through `onGroup`, not `onOpen`, so the hub stays on screen and
        // lists that group's rows.
        groups.forEach { g ->
            MoreMenuItem(g.id.title, g.id.hint, g.id.icon, GaldavioColors.iconTile, GaldavioColors.primaryBlue,
                badge = g.badge, onClick = { onGroup(g.id) })
        }
        HelpMenuItemSection(onOpen)
        HorizontalDivider(color = GaldavioColors.borderSubtle)
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(18.dp))
            Text("Sign out", Modifier.padding(start = 8.dp))
        }
    }
}

/** One tappable row of the More hub: an icon on a tinted tile, title, subtitle and a badge. */
@Composable
fun MoreMenuItem(
    title: String,
    subtitle: String,
    icon: ImageVector,
    tileColor: Color,
    iconTint: Color,
    badge: String? = null,
    badgeColor: Color = GaldavioColors.primaryBlue,
    onClick: () -> Unit,
) {
    // `clickable` comes before `padding`, so the padded area around the content also takes the
    // tap.
    Row(
        Modifier.fillMaxWidth().background(GaldavioColors.surface, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).background(tileColor, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(22.dp), tint = iconTint)
        }
        // Weight 1 gives the text all width left over, keeping the badge and chevron pinned at the
        // right edge.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = GaldavioColors.textPrimary)
            Text(subtitle, fontSize = 12.sp, color = GaldavioColors.textSecondary, maxLines = 2)
        }
        if (badge != null) {
            // The badge tint is its own colour at 12% alpha behind text in the full colour.
            Text(badge, Modifier.background(badgeColor.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp), color = badgeColor, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = GaldavioColors.textTertiary)
    }
}
