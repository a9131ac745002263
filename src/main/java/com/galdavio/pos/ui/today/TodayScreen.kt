/*
 * Drives the Today tab: small mapping functions send each attention drill and quick action to a
 * More screen, and actionAllowed reuses the More permission guard to decide which actions a role
 * may use. The chosen quick actions are stored per device in shared preferences as comma-joined
 * enum names. TodayScreen loads its figures once through ApiClient into remembered state, builds
 * each section as a composable lambda and hands them, with the shared action, editing and
 * more-open states, to TodayLeftPaneContent. At 840dp or wider the attention, money, chart and
 * month sections also fill a second scrolling column.
 */
package com.galdavio.pos.ui.today

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BankOverviewDto
import com.galdavio.pos.data.remote.SetupChecklistDto
import com.galdavio.pos.data.remote.TodayDto
import com.galdavio.pos.data.remote.TodaySales
import com.galdavio.pos.guardMoreScreenPermission
import com.galdavio.pos.ui.components.BarChartDays
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.RankedBars
import com.galdavio.pos.ui.components.SectionHeader
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.more.MoreSubScreen
import com.galdavio.pos.ui.staff.CheckInButton
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.PosPermissions
import com.galdavio.pos.util.formatIndianCurrency
import kotlin.math.roundToInt

/** The More screen each Today drill opens. */
fun placeScreen(place: TodayPlace): MoreSubScreen = when (place) {
    // The when has no else branch, so each TodayPlace needs its own branch here before the code
    // compiles.
    TodayPlace.REORDER -> MoreSubScreen.INVENTORY
    TodayPlace.EXPIRY -> MoreSubScreen.PHARMACY
    // Customers and suppliers both land on the same party khata screen; the place only chooses the
    // screen, not a filter.
    TodayPlace.CUSTOMERS, TodayPlace.SUPPLIERS -> MoreSubScreen.PARTY_KHATA
    TodayPlace.ONLINE_ORDERS -> MoreSubScreen.ONLINE_ORDERS
    TodayPlace.SHIFTS -> MoreSubScreen.COUNTERS
    TodayPlace.STAFF -> MoreSubScreen.STAFF
    TodayPlace.CHEQUES -> MoreSubScreen.CHEQUES
    TodayPlace.SHORTAGES -> MoreSubScreen.SHORTAGES
    TodayPlace.FIELD_SHOPS -> MoreSubScreen.FIELD_SHOPS
    TodayPlace.FIELD_CASH -> MoreSubScreen.FIELD_SALESMEN
}

/** The More screen a quick action opens; null for the actions the shell runs itself. */
fun actionScreen(action: TodayAction): MoreSubScreen? = when (action) {
    // The when is exhaustive over TodayAction with no else, so a new action must be mapped here or
    // listed in the null branch.
    TodayAction.RECEIVE_PAYMENT -> MoreSubScreen.PARTY_KHATA
    TodayAction.PURCHASE -> MoreSubScreen.PURCHASE_INWARD
    TodayAction.ADD_ITEM -> MoreSubScreen.INVENTORY
    TodayAction.EXPENSE -> MoreSubScreen.EXPENSES
    TodayAction.NEW_ENTRY -> MoreSubScreen.ACCOUNTS
    TodayAction.STOCK_COUNT -> MoreSubScreen.STOCK_AUDIT
    TodayAction.ONLINE_ORDERS -> MoreSubScreen.ONLINE_ORDERS
    TodayAction.STAFF -> MoreSubScreen.STAFF
    TodayAction.REPORTS -> MoreSubScreen.MORE_REPORTS
    // These three have no More screen; TodayScreen's onAction runs them through the shell
    // callbacks instead.
    TodayAction.NEW_BILL, TodayAction.CREATE_MASTER, TodayAction.CLOSE_SHIFT -> null
}

/** Whether [role] may run [action]: the screen it opens passes the More permission check. */
fun actionAllowed(role: String, action: TodayAction): Boolean {
    // CREATE_MASTER has no screen to guard, so it is checked directly: any role that can reach
    // inventory or accounts may use it.
    if (action == TodayAction.CREATE_MASTER) {
        return PosPermissions.canAccessInventory(role) || PosPermissions.canAccessAccounts(role)
    }
    // The screen goes into a state holder because guardMoreScreenPermission works on a
    // MutableState; the elvis return means NEW_BILL and CLOSE_SHIFT, which have no screen, are
    // always allowed.
    val screen = mutableStateOf<MoreSubScreen?>(actionScreen(action) ?: return true)
    guardMoreScreenPermission(role, screen)
    // The action counts as allowed only if the guard leaves the value non-null.
    return screen.value != null
}

/**
 * Preferences file shared by savedActions and saveActions; the list lives under the key "actions".
 */
private const val PREFS = "galdavio_today"

/** The quick actions this device shows, in order; the default set until edited. */
fun savedActions(context: Context): List<TodayAction> =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("actions", null)
        ?.split(",")?.mapNotNull { n -> TodayAction.entries.firstOrNull { it.name == n } }
        ?: TodayAction.DEFAULT

/**
 * Writes the enum names joined by commas, and apply() writes in the background. On reading, names
 * that no longer match an entry are dropped, so renaming an entry silently removes it from saved
 * lists. A saved empty list reads back as empty, not as the default, because the key is then
 * present.
 */
fun saveActions(context: Context, actions: List<TodayAction>) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("actions", actions.joinToString(",") { it.name }).apply()

/** "1 bill", "3 bills". */
internal fun bills(n: Int): String = if (n == 1) "1 bill" else "$n bills"

/** Today's sales against yesterday's, e.g. "12% more than yesterday"; null without sales
 *  yesterday. */
internal fun salesChange(sales: TodaySales): String? {
    // A yesterday of zero or less gives no comparison, which also avoids dividing by zero.
    if (sales.yesterday <= 0.0) return null
    // Example: today 1120 and yesterday 1000 give 12, "12% more than yesterday"; today 950 gives
    // -5, "5% less". A change under half a percent rounds to 0 and reads "same as yesterday".
    val pct = ((sales.today - sales.yesterday) / sales.yesterday * 100).roundToInt()
    return when {
        pct > 0 -> "$pct% more than yesterday"
        pct < 0 -> "${-pct}% less than yesterday"
        else -> "same as yesterday"
    }
}

/** The work queue: one row for each kind of thing waiting, most pressing first. */
internal fun attentionRows(d: TodayDto): List<Attention> = buildList {
    // Rows are added in this fixed order, and that order is the priority the list shows, with open
    // shifts and shortages first.
    val a = d.attention
    // Open shifts come first and in red, since their cash stays uncounted until they close.
    if (a.shiftsLeftOpen > 0) add(Attention(Icons.Default.LockClock, GaldavioColors.dangerRed,
        "${a.shiftsLeftOpen} shifts left open", "Close them so the cash is counted", TodayPlace.SHIFTS))
    // The shortages block may be absent; a null count counts as zero and a null total shows as
    // zero.
    a.shortagesToSettle?.takeIf { (it.count ?: 0) > 0 }?.let {
        add(Attention(Icons.Default.Warning, GaldavioColors.dangerRed, "${it.count} cash shortages to settle",
            formatIndianCurrency(it.total ?: 0.0), TodayPlace.SHORTAGES))
    }
    if (a.onlineOrdersWaiting > 0) add(Attention(Icons.Default.ShoppingBag, GaldavioColors.primaryBlue,
        "${a.onlineOrdersWaiting} online orders waiting", null, TodayPlace.ONLINE_ORDERS))
    if (a.itemsToReorder > 0) add(Attention(Icons.Default.Inventory2, GaldavioColors.warningAmber,
        "${a.itemsToReorder} items to reorder", "Low or out of stock", TodayPlace.REORDER))
    // One row covers both expiring and expired batches. With 3 expiring and 2 expired, the title
    // is "3 batches expiring soon" and the chip "2 expired"; with 0 expiring and 2 expired, the
    // title is "2 batches expired" and the chip still shows.
    if (a.batchesExpiring > 0 || a.batchesExpired > 0) add(Attention(Icons.Default.HourglassBottom,
        GaldavioColors.warningAmber,
        if (a.batchesExpiring > 0) "${a.batchesExpiring} batches expiring soon" else "${a.batchesExpired} batches expired",
        null, TodayPlace.EXPIRY,
        chip = if (a.batchesExpired > 0) "${a.batchesExpired} expired" to StatusTone.Warn else null))
    if (a.chequesDue > 0) add(Attention(Icons.Default.Payments, GaldavioColors.primaryBlue,
        "${a.chequesDue} cheques due", null, TodayPlace.CHEQUES))
    // Amounts of 0.004 or less count as zero, so floating-point leftovers never raise a row.
    if (d.customersOwe.overdue > 0.004) add(Attention(Icons.Default.People, GaldavioColors.warningAmber,
        "${formatIndianCurrency(d.customersOwe.overdue)} overdue from customers",
        "${d.customersOwe.overdueParties} customers", TodayPlace.CUSTOMERS))
    if (d.suppliersOwed.dueThisWeek > 0) add(Attention(Icons.Default.People, GaldavioColors.primaryBlue,
        "${d.suppliersOwed.dueThisWeek} supplier payments due this week", null, TodayPlace.SUPPLIERS))
    // The field-sales figures are nullable and count as zero when missing.
    if ((a.shopsToApprove ?: 0) > 0) add(Attention(Icons.Default.Storefront, GaldavioColors.primaryBlue,
        "${a.shopsToApprove} new shops to approve", null, TodayPlace.FIELD_SHOPS))
    // Same 0.004 threshold as the customer overdue row, applied after treating a missing amount as
    // zero.
    if ((a.cashWithSalesmen ?: 0.0) > 0.004) add(Attention(Icons.Default.AccountBalanceWallet,
        GaldavioColors.primaryBlue, "${formatIndianCurrency(a.cashWithSalesmen ?: 0.0)} with salesmen", null,
        TodayPlace.FIELD_CASH))
}

/**
 * The Today tab: sales and money at a glance, what needs doing, the first-run checklist and
 * the quick actions. Drills open the matching More screen through [onOpenScreen]; [onSell],
 * [onCloseShift] and [onCreateMaster] run the actions the shell handles itself.
 */
@Composable
fun TodayScreen(
    role: String,
    onOpenScreen: (MoreSubScreen) -> Unit,
    onSell: () -> Unit,
    onCloseShift: () -> Unit,
    onCreateMaster: () -> Unit,
    onlineShopOn: Boolean = false,
) {
    val context = LocalContext.current
    // Each state starts empty and is filled only by the effect below; sections that read them stay
    // hidden until then.
    val today = remember { mutableStateOf<TodayDto?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val booksState = remember { mutableStateOf<AccountsSummaryDto?>(null) }
    val banksState = remember { mutableStateOf<List<BankOverviewDto>>(emptyList()) }
    // Checklist and unread are read only here, so plain delegates suffice; the MutableState
    // holders are passed down so other composables can read and write them.
    var checklist by remember { mutableStateOf<SetupChecklistDto?>(null) }
    var unread by remember { mutableIntStateOf(0) }
    // Read from preferences on first composition only; later edits update this state and the
    // preferences together.
    val actionsState = remember { mutableStateOf(savedActions(context)) }
    val editingState = remember { mutableStateOf(false) }
    val moreOpenState = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the screen stays composed and does not reload if role
    // changes. The calls run one after another, so a slow today call delays every later call.
    LaunchedEffect(Unit) {
        val api = ApiClient.service
        try {
            val r = api.getToday()
            // A non-success response leaves today null and shows the HTTP code in the error line.
            if (r.isSuccessful) today.value = r.body() else errorState.value = "Couldn't load today (${r.code()})."
        } catch (_: Exception) {
            // Any exception is caught without returning, so the books, checklist and alert calls
            // below still run.
            errorState.value = "No connection. Today's figures will show once the server is reached."
        }
        // The books figures are for roles that may see the accounts.
        if (PosPermissions.canAccessAccounts(role)) {
            // Failures here become null or an empty list, so the money and month sections simply
            // do not render.
            booksState.value = runCatching { api.getAccountsSummary().body() }.getOrNull()
            banksState.value = runCatching { api.getBankOverview().body() }.getOrNull().orEmpty()
        }
        // A failed checklist call hides the checklist; a failed alerts call leaves the badge count
        // at zero, which hides the badge.
        checklist = runCatching { api.getSetupChecklist().body() }.getOrNull()
        unread = runCatching { api.getAlerts().body()?.unread }.getOrNull() ?: 0
    }

    val onOpen: (TodayPlace) -> Unit = { onOpenScreen(placeScreen(it)) }
    val allowed: (TodayAction) -> Boolean = { actionAllowed(role, it) }
    // The else branch covers only actions with a screen, since just the three handled above map to
    // null.
    val onAction: (TodayAction) -> Unit = { a ->
        when (a) {
            TodayAction.NEW_BILL -> onSell()
            TodayAction.CLOSE_SHIFT -> onCloseShift()
            TodayAction.CREATE_MASTER -> onCreateMaster()
            else -> actionScreen(a)?.let(onOpenScreen)
        }
    }

    // Defined once and reused by both layouts, so the wide and narrow views show the same rows.
    val attentionSection: @Composable ColumnScope.(TodayDto) -> Unit = { d ->
        val rows = attentionRows(d)
        SectionHeader("Needs you")
        if (rows.isEmpty()) {
            Text("Nothing needs you right now.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        } else {
            Card {
                // The divider is dropped after the last row so the card edge is not doubled.
                rows.forEachIndexed { i, a ->
                    ListRow(
                        title = a.title, meta = a.detail.orEmpty(), amount = null,
                        onClick = { onOpen(a.place) }, chip = a.chip, showDivider = i < rows.size - 1,
                        leading = { Icon(a.icon, null, Modifier.size(22.dp), tint = a.tint) },
                    )
                }
            }
        }
        if (PosPermissions.canAccessStaff(role) && d.staff.total > 0) StaffLinkPanel(d, onOpen)
        if (PosPermissions.canRunBusiness(role) && !onlineShopOn) {
            // Offered only while the online shop is off and the role can run the business.
            ShopLinkPanel { onOpenScreen(MoreSubScreen.ONLINE_SHOP) }
        }
    }
    // Shows only when the server sends show as true and at least one step; a null show hides it
    // too.
    val checklistSection: @Composable () -> Unit = {
        checklist?.takeIf { it.show == true && !it.steps.isNullOrEmpty() }?.let { c ->
            Card {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Finish setting up", fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = GaldavioColors.textPrimary)
                    // The steps-left line is skipped when the server sends no count.
                    c.left?.let { Text("$it steps left", fontSize = 12.sp, color = GaldavioColors.textSecondary) }
                    c.steps.orEmpty().forEach { s ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                if (s.done == true) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                                null, Modifier.size(18.dp),
                                tint = if (s.done == true) GaldavioColors.successGreen else GaldavioColors.textTertiary,
                            )
                            Text(s.label.orEmpty(), Modifier.padding(start = 8.dp), fontSize = 14.sp,
                                color = if (s.done == true) GaldavioColors.textSecondary else GaldavioColors.textPrimary)
                        }
                    }
                }
            }
        }
    }
    val moneySection: @Composable () -> Unit = {
        booksState.value?.let { b ->
            Column {
                SectionHeader("Money")
                // The bank list goes in as the state holder, so the body reads the latest value.
                Card { Column(Modifier.padding(horizontal = 14.dp)) { MoneySectionBody(b, banksState) } }
            }
        }
    }
    // The whole section waits for today to load, and each chart hides when its list is empty.
    val chartsSection: @Composable () -> Unit = {
        today.value?.charts?.let { c ->
            Column {
                if (c.days.isNotEmpty()) {
                    SectionHeader("Sales by day")
                    BarChartDays(c.days)
                }
                if (c.pay.isNotEmpty()) {
                    SectionHeader("How customers paid")
                    RankedBars(c.pay)
                }
            }
        }
    }
    val monthSection: @Composable () -> Unit = {
        booksState.value?.let { b ->
            Column {
                SectionHeader("This month")
                // hideZero is false so a month with no purchases or expenses still shows those
                // lines at zero.
                FigureList(
                    listOf(
                        FigureRow("Sales", b.monthSales),
                        FigureRow("Purchases", b.monthPurchases),
                        FigureRow("Expenses", b.monthExpenses),
                    ),
                    hideZero = false,
                )
            }
        }
    }

    // Screens 840dp wide or more get two columns; narrower ones get one scrolling column.
    val wideToday = LocalConfiguration.current.screenWidthDp >= 840
    Column(Modifier.fillMaxSize().background(GaldavioColors.background)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Today", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
                // The date line appears only once today's figures arrive.
                today.value?.let { Text(it.date, fontSize = 12.sp, color = GaldavioColors.textSecondary) }
            }
            CheckInButton()
            IconButton(onClick = { onOpenScreen(MoreSubScreen.ALERTS) }) {
                // The badge appears only when there is at least one unread alert.
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                    Icon(Icons.Default.Notifications, contentDescription = "Alerts")
                }
            }
        }
        ErrorLine(errorState.value)
        // The left pane gets every section lambda plus the wide flag; in wide mode the right
        // column below renders attention, money, charts and month itself.
        val left: @Composable ColumnScope.() -> Unit = {
            TodayLeftPaneContent(
                today.value, wideToday, attentionSection, checklistSection, allowed,
                moneySection, chartsSection, monthSection, errorState, onOpen, booksState,
                actionsState, editingState, onAction, moreOpenState,
            )
        }
        // Each column has its own scroll state, so the two sides scroll independently.
        if (wideToday) {
            Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp), content = left)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Attention needs today's figures, so it waits until they load.
                    today.value?.let { attentionSection(it) }
                    moneySection()
                    chartsSection()
                    monthSection()
                }
            }
        } else {
            // Padding comes after verticalScroll, so it is part of the scrolled content rather
            // than a fixed frame.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp), content = left)
        }
    }

    // The dialog shows while editingState is true and closes on dismiss or save.
    if (editingState.value) {
        EditActionsDialog(
            current = actionsState.value,
            allowed = allowed,
            onDismiss = { editingState.value = false },
            onSave = { picked ->
                actionsState.value = picked
                saveActions(context, picked)
                editingState.value = false
            },
        )
    }
}

/** Picks which quick actions show; the order stays the tiles' own. */
@Composable
private fun EditActionsDialog(
    current: List<TodayAction>,
    allowed: (TodayAction) -> Boolean,
    onDismiss: () -> Unit,
    onSave: (List<TodayAction>) -> Unit,
) {
    // Kept as a set seeded from the current list once; order is rebuilt on save.
    var picked by remember { mutableStateOf(current.toSet()) }
    GaldavioDialog(title = "Quick actions", onDismiss = onDismiss, subtitle = "Tick the tiles to show on Today.") {
        // Only actions the role is allowed appear as rows to tick.
        TodayAction.entries.filter(allowed).forEach { a ->
            Row(
                Modifier.fillMaxWidth().clickable { picked = if (a in picked) picked - a else picked + a },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = a in picked, onCheckedChange = { picked = if (it) picked + a else picked - a })
                Icon(a.icon, null, Modifier.size(20.dp), tint = GaldavioColors.primaryBlue)
                Text(a.label, Modifier.padding(start = 10.dp), fontSize = 14.sp)
            }
        }
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = "Save",
            onConfirm = { onSave(TodayAction.entries.filter { it in picked }) },
        )
    }
}

/** The quick-action tiles; empty cells fill the last row so every tile stays one column wide. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.TodayLeftPaneActions(
    shown: List<TodayAction>,
    columns: Int,
    onAction: (TodayAction) -> Unit,
) {
    // Each tile takes weight 1f, so the tiles in a row share its width equally.
    shown.forEach { a ->
        Surface(
            onClick = { onAction(a) },
            modifier = Modifier.weight(1f).heightIn(min = 76.dp),
            shape = RoundedCornerShape(12.dp),
            color = GaldavioColors.surface,
            border = BorderStroke(1.dp, GaldavioColors.border),
        ) {
            Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(a.icon, null, Modifier.size(24.dp), tint = GaldavioColors.primaryBlue)
                Text(a.label, fontSize = 12.sp, textAlign = TextAlign.Center, color = GaldavioColors.textPrimary,
                    maxLines = 2)
            }
        }
    }
    // With 4 columns and 6 tiles, 6 % 4 is 2 and (4 - 2) % 4 gives 2 spacers; with 8 tiles the
    // outer modulo turns 4 into 0, so a full last row gets none. columns must be above zero.
    repeat((columns - shown.size % columns) % columns) { Spacer(Modifier.weight(1f)) }
}

/** Label of the toggle that opens the money, charts and month sections. */
@Composable
internal fun TodayLeftPaneMoreToggle(moreOpenState: MutableState<Boolean>) {
    // Only the label, which flips with the shared state; the tap that toggles it is handled by
    // whatever wraps this text.
    Text(if (moreOpenState.value) "Show less" else "Money, charts and this month", fontSize = 13.sp,
        fontWeight = FontWeight.Medium)
}

/** One label and amount line of the money panel. */
@Composable
internal fun MoneyRow(label: String, value: Double, bold: Boolean) {
    // bold sets the weight of both the label and the amount, so total lines stand out as a whole.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)
        MoneyText(value, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** A tappable row that leads to another screen: tinted icon, title, detail and a chevron. */
@Composable
internal fun ColumnScope.LinkRow(
    icon: ImageVector,
    accent: Color,
    title: String,
    detail: String,
    onClick: () -> Unit,
) {
    Card {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The icon sits on a circle of its own accent colour at 12% alpha.
            Box(Modifier.size(36.dp).background(accent.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(20.dp), tint = accent)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = GaldavioColors.textPrimary)
                Text(detail, fontSize = 12.sp, color = GaldavioColors.textSecondary)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = GaldavioColors.textTertiary)
        }
    }
}

/**
 * Bordered rounded surface behind every card on this screen; the inner Column gives content its
 * ColumnScope.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) { Column(content = content) }
}
