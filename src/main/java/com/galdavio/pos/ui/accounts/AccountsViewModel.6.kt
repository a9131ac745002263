package com.galdavio.pos.ui.accounts

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BankStatementUpload
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountsViewModel : ViewModel() {
    private val api: ApiService = ApiClient.service

    /** Send a statement to a ledger and surface the result or a readable error. */
    private fun sendBankStatement(ledgerId: String, content: String, force: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                val res = api.importBankStatement(
                    ledgerId,
                    BankStatementUpload(csv = content, force = if (force) true else null),
                )
                if (res.isSuccessful && res.body() != null) {
                    val result = res.body()!!
                    val imp = result.import
                    val ledger = _state.value.ledgers.firstOrNull { it.id == ledgerId }
                    // A ledger missing from state also counts as having no account, so the hint
                    // can still appear.
                    val hadNoAccount = ledger?.accountLast4.isNullOrBlank()
                    val ledgerName = ledger?.name ?: result.ledger

                    // With no import summary, message stays null and any earlier status message is
                    // cleared.
                    val message = imp?.let {
                        if (it.new == 0)
                            "Nothing new: all ${it.read} lines were already imported."
                        else
                            "Imported ${it.new} of ${it.read} lines; ${it.autoMatched} matched to your books automatically."
                    }
                    // On a ledger with no account number saved, say which account the
                    // statement belongs to.
                    val saveHint = imp?.statementAccount?.takeIf { it.isNotBlank() && hadNoAccount }
                        ?.let {
                            "This statement is for the account ending $it. Save the number " +
                                "on $ledgerName so a wrong statement is caught next time."
                        }

                    _state.update {
                        it.copy(statusMessage = message, accountHint = saveHint, lastImport = result)
                    }
                    loadBank()
                } else {
                    // An empty, non-JSON or non-object error body leaves body null, and the
                    // message falls back to the HTTP status code.
                    val body = try {
                        val raw = res.errorBody()?.string()
                        JsonParser.parseString(raw ?: "").asJsonObject
                    } catch (_: Exception) { null }
                    val detail = body?.get("detail")?.asString
                    val code = body?.get("code")?.asString

                    // This case sets wrongAccount and keeps the statement content and ledger id
                    // instead of setting error.
                    if (code == "WRONG_ACCOUNT") {
                        _state.update {
                            it.copy(
                                wrongAccount = BankWrongAccount(
                                    ledgerId = ledgerId,
                                    content = content,
                                    message = detail
                                        ?: "This statement looks like it belongs to another account.",
                                ),
                            )
                        }
                    } else {
                        _state.update { it.copy(error = detail ?: "Request failed (${res.code()}).") }
                    }
                }
            } catch (_: IOException) {
                _state.update { it.copy(error = "Can't reach the server. Check the connection and try again.") }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the catch-all below does not swallow it and leave a
                // cancelled import running as if it had failed.
                throw e
            } catch (e: Exception) {
                Log.e("Accounts", "bank import failed", e)
                _state.update { it.copy(error = "Something went wrong. Try again.") }
            } finally {
                // Runs on every path, including cancellation, so the loading flag never stays set.
                _state.update { it.copy(isLoading = false) }
            }
        }
    }
}
