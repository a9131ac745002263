/*
 * Shows a full-screen stock valuation dialog for a chosen as-of date. An effect keyed on that date
 * fetches the valuation from the API, tracking loading and error text. A remembered list filters
 * and sorts the fetched rows. The state holders themselves are passed to
 * StockValuationScreenContent, so it reads and writes the same date, search, data and selected-row
 * state. While a row is selected, its stock register is drawn over the dialog until dismissing it
 * clears the selection.
 */
package com.galdavio.pos.ui.backoffice

import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.StockValuationDto
import com.galdavio.pos.data.remote.StockValuationRowDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.theme.GaldavioColors
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Stock Valuation report.
 *
 * Interactive: pick an as-of date, type to search by name/category, rows sorted by value, and tap a row to
 * open that product's Stock Register.
 */
@Composable
fun StockValuationScreen(onDismiss: () -> Unit) {
    // Each value is kept as a MutableState holder, not only as a delegate, because the holder is
    // what the content composable receives and can change.
    val asOfState = remember { mutableStateOf(AccountDates.today()) }
    var asOf by asOfState
    val searchState = remember { mutableStateOf("") }
    val search by searchState
    val dataState = remember { mutableStateOf<StockValuationDto?>(null) }
    var data by dataState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The product whose Stock Register is open (null = closed).
    val registerForState = remember { mutableStateOf<StockValuationRowDto?>(null) }
    var registerFor by registerForState

    // Reload the valuation whenever the as-of date changes.
    LaunchedEffect(asOf) {
        // Clearing data and error first means a new date never shows the previous date's rows or
        // message while its request runs.
        loading = true; error = null; data = null
        try {
            val res = ApiClient.service.getStockValuation(asOf)
            val body = res.body()
            if (res.isSuccessful && body != null) data = body
            else error = "Couldn't load the stock valuation (${res.code()})."
        } catch (e: CancellationException) {
            // Rethrown so that a date change or leaving composition cancels the load, instead of
            // the generic catch below reporting it as a failure.
            throw e
        } catch (e: IOException) {
            error = "Can't reach the server. Check the connection and try again."
        } catch (e: Exception) {
            Log.e("StockValuation", "load failed", e)
            error = "Something went wrong showing this report."
        }
        // Runs after success or any handled error, but not on cancellation, where the next run
        // resets loading anyway.
        loading = false
    }

    // Search-filtered rows, highest value first.
    val rows = remember(data, search) {
        // The query is trimmed and lowercased, so "  Rice " matches a row named "Basmati rice". A
        // blank query keeps every row, and rows with a null value sort as 0.0.
        val q = search.trim().lowercase()
        (data?.rows ?: emptyList())
            .filter { q.isEmpty() || "${it.name ?: ""} ${it.category ?: ""}".lowercase().contains(q) }
            .sortedByDescending { it.value ?: 0.0 }
    }

    val wide = isWideScreen()
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = GaldavioColors.background) {
            StockValuationScreenContent(
                wide, rows, onDismiss, dataState, asOfState, searchState, errorState, loadingState, registerForState,
            )
        }
    }

    // Tap a row → that product's Stock Register (on top of the valuation).
    registerFor?.let { row ->
        StockRegisterScreen(productId = row.productId, productName = row.name ?: "", onDismiss = { registerFor = null })
    }
}
