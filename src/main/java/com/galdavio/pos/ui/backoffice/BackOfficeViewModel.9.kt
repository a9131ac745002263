package com.galdavio.pos.ui.backoffice

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiService
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackOfficeViewModel(private val apiService: ApiService) : ViewModel() {

    private val _uiState = MutableStateFlow(BackOfficeUiState())

    /** Shares the named report for the GST date range as plain-text CSV. */
    fun shareCsvReport(context: Context, reportName: String) {
        viewModelScope.launch {
            try {
                val (from, to) = gstRange()
                val response = apiService.downloadReportCsv(reportName = reportName, from = from, to = to)
                if (!response.isSuccessful || response.body() == null) {
                    Toast.makeText(context, "Couldn't get the file (${response.code()})", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The whole CSV is read into memory and sent as text, not as a file.
                val csvString = response.body()!!.string()
                
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "GST report")
                    putExtra(Intent.EXTRA_TEXT, csvString)
                }
                val shareIntent = Intent.createChooser(sendIntent, "Share as CSV")
                context.startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "Can't reach the server", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun exportGstr1OfflineJson(context: Context) {
        viewModelScope.launch {
            try {
                val (from, to) = gstRange()
                // Return period as MMYYYY, taken from the ISO start date
                val period = from.substring(5, 7) + from.substring(0, 4)
                val response = apiService.downloadGstr1OfflineJson(period = period, from = from, to = to)
                if (!response.isSuccessful || response.body() == null) {
                    // Any failure here yields null, so the code-based message is used instead.
                    // That covers an empty or non-JSON error body, a non-object, or a missing
                    // "detail".
                    val detail = runCatching {
                        JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject
                            .get("detail")?.asString
                    }.getOrNull()
                    val msg = detail ?: "Couldn't make the GSTR-1 file (${response.code()})"
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    return@launch
                }
                val bytes = response.body()!!.bytes()
                val dir = File(context.cacheDir, "gst").apply { mkdirs() }
                // The name depends only on the period, so exporting the same period again
                // overwrites the earlier file.
                val file = File(dir, "GSTR1_$period.json").apply { writeBytes(bytes) }
                // The authority must match a FileProvider declared with a path that covers
                // cacheDir/gst, or this call throws.
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file
                )
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "application/json"
                    putExtra(Intent.EXTRA_SUBJECT, "GSTR-1 file for the GST portal")
                    putExtra(Intent.EXTRA_STREAM, uri)
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                val shareIntent = Intent.createChooser(sendIntent, "Send GSTR-1 file")
                // Assigning replaces any earlier flags, so the read grant is set again alongside
                // NEW_TASK. Without NEW_TASK, starting from a non-Activity context fails.
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.startActivity(shareIntent)
            } catch (e: Exception) {
                // Every exception in the block ends up here, including file and URI errors, not
                // only network ones.
                Toast.makeText(context, "Can't reach the server", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun exportGstr1Excel(context: Context) {
        viewModelScope.launch {
            try {
                val (from, to) = gstRange()
                // Return period as MMYYYY, taken from the ISO start date
                val period = from.substring(5, 7) + from.substring(0, 4)
                // This endpoint takes no period; here the period only names the file.
                val response = apiService.downloadGstr1Excel(from = from, to = to)
                if (!response.isSuccessful || response.body() == null) {
                    val detail = runCatching {
                        JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject
                            .get("detail")?.asString
                    }.getOrNull()
                    val msg = detail ?: "Couldn't make the GSTR-1 Excel file (${response.code()})"
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    return@launch
                }
                val dir = File(context.cacheDir, "gst").apply { mkdirs() }
                val bytes = response.body()!!.bytes()
                val file = File(dir, "GSTR1_$period.xlsx").apply { writeBytes(bytes) }
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file
                )
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    putExtra(Intent.EXTRA_SUBJECT, "GSTR-1 Excel file")
                    putExtra(Intent.EXTRA_STREAM, uri)
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                val shareIntent = Intent.createChooser(sendIntent, "Send GSTR-1 Excel file")
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "Can't reach the server", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Barcode labels
    fun openBarcodeLabelDialog(product: ProductCacheEntity) {
        _uiState.update { it.copy(showBarcodeLabelDialog = true, barcodeProduct = product) }
    }

    fun closeBarcodeLabelDialog() {
        // The product is cleared together with the flag, so no stale product stays in the state.
        _uiState.update { it.copy(showBarcodeLabelDialog = false, barcodeProduct = null) }
    }

}
