package com.galdavio.pos.ui.accounts

import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.BankPostRequest
import com.galdavio.pos.data.remote.BankStatementLineDto
import com.galdavio.pos.data.remote.VerifyPinRequest
import com.galdavio.pos.data.remote.neverReachedServer
import kotlinx.coroutines.flow.update

/**
 * Record a bank statement line against a ledger.
 *
 * When [ownerPin] is supplied it is verified first and the approval it
 * returns authorises this post. Without it the server may answer
 * OWNER_APPROVAL_REQUIRED, which is flagged in the state.
 */
suspend fun AccountsViewModel.recordBankLine(
    ownerPin: String?,
    line: BankStatementLineDto,
    ledgerId: String,
    narration: String,
) {
    try {
        // Verify the owner PIN inline (only when one was supplied).
        var approvalId: String? = null
        if (ownerPin != null) {
            val pinRes = api.verifyPin(VerifyPinRequest(pin = ownerPin, action = "MANUAL_VOUCHER"))
            approvalId = pinRes.body()?.approvalId
            // A failed or approval-less PIN check stops here, before anything is posted; the
            // finally block still clears posting.
            if (!pinRes.isSuccessful || approvalId == null) {
                _state.update {
                    it.copy(bankRecordError = "That PIN didn't work. The owner's PIN is needed.")
                }
                return
            }
        }
        val res = api.postBankLine(
            lineId = line.id,
            body = BankPostRequest(
                ledgerId = ledgerId,
                narration = narration.ifBlank { null },
                approvalId = approvalId,
            ),
        )
        if (res.isSuccessful) {
            val num = res.body()?.matched?.number ?: ""
            _state.update { it.copy(message = "Recorded $num.", bankRecording = null) }
            loadBank()
        } else {
            // The error body may be empty or not a JSON object; either case yields null and falls
            // back to the status-code message.
            val err = try {
                JsonParser.parseString(res.errorBody()?.string().orEmpty()).asJsonObject
            } catch (_: Exception) {
                null
            }
            val code = err?.get("detail")?.asString ?: "Not recorded (${res.code()})."
            // Any other error code resets bankNeedsPin to false.
            val needsOwner = err?.get("code")?.asString == "OWNER_APPROVAL_REQUIRED"
            _state.update { it.copy(bankRecordError = code, bankNeedsPin = needsOwner) }
        }
    } catch (e: Exception) {
        // This also catches failures from verifyPin, so a network error there shows this message,
        // not the PIN one. Any failure but one that never reached the server may come after the
        // server recorded the line.
        _state.update { it.copy(bankRecordError = if (e.neverReachedServer()) "Can't reach the server — nothing was recorded."
            else "Couldn't confirm with the server — check the bank line before recording it again.") }
    } finally {
        _state.update { it.copy(bankBusy = false) }
    }
}
