package com.galdavio.pos.ui.backoffice

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.store.StoreProfile
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackOfficeViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(BackOfficeUiState())
    // =========================================================================
    // GST
    // =========================================================================

    private val apiService: ApiService = Pos.api

    private var gstJob: Job? = null

    /** Records a GST challan payment against the current GST range. */
    fun recordGstPayment(date: String, paidFromId: String?, challan: String) {
        // The range is read once, before launching, so the payment posts the range shown when it
        // was submitted.
        val (start, end) = gstRange()
        // Clears the last error so a retry doesn't keep showing the old failure.
        _uiState.update { it.copy(gstActionLoading = true, gstActionError = null) }
        viewModelScope.launch {
            try {
                val response = apiService.postGstSettle(
                    mapOf(
                        "start" to start,
                        "end" to end,
                        "date" to date,
                        "paid_from_id" to paidFromId,
                        "challan" to challan,
                    )
                )
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    _uiState.update {
                        it.copy(
                            lastGstPayment = body.copy(vouchers = body.vouchers),
                            gstActionLoading = false,
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            gstActionLoading = false,
                            gstActionError =
                                gstDetail(response.errorBody()?.string())
                                    ?: "The GST payment was not recorded (${response.code()}).",
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        gstActionLoading = false,
                        gstActionError = "Can't reach the server — the GST payment was not recorded.",
                    )
                }
            }
        }
    }

    /**
     * Pulls the backend's `detail` out of an error body — a missing field or
     * an unparseable body simply yields null, so every GST call keeps its
     * generic fallback message.
     */
    private fun gstDetail(raw: String?): String? = try {
        // A missing body, non-object JSON, or a non-string detail all throw here and come back as
        // null.
        JsonParser.parseString(raw ?: "")
            .asJsonObject["detail"]?.asString
    } catch (e: Exception) {
        null
    }

    /** offset 0 = current quarter, 1 = previous quarter. */
    fun quarterRange(quartersBack: Int): Pair<String, String> {
        // Setting day 1 first keeps the month shifts from overflowing. From the 31st, moving into
        // a 30-day month would spill into the next month.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
        // Integer division snaps to the quarter's first month. May (index 4) gives 4 / 3 * 3 = 3,
        // which is April.
        val startMonth = (cal.get(java.util.Calendar.MONTH) / 3 * 3)
        cal.set(java.util.Calendar.MONTH, startMonth)
        // Calendar.add rolls the year back when needed. From January with quartersBack = 1, the
        // start becomes October of the prior year.
        cal.add(java.util.Calendar.MONTH, -3 * quartersBack)
        val start = sdf.format(cal.time)
        // The end is two months after the start, on that month's last day. A January start ends on
        // March 31.
        cal.add(java.util.Calendar.MONTH, 2)
        cal.set(
            java.util.Calendar.DAY_OF_MONTH,
            cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
        )
        val end = sdf.format(cal.time)
        return start to end
    }

    fun loadGstReports() {
        // Cancels the previous load so its late responses can't overwrite this range's figures.
        gstJob?.cancel()
        // Clears the old reports first so figures from a previous range never show while loading.
        _uiState.update {
            it.copy(
                gstLoading = true,
                t12 = null,
                t13 = null,
                t4 = null,
                gstr3b = null,
                gstError = null,
            )
        }
        gstJob = viewModelScope.launch {
            val (start, end) = gstRange()
            val profile = StoreProfile.current
            // Unregistered stores get no reports and no error, only the spinner cleared.
            if (!profile.isRegistered()) {
                _uiState.update { it.copy(gstLoading = false) }
                return@launch
            }
            // Shown when a report request fails without a specific
            // `detail` from the backend.
            val fallback = "Couldn't load the GST figures. Check the connection and try again."
            try {
                // Composition stores need only the 3B summary, and its errors are worded as
                // CMP-08.
                if (profile.isComposition()) {
                    val response = apiService.getGstr3bSummary(start, end)
                    _uiState.update {
                        it.copy(
                            gstLoading = false,
                            gstr3b = response.takeIf { r -> r.isSuccessful }?.body(),
                            gstError = if (response.isSuccessful) null
                                else gstDetail(response.errorBody()?.string())
                                    ?: "Couldn't load the CMP-08 figures (${response.code()}).",
                        )
                    }
                } else {
                    // Inside coroutineScope, an exception from one request cancels the other three
                    // and reaches the catches below.
                    val (t12Res, t13Res, t4Res, gstr3bRes) = coroutineScope {
                        val t12 = async { apiService.getGstrTable12(start, end) }
                        val t13 = async { apiService.getGstrTable13(start, end) }
                        val t4 = async { apiService.getGstr1Table4(start, end) }
                        val r3b = async { apiService.getGstr3bSummary(start, end) }
                        GstResponses(t12.await(), t13.await(), t4.await(), r3b.await())
                    }
                    // If any report was rejected, show why instead of a
                    // partly blank set of reports.
                    val failed = listOf(t12Res, t13Res, t4Res, gstr3bRes).firstOrNull { !it.isSuccessful }
                    if (failed != null) {
                        val detail = gstDetail(failed.errorBody()?.string())
                        _uiState.update {
                            it.copy(
                                gstLoading = false,
                                gstError = detail ?: fallback,
                            )
                        }
                        return@launch
                    }
                    _uiState.update {
                        it.copy(
                            gstLoading = false,
                            t12 = t12Res.body(),
                            t13 = t13Res.body(),
                            t4 = t4Res.body(),
                            gstr3b = gstr3bRes.body(),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // A superseded load — let cancellation propagate.
                throw e
            } catch (e: IOException) {
                // IOException means the request never completed, so the message points at the
                // connection.
                _uiState.update {
                    it.copy(
                        gstLoading = false,
                        gstError = "Can't reach the server. Check the connection and try again.",
                    )
                }
            } catch (e: Exception) {
                // Other failures are logged, since the generic message gives no cause.
                Log.e("BackOffice", "GST reports failed", e)
                _uiState.update {
                    it.copy(
                        gstLoading = false,
                        gstError = "Something went wrong showing this report.",
                    )
                }
            }
        }
    }

}
