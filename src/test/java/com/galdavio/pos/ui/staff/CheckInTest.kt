package com.galdavio.pos.ui.staff

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

/** Checking in from one's own phone: the button, the server's answer, and the device-lock check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CheckInTest {
    // Effects run on the main thread, as on a phone (the rule's default runs them where a call returns).
    @OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    private var backend: Backend? = null
    @After fun stop() { backend?.close() }

    private fun phone(state: String): FragmentActivity {
        backend = signedIn(""""hr/attendance/check-in/": $state""")
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get().apply { setContent { CheckInButton() } }
    }

    @Test fun theButtonOffersWhatATapDoesAndShowsTheServersMark() {
        phone("""{"staff": true, "check_in": "09:02"}""")
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Check out").assertExists() }.isSuccess }
        rule.onNodeWithText("Check out").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        // The stand-in answers the stored mark back; the toast tells what the server answered.
        assertEquals("Checked in at 09:02", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aLoginWithoutAStaffRecordGetsNoButtonAndAPhoneWithoutALockIsRefused() {
        val activity = phone("""{"staff": false}""")
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Check in / out").assertDoesNotExist() }.isSuccess }
        var ok: Boolean? = null
        confirmIdentity(activity) { ok = it }
        assertEquals(false, ok)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set up a screen lock"))
    }
}
