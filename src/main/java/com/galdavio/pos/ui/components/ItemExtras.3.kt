package com.galdavio.pos.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.VariantsDto
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Response

internal fun variantsData(data: MutableState<VariantsDto?>): VariantsDto? = data.value

internal fun variantTypes(types: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = types.value

internal fun variantPrices(prices: MutableState<Map<String, String>>): Map<String, String> = prices.value

internal fun variantBarcodes(barcodes: MutableState<Map<String, String>>): Map<String, String> = barcodes.value

/** Load a built matrix into state, seeding prices + barcodes from the variants. */
private fun loadVariants(
    data: MutableState<VariantsDto?>,
    types: MutableState<List<Pair<String, String>>>,
    prices: MutableState<Map<String, String>>,
    barcodes: MutableState<Map<String, String>>,
    d: VariantsDto,
) {
    data.value = d
    // Empty option types leave the existing type rows in place rather than clearing them.
    if (d.optionTypes.isNotEmpty()) {
        types.value = d.optionTypes.map { it.name to it.values.joinToString(", ") }
    }
    // Prices and barcodes are replaced wholesale, keyed by variant id. If an id repeats, the last
    // variant wins.
    prices.value = d.variants.associate { it.id to plain(it.retailSellingPrice) }
    barcodes.value = d.variants.associate { it.id to (it.barcode ?: "") }
}

/** Run a variants call, load the returned matrix, refresh the catalog. */
private fun CoroutineScope.runVariantsFetch(
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<VariantsDto?>,
    types: MutableState<List<Pair<String, String>>>,
    prices: MutableState<Map<String, String>>,
    barcodes: MutableState<Map<String, String>>,
    block: suspend () -> Response<VariantsDto>,
): Job = launch {
    busy.value = true
    error.value = null
    try {
        val res = block()
        if (res.isSuccessful) {
            res.body()?.let { loadVariants(data, types, prices, barcodes, it) }
            // The catalog refreshes on any success, even when the body is null and no matrix was
            // loaded.
            refreshCatalog(context)
        } else error.value = problem(res)
    } catch (e: Exception) {
        // Every exception from the call, parsing included, shows this same message.
        error.value = "Can't reach the server."
    }
    busy.value = false
}
