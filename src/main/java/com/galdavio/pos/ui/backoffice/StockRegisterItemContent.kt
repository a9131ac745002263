/*
 * Renders the top item of a stock register list. When data is present it shows the current stock
 * figure with its unit and, if there are many branches, a joined per-branch quantity line. The
 * period, branch and type filter fields are built once as functions that take a modifier. They are
 * then laid out in one weighted row when wide, or stacked full-width otherwise. The error line and
 * a refresh bar follow, and every filter change goes out through the caller's callbacks.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.RegisterBranchDto
import com.galdavio.pos.data.remote.StockRegisterDto
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Header item of the stock register: stock now, a per-branch line when
// there is more than one branch, then the period + branch + type filters.
@Composable
internal fun LazyItemScope.stockRegisterItemContent(
    data: StockRegisterDto?,
    manyBranches: Boolean,
    branches: List<RegisterBranchDto>,
    wide: Boolean,
    error: String?,
    loading: Boolean,
    uom: String,
    preset: PeriodPreset,
    from: String,
    to: String,
    onPeriod: (PeriodPreset, String, String) -> Unit,
    branchId: String,
    onBranch: (String) -> Unit,
    types: Map<String, String>,
    type: String,
    onType: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With null data the stock block is skipped but the filters still render, so filters stay
        // usable before anything has loaded.
        if (data != null) {
            // Bottom alignment, together with the unit label's 3.dp bottom padding, sets the small
            // label slightly above the bottom edge of the larger figure.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = qty(data.currentStock),
                    fontSize = 26.sp,
                    color = GaldavioColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "$uom in stock now",
                    fontSize = 14.sp,
                    color = GaldavioColors.textSecondary,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
            if (manyBranches) {
                // Each branch renders as its name and formatted quantity joined by a spaced dot,
                // for example two branches give "North: 5  ·  South: 3".
                Text(
                    text = branches.joinToString("  ·  ") { "${it.name}: ${qty(it.quantity)}" },
                    fontSize = 12.sp,
                    color = GaldavioColors.textSecondary,
                )
            }
        }

        // The branch filter shows only with many branches, matching
        // the per-branch line above.
        val period = periodField(preset, from, to, onPeriod)
        // branchF is built even with a single branch; it is only invoked below when manyBranches
        // is true.
        val branchF = branchField(branches, branchId, onBranch)
        val typeF = typeField(types, type, onType)
        if (wide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With all three fields, the 1.4 : 1 : 1 weights give the period field 1.4/3.4,
                // about 41% of the row. Without the branch field the split is 1.4/2.4, about 58%.
                period(Modifier.weight(1.4f))
                if (manyBranches) branchF(Modifier.weight(1f))
                typeF(Modifier.weight(1f))
            }
        } else {
            period(Modifier.fillMaxWidth())
            if (manyBranches) branchF(Modifier.fillMaxWidth())
            typeF(Modifier.fillMaxWidth())
        }

        // ErrorLine is called with the error as passed, possibly null, and sits below the filters
        // in both layouts.
        ErrorLine(error)
        // Shown only while a refresh runs over data already on screen.
        if (loading && data != null) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = GaldavioColors.primaryBlue,
            )
        }
    }
}
