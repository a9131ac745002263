/*
 * Backs a business settings screen with Compose state for the business record, branches, payment
 * settings, e-invoice login, backup status and staff logins. load starts every read at once, each
 * filling its own field independently. Writes replace the matching field on success and set a
 * message; business, payment and logo changes also refresh StoreProfile so cached shop data
 * follows the server. A failed logo upload stays inside BillLogo until retryPending sends it
 * successfully.
 */
package com.galdavio.pos.ui.settings

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BackupStatus
import com.galdavio.pos.data.remote.BranchFull
import com.galdavio.pos.data.remote.BusinessDto
import com.galdavio.pos.data.remote.PaymentSettings
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.ApiViewModel
import com.galdavio.pos.ui.components.shareBytes
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response

/** Business setup: identity, branches, payments, e-invoice login, backup and staff logins. */
class BusinessSetupViewModel : ApiViewModel() {
    var business by mutableStateOf<BusinessDto?>(null)
    var branches by mutableStateOf<List<BranchFull>>(emptyList())
    var payments by mutableStateOf<PaymentSettings?>(null)
    var einvoice by mutableStateOf<Map<String, Any?>>(emptyMap())
    var backup by mutableStateOf<BackupStatus?>(null)
    var logins by mutableStateOf<List<UserDto>>(emptyList())

    /**
     * Users with role DRIVER are dropped, so drivers never show among the logins.
     */
    fun loadLogins() = call({ it.firmUsers() }, {}) { logins = it.results.filter { u -> u.role != "DRIVER" } }

    fun saveLogin(id: String?, body: Map<String, Any?>, done: () -> Unit) {
        // A null id creates a login and any other id edits that one; after success the list is
        // read again and done runs.
        call({ if (id == null) it.addLogin(body) else it.changeLogin(id, body) }) {
            setMessage(if (id == null) "Login added. Give them the username and password." else "Saved.")
            loadLogins(); done()
        }
    }

    fun load() {
        loadLogins()
        viewModelScope.launch {
            // runCatching turns any failure into null, so business keeps its old value; only the
            // first result is used.
            runCatching { ApiClient.service.getBusinesses().body()?.results?.firstOrNull() }.getOrNull()
                ?.let { business = it }
        }
        call({ it.branches() }) { branches = it.results }
        call({ it.paymentSettings() }, {}) { payments = it }
        call({ it.einvoiceApi() }, {}) { einvoice = it }
        call({ it.backupStatus() }, {}) { backup = it }
    }

    fun patch(fields: Map<String, Any>, note: String = "Saved.") {
        // Without a loaded business the patch is silently skipped.
        val id = business?.id ?: return
        viewModelScope.launch {
            // loading is cleared after both success and failure, since both catch paths fall
            // through to the reset below.
            loading = true
            try {
                val res = ApiClient.service.patchBusiness(id, fields)
                if (res.isSuccessful) {
                    business = res.body(); setMessage(note)
                    // The cached profile is refreshed only after a successful patch.
                    com.galdavio.pos.data.store.StoreProfile.refresh(ApiClient.service)
                } else setError(problem(res))
            } catch (e: Exception) { setError("Can't reach the server.") }
            loading = false
        }
    }

    fun savePayments(body: Map<String, Any>) = call({ it.savePaymentSettings(body) }) {
        payments = it; setMessage("Payment settings saved.")
        viewModelScope.launch { com.galdavio.pos.data.store.StoreProfile.refresh(ApiClient.service) }
    }

    fun saveEinvoice(body: Map<String, Any>) = call({ it.saveEinvoiceApi(body) }) {
        einvoice = it; setMessage("E-invoice login saved.")
    }

    /**
     * Returns null on any failure; a non-successful response or a thrown exception sets an
     * error.
     */
    suspend fun exportAll(): ByteArray? = try {
        val r = api.exportAll()
        // A successful response with no body also returns null, without setting an error.
        if (r.isSuccessful) r.body()?.bytes() else { setError(problem(r)); null }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError("Can't reach the server."); null
    }

    /** Saves everything the shop holds as one file and opens the share sheet for it. */
    suspend fun exportData(context: Context) {
        // Null means exportAll already reported the problem, so nothing is shared.
        val bytes = exportAll() ?: return
        shareBytes(context, bytes, "my-data.zip", "application/zip", "Download my data")
    }

    /** Renames this device's counter on the server and keeps the name it answers. */
    suspend fun renameCounter(name: String) {
        try {
            // The request carries this device's id, branch and current counter id, with the new
            // name trimmed of surrounding spaces.
            val res = ApiClient.service.claimCounter(mapOf(
                "device_id" to DeviceBranch.deviceId, "branch_id" to DeviceBranch.id,
                "name" to name.trim(), "counter_id" to DeviceBranch.counterId,
            ))
            val counter = res.body()
            // A success with an empty body is treated like a failure and reported through
            // problem(res).
            if (res.isSuccessful && counter != null) {
                DeviceBranch.counterId = counter.id
                DeviceBranch.counterLabel = counter.label
                setMessage("Counter renamed.")
            } else setError(problem(res))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { setError("Can't reach the server.") }
    }

    /** The outcome of the last talkToCloud, shown under its button. */
    val cloudResult = MutableStateFlow<String?>(null)

    /** Pulls the payment and reminder settings from the server again. */
    fun talkToCloud() = call({ it.paymentSettings() }, { cloudResult.value = it }) {
        // Both outcomes land in cloudResult: the error string from the second lambda or this
        // success text.
        payments = it; cloudResult.value = "Settings pulled from the server."
    }

    /** The bill logo. An upload that fails stays pending until retryPending sends it again. */
    val logo = BillLogo()

    /**
     * Holds at most one unsent logo part; a new upload replaces an older pending one.
     */
    inner class BillLogo {
        private var pending: MultipartBody.Part? = null

        suspend fun upload(part: MultipartBody.Part) {
            // The part is stored before sending, so a failure leaves it ready for retryPending.
            pending = part
            retryPending()
        }

        suspend fun retryPending() {
            val part = pending ?: return
            // The part is cleared only when send reports success.
            if (send("Logo saved.") { api.uploadLogo(part) }) pending = null
        }

        suspend fun remove() {
            send("Logo removed.") { api.removeLogo() }
        }
    }

    // Runs one logo call; on success the business and the cached profile are read again.
    private suspend fun send(note: String, block: suspend () -> Response<*>): Boolean = try {
        val res = block()
        if (res.isSuccessful) {
            // An exception from these follow-up reads is caught below, so send returns false even
            // though the logo call itself succeeded.
            ApiClient.service.getBusinesses().body()?.results?.firstOrNull()?.let { business = it }
            StoreProfile.refresh(ApiClient.service)
            setMessage(note)
        } else setError(problem(res))
        // The return value mirrors the HTTP outcome, which BillLogo uses to decide whether to keep
        // the pending part.
        res.isSuccessful
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError("Can't reach the server."); false
    }
}
