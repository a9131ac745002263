package com.galdavio.pos.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** Bottom padding a list leaves so its last row can scroll clear of a [FabBox] button. */
val FAB_CLEARANCE = 88.dp

/** Side padding of a page's content. */
fun Modifier.pageInsets(): Modifier = padding(horizontal = 16.dp)

@JvmName("pageInsetsOf")
fun pageInsets(modifier: Modifier): Modifier = modifier.pageInsets()

/** Tablets and wide windows (600dp and up) lay panes side by side. */
@Composable
fun isWideScreen(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/** Heights of the status bar and of the navigation bar. */
@Composable
fun systemBarHeights(): Pair<Dp, Dp> =
    WindowInsets.statusBars.asPaddingValues().calculateTopPadding() to
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/**
 * The top bar of a full-screen page: back arrow, title with an optional line under it, a spinner
 * while [loading], and the [actions] on the right. The other parameters are the names some
 * screens use for the same things.
 */
@Composable
fun ScreenHeader(
    title: String,
    onBack: () -> Unit,
    loading: Boolean = false,
    subtitle: String? = null,
    showBack: Boolean = true,
    syncing: Boolean = false,
    busy: Boolean = false,
    working: Boolean = false,
    refreshing: Boolean = false,
    sub: String? = null,
    branchSub: String? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().background(GaldavioColors.surface)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showBack) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = GaldavioColors.textPrimary)
            }
            Column(Modifier.weight(1f).padding(start = if (showBack) 0.dp else 12.dp)) {
                Text(title, color = GaldavioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                (subtitle ?: sub ?: branchSub)?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (loading || syncing || busy || working || refreshing) {
                CircularProgressIndicator(Modifier.padding(horizontal = 8.dp).size(18.dp), strokeWidth = 2.dp)
            }
            (actions ?: action ?: trailing)?.invoke(this)
        }
        HorizontalDivider(color = GaldavioColors.borderSubtle)
    }
}

/** Tabs under a page header; [onTab] is another name for [onSelect]. */
@Composable
fun ScreenTabs(
    names: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    onTab: ((Int) -> Unit)? = null,
    onSelect: (Int) -> Unit = {},
) {
    TabRow(selectedTabIndex = selected, modifier = modifier, containerColor = GaldavioColors.surface, contentColor = GaldavioColors.primaryBlue) {
        names.forEachIndexed { i, n ->
            Tab(selected = i == selected, onClick = { (onTab ?: onSelect)(i) }, text = { Text(n, maxLines = 1) })
        }
    }
}

@Composable
fun SegmentedTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) =
    ScreenTabs(labels, selected, modifier, onSelect = onSelect)

/** A bordered card that stacks its content. */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier.fillMaxWidth().background(GaldavioColors.surface, shape).border(1.dp, GaldavioColors.border, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A [Panel] with a title on top. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) = Panel {
    Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    content()
}

/** Small heading over a group of fields or rows. */
@Composable
fun SectionLabel(text: String) {
    Text(text, color = GaldavioColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 6.dp))
}

/** A [Panel] row: title, a line under it and an optional text on the right. */
@Composable
fun CardRow(title: String, subtitle: String, trailing: String?) = Panel {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (subtitle.isNotBlank()) Text(subtitle, color = GaldavioColors.textSecondary, fontSize = 12.sp)
        }
        trailing?.let { Text(it, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** The page [content] with a floating "+ [fab]" button at its bottom right. */
@Composable
fun FabBox(
    fab: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.fillMaxSize()) {
        content()
        if (visible) ExtendedFloatingActionButton(
            onClick = onClick,
            containerColor = GaldavioColors.primaryBlue,
            contentColor = GaldavioColors.palette.onAccent,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) { Icon(Icons.Default.Add, contentDescription = null); Text(fab, Modifier.padding(start = 12.dp)) }
    }
}
