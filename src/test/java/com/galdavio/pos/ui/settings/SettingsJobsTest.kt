/*
 * Drives each business-setup job through BusinessSetupViewModel against a signed-in Backend seeded
 * from SEED, under Robolectric. Each test either loads the view model or calls one job, waits with
 * settle for the asynchronous result, then checks the view model's message and fields, the shared
 * StoreProfile or DeviceBranch stores, or the text the backend keeps for a path. Both stores are
 * initialised before each test, and the session is cleared afterwards.
 */
package com.galdavio.pos.ui.settings

import android.app.Application
import android.content.Intent
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Business setup's jobs, each through BusinessSetupViewModel against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsJobsTest {
    /**
     * Made per test instance, since JUnit builds a fresh instance for each test, so ApiClient
     * already points at this backend when a test body runs.
     */
    private val backend = signedIn(SEED)
    private val app = RuntimeEnvironment.getApplication()

    @Before fun init() { DeviceBranch.init(app); StoreProfile.init(app) }

    /**
     * Clears the session before closing the backend, so no later test inherits this sign-in.
     */
    @After fun close() { ApiClient.clearSession(); backend.close() }

    private fun loaded(): BusinessSetupViewModel {
        val vm = BusinessSetupViewModel()
        vm.load()
        // Waits until all six parts have arrived; an empty e-invoice map or empty branch and login
        // lists count as not loaded, because ifEmpty and firstOrNull turn them into null.
        settle({ listOf(vm.business, vm.backup, vm.payments, vm.einvoice.ifEmpty { null }, vm.branches.firstOrNull(), vm.logins.firstOrNull()) }) { it.all { v -> v != null } }
        // Checked after the parts, so the view model has finished loading and not only filled its
        // fields.
        settle({ vm.loading }) { !it }
        return vm
    }

    @Test fun thisDevicesCounterIsRenamed() {
        DeviceBranch.set("B1", "Main")
        val vm = BusinessSetupViewModel()
        // The padded name goes in; the claim's text must hold the trimmed "Front", and the label
        // "K1 · Front" comes from the seeded claim answer.
        runBlocking { vm.renameCounter(" Front ") }
        assertEquals("Counter renamed.", vm.message)
        assertEquals("K1", DeviceBranch.counterId)
        assertEquals("K1 · Front", DeviceBranch.counterLabel)
        assertTrue(backend.text("tenants/counters/claim/").contains("\"name\":\"Front\""))
    }

    @Test fun kindOfShopAndCreditDaysAreSaved_andTheShopProfileFollows() {
        val vm = loaded()
        vm.patch(mapOf("business_type" to "PHARMACY", "customer_credit_days" to 30))
        // The profile changes after the save comes back, so the test waits on it rather than
        // reading it at once.
        settle({ StoreProfile.current.businessType }) { it == "PHARMACY" }
        assertEquals(30, vm.business!!.customerCreditDays)
        assertEquals("Saved.", vm.message)
    }

    @Test fun cashiersAreAllowedToSeeCost() {
        val vm = loaded()
        // The seed grants staff only returns, so a cashier starts without see_cost.
        assertFalse(StoreProfile.current.can("CASHIER", "see_cost"))
        vm.patch(mapOf("staff_permissions" to mapOf("see_cost" to true)))
        settle({ StoreProfile.current.can("CASHIER", "see_cost") }) { it }
    }

    @Test fun onlinePaymentsStayOnAfterARestart() {
        runBlocking { StoreProfile.refresh(ApiClient.service) }
        // Re-initialising reads the profile from the device again, so the seeded online_payments
        // true must have been kept by refresh.
        StoreProfile.init(app)                                   // the app starts again
        assertTrue(StoreProfile.current.onlinePayments)
    }

    @Test fun staffLoginsAreAdded_driversStayOffTheList() {
        val vm = loaded()
        var added = 0
        vm.saveLogin(null, mapOf("username" to "ravi", "role" to "DRIVER")) { added++ }
        settle({ added }) { it == 1 }
        vm.saveLogin(null, mapOf("username" to "meena", "role" to "CASHIER", "pin" to "1234")) { added++ }
        // The list read after Meena was added holds Ravi too, on the server.
        val names = settle({ vm.logins.map { it.username } }) { "meena" in it }
        // Ravi, a DRIVER, is left out of the list, which holds only the seeded owner and Meena, in
        // that order.
        assertEquals(listOf("owner", "meena"), names)
        assertEquals("Login added. Give them the username and password.", vm.message)
    }

    @Test fun billLogoIsUploadedAndRemoved_termsSaved() {
        val vm = loaded()
        // A two-byte PNG part named logo, enough for the backend to store something at the logo
        // path.
        val part = MultipartBody.Part.createFormData("logo", "logo.png", byteArrayOf(1, 2).toRequestBody("image/png".toMediaType()))
        runBlocking { vm.logo.upload(part) }
        assertEquals("Logo saved.", vm.message)
        assertTrue(backend["tenants/business-logo/"] != null)
        runBlocking { vm.logo.remove() }
        assertEquals("Logo removed.", vm.message)
        // The second argument replaces the default "Saved." message, which is why the test waits
        // for that exact text.
        vm.patch(mapOf("invoice_terms" to "No refund on bulk."), "Bill terms saved.")
        settle({ vm.message }) { it == "Bill terms saved." }
        assertEquals("No refund on bulk.", vm.business!!.invoiceTerms)
    }

    @Test fun paymentGatewayAndWhatsAppRemindersAreSaved() {
        val vm = loaded()
        vm.savePayments(mapOf(
            "gateway" to mapOf("provider" to "RAZORPAY", "key_id" to "rzp_live_1", "is_active" to true),
            "messaging" to mapOf("provider" to "WHATSAPP", "auto_reminders" to true, "remind_after_days" to 10),
        ))
        settle({ vm.message }) { it == "Payment settings saved." }
        assertTrue(vm.payments!!.gateway.isActive)
        assertEquals(10, vm.payments!!.messaging.remindAfterDays)
    }

    @Test fun eInvoiceApiCredentialsAreSaved() {
        val vm = loaded()
        vm.saveEinvoice(mapOf("base_url" to "https://gsp.example", "client_id" to "C-9", "is_active" to true))
        settle({ vm.message }) { it == "E-invoice login saved." }
        assertEquals("C-9", vm.einvoice["client_id"])
    }

    @Test fun backupStatusShows_andMyDataIsDownloadedToShare() {
        val vm = loaded()
        assertTrue(vm.backup!!.healthy)
        runBlocking { vm.exportData(app) }
        // The export starts a chooser, and the zip written under the cache's shared folder carries
        // the business name from the seeded export answer.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(File(app.cacheDir, "shared/my-data.zip").readText().contains("Asha"))
    }

    companion object {
        /**
         * Keys are API paths, each holding what the backend answers there; SettingsScreenTest
         * reuses this seed.
         */
        val SEED = """{
        "tenants/businesses/": [{"id": "BZ1", "name": "Asha Stores", "business_type": "KIRANA", "registration_type": "REGULAR",
          "customer_credit_days": 7, "staff_permissions": {"returns": true}, "online_payments": true}],
        "tenants/branches/": [{"id": "B1", "name": "Main", "code": "MN", "is_active": true}],
        "tenants/counters/claim/": {"id": "K1", "label": "K1 · Front", "counter_code": "K1", "branch": "B1"},
        "payments/settings/": {"gateway": {"provider": "RAZORPAY", "key_secret": "••••1234"}, "messaging": {"provider": "WHATSAPP"}},
        "sales/einvoice/api-settings/": {"base_url": "https://gsp.example", "client_secret": "set", "is_active": false},
        "tenants/backup-status/": {"healthy": true, "offsite": true, "hours_ago": 5.6, "last_backup_at": "2026-12-16T02:00:00"},
        "tenants/export/": {"business": "Asha Stores"}
        }"""
    }
}
