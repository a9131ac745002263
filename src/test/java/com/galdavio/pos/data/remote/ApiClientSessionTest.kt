/*
 * Tests ApiClient's sign-in and session handling against a Backend seeded from seed-example.json.
 * Each test creates the Backend, then calls init and setBaseUrl, so calls go through
 * ApiClient.service to it. The tests cover a wrong then a right password, an expired access token
 * renewed through the refresh token, and a refused refresh ending the session. sessionEnded is
 * read before each call and compared after, to show whether the session was counted as ended.
 */
package com.galdavio.pos.data.remote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend
import java.io.File

/** Signing in and keeping the session through ApiClient, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientSessionTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own Backend.
     */
    private val backend = Backend(File("stubs/backend/seed-example.json"))
    /**
     * A getter, so each use reads ApiClient.service after setBaseUrl has run.
     */
    private val api get() = ApiClient.service

    @Before fun start() {
        ApiClient.init(ApplicationProvider.getApplicationContext())
        ApiClient.setBaseUrl(backend.url)
    }

    @After fun stop() = backend.close()

    private fun signIn(): LoginResponse = runBlocking {
        api.login(LoginRequest("owner", "owner123")).body()!!
    }

    @Test fun signsInAndAWrongPasswordIsRefused() = runBlocking {
        val wrong = api.login(LoginRequest("owner", "nope"))
        assertEquals(401, wrong.code())
        // problem() must give some text to show for the refusal.
        assertTrue(wrong.problem().isNotBlank())
        val ok = signIn()
        ApiClient.saveSession(ok.access, ok.refresh, "owner")
        assertEquals("Asha Stores", api.getFirms().body()!!.single().name)
    }

    @Test fun renewsAnExpiredAccessTokenOn401() = runBlocking {
        // An access token the Backend refuses, paired with a real refresh token, so the first
        // request gets a 401 that the refresh can recover from.
        ApiClient.saveSession("expired", signIn().refresh, "owner")
        val ended = ApiClient.sessionEnded.value
        assertEquals(200, api.getFirms().code())
        assertTrue(ApiClient.hasSession())
        // An unchanged counter shows that a successful renewal does not count as an ended session.
        assertEquals(ended, ApiClient.sessionEnded.value)
    }

    @Test fun endsTheSessionWhenTheRefreshIsRefused() = runBlocking {
        ApiClient.saveSession("expired", "revoked", "owner")
        val ended = ApiClient.sessionEnded.value
        assertEquals(401, api.getFirms().code())
        assertFalse(ApiClient.hasSession())
        // A refused refresh leaves no session and raises the counter by exactly one.
        assertEquals(ended + 1, ApiClient.sessionEnded.value)
    }
}
