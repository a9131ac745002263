/*
 * Shows a full-screen stock register for one product: a header with a back button, the product
 * name and a fixed subtitle, a divider, and then RegisterBody for the content. The function keeps
 * no state of its own. The caller owns the holders for period preset, date bounds, branch and
 * type. This function reads their current values to pass down, and it routes RegisterBody's change
 * callbacks back into those same holders.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.RegisterBranchDto
import com.galdavio.pos.data.remote.StockRegisterDto
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
internal fun StockRegisterBodyContent(
    data: StockRegisterDto?,
    loading: Boolean,
    error: String?,
    branches: List<RegisterBranchDto>,
    types: SnapshotStateMap<String, String>,
    presetState: MutableState<PeriodPreset>,
    fromState: MutableState<String>,
    toState: MutableState<String>,
    branchIdState: MutableState<String?>,
    typeState: MutableState<String?>,
    productName: String,
    onDismiss: () -> Unit,
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.safeDrawing),
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GaldavioColors.surface)
            .padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onDismiss) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        // weight(1f) gives this column the width left after the back button, so a long product
        // name is cut to one line with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = productName,
                color = GaldavioColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "Stock register",
                color = GaldavioColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
    HorizontalDivider(color = GaldavioColors.border)

    // Each remember has no keys, so these lambdas are built once and keep the same identity across
    // recompositions. They write through the state holders captured on first composition, not
    // through values read at that time.
    RegisterBody(
        data = data,
        loading = loading,
        error = error,
        branches = branches,
        types = types,
        preset = presetState.value,
        from = fromState.value,
        to = toState.value,
        branchId = branchIdState.value,
        type = typeState.value,
        onPeriodChange = remember {
            { p: PeriodPreset, f: String, t: String ->
                presetState.value = p
                // The preset and both bounds are set in one callback so that they change together.
                // This means a period choice never leaves, for example, a new preset paired with
                // the old from/to strings.
                fromState.value = f
                toState.value = t
            }
        },
        onBranchChange = remember { { it: String? -> branchIdState.value = it } },
        onTypeChange = remember { { it: String? -> typeState.value = it } },
    )
}
