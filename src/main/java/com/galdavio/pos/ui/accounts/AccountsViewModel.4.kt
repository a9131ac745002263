package com.galdavio.pos.ui.accounts

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.Gstr2bDto
import com.galdavio.pos.data.remote.Gstr2bLineDto
import com.galdavio.pos.data.remote.Gstr2bLinkRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class AccountsViewModel : ViewModel() {

    private val api: ApiService = ApiClient.service

    /** Switch the GST period, clear the loaded GSTR-2B data and reload. */
    fun setGstPeriod(period: String) {
        // gstr2b is cleared before refresh so the old period's data never shows under the new
        // period.
        _state.update {
            it.copy(
                gstPeriod = period,
                gstr2b = null,
            )
        }
        refresh()
    }

    /**
     * Read a picked GSTR-2B file and upload it. An Excel workbook (ZIP content, starting with "PK")
     * goes up as a multipart file together with the current GST period; anything else is sent as
     * JSON text with a leading BOM removed. An unreadable or empty file is reported as an error.
     */
    fun importGstr2b(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Read off the main thread (can be a big file).
            val bytes: ByteArray? = withContext(Dispatchers.IO) {
                try {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } catch (e: Exception) {
                    null
                }
            }
            if (bytes == null || bytes.isEmpty()) {
                _state.update { it.copy(err = "Couldn't read that file. Download GSTR-2B as JSON or Excel from the GST portal.") }
                return@launch
            }
            // Choose the right upload path by actual content.
            val isZip = bytes.size > 1 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
            // The size check above keeps both index reads in range, so a one-byte file goes the
            // JSON path.
            val request: suspend () -> Response<Gstr2bDto> = if (isZip) {
                val file = MultipartBody.Part.createFormData(
                    "file", "gstr2b.xlsx",
                    bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull()),
                )
                // The period is read when the request is built. On success it is replaced by the
                // period the server reports.
                val period = _state.value.gstPeriod.toRequestBody("text/plain".toMediaTypeOrNull())
                ({ api.importGstr2bFile(file, period) })
            } else {
                // A BOM survives String decoding as a leading U+FEFF character, so it is stripped
                // to leave the text starting with the JSON itself.
                val content = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
                ({ api.importGstr2bJson(content) })
            }
            // The server's period overwrites gstPeriod, so a file for another period switches the
            // screen to it.
            call(request) { r ->
                _state.update { prev ->
                    prev.copy(
                        gstImportMsg = r.import?.let { "GSTR-2B for ${it.period}: ${it.read} documents read, ${it.new} new." },
                        gstPeriod = r.period,
                        gstr2b = r,
                    )
                }
            }
        }
    }

    /** Open/close the GSTR-2B→transaction link dialog; opening it fetches the transaction candidates. */
    fun openGstLink(line: Gstr2bLineDto?) {
        // Old candidates are cleared first so the dialog never shows another line's list while
        // fetching. Passing null closes it.
        _state.update { it.copy(gstLinkLine = line, gstLinkCandidates = null) }
        if (line != null) call(request = { api.getGstr2bCandidates(line.id) }) { list -> _state.update { it.copy(gstLinkCandidates = list) } }
    }

    /** Link the chosen line (INVOICE -> transaction id, otherwise supplier credit note id), close the
     *  link dialog and refresh.
     */
    fun linkGstr2b(line: Gstr2bLineDto, targetId: String?) {
        // Only "INVOICE" links to a transaction. Every other docType goes to supplierCreditNoteId,
        // and a null targetId is sent as is.
        val body = if (line.docType == "INVOICE") Gstr2bLinkRequest(transactionId = targetId)
        else Gstr2bLinkRequest(supplierCreditNoteId = targetId)
        call(request = { api.linkGstr2bLine(line.id, body) }) { _ ->
            _state.update { it.copy(gstLinkLine = null, gstLinkCandidates = null) }
            refresh()
        }
    }

}
