package com.galdavio.pos.ui.accounts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.EInvoiceRowDto
import com.galdavio.pos.data.remote.EInvoiceUpload
import com.galdavio.pos.data.remote.problem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class EInvoiceViewModel : ViewModel() {
    private val api = ApiClient.service
    private val _state = MutableStateFlow(EInvoiceUiState())
    val state: StateFlow<EInvoiceUiState> = _state.asStateFlow()

    /** Reads the `detail` field of a JSON error body, falling back to a generic message. */
    private fun errorText(raw: String?, code: Int): String {
        return try {
            JsonParser.parseString(raw ?: "").asJsonObject.get("detail")?.asString ?: "Request failed ($code)."
        } catch (_: Exception) {
            "Request failed ($code)."
        }
    }

    fun load(monthsBack: Int = _state.value.monthsBack) {
        _state.update { it.copy(monthsBack = monthsBack, busy = true, error = null) }
        viewModelScope.launch {
            try {
                val from = AccountDates.monthStart(monthsBack)
                val to = if (monthsBack == 0) AccountDates.today() else AccountDates.monthEnd(monthsBack)
                val r = api.getEInvoices(from, to)
                val rows = r.body()
                if (r.isSuccessful && rows != null) {
                    _state.update { s ->
                        // Keep only selections that are still listed and ready.
                        val kept = s.selected.filter { id -> rows.any { it.id == id && ready(it) } }.toSet()
                        s.copy(rows = rows, selected = kept, busy = false)
                    }
                } else {
                    _state.update { it.copy(busy = false, error = errorText(r.errorBody()?.string(), r.code())) }
                }
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, error = "Can't reach the server.") }
            }
        }
    }

    /** Only invoices without problems that are neither generated nor cancelled are selectable/exportable. */
    fun ready(row: EInvoiceRowDto) = row.problems.isEmpty() &&
        row.status != "GENERATED" && row.status != "CANCELLED"

    fun toggle(row: EInvoiceRowDto) = _state.update {
        if (ready(row)) it.copy(selected = if (row.id in it.selected) it.selected - row.id else it.selected + row.id) else it
    }

    fun selectAllReady() = _state.update { s -> s.copy(selected = s.rows.orEmpty().filter { ready(it) }.map { it.id }.toSet()) }
    fun dismiss() = _state.update { it.copy(error = null, message = null) }
    fun openFix(row: EInvoiceRowDto?) = _state.update { it.copy(fixing = row) }

    /**
     * Downloads the bulk-upload JSON for the selected invoices and offers it through the share sheet.
     */
    fun export(context: Context) {
        val ids = _state.value.selected
        if (ids.isEmpty()) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val r = api.downloadAccountsFile("api/v1/sales/einvoice/export/?ids=${ids.joinToString(",")}")
                    val body = r.body()
                    if (r.isSuccessful && body != null) {
                        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                        val f = File(dir, "einvoice-${AccountDates.today()}.json")
                        f.writeBytes(body.bytes())
                        Result.success(f)
                    } else {
                        Result.failure<File>(IllegalStateException(errorText(r.errorBody()?.string(), r.code())))
                    }
                }
                file.fold(
                    onSuccess = { f ->
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "application/json"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(send, "Save the e-invoice file"))
                        _state.update { it.copy(busy = false, selected = emptySet(),
                            message = "Exported ${ids.size} invoice(s). Upload the file on the e-invoice portal " +
                                "(Bulk Upload).") }
                        load()
                    },
                    onFailure = { e ->
                        _state.update { it.copy(busy = false, error = e.message) }
                    },
                )
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, error = "Can't reach the server — nothing was exported.") }
            }
        }
    }

    /**
     * Reads the portal's result file the user picked and sends its content to the server,
     * then reports how many IRNs were saved, rejected or left unmatched.
     */
    fun uploadResult(context: Context, uri: Uri) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val text = withContext(Dispatchers.IO) {
                try { context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } }
                catch (e: Exception) { null }
            }
            if (text.isNullOrBlank()) {
                _state.update { it.copy(busy = false, error = "Couldn't read that file.") }
                return@launch
            }
            try {
                val r = api.uploadEInvoiceResponse(EInvoiceUpload(text.removePrefix("﻿")))
                val body = r.body()
                if (r.isSuccessful && body != null) {
                    val parts = buildList {
                        add("${body.matched.size} IRN(s) saved")
                        if (body.rejected.isNotEmpty()) add("${body.rejected.size} rejected by the portal")
                        if (body.unmatched.isNotEmpty()) add("${body.unmatched.size} not matched (${body.unmatched.first().reason})")
                    }
                    _state.update { it.copy(busy = false, message = parts.joinToString("; ") + ".") }
                    load()
                } else {
                    _state.update { it.copy(busy = false, error = errorText(r.errorBody()?.string(), r.code())) }
                }
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, error = "Can't reach the server.") }
            }
        }
    }

    /** Asks the Growth API to generate the IRN for a single invoice. */
    fun generateViaApi(row: EInvoiceRowDto) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                val r = ApiClient.growth().generateIrn(row.id)
                if (r.isSuccessful) {
                    _state.update { it.copy(busy = false, message = "IRN received for ${row.number}.") }
                    load()
                } else {
                    val msg = problem(r)
                    _state.update { it.copy(busy = false, error = msg) }
                }
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, error = "Can't reach the server.") }
            }
        }
    }

    fun saveBuyer(row: EInvoiceRowDto, gstin: String, address: String, city: String, pincode: String) {
        viewModelScope.launch {
            try {
                val r = api.patchParty(row.buyerId, mapOf(
                    "gstin" to gstin.trim().uppercase(),
                    "address" to address.trim(),
                    "city" to city.trim(),
                    "pincode" to pincode.trim(),
                    "state_code" to gstin.trim().take(2),
                ))
                if (r.isSuccessful) { _state.update { it.copy(fixing = null) }; load() }
                else _state.update { it.copy(error = errorText(r.errorBody()?.string(), r.code())) }
            } catch (_: Exception) {
                _state.update { it.copy(error = "Can't reach the server.") }
            }
        }
    }
}
