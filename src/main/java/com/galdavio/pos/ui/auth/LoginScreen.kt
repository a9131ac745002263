/*
 * Signs a user in with username and password. The request goes through ApiClient.service.login,
 * and a successful body's access and refresh tokens are saved with the trimmed username before
 * onLoginSuccess is called. While signingUp is set, the screen renders SignUpScreen instead and
 * returns early; that screen's completion calls the same onLoginSuccess. A failed response shows
 * the server's "detail", a wrong-credentials text for 401, or the status code, and a thrown
 * exception shows a connection message.
 */
package com.galdavio.pos.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

// Sign-in with username and password. On success the tokens are saved and the shell takes
// over; a new business goes to the self-serve sign-up instead.

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // Because of the early return below, the remembered fields after it leave composition while
    // sign-up is showing. Coming back recreates them: the username is taken from the saved one and
    // the password starts empty.
    var signingUp by remember { mutableStateOf(false) }
    // A finished sign-up has saved its session, so it counts as a sign-in.
    if (signingUp) {
        SignUpScreen(onBack = { signingUp = false }, onSignedUp = onLoginSuccess)
        return
    }
    val scope = rememberCoroutineScope()
    // Prefilled with the last saved username, or empty when there is none.
    var username by remember { mutableStateOf(ApiClient.currentUsername().orEmpty()) }
    var password by remember { mutableStateOf("") }
    var shown by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Ignores taps while a request is running; the button is also disabled then.
        if (busy) return
        scope.launch {
            busy = true; error = null
            try {
                // The username is trimmed but the password is sent exactly as typed.
                val resp = ApiClient.service.login(LoginRequest(username.trim(), password))
                val ok = resp.body()
                if (resp.isSuccessful && ok != null) {
                    // The same trimmed username that was sent is the one saved with the session.
                    ApiClient.saveSession(ok.access, ok.refresh, username.trim())
                    onLoginSuccess()
                } else {
                    // The server's "detail" says what was wrong, e.g. a wrong password.
                    error = runCatching {
                        // Every step sits inside runCatching: reading the body, parsing it as
                        // JSON, taking it as an object, getting "detail" and reading it as a
                        // string. An empty or non-JSON body, or a missing "detail", gives null and
                        // falls through. For example, a 401 with no detail shows the
                        // wrong-password text and a 500 shows "Didn't work (500).".
                        JsonParser.parseString(resp.errorBody()?.string() ?: "").asJsonObject.get("detail").asString
                    }.getOrNull() ?: if (resp.code() == 401) "Wrong username or password." else "Didn't work (${resp.code()})."
                }
            } catch (_: Exception) {
                // Any exception thrown by the call, such as a network failure, ends up here rather
                // than crashing the screen.
                error = "Can't reach the server. Check the connection and try again."
            } finally {
                // Runs on every path, so the button always becomes enabled again after a success,
                // a failure or an exception.
                busy = false
            }
        }
    }

    // imePadding keeps the fields above the on-screen keyboard; systemBarsPadding keeps them clear
    // of the status and navigation bars.
    Box(
        Modifier.fillMaxSize().background(GaldavioColors.background).systemBarsPadding().imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Capped at 420dp wide and scrollable, so the form fits on narrow or short screens.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Sign in", color = GaldavioColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            com.galdavio.pos.ui.i18n.LanguagePicker()
            // Typing in either field clears the current error.
            OutlinedTextField(
                value = username,
                onValueChange = { username = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") },
                singleLine = true,
            )
            // Any error, including a connection error, marks the password field as in error.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                isError = error != null,
                visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { shown = !shown }) {
                        Icon(
                            if (shown) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = if (shown) "Hide password" else "Show password",
                        )
                    }
                },
            )
            error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
            // Needs a non-blank username and a non-empty password. A password of spaces passes,
            // because it is sent untrimmed.
            Button(
                onClick = { submit() },
                enabled = !busy && username.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text(if (busy) "Signing in…" else "Sign in", fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            TextButton(onClick = { signingUp = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("New here? Create your company")
            }
        }
    }
}
