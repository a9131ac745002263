/*
 * Holds the state of a multi-step setup flow in one StateFlow and changes it in response to UI
 * calls, with each network call running in viewModelScope. loadBusiness has to run before
 * saveBusiness, because saving needs the businessId that loading stores; a successful save moves
 * the wizard to step 1. Catalog files are read from a content Uri and posted as multipart, as a
 * preview or as a commit, and the returned report is kept in state. Staff PINs are set per user,
 * step numbers are clamped to 0..6, and finishSetup patches the business flag before marking the
 * flow finished.
 */
package com.galdavio.pos.ui.setup

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.SetPinRequest
import com.galdavio.pos.data.remote.UpdateBusinessRequest
import com.galdavio.pos.data.store.StoreProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Drives the first-run Setup Wizard: loads and saves the business profile,
 * imports the catalog via the bulk-import API (preview -> commit), sets staff
 * PINs and marks setup complete.
 */
class SetupViewModel(
    private val apiService: ApiService = ApiClient.service
) : ViewModel() {

    /**
     * Single source of truth for the screen; every method changes it only through update with
     * copy, and the UI sees only the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(SetupUiState())
    val uiState: StateFlow<SetupUiState> = _uiState.asStateFlow()

    // ------------------------------------------------------------------
    // Business profile
    // ------------------------------------------------------------------

    fun loadBusiness() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val res = apiService.getBusinesses()
                // Only the first business in the results is used; a failed response, a null body
                // or an empty list all fall through to the error branch.
                val biz = if (res.isSuccessful) res.body()?.results?.firstOrNull() else null
                if (biz != null) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            businessId = biz.id, name = biz.name, tradeName = biz.tradeName,
                            gstin = biz.gstin.orEmpty(), stateCode = biz.stateCode,
                            address = biz.address, city = biz.city, pincode = biz.pincode,
                            phone = biz.phone, registrationType = biz.registrationType,
                            businessType = biz.businessType,
                            compositionCategory = biz.compositionCategory
                        )
                    }
                } else {
                    _uiState.update { it.copy(isLoading = false, error = "Could not load the business profile.") }
                }
            } catch (e: Exception) {
                // Any thrown exception, not only network ones, ends up with this connection
                // message.
                _uiState.update { it.copy(isLoading = false, error = "No connection while loading the business profile.") }
            }
        }
    }

    fun saveBusiness(
        name: String,
        tradeName: String,
        gstin: String,
        stateCode: String,
        address: String,
        phone: String,
        registrationType: String,
        compositionCategory: String,
        city: String = "",
        pincode: String = "",
        businessType: String = "KIRANA",
    ) {
        // Without a loaded businessId the method sets an error at once and returns before
        // launching, so no request is sent.
        val id = _uiState.value.businessId ?: run {
            _uiState.update { it.copy(error = "Business profile is not loaded yet.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // Send every UpdateBusinessRequest field.
                val res = apiService.updateBusiness(id, UpdateBusinessRequest(
                    name = name.trim(),
                    tradeName = tradeName.trim(),
                    gstin = gstin.trim().ifBlank { null },
                    stateCode = stateCode.trim(),
                    address = address.trim(),
                    phone = phone.trim(),
                    isRegistered = registrationType != "UNREGISTERED",
                    city = city.trim(),
                    pincode = pincode.trim(),
                    registrationType = registrationType,
                    compositionCategory = compositionCategory,
                    businessType = businessType,
                ))
                if (res.isSuccessful) {
                    // Refresh the shared store profile with the saved data.
                    StoreProfile.refresh(apiService)
                    _uiState.update {
                        it.copy(
                            isLoading = false, step = 1,
                            name = name.trim(), tradeName = tradeName.trim(),
                            gstin = gstin.trim(), stateCode = stateCode.trim(),
                            address = address.trim(), city = city.trim(), pincode = pincode.trim(), phone = phone.trim(),
                            registrationType = registrationType,
                            businessType = businessType,
                            compositionCategory = compositionCategory
                        )
                    }
                } else {
                    // Prefers the server's first validation message and falls back to the HTTP
                    // code, e.g. "Could not save the profile (400)." when the error body cannot be
                    // parsed.
                    val serverMsg = serverMessage(res) ?: "Could not save the profile (${res.code()})."
                    _uiState.update { it.copy(isLoading = false, error = serverMsg) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = "No connection while saving the profile.") }
            }
        }
    }

    // ------------------------------------------------------------------
    // Catalog bulk import (preview then commit)
    // ------------------------------------------------------------------

    /** Uploads the selected Excel/CSV file as a preview, without committing it. */
    fun previewCatalog(context: Context, uri: Uri) = uploadCatalog(context, uri, commit = false)

    /** Uploads the selected file and commits it to the catalog. */
    fun commitCatalog(context: Context, uri: Uri) = uploadCatalog(context, uri, commit = true)

    /**
     * Shared by preview and commit; they differ only in the text sent as the mode part.
     */
    private fun uploadCatalog(context: Context, uri: Uri, commit: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // The file is read fully into memory on the IO dispatcher; a null stream becomes
                // an exception, so it is reported through the catch as an import error.
                val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    ?: throw IllegalStateException("Could not read the selected file")
                // A Uri with no known MIME type is treated as CSV.
                val type = context.contentResolver.getType(uri) ?: "text/csv"
                // Matching is case-insensitive, e.g. "application/vnd.ms-excel" contains "excel"
                // and gives "xlsx", while "text/csv" gives "csv".
                val ext = if (type.contains("sheet", true) || type.contains("excel", true) || type.contains("spreadsheet", true)) "xlsx" else "csv"
                val filePart = MultipartBody.Part.createFormData(
                    "file", "upload.$ext", bytes.toRequestBody(type.toMediaTypeOrNull())
                )
                // Sent as the plain text "true" or "false".
                val modePart = commit.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                val res = apiService.importProducts(filePart, modePart)
                val report = res.body()
                if (res.isSuccessful && report != null) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = null,
                            importReport = report,
                            importDone = commit && report.mode == "commit"
                        )
                    }
                } else {
                    _uiState.update { it.copy(isLoading = false, error = "Import failed (${res.code()}). Check the file format.") }
                }
            } catch (e: Exception) {
                // localizedMessage can be null, in which case the message ends in "null".
                _uiState.update { it.copy(isLoading = false, error = "Import error: ${e.localizedMessage}") }
            }
        }
    }

    // ------------------------------------------------------------------
    // Staff PINs
    // ------------------------------------------------------------------

    fun loadStaff() {
        // Leaves isLoading and error untouched, so a failed staff load is silent and the existing
        // list stays.
        viewModelScope.launch {
            try {
                val res = apiService.getUsers()
                if (res.isSuccessful) {
                    // A successful response with no body clears the list to empty.
                    _uiState.update { it.copy(staff = res.body()?.results ?: emptyList()) }
                }
            } catch (_: Exception) { /* non-fatal */ }
        }
    }

    /** Sets a PIN for a staff user. */
    fun setStaffPin(userId: String, pin: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // The PIN is sent as given; no length check happens here, and a rejection only
                // shows up as a non-success code.
                val res = apiService.setUserPin(userId, SetPinRequest(pin))
                if (res.isSuccessful) {
                    // Adds the user to pinSetFor inside the update lambda, so it builds on the
                    // latest state.
                    _uiState.update { it.copy(isLoading = false, pinSetFor = it.pinSetFor + userId) }
                } else {
                    _uiState.update { it.copy(isLoading = false, error = "Could not set PIN (${res.code()}). PINs are 4 digits.") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = "No connection while setting the PIN.") }
            }
        }
    }

    // ------------------------------------------------------------------
    // Wizard navigation
    // ------------------------------------------------------------------

    fun goToStep(step: Int) {
        // Out-of-range steps are clamped, e.g. 9 becomes 6 and -1 becomes 0; any shown error is
        // also cleared.
        _uiState.update { it.copy(step = step.coerceIn(0, 6), error = null) }
    }

    /**
     * At step 6 this asks for 7, which clamps back to 6, so the last step stays put.
     */
    fun nextStep() = goToStep(_uiState.value.step + 1)

    fun dismissError() = _uiState.update { it.copy(error = null) }

    // ------------------------------------------------------------------
    // Finish -- mark setup complete
    // ------------------------------------------------------------------

    fun finishSetup() {
        viewModelScope.launch {
            // businessId is read when the coroutine runs; if it is null, the patch is skipped.
            _uiState.value.businessId?.let { id ->
                try { apiService.patchBusiness(id, mapOf("setup_completed" to true)) } catch (_: Exception) { }
            }
            // Runs whether or not the patch succeeded, since patch failures are swallowed above.
            _uiState.update { it.copy(setupFinished = true) }
        }
    }

    /**
     * Returns null instead of throwing; any parse or type problem is caught.
     */
    private fun serverMessage(res: Response<*>): String? = try {
        val body = res.errorBody()?.string()
        // An empty or non-object error body makes asJsonObject throw, which gives null.
        val obj = JsonParser.parseString(body ?: "").asJsonObject
        // Only the first field of the error object is looked at, e.g. {"gstin": ["Invalid
        // GSTIN."]} gives that array.
        val first = obj.entrySet().firstOrNull()?.value
        when {
            first == null -> null
            // For an array value, the first element is used, so the example above gives "Invalid
            // GSTIN."; an empty array gives null.
            first.isJsonArray -> first.asJsonArray.firstOrNull()?.asString
            else -> first.asString
        }
    } catch (_: Exception) { null }
}
