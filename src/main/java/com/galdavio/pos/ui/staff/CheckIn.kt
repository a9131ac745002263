package com.galdavio.pos.ui.staff

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CheckInState
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.scanner.CameraBarcodeScannerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One-button attendance entry. A tap asks the CRM to check in or out; if it demands proof,
 *  the shop's check-in QR is scanned and/or the user confirms identity on-device. */
@Composable
fun CheckInButton() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var scanning by remember { mutableStateOf(false) }
    // After the QR scan, prove it's you on-device before the retry.
    var pendingBiometric by remember { mutableStateOf(false) }
    // Last scanned shop QR.
    var qr by remember { mutableStateOf<String?>(null) }
    // Set when this login isn't tied to a staff record; the button is then hidden.
    var noStaffRecord by remember { mutableStateOf(false) }
    // Seed the button label ("Check in" vs "Check out") from the CRM so it reflects reality
    // on open instead of staying generic until after a manual tap. Best-effort: if the
    // lookup fails the button just keeps its generic label and still works on tap.
    var state by remember { mutableStateOf<CheckInState?>(null) }
    LaunchedEffect(Unit) {
        try {
            ApiClient.service.getCheckInState().body()?.let {
                state = it
                if (!it.staff) noStaffRecord = true
            }
        } catch (e: Exception) {
        }
    }

    if (scanning) {
        CameraBarcodeScannerDialog(
            { code ->
                scanning = false
                qr = code
                if (pendingBiometric) {
                    confirmIdentity(context) { ok -> if (ok) attempt(scope, context, { state = it }, { pendingBiometric = it }, { scanning = it }, { noStaffRecord = it }, code, true) }
                } else {
                    attempt(scope, context, { state = it }, { pendingBiometric = it }, { scanning = it }, { noStaffRecord = it }, code, false)
                }
            },
            { scanning = false },
            "Scan the check-in QR at the counter",
        )
    }

    // Label reflects what a tap will do *before* it's made. `state` comes from the CRM
    // (seeded on open, and refreshed after each check_in since that returns its mark):
    //   staff + checkIn set, no checkOut  → still clocked in  → offer "Check out"
    //   staff otherwise (not in / checked out) → "Check in"
    // No state, or a non-staff login, keeps the generic label.
    if (!noStaffRecord) {
        TextButton(
            onClick = { attempt(scope, context, { state = it }, { pendingBiometric = it }, { scanning = it }, { noStaffRecord = it }, null, false) },
            contentPadding = PaddingValues(0.dp),
        ) {
            val s = state
            Text(
                when {
                    s != null && s.staff && s.checkIn != null && s.checkOut == null -> "Check out"
                    s != null && s.staff -> "Check in"
                    else -> "Check in / out"
                },
                fontSize = 12.sp,
            )
        }
    }
}

private fun toast(context: Context, msg: String) =
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

/** Make a check_in call. qrCode/biometric are re-sent when bouncing directly to the next
 *  attestation step (e.g. QR scanned → prove identity now). */
private fun attempt(
    scope: CoroutineScope,
    context: Context,
    setState: (CheckInState?) -> Unit,
    setPending: (Boolean) -> Unit,
    setScanning: (Boolean) -> Unit,
    setNoStaff: (Boolean) -> Unit,
    qrCode: String?,
    biometric: Boolean,
) {
    scope.launch {
        val res = try {
            ApiClient.service.checkIn(
                buildMap<String, Any> {
                    if (qrCode != null) put("qr", qrCode)
                    if (biometric) put("biometric", true)
                }
            )
        } catch (e: Exception) {
            toast(context, "Can't reach the server.")
            return@launch
        }
        try {
            val mark = res.body()
            if (res.isSuccessful && mark != null) {
                // Update the label straight off this response.
                setState(CheckInState(true, mark.checkIn, mark.checkOut))
                val msg = if (mark.checkOut != null) "Checked out at ${mark.checkOut}"
                          else "Checked in at ${mark.checkIn}"
                toast(context, msg)
            } else {
                val body = runCatching { JsonParser.parseString(res.errorBody()?.string().orEmpty()).asJsonObject }.getOrNull()
                when (body?.get("code")?.asString) {
                    "QR_REQUIRED" -> {
                        // CRM wants the shop QR; `biometric` true also asks for an
                        // on-device identity proof after the scan.
                        setPending(body?.get("biometric")?.asBoolean == true)
                        setScanning(true)
                    }
                    "BIOMETRIC_REQUIRED" -> {
                        // CRM wants an identity proof; retry with the same QR.
                        confirmIdentity(context) { ok -> if (ok) attempt(scope, context, setState, setPending, setScanning, setNoStaff, qrCode, true) }
                    }
                    else -> {
                        // The CRM refused; surface what it says.
                        val detail = body?.get("detail")?.asString
                        // This login has no staff record: hide the button.
                        if (detail != null && "isn't linked to a staff record" in detail) {
                            setNoStaff(true)
                        }
                        toast(context, detail ?: "Couldn't check in (${res.code()}).")
                    }
                }
            }
        } catch (e: Exception) {
            toast(context, "Can't reach the server.")
        }
    }
}

/** Prove it's you with the device's screen lock or biometrics, then resolve done(true/false). */
fun confirmIdentity(context: Context, done: (Boolean) -> Unit) {
    val activity = context as? FragmentActivity ?: run { done(false); return }
    val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    if (BiometricManager.from(activity).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        Toast.makeText(context, "Set up a screen lock or fingerprint on this phone to check in.", Toast.LENGTH_LONG).show()
        done(false)
        return
    }
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = done(true)
            override fun onAuthenticationError(code: Int, msg: CharSequence) = done(false)
        },
    )
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Confirm it's you")
            .setSubtitle("To check in at the shop")
            .setAllowedAuthenticators(authenticators)
            .build()
    )
}
