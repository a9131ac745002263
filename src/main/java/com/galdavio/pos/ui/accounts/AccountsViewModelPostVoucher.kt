/*
 * Sends the voucher form, either amending the voucher being edited or posting a new one, with the
 * same type, date, narration, lines, approval id and cost centre. Only the amendment adds the
 * trimmed reason. A successful response with a body closes the form, clears the edit and owner-PIN
 * flags and calls refresh(). Any other response is read as a JSON error. Every path clears
 * voucherSaving.
 */
package com.galdavio.pos.ui.accounts

import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.EditVoucherRequest
import com.galdavio.pos.data.remote.ManualVoucherLine
import com.galdavio.pos.data.remote.ManualVoucherRequest
import com.galdavio.pos.data.remote.VoucherDetailDto
import kotlinx.coroutines.flow.update

// Posts a voucher then reloads the register — by amending (reason) or a fresh post.
internal suspend fun AccountsViewModel.postVoucherRequest(
    editing: VoucherDetailDto?,
    state: AccountsUiState,
    lines: List<ManualVoucherLine>,
    approvalId: String?,
) {
    try {
        // Whether editing is non-null picks the endpoint here and the success message below.
        val res = if (editing != null) {
            api.editVoucher(
                editing.id,
                EditVoucherRequest(
                    voucherType = state.voucherType,
                    date = state.voucherDate,
                    narration = state.voucherNarration,
                    lines = lines,
                    reason = state.voucherReason.trim(),
                    approvalId = approvalId,
                    costCentre = state.voucherCostCentre,
                ),
            )
        } else {
            api.postManualVoucher(
                ManualVoucherRequest(
                    voucherType = state.voucherType,
                    date = state.voucherDate,
                    narration = state.voucherNarration,
                    lines = lines,
                    approvalId = approvalId,
                    costCentre = state.voucherCostCentre,
                ),
            )
        }
        val body = res.body()
        // A successful status with no body falls through to the error branch.
        if (res.isSuccessful && body != null) {
            _state.update {
                // An amended voucher comes back under a new number, so both are shown: editing 41
                // saved as 57 reads "41 changed; saved as 57."
                it.copy(
                    message = if (editing != null) {
                        "${editing.number} changed; saved as ${body.number}."
                    } else {
                        "Posted ${body.number}."
                    },
                    showVoucherForm = false,
                    voucherSaving = false,
                    needsOwnerPin = false,
                    editingVoucher = null,
                )
            }
            refresh()
        } else {
            val raw = res.errorBody()?.string().orEmpty()
            // A body that is not a JSON object makes parsing throw, so json is null and the
            // fallback detail with the HTTP status is used.
            val json = try {
                JsonParser.parseString(raw).asJsonObject
            } catch (e: Exception) {
                null
            }
            val code = json?.get("code")?.asString
            val detail = json?.get("detail")?.asString ?: "The voucher was not posted (${res.code()})."
            _state.update {
                // Only the OWNER_APPROVAL_REQUIRED code sets needsOwnerPin; any other error
                // response resets it to false.
                it.copy(
                    voucherSaving = false,
                    voucherError = detail,
                    needsOwnerPin = code == "OWNER_APPROVAL_REQUIRED",
                )
            }
        }
    } catch (e: Exception) {
        _state.update {
            it.copy(
                voucherSaving = false,
                voucherError = "Can't reach the server — the voucher was not posted.",
            )
        }
    }
}
