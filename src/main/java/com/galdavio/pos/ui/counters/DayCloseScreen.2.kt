package com.galdavio.pos.ui.counters

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galdavio.pos.data.remote.DayDrawerDto
import com.galdavio.pos.data.remote.ZReportResponse

// State accessors for the float, bank, confirm and reprint values of the day-close screen,
// plus the handler that saves the float and bank per branch and closes the day.
// Helpers used here:
// private fun money(v: String?): Double
// private fun twoDp(v: Double): String
private fun getKeepFloat(keepFloat: MutableState<String>): String = keepFloat.value

private fun setKeepFloat(keepFloat: MutableState<String>, value: String) {
    keepFloat.value = value
}

private fun getBankId(bankId: MutableState<String?>): String? = bankId.value

private fun setBankId(bankId: MutableState<String?>, value: String?) {
    bankId.value = value
}

private fun getConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean) {
    confirm.value = value
}

private fun getReprint(reprint: MutableState<ZReportResponse?>): ZReportResponse? = reprint.value

internal fun setReprint(reprint: MutableState<ZReportResponse?>, value: ZReportResponse?) {
    reprint.value = value
}

// ── Logic ────────────────────────────────────────────────────────────

private fun confirmDayClose(
    prefs: android.content.SharedPreferences, branchKey: String,
    viewModel: DayCloseViewModel, drawers: List<DayDrawerDto>, keep: Double,
    confirm: MutableState<Boolean>, keepFloat: MutableState<String>,
    bankId: MutableState<String?>, counts: SnapshotStateMap<String, String>,
) {
    // The dialog is closed before saving and closing.
    setConfirm(confirm, false)
    // The float is saved on every close, but the bank only when one is picked, so a null bank
    // keeps the branch's last saved bank. Keys are per branch.
    prefs.edit()
        .putString("float:$branchKey", getKeepFloat(keepFloat))
        .also { if (getBankId(bankId) != null) it.putString("bank:$branchKey", getBankId(bankId)) }
        .apply()
    // Every drawer is sent, including those with no entered count (money(null)). Counts are
    // cleared only when close runs the callback, so entries remain until then.
    viewModel.close(
        drawers.associate { it.shiftId to twoDp(money(counts[it.shiftId])) },
        twoDp(keep), getBankId(bankId),
    ) { counts.clear() }
}
