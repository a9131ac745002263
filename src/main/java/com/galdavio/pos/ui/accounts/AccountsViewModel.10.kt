package com.galdavio.pos.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.ReverseRequest
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountsViewModel : ViewModel() {

    private val api: ApiService = ApiClient.service

    fun setVoucherType(type: String) {
        // Changing the type also clears any earlier voucher error.
        _state.update {
            it.copy(
                voucherType = type,
                voucherError = null
            )
        }
    }

    fun setVoucherLines(lines: List<VoucherLineInput>) {
        _state.update { it.copy(voucherLines = lines) }
    }

    fun setVoucherDate(date: String) {
        _state.update { it.copy(voucherDate = date) }
    }

    fun setVoucherNarration(text: String) {
        _state.update { it.copy(voucherNarration = text) }
    }

    fun updateVoucherLine(index: Int, line: VoucherLineInput) {
        _state.update { s ->
            val lines = s.voucherLines.toMutableList()
            // An index outside the list throws IndexOutOfBoundsException.
            lines[index] = line
            s.copy(voucherLines = lines)
        }
    }

    fun addVoucherLine() {
        _state.update { s ->
            s.copy(
                voucherLines = s.voucherLines + VoucherLineInput()
            )
        }
    }

    /** Removes a line, keeping at least 2. */
    fun removeVoucherLine(index: Int) {
        _state.update { s ->
            if (s.voucherLines.size > 2) {
                s.copy(
                    voucherLines = s.voucherLines.filterIndexed { i, _ -> i != index }
                )
            } else s
        }
    }

    /**
     * Whole amounts drop decimals, others keep two with a dot in any locale: 150.0 gives "150",
     * 12.5 gives "12.50".
     */
    private fun trimAmount(d: Double): String =
        if (d == Math.floor(d)) d.toLong().toString() else "%.2f".format(Locale.US, d)

    fun setVoucherReason(text: String) {
        _state.update { it.copy(reverseReason = text) }
    }

    /** Reverses a posted voucher. */
    fun reverseVoucher(id: String, number: String, reason: String) {
        // Ignores calls while a reversal is in flight; the flag is set before launching, so an
        // immediate second call also returns here.
        if (_state.value.reverseBusy) return
        _state.update { it.copy(reverseBusy = true) }
        viewModelScope.launch {
            try {
                val res = api.reverseVoucher(id, ReverseRequest(reason))
                val voucher = res.body()
                // A 2xx response with no body counts as failure, since the message needs the new
                // voucher's number.
                if (res.isSuccessful && voucher != null) {
                    _state.update {
                        it.copy(
                            error = null,
                            message = "$number reversed by ${voucher.number}.",
                            reversePromptId = null
                        )
                    }
                    refresh()
                } else {
                    _state.update { it.copy(error = errorText(res)) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Can't reach the server. Check the connection and try again.") }
            } finally {
                // Runs after success, error and exception alike, so reverseBusy never stays set.
                _state.update { it.copy(reverseBusy = false) }
            }
        }
    }

}
