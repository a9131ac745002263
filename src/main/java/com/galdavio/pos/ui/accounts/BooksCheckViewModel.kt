/*
 * Fetches the books self-check through the shared API service and exposes it as Compose state;
 * load raises loading, then stores either the checks or an error message, and lowers loading.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BooksCheckItemDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs the books self-check and exposes its items, loading flag and error.
 */
class BooksCheckViewModel : ViewModel() {
    private val api: ApiService = ApiClient.service

    var checks by mutableStateOf<List<BooksCheckItemDto>?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun load(): Job = viewModelScope.launch {
        loading = true
        try {
            val res = api.getBooksCheck()
            if (res.isSuccessful) {
                // A success without a body yields an empty list, so null keeps meaning no check
                // has succeeded yet.
                checks = res.body()?.checks ?: emptyList()
                error = null
            } else {
                // Earlier checks stay shown beside the error.
                error = "Couldn't run the check. Try again."
            }
        } catch (_: Exception) {
            error = "Can't reach the server."
        }
        loading = false
    }
}
