package com.galdavio.pos.ui.today

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.TodayDto
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4

/**
 * Left pane content of `TodayScreen`: the header card, the attention section, the
 * checklist, quick actions, and the collapsible money / charts / month sections.
 **/
internal class TodayLeftPaneContent(
    private val d: TodayDto?,
    private val wideToday: Boolean,
    private val attentionSection: Function4<ColumnScope, TodayDto, Composer, Int, Unit>,
    private val checklistSection: Function2<Composer, Int, Unit>,
    private val allowed: Function1<TodayAction, Boolean>,
    private val moneySection: Function2<Composer, Int, Unit>,
    private val chartsSection: Function2<Composer, Int, Unit>,
    private val monthSection: Function2<Composer, Int, Unit>,
    private val errorState: MutableState<String?>,
    private val onOpen: Function1<TodayPlace, Unit>,
    private val booksState: MutableState<AccountsSummaryDto?>,
    private val actionsState: MutableState<List<TodayAction>>,
    private val editingState: MutableState<Boolean>,
    private val onAction: Function1<TodayAction, Unit>,
    private val moreOpenState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Renders the left pane's column in this order: the header card, the attention section when
     * Today isn't wide, the checklist, quick actions, then the optional money, charts and month
     * sections.
     */
    @OptIn(InternalComposeApi::class)
    override fun invoke(SideColumn: ColumnScope, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(
            composer = `$composer`,
            sourceInformation = "C351@22695L18,372@23901L24,372@23970L268,372@23880L358,376@24271L14,376@24287L15,376@24304L14:TodayScreen.kt#z3cd5f",
        )
        var `$dirty` = `$changed`
        // When the caller leaves SideColumn's change bits (0b0110) at zero, the composer compares
        // it itself and records 0b0100 if it changed and 0b0010 if it didn't.
        if (`$changed` and 0b0110 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(SideColumn)) {
                0b0100
            } else {
                0b0010
            }
        }
        // The body reruns unless the flags masked with 0b0001_0011 equal exactly 0b0001_0010
        // (SideColumn unchanged and the force bit clear) and the composer allows skipping.
        // Otherwise the previous output is kept.
        if (`$dirty` and 0b0001_0011 != 0b0001_0010 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    key = -199448728,
                    dirty1 = `$dirty`,
                    dirty2 = -1,
                    info = "com.galdavio.pos.ui.today.TodayScreen.<anonymous>.<anonymous> (TodayScreen.kt:311)",
                )
            }
            when {
                // Placeholder rows while loading; nothing when loading failed.
                d == null -> {
                    // Each branch has its own group key, so switching between loading and loaded
                    // replaces this slot's content instead of trying to match it.
                    `$composer`.startReplaceGroup(-1307897606)
                    sourceInformation(composer = `$composer`, sourceInformation = "312@19804L14")
                    // With d still null and an error set, nothing is drawn here at all.
                    if (errorState.value == null) {
                        LoadingRows(count = 4, modifier = null, `$composer`, 0b0110, 0b0010)
                    }
                    `$composer`.endReplaceGroup()
                }
                else -> {
                    `$composer`.startReplaceGroup(-1307713156)
                    sourceInformation(
                        composer = `$composer`,
                        sourceInformation = "316@20105L2511,315@19926L2690,349@22649L19",
                    )
                    Surface(
                        color = GaldavioColors.surface,
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, GaldavioColors.border),
                        modifier = Modifier.fillMaxWidth(),
                        content = rememberComposableLambda(
                            646855463,
                            true,
                            TodayLeftPaneHeader(d, onOpen, booksState),
                            `$composer`,
                            54,
                        ),
                        `$composer`,
                        12582918,
                        56,
                    )
                    // On wide Today the attention section isn't shown here.
                    if (!wideToday) {
                        // Only SideColumn's change bits (0b1110) are passed on from $dirty. The
                        // other flags are a fixed constant.
                        attentionSection(SideColumn, d, `$composer`, `$dirty` and 0b1110 or 0b00000000000000000000000110000000)
                    }
                    `$composer`.endReplaceGroup()
                }
            }
            // The checklist is composed in every state, including while d is null or failed.
            checklistSection(`$composer`, 0b110)
            // Quick actions the user is allowed to run. The header row (title + Edit) and
            // the grid show when any action is shown or could be added.
            val shown = actionsState.value.filter { a -> allowed(a) }
            `$composer`.startReplaceGroup(1481929255)
            sourceInformation(
                composer = `$composer`,
                sourceInformation = "356@22878L263,360@23195L7,364@23527L216,361@23303L440",
            )
            // An empty shown list still shows the header and the empty grid when some action could
            // be allowed, so Edit stays reachable for adding actions.
            if (!shown.isEmpty() || TodayAction.entries.any { a -> allowed(a) }) {
                // Header row: section title plus the Edit toggle.
                val rowModifier = Modifier.fillMaxWidth()
                val verticalAlignment = Alignment.CenterVertically
                // For rowMeasurePolicy this yields 390 shr 3 = 48. That value masked with 0b1110
                // gives 0, masked with 0b0111_0000 gives 48, and 0 or 48 = 48.
                val rowChanged = 390
                sourceInformationMarkerStart(
                    composer = `$composer`,
                    key = 693286680,
                    sourceInformation = "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo",
                )
                val horizontalArrangement = Arrangement.Start
                val measurePolicy: MeasurePolicy = rowMeasurePolicy(
                    horizontalArrangement,
                    verticalAlignment,
                    `$composer`,
                    rowChanged shr 3 and 0b1110 or (rowChanged shr 3 and 0b0111_0000),
                )
                // These marker starts are closed in reverse order after endNode, five starts
                // against five ends.
                sourceInformationMarkerStart(
                    composer = `$composer`,
                    key = -1323940314,
                    sourceInformation = "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh",
                )
                val compositeKeyHash = `$composer`.compositeKeyHash
                val localMap: CompositionLocalMap = `$composer`.currentCompositionLocalMap
                val materialized = `$composer`.materializeModifier(rowModifier)
                val factory = ComposeUiNode.Constructor
                sourceInformationMarkerStart(
                    composer = `$composer`,
                    key = -692256719,
                    sourceInformation = "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
                )
                if (`$composer`.applier !is Applier<*>) {
                    invalidApplier()
                }
                `$composer`.startReusableNode()
                // A new node is created only while inserting. On recomposition the node already in
                // this slot is reused and only updated.
                if (`$composer`.inserting) {
                    `$composer`.createNode(factory)
                } else {
                    `$composer`.useNode()
                }
                val updater = Updater<ComposeUiNode>(`$composer`)
                updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The key hash is stored in the slot, so it is pushed to the node only on insert
                // or when it differs from the stored value.
                if (`$composer`.inserting || `$composer`.rememberedValue() != compositeKeyHash) {
                    `$composer`.updateRememberedValue(compositeKeyHash)
                    `$composer`.apply(compositeKeyHash, setCompositeKeyHash)
                }
                updater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(
                    composer = `$composer`,
                    key = -407840262,
                    sourceInformation = "C101@5126L9:Row.kt#2w3rfo",
                )
                val rowScope: RowScope = RowScopeInstance
                sourceInformationMarkerStart(
                    composer = `$composer`,
                    key = -593327288,
                    sourceInformation = "C357@22977L50,358@23069L18,358@23048L75:TodayScreen.kt#z3cd5f",
                )
                SectionTitle("Quick actions", with(rowScope) { Modifier.weight(1f) }, `$composer`, 6, 0)
                `$composer`.startReplaceGroup(1089241883)
                sourceInformation(composer = `$composer`, sourceInformation = "CC(remember):TodayScreen.kt#9igjgp")
                // The click lambda is created once and remembered. Later recompositions pass the
                // same instance to TextButton. Edit only switches editing on; nothing here
                // switches it off.
                var editClick = `$composer`.rememberedValue()
                if (editClick === Composer.Empty) {
                    editClick = { editingState.value = true }
                    `$composer`.updateRememberedValue(editClick)
                }
                `$composer`.endReplaceGroup()
                TextButton(
                    editClick as Function0<Unit>,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    `ComposableSingletons$TodayScreenKt`.lambda_3,
                    `$composer`,
                    805306374,
                    510,
                )
                sourceInformationMarkerEnd(`$composer`)
                sourceInformationMarkerEnd(`$composer`)
                // The node closes after both header children (title and Edit), so both are laid
                // out by the same row policy.
                `$composer`.endNode()
                sourceInformationMarkerEnd(`$composer`)
                sourceInformationMarkerEnd(`$composer`)
                sourceInformationMarkerEnd(`$composer`)
                // Six columns on medium widths, three otherwise.
                val configurationLocal: CompositionLocal<Configuration> = LocalConfiguration
                sourceInformationMarkerStart(
                    composer = `$composer`,
                    key = 2023513938,
                    sourceInformation = "CC:CompositionLocal.kt#9igjgp",
                )
                val configuration = `$composer`.consume(configurationLocal)
                sourceInformationMarkerEnd(`$composer`)
                val screenWidthDp = configuration.screenWidthDp
                // 600 <= width < 840 gives 6 columns. For example, 599 gives 3, 600 and 839 give
                // 6, and 840 gives 3.
                val columns = if (600 <= screenWidthDp && screenWidthDp < 840) 6 else 3
                FlowRow(
                    maxItemsInEachRow = columns,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth(),
                    content = rememberComposableLambda(
                        567787935,
                        true,
                        TodayLeftPaneActions(shown, columns, onAction),
                        `$composer`,
                        54,
                    ),
                    `$composer`,
                    1573302,
                    48,
                )
            }
            `$composer`.endReplaceGroup()
            // When Today isn't wide: a toggle that reveals the money, charts and month sections.
            if (!wideToday && d != null) {
                `$composer`.startReplaceGroup(1481963554)
                sourceInformation(composer = `$composer`, sourceInformation = "CC(remember):TodayScreen.kt#9igjgp")
                var toggleMore = `$composer`.rememberedValue()
                if (toggleMore === Composer.Empty) {
                    // Each click flips moreOpenState. The lambda is remembered once and reads the
                    // state's current value when it runs.
                    toggleMore = { moreOpenState.value = !moreOpenState.value }
                    `$composer`.updateRememberedValue(toggleMore)
                }
                `$composer`.endReplaceGroup()
                // The 48dp minimum height keeps the toggle at the Material minimum touch target.
                TextButton(
                    onClick = toggleMore as Function0<Unit>,
                    modifier = Modifier.heightIn(min = 48.dp),
                    content = rememberComposableLambda(
                        -276832200,
                        true,
                        TodayLeftPaneMoreToggle(moreOpenState),
                        `$composer`,
                        54,
                    ),
                    `$composer`,
                    805306422,
                    508,
                )
                // The three sections are composed only while open, always in the order money,
                // charts, month. Closing the toggle removes them from composition.
                if (moreOpenState.value) {
                    moneySection(`$composer`, 0b0110)
                    chartsSection(`$composer`, 0b0110)
                    monthSection(`$composer`, 0b0110)
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping reuses everything this lambda emitted last time, including the sections and
            // remembered click lambdas.
            `$composer`.skipToGroupEnd()
        }
    }
}
