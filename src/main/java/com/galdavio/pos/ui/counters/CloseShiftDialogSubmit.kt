package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.data.remote.ZReportResponse

/** Submit coroutine of [CloseShiftDialog]. */
private suspend fun closeShiftDialogSubmit(
    onSubmit: suspend (Double, String, Boolean) -> ZReportResponse?,
    countedValue: Double?,
    shift: ReviewShiftDto,
    onClosed: (ZReportResponse) -> Unit,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
    charge: MutableState<Boolean>,
) {
    busy.value = true
    // A null counted amount is sent as 0.0. A null cashierIsOwner counts as not the owner, so the
    // charge flag still passes.
    val report =
        onSubmit(
            countedValue ?: 0.0,
            note.value.trim(),
            // The charge flag is only passed for a cashier who is not the owner.
            charge.value && shift.cashierIsOwner != true,
        )
    busy.value = false
    // A null report keeps the dialog open, because onClosed runs only with a report.
    report?.let(onClosed)
}
