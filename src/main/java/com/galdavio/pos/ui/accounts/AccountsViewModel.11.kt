package com.galdavio.pos.ui.accounts

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ManualVoucherLine
import com.galdavio.pos.data.remote.ManualVoucherRequest
import com.galdavio.pos.data.remote.PeriodLockRequest
import com.galdavio.pos.data.remote.VerifyPinRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class AccountsViewModel : ViewModel() {
    private val api = ApiClient.service
    val state = _state.asStateFlow()
    /** Post a manual voucher; the owner's PIN may be needed to approve it. */
    fun postVoucher(approvalId: String? = null) {
        // Snapshot taken before launching, so edits made while the request runs don't change what
        // is sent.
        val s = _state.value
        // Keep only lines with a ledger and a positive debit or credit.
        val lines = s.voucherLines.filter {
            // Unparsable amounts count as zero, so debit "abc" with credit "" drops the line;
            // debit "12.5" with credit "" is kept and sends credit "0".
            it.ledgerId != null && ((it.debit.toDoubleOrNull() ?: 0.0) > 0.0 || (it.credit.toDoubleOrNull() ?: 0.0) > 0.0)
        }.map { ManualVoucherLine(it.ledgerId!!, it.debit.ifBlank { "0" }, it.credit.ifBlank { "0" }) }
        _state.update { it.copy(postingVoucher = true, voucherPinError = null, voucherError = null) }
        // A voucher being edited is updated in place; otherwise a new one is posted.
        val editing = s.editingVoucher
        viewModelScope.launch {
            val req = ManualVoucherRequest(
                journal = s.voucherJournal,
                outletId = s.voucherOutletId,
                reference = s.voucherReference.takeIf { it.isNotBlank() },
                narration = s.voucherNarration.takeIf { it.isNotBlank() },
                voucherDate = s.voucherDate.takeIf { it.isNotBlank() },
                lines = lines,
                ownerApprovalId = approvalId,
            )
            try {
                if (editing != null) api.updateManualVoucher(editing.id, req) else api.postManualVoucher(req)
                _state.update { it.copy(
                    voucherNarration = "",
                    voucherLines = listOf(VoucherLineInput(), VoucherLineInput()),
                    message = "Voucher posted.",
                ) }
                loadMasters()
            } catch (e: HttpException) {
                val body = e.response()?.errorBody()?.string().orEmpty()
                // An owner-approval refusal is not shown as an error; it raises the PIN prompt,
                // and approveWithOwnerPin then posts again with the approval id.
                if (body.contains("OWNER_APPROVAL_REQUIRED")) {
                    _state.update { it.copy(needsOwnerPin = true, voucherPinError = null) }
                } else {
                    _state.update { it.copy(voucherError = e.message()) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(voucherError = e.message ?: "Could not reach the server. Check your connection.") }
            } finally {
                // Clears the posting flag whatever the outcome.
                _state.update { it.copy(postingVoucher = false) }
            }
        }
    }

    /** Mint an owner approval from the entered PIN, then post. */
    fun approveWithOwnerPin(pin: String) {
        viewModelScope.launch {
            try {
                val r = api.verifyPin(VerifyPinRequest(pin, action = "MANUAL_VOUCHER"))
                val id = r.body()?.approvalId
                // postVoucher reads the state afresh, so the lines re-sent are whatever is on
                // screen now.
                if (r.isSuccessful && id != null) postVoucher(approvalId = id)
                else _state.update { it.copy(voucherPinError = "That PIN didn't work. The owner's PIN is needed.") }
            } catch (e: Exception) {
                _state.update { it.copy(voucherPinError = "Can't reach the server.") }
            }
        }
    }

    fun showLockDialog(show: Boolean) = _state.update { it.copy(message = null, lockDialog = show) }

    fun lockThrough(date: String, reason: String) = call({ api.lockPeriod(PeriodLockRequest(date, reason)) }) { lock ->
        _state.update { it.copy(done = "Books locked through ${AccountDates.pretty(lock.lockedThrough)}.", lockDialog = false) }
        loadMasters()
    }

    // ── Export / share ───────────────────────────────────────────────────────

    /** Download the report at [path] to cache and open the share sheet. */
    fun export(context: Context, path: String, fileName: String, mime: String) {
        _state.update { it.copy(exporting = true, message = null) }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        val body = api.download(path)
                        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
                        // A file with the same name is overwritten.
                        File(dir, fileName).apply { writeBytes(body.bytes()) }
                    }
                }
                result.fold(
                    onSuccess = { file ->
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = mime
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, fileName)
                            // Lets the chosen app read the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(share, "Share $fileName"))
                    },
                    onFailure = { error ->
                        _state.update { it.copy(message = error.message ?: "Export failed.", exporting = false) }
                        return@launch
                    },
                )
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Rethrow cancellation so leaving the screen stops the job instead of showing an
                // export error.
                throw ce
            } catch (e: Exception) {
                // Log the full cause (stack + type) to diagnose export failures.
                android.util.Log.w("Accounts", "export failed", e)
                val reason = e.message ?: e.javaClass.simpleName
                _state.update { it.copy(message = "Export failed: $reason") }
            }
            // Reached after success or a caught exception; the failure branch returns early and
            // clears the flag itself.
            _state.update { it.copy(exporting = false) }
        }
    }
}
