package com.galdavio.pos.ui.books

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.google.gson.JsonParser
import java.time.Duration
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** The backend stand-in holding [seed] and an owner (PIN 4321), with the app signed in to it as that owner. */
internal fun signedIn(seed: String): Backend {
    val json = JsonParser.parseString(seed).asJsonObject
    json.add("tenants/users/", JsonParser.parseString("""[{"id": "1", "username": "owner", "password": "pw", "pin": "4321", "role": "OWNER"}]"""))
    val backend = Backend(json.toString())
    ApiClient.init(RuntimeEnvironment.getApplication())
    ApiClient.setBaseUrl(backend.url)
    val tokens = runBlocking { ApiClient.service.login(LoginRequest("owner", "pw")).body()!! }
    ApiClient.saveSession(tokens.access, tokens.refresh, "owner")
    return backend
}

/** Runs the main looper until [ok] holds for what [get] returns. */
internal fun <T> settle(get: () -> T, ok: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 60_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val v = get()
        if (ok(v)) return v
        check(System.currentTimeMillis() < end) { "timed out; last value: $v" }
        Thread.sleep(5)
    }
}

/** Ends what this view model still runs (a sync, a call to the stand-in) and waits for it, so a test can close what that work uses. */
internal fun ViewModel.end() {
    val job = viewModelScope.coroutineContext.job
    job.cancel()
    settle({ job.isCompleted }) { it }
}

/** Makes the compose rule's ComponentActivity known to the package manager before the rule starts it. */
class KnownComponentActivity : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
