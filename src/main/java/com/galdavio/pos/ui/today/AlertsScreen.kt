/*
 * Fetches the alert list once when the screen opens, shows it, and lets the user mark one alert or
 * all of them read, or jump to the module an alert's kind maps to through alertPlace. Three
 * remembered states drive the screen: the list, where null means not loaded yet, an error message,
 * and a busy flag for the header. Every change to the unread count goes to the caller through
 * onChanged. After the load, that count comes from the server; after a read action, it is computed
 * on this screen.
 */
package com.galdavio.pos.ui.today

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.AlertDto
import com.galdavio.pos.data.remote.AlertListDto
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.theme.GaldavioColors

import java.time.Duration
import java.time.OffsetDateTime

import kotlinx.coroutines.launch

/** Where an alert of the given kind leads: the matching module, or null for
 *  unknown kinds. */
fun alertPlace(kind: String?): TodayPlace? =
    when (kind) {
        "stock" -> TodayPlace.REORDER
        "expiry" -> TodayPlace.EXPIRY
        "cheque" -> TodayPlace.CHEQUES
        "dues" -> TodayPlace.CUSTOMERS
        "staff" -> TodayPlace.STAFF
        "order" -> TodayPlace.ONLINE_ORDERS
        else -> null
    }

/**
 * Turns an ISO-8601 offset timestamp into a coarse relative label, or returns an empty string if
 * it can't be parsed.
 */
private fun ago(iso: String): String {
    val at = runCatching { OffsetDateTime.parse(iso) }.getOrNull() ?: return ""
    // Timestamps later than now give negative minutes, which are clamped to 0 and so read "just
    // now".
    val m = Duration.between(at, OffsetDateTime.now()).toMinutes().coerceAtLeast(0)
    return when {
        m < 1 -> "just now"
        m < 60 -> "$m min ago"
        // Integer division rounds down: 150 minutes gives "2 h ago" and 3000 minutes gives "2 d
        // ago".
        m < 1440 -> "${m / 60} h ago"
        else -> "${m / 1440} d ago"
    }
}

// Today → Alerts. Read-and-acknowledge only: nothing here edits data, each
// alert opens the module that can act on it.
@Composable
fun AlertsScreen(
    onBack: () -> Unit,
    onOpen: (TodayPlace) -> Unit,
    onChanged: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet, which is distinct from an empty list; the body below
    // shows different content for each.
    val alerts = remember { mutableStateOf<List<AlertDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // A missing body or list counts as no alerts.
    fun apply(list: AlertListDto?) {
        alerts.value = list?.results ?: emptyList()
        // The unread count is the server's own figure, not a count of the list; a missing count is
        // reported as 0.
        onChanged(list?.unread ?: 0)
    }

    // If a load fails, the previous list is kept and only the error message is set; a successful
    // load clears any old error.
    suspend fun load() {
        busy.value = true
        try {
            val res = ApiClient.service.getAlerts()
            if (res.isSuccessful) {
                apply(res.body())
                error.value = null
            } else error.value = "Couldn't load alerts (${res.code()})."
        } catch (e: Exception) {
            error.value = "No connection. Try again."
        }
        // This runs after both the success and the failure paths, so the header's busy indicator
        // always stops.
        busy.value = false
    }

    // The Unit key runs the load once per entry into composition; nothing on this screen reloads
    // later.
    LaunchedEffect(Unit) {
        load()
    }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Alerts", onBack, busy.value) {
            // A null read flag counts as unread, and a list that hasn't loaded yet counts as
            // having no unread alerts, so the button stays hidden until data arrives.
            val hasUnread = alerts.value?.any { it.read != true } == true
            if (hasUnread) {
                TextButton(onClick = {
                    scope.launch {
                        // Errors are swallowed here. The local list and the count change only
                        // after the server confirms, so a failed request leaves the button
                        // visible.
                        runCatching {
                            if (ApiClient.service.readAllAlerts().isSuccessful) {
                                alerts.value = alerts.value?.map { it.copy(read = true) }
                                onChanged(0)
                            }
                        }
                    }
                }) { Text("Mark all read", fontWeight = FontWeight.SemiBold) }
            }
        }

        ErrorLine(error.value)
        val list = alerts.value
        if (list == null) {
            // Skeleton rows show only while the first load is still pending; if it failed, the
            // error line above is the only content.
            if (error.value == null) LoadingRows(4, Modifier.pageInsets())
        } else if (list.isEmpty()) {
            EmptyHint(
                "Nothing needs you right now",
                "Low stock, expiring items, cheque dates, new online orders and overdue payments show up here.",
            )
        } else {
            LazyColumn(Modifier.fillMaxSize().pageInsets(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row's key is the alert id, or the title when the id is null, or an empty
                // string when both are null.
                items(
                    list,
                    key = { it.id ?: it.title ?: "" }
                ) { a ->
                    val place = alertPlace(a.kind)
                    // A tap marks the alert read if it was unread, then opens its place. An alert
                    // with an unknown kind is still marked read, but the tap opens nothing.
                    Surface(
                        color = GaldavioColors.surface,
                        shape = RoundedCornerShape(14.dp),
                        onClick = {
                            // Acknowledge first (fire-and-forget), then go.
                            if (a.read != true) {
                                // The remaining count is taken before the local update, so 3
                                // unread alerts report 2; if the list is null, the fallback of 1
                                // gives 0.
                                val left = maxOf(0, (alerts.value?.count { it.read != true } ?: 1) - 1)
                                scope.launch {
                                    runCatching {
                                        if (ApiClient.service.readAlert(
                                                a.id.orEmpty()
                                            ).isSuccessful
                                        ) {
                                            // The caller hears the new count only after the server
                                            // confirms. A failed request leaves the caller's count
                                            // unchanged, even though the row below already shows
                                            // as read.
                                            onChanged(left)
                                        }
                                    }
                                }
                                // This local update does not wait for the request, so the dot
                                // clears at once. It maps over the list captured in this
                                // composition.
                                alerts.value = list.map { x ->
                                    if (x.id == a.id) x.copy(read = true) else x
                                }
                            }
                            place?.let(onOpen)
                        }
                    ) {
                        // For read alerts, the unread dot takes the card's own surface colour, so
                        // it keeps its space but can't be seen.
                        Row(
                            Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Unread dot.
                            Box(
                                Modifier.size(8.dp).background(
                                    if (a.read == true) GaldavioColors.surface else GaldavioColors.accent,
                                    CircleShape
                                )
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    a.title.orEmpty(), fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                                    color = GaldavioColors.text
                                )
                                Text(
                                    a.body.orEmpty(), fontSize = 13.sp, color = GaldavioColors.textSecondary,
                                    maxLines = 3
                                )
                                // A missing timestamp becomes an empty string, which fails to
                                // parse, so the line shows no text.
                                Text(
                                    ago(a.createdAt.orEmpty()), fontSize = 11.sp,
                                    color = GaldavioColors.textTertiary
                                )
                            }
                            // The chevron appears only when the alert's kind maps to a place,
                            // which marks the rows where a tap navigates.
                            if (place != null) {
                                Text("›", fontSize = 26.sp, color = GaldavioColors.textSecondary,
                                    modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
