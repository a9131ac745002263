/*
 * Builds the counters review screen from the view model's UI state, collected with lifecycle
 * awareness. Screen-local choices such as the tab, search row, command query and machine or
 * counter filters are kept in remembered state and passed down to the tab contents along with
 * setter lambdas. Each dialog appears while its target variable is non-null, and confirming or
 * dismissing it sets that variable back to null after calling view model actions such as cash
 * drop, close counter, charge or Z report print. The header, the feedback banners and the tab row
 * sit above the content, and a spinner replaces the content while `isLoading` is true.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.ui.theme.GaldavioGreen
import com.galdavio.pos.ui.theme.GaldavioNavy
import com.galdavio.pos.ui.theme.GaldavioRed
import com.galdavio.pos.ui.theme.GaldavioYellow

/**
 * The state below lives in `remember`, so it survives recomposition but resets when the screen
 * leaves composition. Tab contents never own this state: they report changes through the `onSet*`
 * callbacks, which write back here.
 */
@Composable
fun CountersReviewScreen(
    viewModel: CountersReviewViewModel,
    onNavigateBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // Collection pauses while the lifecycle is below STARTED. Each new `uiState` value recomposes
    // the whole screen, dialogs included.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Selects the `when(tab)` branch at the bottom. Values 0 to 4 have content, and any other
    // value renders nothing below the tab row.
    var tab               by remember { mutableIntStateOf(0) }
    // While this is non-null, the third "Aktywne" tab and a filter chip are shown. Tapping the
    // chip sets it back to null.
    var statFilter        by remember { mutableStateOf<String?>(null) }
    // < 0 = no search; >= 0 = row index
    var searchRowIdx      by remember { mutableStateOf(-1) }
    // Shared by tabs 0 to 2, so text typed in the command bar is still there after switching
    // between them.
    var cmdQuery          by remember { mutableStateOf("") }
    // The machine and counter filters are also shared across tabs 0 to 2. A null value is passed
    // as-is to each tab content.
    var filterMachine     by remember { mutableStateOf<String?>(null) }
    var filterCounter     by remember { mutableStateOf<String?>(null) }
    var shortCount        by remember { mutableIntStateOf(0) }
    var expandedId        by remember { mutableStateOf<String?>(null) }
    // The shift chosen for a cash drop. A non-null value opens `CashDropDialog`.
    var cashDropFor       by remember { mutableStateOf<ReviewShiftDto?>(null) }
    // `zReport` and `reprint` both open `ZReportPreviewDialog`. Only the `zReport` path calls
    // `viewModel.load()` after print or dismiss, and `reprint` just closes.
    var zReport           by remember { mutableStateOf<ZReportResponse?>(null) }
    var reprint           by remember { mutableStateOf<ZReportResponse?>(null) }
    var closeFor          by remember { mutableStateOf<ReviewShiftDto?>(null) }
    // The shift targeted by `ChargeCounterDialog`. Every tab's `onShowCpDialog` sets it.
    var chargeFor         by remember { mutableStateOf<ReviewShiftDto?>(null) }
    // One interaction source and one focus requester are passed to whichever tab is shown, so the
    // focus effect always targets the current tab's command bar.
    val commandInteraction = remember { MutableInteractionSource() }
    // `runCatching` absorbs the exception `requestFocus` throws when no node has attached this
    // requester yet. That happens, for example, while the spinner replaces the tab content during
    // loading.
    val focusRequester     = remember { FocusRequester() }

    // Auto-focus the command bar whenever the tab changes or a search is toggled
    LaunchedEffect(searchRowIdx, tab) { runCatching { focusRequester.requestFocus() } }

    // In `onConfirm`, `doCashDrop` runs before `cashDropFor` is cleared. The `!!` therefore reads
    // a non-null value, and reversing the order would throw.
    if (cashDropFor != null) {
        CashDropDialog(
            shift          = cashDropFor!!,
            operatorId     = uiState.operatorId,
            isLoading      = uiState.isLoading,
            onConfirm      = { amt -> viewModel.doCashDrop(cashDropFor!!, amt); cashDropFor = null },
            onDismiss      = { cashDropFor = null; viewModel.clearMessages() },
            onSuccess      = { cashDropFor = null; viewModel.load() },
        )
    }
    // The report is captured by `let`, so the dialog keeps its value even though the lambdas clear
    // `zReport`.
    zReport?.let { report ->
        ZReportPreviewDialog(report=report, title="Raport Z - Zamknięcie",
            onPrint   = { viewModel.printZReport(report); zReport=null; viewModel.load() },
            onDismiss = { zReport=null; viewModel.load() })
    }
    reprint?.let { report ->
        ZReportPreviewDialog(report=report, title="Ponowny wydruk - raport Z",
            onPrint   = { viewModel.printZReport(report); reprint=null },
            onDismiss = { reprint=null })
    }
    // A null `operatorId` becomes "" for this dialog, while `CashDropDialog` receives the nullable
    // value directly.
    closeFor?.let { shift ->
        CloseCounterDialog(dto=shift, operatorId=uiState.operatorId?:"", isLoading=uiState.isLoading,
            onConfirm = { onKey,offKey -> viewModel.closeCounter(shift,onKey,offKey); closeFor=null },
            onDismiss = { closeFor=null; viewModel.clearMessages() })
    }
    // A mode of "CASH_ONLY" sends only the shift and amount to `doCashDrop`, and currency and
    // `voidFa` are dropped. Any other mode calls `chargeOnline` with null as the last argument.
    // Either way the dialog closes right after the call, without waiting for a result.
    chargeFor?.let { shift ->
        ChargeCounterDialog(dto=shift, operatorId=uiState.operatorId?:"", parkCurrency=uiState.parkName,
            isLoading=uiState.isLoading, error=uiState.error,
            onDismiss = { chargeFor=null; viewModel.clearMessages() },
            onConfirm = { amountStr, currency, chargeMode, voidFa ->
                if(chargeMode=="CASH_ONLY") viewModel.doCashDrop(shift,amountStr)
                else viewModel.chargeOnline(shift,amountStr,currency,chargeMode,voidFa,null)
                chargeFor=null
            })
    }

    // Vertical stack: header, then the success, error and scan banners, then the tab row and the
    // tab content.
    Column(Modifier.fillMaxSize().background(Color(0xFF0A2533))) {
        // Header
        Row(Modifier.fillMaxWidth().background(GaldavioNavy).padding(horizontal=16.dp,vertical=10.dp), verticalAlignment=Alignment.CenterVertically) {
            // Back navigation is delegated unchanged to the caller's `onNavigateBack`.
            IconButton(onClick=onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack,"Powrót",tint=Color.White) }
            Column(Modifier.weight(1f).padding(start=4.dp)) {
                // The operator name is interpolated as-is, so an empty name leaves only the label
                // and separator.
                Text("Liczniki  ·  ${uiState.operatorName}", color=Color.White, fontWeight=FontWeight.Bold, fontSize=17.sp)
                Text(uiState.parkName, color=Color(0xFF7BA8C8), fontSize=12.sp)
            }
            // Command-bar active indicator in header
            if (searchRowIdx >= 0) {
                // Shown only while `searchRowIdx` is 0 or more, to indicate that a row search is
                // active.
                Surface(shape=RoundedCornerShape(4.dp), color=Color(0xFF1A5276)) {
                    Text("⌨ C", color=Color(0xFF5DADE2), fontSize=12.sp, fontWeight=FontWeight.Bold,
                        modifier=Modifier.padding(horizontal=8.dp,vertical=3.dp))
                }
                Spacer(Modifier.width(4.dp))
            }
            // Refresh reruns `viewModel.load()`, the same reload that follows the Z report and
            // cash drop success paths.
            TextButton(onClick={viewModel.load()}) { Text("↻ Odśwież",color=Color(0xFF7BA8C8)) }
            // The pending badge appears only when `pendingTxCount` is above zero. For example, 3
            // renders as "3 oczekuje".
            if (uiState.pendingTxCount>0) Surface(shape=RoundedCornerShape(12.dp),color=Color(0xFFFFB347),modifier=Modifier.padding(start=8.dp)){
                Text("${uiState.pendingTxCount} oczekuje",color=GaldavioNavy,fontSize=11.sp,fontWeight=FontWeight.Bold,modifier=Modifier.padding(horizontal=8.dp,vertical=3.dp))
            }
        }

        // Feedback
        uiState.successMessage?.let { msg ->
            Box(Modifier.fillMaxWidth().background(Color(0xFFE8F5E9)).padding(horizontal=16.dp,vertical=8.dp)){Text("✓ $msg",color=GaldavioGreen,fontSize=13.sp,fontWeight=FontWeight.SemiBold)}
        }
        // Dismissing the error banner calls `clearMessages()`. The success banner above has no
        // button of its own.
        uiState.error?.let { msg ->
            Row(Modifier.fillMaxWidth().background(Color(0xFFFFEBEE)).padding(horizontal=16.dp,vertical=6.dp),verticalAlignment=Alignment.CenterVertically){
                Text("⚠ $msg",color=GaldavioRed,fontSize=12.sp,modifier=Modifier.weight(1f))
                TextButton(onClick={viewModel.clearMessages()}){Text("OK",color=GaldavioRed,fontSize=11.sp)}
            }
        }
        // `scanSuccess` picks the background, the ✓ or ✗ prefix and the text colour. For example,
        // a false value gives a red banner starting with ✗.
        uiState.scanMessage?.let { msg ->
            Row(Modifier.fillMaxWidth().background(if(uiState.scanSuccess)Color(0xFFE8F5E9)else Color(0xFFFFEBEE)).padding(horizontal=16.dp,vertical=8.dp),verticalAlignment=Alignment.CenterVertically){
                Text("${if(uiState.scanSuccess)"✓"else"✗"} $msg",color=if(uiState.scanSuccess)GaldavioGreen else GaldavioRed,fontSize=13.sp,fontWeight=FontWeight.Bold,modifier=Modifier.weight(1f))
                TextButton(onClick={viewModel.clearMessages()}){Text("OK",color=GaldavioRed,fontSize=11.sp)}
            }
        }

        // Tabs
        TabRow(selectedTabIndex=tab, containerColor=Color.White) {
            // The "Liczniki" and "Klucze" tabs both show `activeShiftsCount`, not the size of any
            // list.
            Tab(selected=tab==0, onClick={tab=0},text={Text("Liczniki (${uiState.activeShiftsCount})",fontSize=11.sp)})
            Tab(selected=tab==1, onClick={tab=1},text={Text("Klucze (${uiState.activeShiftsCount})",fontSize=11.sp)})
            // This tab's count comes from `activeShiftsList.size`, the list that tab 2 renders.
            if (statFilter != null) Tab(selected=tab==2, onClick={tab=2},text={Text("Aktywne (${uiState.activeShiftsList.size})",fontSize=11.sp,fontWeight=FontWeight.Bold)})
            // The whole chip is clickable, and tapping it sets `statFilter` back to null.
            if (statFilter!=null) Surface(shape=RoundedCornerShape(4.dp),color=GaldavioYellow.copy(alpha=0.3f),modifier=Modifier.padding(vertical=4.dp,horizontal=4.dp).clickable{statFilter=null}){
                Row(Modifier.padding(horizontal=6.dp,vertical=2.dp),verticalAlignment=Alignment.CenterVertically){
                    // "OPEN" maps to "Liczniki · aktywne" and "LOCKED" maps to "Klucze · aktywne".
                    // Any other value, such as "CLOSED", is shown verbatim. The `!!` holds here
                    // because this code only runs inside the non-null check.
                    val fl=when(statFilter){"OPEN"->"Liczniki · aktywne";"LOCKED"->"Klucze · aktywne";else->statFilter!!}
                    Text("Filtr: $fl",fontSize=9.sp,fontWeight=FontWeight.Bold,color=GaldavioYellow)
                    Spacer(Modifier.width(3.dp));Text("×",fontSize=10.sp,color=Color.Gray)
                }
            }
        }

        when {
            // While loading, the spinner replaces every tab, but dialogs opened above still
            // render.
            uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment= Alignment.Center){CircularProgressIndicator(color=GaldavioGreen)}
            else -> when(tab) {
                // Tabs 0 and 1 receive the same `shifts` list, filters and callbacks.
                // `onClosedFilter` returns a fixed set of five statuses. `onShowCpDialog` opens
                // the charge dialog for its first argument and does not use the second.
                0 -> CountersTabContent(
                    shifts=uiState.shifts, summary=uiState.summary,
                    pendingReview=uiState.pendingReviewList, parkCurrency=uiState.parkName,
                    searchRowIdx=searchRowIdx,
                    onSetSearchRowIdx    ={ searchRowIdx=it },
                    cmdQuery=cmdQuery, onSetCmdQuery={ cmdQuery=it },
                    commandInteraction=commandInteraction, commandFocusRequester=focusRequester,
                    filterMachine=filterMachine, filterCounter=filterCounter,
                    onSetFilterMachine   ={ filterMachine=it },
                    onSetFilterCounter   ={ filterCounter=it },
                    onAssignKey          ={ id,num -> viewModel.startAssignCounter(id,num) },
                    onClosedFilter       ={ setOf("CLOSED","ONLINE_CHARGE","CHARGE_FAILED","ZERO_PAYMENT_RECOVERY","PENDING_REVIEW") },
                    onShowCpDialog       ={ d,c -> chargeFor=d },
                    viewModel=viewModel,
                )
                // Identical inputs to tab 0, except that `pendingReviewList` is not passed.
                1 -> KeysTabContent(
                    shifts=uiState.shifts, summary=uiState.summary, parkCurrency=uiState.parkName,
                    searchRowIdx=searchRowIdx,
                    onSetSearchRowIdx={ searchRowIdx=it },
                    cmdQuery=cmdQuery, onSetCmdQuery={ cmdQuery=it },
                    commandInteraction=commandInteraction, commandFocusRequester=focusRequester,
                    filterMachine=filterMachine, filterCounter=filterCounter,
                    onSetFilterMachine={ filterMachine=it },
                    onSetFilterCounter={ filterCounter=it },
                    onAssignKey={ id,num -> viewModel.startAssignCounter(id,num) },
                    onClosedFilter={ setOf("CLOSED","ONLINE_CHARGE","CHARGE_FAILED","ZERO_PAYMENT_RECOVERY","PENDING_REVIEW") },
                    onShowCpDialog={ d,c -> chargeFor=d },
                    viewModel=viewModel,
                )
                // Uses `activeShiftsList` instead of `shifts`, and `onKeyIn` forwards both
                // arguments to `viewModel.openPayment` in place of `onAssignKey`.
                2 -> ActiveShiftsTabContent(
                    shifts=uiState.activeShiftsList, summary=uiState.summary, parkCurrency=uiState.parkName,
                    searchRowIdx=searchRowIdx,
                    onSetSearchRowIdx={ searchRowIdx=it },
                    cmdQuery=cmdQuery, onSetCmdQuery={ cmdQuery=it },
                    commandInteraction=commandInteraction, commandFocusRequester=focusRequester,
                    filterMachine=filterMachine, filterCounter=filterCounter,
                    onSetFilterMachine={ filterMachine=it },
                    onSetFilterCounter={ filterCounter=it },
                    onKeyIn={ d,c -> viewModel.openPayment(d,c) },
                    onClosedFilter={ setOf("CLOSED","ONLINE_CHARGE","CHARGE_FAILED","ZERO_PAYMENT_RECOVERY","PENDING_REVIEW") },
                    onShowCpDialog={ d,c -> chargeFor=d },
                    viewModel=viewModel,
                )
                // Receives no search, command or filter state, only the pending-review list and
                // the view model.
                3 -> PendingReviewContent(
                    shifts=uiState.pendingReviewList, summary=uiState.summary, parkCurrency=uiState.parkName,
                    viewModel=viewModel,
                )
                // Renders `closedShifts` and is the only tab content here that is also passed
                // `isLoading`.
                4 -> ClosedShiftsTabContent(
                    shifts=uiState.closedShifts, summary=uiState.summary, parkCurrency=uiState.parkName,
                    isLoading=uiState.isLoading, viewModel=viewModel,
                )
            }
        }
    }
}
