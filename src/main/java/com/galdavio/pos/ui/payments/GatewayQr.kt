/*
 * Builds the "Scan to pay" dialog for a gateway payment, plus a helper that draws a QR code into a
 * bitmap. When the checkout UUID, amount or retry counter changes, the first effect looks up the
 * server's payment requests for this checkout and reuses a matching one, or creates a new request.
 * The second effect runs whenever the request's id or status changes: it reports a captured
 * payment through onPaid, or polls a CREATED request every 3 s. Closing the dialog asks the server
 * to cancel the request and only dismisses once the server confirms CANCELLED or EXPIRED. The
 * shared state (request, error, closing, loadingRequest) drives which panel the body shows.
 */
package com.galdavio.pos.ui.payments

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.PaymentRequestDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Renders [text] as a square QR code bitmap, or null if encoding fails. */
fun qrBitmap(text: String, size: Int = 640): Bitmap? = runCatching {
    // runCatching turns any exception from encode into a null result instead of a crash.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also { bmp ->
        for (x in 0 until size) for (y in 0 until size) {
            bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
}.getOrNull()

/**
 * Gateway "Scan to pay": reuses a matching open request for this checkout or
 * creates a new one, then polls its status every 3 s until it leaves CREATED.
 */
@Composable
fun GatewayQrDialog(
    amount: Double,
    note: String,
    checkoutUuid: String,
    excludedRequestIds: Set<String> = emptySet(),
    onPaid: (PaymentRequestDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on checkoutUuid and amount, so a new checkout or amount clears the request and error.
    // The retry counter is not a key, so it keeps its value.
    var request by remember(checkoutUuid, amount) { mutableStateOf<PaymentRequestDto?>(null) }
    var error by remember(checkoutUuid, amount) { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    var closing by remember { mutableStateOf(false) }
    var loadingRequest by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // The polling and cancel coroutines can outlive a recomposition, so they call the latest
    // onPaid through this holder instead of the lambda they captured.
    val currentOnPaid by rememberUpdatedState(onPaid)

    // Reuse a matching request for this checkout, otherwise create one.
    LaunchedEffect(checkoutUuid, amount, retry) {
        error = null
        loadingRequest = true
        try {
            val api = ApiClient.growth()
            val existing = api.paymentRequests(checkoutUuid)
            if (!existing.isSuccessful) { error = problem(existing); return@LaunchedEffect }
            // The amount check uses compareTo, which ignores scale. A bill of 199.5 becomes
            // 199.50, and it matches a server amount of "199.5" or "199.50". Sorting on status !=
            // "PAID" puts PAID requests (false) before CREATED ones (true).
            val cloudPayment = existing.body().orEmpty()
                .filter {
                    it.checkoutUuid == checkoutUuid &&
                        it.invoiceId.isNullOrBlank() &&
                        !excludedRequestIds.contains(it.id) &&
                        it.amount.toBigDecimalOrNull()?.compareTo(amount.toBigDecimal().setScale(2, java.math.RoundingMode.HALF_UP)) == 0 &&
                        setOf("CREATED", "PAID").contains(it.status)
                }
                .sortedBy { it.status != "PAID" }
                .firstOrNull()
            if (cloudPayment != null) {
                // The list entry may be stale, so the status is fetched again. The request is
                // reused only if it is still CREATED or PAID; otherwise a new request is created
                // below.
                val fresh = api.paymentStatus(cloudPayment.id)
                if (!fresh.isSuccessful) { error = problem(fresh); return@LaunchedEffect }
                fresh.body()
                    ?.takeIf { setOf("CREATED", "PAID").contains(it.status) }
                    ?.let {
                        request = it
                        error = null
                        return@LaunchedEffect
                    }
            }

            // Locale.US keeps a dot as the decimal separator, so 1234.5 is sent as "1234.50"
            // whatever the device locale is.
            val res = api.paymentRequest(mapOf(
                "purpose" to "BILL",
                "amount" to "%.2f".format(Locale.US, amount),
                "branch_id" to DeviceBranch.id,
                "note" to note,
                "client_uuid" to checkoutUuid,
                "exclude_request_ids" to excludedRequestIds.toList(),
            ))
            if (res.isSuccessful) {
                // If the response has no body, request stays null and no error is set, so the body
                // keeps showing the spinner.
                request = res.body()
                error = null
            }
            else error = problem(res)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a restart of this effect, or the dialog leaving
            // composition, ends the coroutine instead of showing as a network error.
            throw cancelled
        } catch (e: Exception) {
            error = "Cannot check this bill's online payments. Reconnect and retry."
        } finally {
            // This also runs after the early returns, so dismissing is never blocked by a stale
            // loading flag.
            loadingRequest = false
        }
    }

    // Report a captured payment, or poll a CREATED request until its status changes.
    LaunchedEffect(request?.id, request?.status) {
        val r = request ?: return@LaunchedEffect
        // A payment already captured for this checkout is reported at once, and no polling starts.
        if (r.capturedFor(checkoutUuid) != null) { currentOnPaid(r); return@LaunchedEffect }
        if (r.status != "CREATED") return@LaunchedEffect
        while (true) {
            // The wait comes before each fetch, so the first status check happens 3 s after the
            // effect starts.
            delay(3_000)
            try {
                val fresh = ApiClient.growth().paymentStatus(r.id)
                // A failed response shows an error but the loop keeps polling. A later good
                // response clears the error.
                if (!fresh.isSuccessful) { error = problem(fresh); continue }
                val next = fresh.body()
                // Assigning a new status changes this effect's key, so the effect restarts with
                // the new request. The break below ends this loop either way.
                if (next != null) { request = next; error = null }
                if (request?.status != "CREATED") break
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                error = "Connection lost. Your payment will be recovered when you reconnect."
            }
        }
    }

    GaldavioDialog(
        title = "Scan to pay",
        onDismiss = { if (!closing) {
            // Three cases: with a request, it is cancelled on the server first; with no request
            // and nothing loading (for example after an error), the dialog closes directly; while
            // a request is still loading, closing is refused.
            val current = request
            when {
                current != null -> {
                    // The closing flag blocks repeated dismiss taps until this coroutine finishes.
                    closing = true; scope.launch {
                        try {
                            val canceled = ApiClient.growth().cancelPaymentRequest(current.id)
                            if (!canceled.isSuccessful) {
                                error = problem(canceled)
                            } else {
                                val authoritative = canceled.body()
                                    ?: throw IllegalStateException("No payment status returned.")
                                request = authoritative
                                when {
                                    // A payment captured before the cancel arrived still counts as
                                    // paid, so the sale is not lost.
                                    authoritative.capturedFor(checkoutUuid) != null -> currentOnPaid(authoritative)
                                    authoritative.status in setOf("CANCELLED", "EXPIRED") -> onDismiss()
                                    else -> error = "This QR is still active. Try closing it again before changing payment."
                                }
                            }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (e: Exception) {
                            error = "Cannot close the QR. Reconnect before changing payment."
                        } finally {
                            // Clears closing whatever the outcome, so the user can try to close
                            // again.
                            closing = false
                        }
                    }
                }
                !loadingRequest -> onDismiss()
                else -> error = "Wait for this QR to load before closing it."
            }
        } },
        subtitle = formatIndianCurrencyDecimal(amount),
        width = 420.dp,
    ) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val r = request
            when {
                // The closing spinner takes priority over any error or QR, so the old QR is hidden
                // while the cancel is in progress.
                closing -> {
                    CircularProgressIndicator()
                    Text("Closing the QR and checking its payment…", fontSize = 13.sp)
                }
                error != null -> {
                    Text(error!!, color = GaldavioColors.dangerRed, fontSize = 14.sp)
                    // Incrementing retry restarts the lookup/create effect for the same checkout
                    // and amount.
                    OutlinedButton(onClick = { retry++ }) { Text("Retry") }
                }
                // No request and no error means the lookup is still running.
                r == null -> CircularProgressIndicator()
                r.status == "PAID" -> {
                    // Falls back to the bill amount when paidAmount does not parse as a number.
                    val paidAmount = r.paidAmount.toDoubleOrNull() ?: amount
                    Text(
                        "Paid ✓ " + formatIndianCurrencyDecimal(paidAmount),
                        color = GaldavioColors.successGreen,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                r.status in setOf("EXPIRED", "CANCELLED") ->
                    Text("This QR is no longer active. Close and make a new one.",
                        color = GaldavioColors.warningAmber)
                else -> {
                    // A locally drawn QR from the payload is preferred over the provider's image
                    // URL. If encoding fails, no QR is shown.
                    val payload = r.qrPayload
                    if (!payload.isNullOrBlank()) {
                        qrBitmap(payload)?.let {
                            Image(it.asImageBitmap(), "UPI QR", Modifier.size(260.dp))
                        }
                    } else if (!r.qrImageUrl.isNullOrBlank()) {
                        // Otherwise show the provider's QR image.
                        AsyncImage(r.qrImageUrl, "UPI QR", Modifier.size(260.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text("Waiting for the payment… it confirms by itself.",
                            color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    }
                    // Fake gateway: simulate the customer paying.
                    if (r.provider == "FAKE") {
                        OutlinedButton(onClick = { scope.launch {
                            val paid = mutableStateOf<PaymentRequestDto?>(null)
                            val failed = mutableStateOf("")
                            // paid and failed are plain state holders that markTestPaid fills in.
                            // After it returns, a non-null paid result replaces the request;
                            // otherwise the failed text becomes the error.
                            markTestPaid(r, paid, failed)
                            paid.value?.let { request = it; error = null } ?: run { error = failed.value }
                        } }, enabled = !closing) { Text("Simulate customer paying") }
                    }
                }
            }
        }
    }
}
