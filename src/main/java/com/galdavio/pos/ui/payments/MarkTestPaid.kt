/*
 * Asks the growth API to mark a test payment request as paid, then stores either the returned
 * request or an error message in the given states.
 */
package com.galdavio.pos.ui.payments

import androidx.compose.runtime.MutableState

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.PaymentRequestDto
import com.galdavio.pos.data.remote.problem

import java.util.concurrent.CancellationException

internal suspend fun markTestPaid(
    request: PaymentRequestDto,
    requests: MutableState<PaymentRequestDto?>,
    error: MutableState<String>,
) {
    try {
        val result = ApiClient.growth().markTestPaid(request.id)
        if (result.isSuccessful) {
            requests.value = result.body()
        } else {
            error.value = result.problem()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        error.value = "Cannot check the test payment. Retry after reconnecting."
    }
}
