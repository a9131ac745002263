/*
 * Runs the Features screen, the Hardware & POS settings host and the business setup form in a
 * ComponentActivity under Robolectric, on a 1280 by 1600 dp screen, against a Backend seeded with
 * SettingsJobsTest.SEED. show initialises the device stores, refreshes the profile from the server
 * and launches the activity with the given composable. Tests then tap and type through the compose
 * rule and check what reached the backend or the local preferences. The scenario, the session and
 * the backend are closed after each test.
 */
package com.galdavio.pos.ui.settings

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import com.galdavio.pos.ui.scanner.ScanPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Features, the Hardware & POS settings host and business setup's forms, on screen against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h1600dp")
class SettingsScreenTest {
    /**
     * An empty rule, since each test launches its own activity through show; Dispatchers.Main runs
     * its effects on the main thread.
     */
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val backend = signedIn(SettingsJobsTest.SEED)
    private var screen: ActivityScenario<ComponentActivity>? = null

    @After fun close() { screen?.close(); ApiClient.clearSession(); backend.close() }

    private fun show(content: @Composable () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        DeviceBranch.init(app); StoreProfile.init(app)
        runBlocking { StoreProfile.refresh(ApiClient.service) }
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // resolve it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // The content is set inside onActivity, after launch, on the activity's thread.
        screen = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun business() = backend.text("tenants/businesses/")

    @Test fun theOwnerSwitchesAFeatureOff() {
        show { FeaturesScreen("OWNER", onBack = {}) }
        waitFor("Cheques")
        // Waits for all 13 switches before picking one by position, since an index is only right
        // once the list is complete.
        compose.waitUntil(60_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 13 }
        compose.onAllNodes(isToggleable())[4].performClick()      // the fifth built-in switch: Cheques
        // The exact fragment means the features object sent holds cheques set to false and nothing
        // else.
        settle({ business() }) { it.contains("\"features\":{\"cheques\":false}") }
    }

    @Test fun onlyTheOwnerSwitchesFeatures() {
        show { FeaturesScreen("MANAGER", onBack = {}) }
        waitFor("Only the owner can change these.")
        compose.waitUntil(60_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // A manager still sees the switches, but the first one is disabled.
        compose.onAllNodes(isToggleable())[0].assertIsNotEnabled()
    }

    @Test fun hardwareAndPosSettingsOpenThePrinterAndTheBillLook() {
        show { SettingsScreen(onBack = {}) }
        compose.onNodeWithText("Receipt printer").performClick()
        waitFor("Printer Settings")
        // Tapping the printer entry navigates away, so the screen is closed and shown afresh to
        // reach the Printing entry from the host again.
        screen?.close()
        show { SettingsScreen(onBack = {}) }
        compose.onNodeWithText("Printing").performClick()
        waitFor("A4 layout")
        compose.onNodeWithText("HSN code").assertExists()
        // Save may start disabled, so the test waits for an enabled one before clicking;
        // print_settings then appears in the business text.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Save") and isEnabled()).performClick()
        settle({ business() }) { it.contains("print_settings") }
    }

    @Test fun theScannerAndTheLookAreSetInHardwareAndPosSettings() {
        show { SettingsScreen(onBack = {}) }
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()   // the scanner's third: Front camera for counter scan
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        // The scanner preference changes on the device at once, while dark mode is saved to the
        // user's appearance path and so is waited for.
        assertTrue(ScanPrefs.frontCamera)
        settle({ backend.text("tenants/users/me/appearance/") }) { it.contains("\"mode\":\"dark\"") }
    }

    @Test fun secretsLeftBlankAreNotSent() {
        show { BusinessSetupScreen(BusinessSetupViewModel(), "OWNER", onBack = {}) }
        waitFor("E-invoice straight from the bill")
        compose.onNodeWithText("E-invoice straight from the bill").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Client id")).performScrollTo().performTextInput("C-9")
        compose.onNodeWithText("Save API connection").performScrollTo().performClick()
        settle({ backend.text("sales/einvoice/api-settings/") }) { it.contains("C-9") }
        val sent = backend.text("sales/einvoice/api-settings/")
        // The seed already holds a client secret, yet the text read back must carry none of the
        // three secret keys, and is_active stays false.
        assertFalse(sent, sent.contains("client_secret") || sent.contains("api_password") || sent.contains("nic_public_key"))
        assertTrue(sent.contains("\"is_active\":false"))
    }
}
