package com.galdavio.pos.ui.accounts

import android.content.Context
import com.galdavio.pos.data.remote.ApiClient
import kotlinx.coroutines.flow.update

/** Open a backend-rendered print page; shows an error if it couldn't be opened. */
suspend fun AccountsViewModel.showPrintPage(context: Context, path: String) {
        val opened = ApiClient.openPrintPage(context, path)
        // Success leaves the state unchanged, so an earlier error is not cleared here.
        if (!opened) {
            _state.update {
                it.copy(error = "Couldn't open the statement. Try again.")
            }
        }
    }
