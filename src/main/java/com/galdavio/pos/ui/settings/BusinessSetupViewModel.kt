package com.galdavio.pos.ui.settings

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
import com.galdavio.pos.ui.components.ApiViewModel
import kotlinx.coroutines.launch

/** Business setup: identity, branches, payments, e-invoice login, backup and staff logins. */
class BusinessSetupViewModel : ApiViewModel() {
    var business by mutableStateOf<BusinessDto?>(null)
    var branches by mutableStateOf<List<BranchFull>>(emptyList())
    var payments by mutableStateOf<PaymentSettings?>(null)
    var einvoice by mutableStateOf<Map<String, Any>>(emptyMap())
    var backup by mutableStateOf<BackupStatus?>(null)
    var logins by mutableStateOf<List<UserDto>>(emptyList())

    /**
     * Driver accounts are left out of the login list.
     */
    fun loadLogins() = call({ it.firmUsers() }, {}) { logins = it.results.filter { u -> u.role != "DRIVER" } }

    fun saveLogin(id: String?, body: Map<String, Any>, done: () -> Unit) {
        // A null id adds a new login; otherwise the existing one is changed.
        call({ if (id == null) it.addLogin(body) else it.changeLogin(id, body) }) {
            setMessage(if (id == null) "Login added. Give them the username and password." else "Saved.")
            loadLogins(); done()
        }
    }

    fun load() {
        loadLogins()
        viewModelScope.launch {
            // Only the first business is used; a failed or empty response leaves the previous
            // value unchanged, and with none loaded patch does nothing.
            runCatching { ApiClient.service.getBusinesses().body()?.results?.firstOrNull() }.getOrNull()
                ?.let { business = it }
        }
        call({ it.branches() }) { branches = it.results }
        call({ it.paymentSettings() }, {}) { payments = it }
        call({ it.einvoiceApi() }, {}) { einvoice = it }
        call({ it.backupStatus() }, {}) { backup = it }
    }

    fun patch(fields: Map<String, Any>, note: String = "Saved.") {
        // No business loaded yet means no id to patch, so the call returns without sending
        // anything.
        val id = business?.id ?: return
        viewModelScope.launch {
            setLoading(true)
            try {
                val res = ApiClient.service.patchBusiness(id, fields)
                if (res.isSuccessful) {
                    business = res.body(); setMessage(note)
                    com.galdavio.pos.data.store.StoreProfile.refresh(ApiClient.service)
                } else setError(problem(res))
            } catch (e: Exception) { setError("Can't reach the server.") }
            // Runs after both success and a caught failure, so the loading flag is always cleared.
            setLoading(false)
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
     * Returns null on any failure; only a non-successful response sets an error, a thrown
     * exception does not.
     */
    suspend fun exportAll(): ByteArray? = runCatching {
        val r = api.exportAll()
        if (r.isSuccessful) r.body()?.bytes() else { setError(problem(r)); null }
    }.getOrNull()
}
