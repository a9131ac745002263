/*
 * Runs each start-up job from MainActivity the way a person would. shop() writes the Backend's
 * seed JSON, start() launches the app on it, and Phone.signIn submits credentials and waits for a
 * text. After tapping through the screens, a test checks what is shown, what the Backend stored
 * (backend[path]), or the global state in ApiClient, DeviceBranch, SignedIn and PushRouting.
 * PushRouting flags are cleared before each test.
 */
package com.galdavio.pos

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.SignedIn
import com.galdavio.pos.push.PushRouting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Phone
import stubs.backend.Backend

/** A shop: its owner and a cashier, the home firm (plus [firms]), its business and one branch. */
internal fun shop(
    role: String = "OWNER",
    business: String = "\"setup_completed\": true",
    firms: String = "",
    extra: String = "",
) = """
{
  "tenants/users/": [
    {"id": "1", "username": "owner", "password": "owner123", "pin": "1234", "role": "OWNER", "first_name": "Asha"},
    {"id": "2", "username": "ravi", "password": "ravi123", "role": "CASHIER", "first_name": "Ravi", "has_pin": true},
    {"id": "3", "username": "sam", "password": "sam123", "role": "SALESMAN", "first_name": "Sam"}
  ],
  "tenants/firms/": [{"business_id": "10", "name": "Asha Stores", "role": "$role", "is_home": true, "is_active": true}$firms],
  "tenants/businesses/": [{"id": "10", "name": "Asha Stores", "state_code": "29", $business}],
  "tenants/branches/": [{"id": "20", "name": "Main"}]$extra
}"""

/** The start's jobs, each from MainActivity as a person runs it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartJobsTest {
    /**
     * lateinit and closed without a check in stop, so every test must call start before it ends.
     */
    private lateinit var backend: Backend
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() {
        // Cleared before the test because a test here sets a flag before sign-in and expects it
        // consumed.
        PushRouting.openAlerts = false; PushRouting.openCheckIn = false; PushRouting.openStaff = false
    }

    @After fun stop() {
        scenario?.close()
        backend.close()
    }

    /** Starts the app on [seed]; [bound] marks this device as set up for the home firm. */
    private fun start(seed: String, bound: Boolean = true): Phone {
        // Each test gets its own Backend seeded from the JSON shop() built, so data posted by one
        // test never reaches another.
        backend = Backend(seed)
        ApiClient.setBaseUrl(backend.url)
        // Binding writes branch "20", the id of the seed's only branch, so a bound device skips
        // device setup after sign-in.
        if (bound) app.getSharedPreferences("galdavio_device", Context.MODE_PRIVATE).edit()
            .putString("branch_id", "20").putBoolean("setup_done:home", true).commit()
        lateinit var phone: Phone
        scenario = ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { a -> phone = Phone(a) } }
        return phone
    }

    /** Signs in, then waits for the screen that follows to show [then]. */
    private fun Phone.signIn(user: String = "owner", password: String = "owner123", then: String = "Quick actions") {
        // Defaults are the seeded owner. When the password is wrong, callers pass the error text
        // as then, so the wait ends on the refusal.
        type("Username", user)
        type("Password", password)
        tap("Sign in")
        waitFor(then)
    }

    @Test fun signInAfterAWrongPassword() {
        val phone = start(shop())
        // The second attempt reuses the same form after the refusal, and the signed-in user must
        // then be owner.
        phone.signIn(password = "nope", then = "No active account found")
        phone.signIn()
        assertEquals("owner", ApiClient.currentUsername())
    }

    @Test fun signingUpABusinessLeadsToTheSetupWizard() {
        // The seed's signup entry lists state code "29", so the GSTIN typed below can pick a state
        // from it. The device is left unbound.
        val phone = start(shop(business = "\"setup_completed\": false",
            extra = """, "auth/signup/": {"states": [{"code": "29", "name": "Karnataka"}], "kinds": []}"""), bound = false)
        phone.tap("Create your company")
        phone.type("Shop name", "Asha Stores")
        phone.type("GSTIN", "29ABCDE1234F1Z5")   // its first two digits choose the state
        phone.tap("Next")
        phone.type("Username (to sign in)", "asha")
        phone.type("Password", "asha1234")
        phone.tap("Create my company")
        phone.waitFor("Set up your shop")
        assertEquals("asha", ApiClient.currentUsername())
        // The newly signed-up company is the last entry in the Backend's users list. Its name,
        // state_code and gstin are joined to compare in one assertion.
        val sent = backend["tenants/users/"]!!.asJsonArray.last().asJsonObject
        assertEquals("Asha Stores 29 29ABCDE1234F1Z5", listOf("name", "state_code", "gstin").joinToString(" ") { sent[it].asString })
    }

    @Test fun anEndedSessionGoesBackToSignIn() {
        // Saved tokens that this Backend never issued; the app should fall back to Sign in and
        // clear the session.
        app.getSharedPreferences("galdavio_auth", Context.MODE_PRIVATE).edit()
            .putString("access_token", "old").putString("refresh_token", "old").putString("username", "owner").commit()
        val phone = start(shop())
        phone.waitFor("Sign in")
        assertFalse(ApiClient.hasSession())
    }

    @Test fun theSetupWizardMarksTheBusinessSetUp() {
        // Steps through each wizard page. The Backend's business record must end with the new name
        // and setup_completed true, and the app must move on to device setup.
        val phone = start(shop(business = "\"setup_completed\": false"), bound = false)
        phone.signIn(then = "Set up your shop")
        phone.type("Business name", "Asha General Stores")
        phone.tap("Save and continue")
        phone.tap("Skip for now")
        phone.tap("Next")
        phone.tap("Start selling")
        phone.waitFor("Set up this device")
        assertEquals(true, backend["tenants/businesses/"]!!.asJsonArray[0].asJsonObject["setup_completed"].asBoolean)
        assertEquals("Asha General Stores", backend["tenants/businesses/"]!!.asJsonArray[0].asJsonObject["name"].asString)
    }

    @Test fun bindingTheDeviceClaimsACounter() {
        // An owner on an unbound device lands on device setup. Finishing it binds branch 20 and
        // posts a counter claim for that same branch.
        val phone = start(shop(), bound = false)
        phone.signIn(then = "Set up this device")
        phone.tap("Finish setup")
        phone.waitFor("Quick actions")
        assertEquals("20", DeviceBranch.id)
        assertEquals("20", backend["tenants/counters/claim/"]!!.asJsonArray[0].asJsonObject["branch_id"].asString)
    }

    @Test fun aSalesmansDeviceIsSetUpAtItsBranch() {
        // A salesman goes straight to "Find a shop" with no device setup step, yet the device
        // still ends up bound to branch 20.
        val phone = start(shop(role = "SALESMAN"), bound = false)
        phone.signIn("sam", "sam123", then = "Find a shop")
        assertEquals("20", DeviceBranch.id)
    }

    @Test fun theSellTabsCustomerPickerListsTheServersParties() {
        // Seeds an open shift and a one-party export cache, so the Sell tab's customer picker
        // should list that party.
        val phone = start(shop(extra = """, "tenants/shifts/current/": {"id": "S1", "status": "OPEN"},
            "parties/parties/export_cache/": {"count": 1, "parties": [{"id": "40", "name": "Mehta Traders", "party_type": "CUSTOMER"}]}"""))
        phone.signIn()
        phone.tap("Sell")
        phone.tap("View bill")
        phone.tap("Add customer")
        phone.waitFor("Mehta Traders")
    }

    @Test fun aLockedCashierSwitchesToTheOwnerWithAPin() {
        // Every staff permission is off, so a cashier finds the back office locked. Switching to
        // the owner opens a PIN pad, and the test taps each digit of the seeded PIN 1234.
        val phone = start(shop(
            role = "CASHIER",
            business = """"setup_completed": true, "staff_permissions": {"edit_items": false, "purchases": false,
                "collect_payments": false, "reports": false}""",
        ))
        phone.signIn("ravi", "ravi123", then = "More")
        phone.tap("More")
        phone.waitFor("Back office is locked")
        phone.tap("Switch cashier")
        phone.tap("Asha")
        "1234".forEach { phone.tap(it.toString()) }
        // Quick actions appear only after the switch, and SignedIn.role must now read OWNER.
        phone.waitFor("Quick actions")
        assertEquals("OWNER", SignedIn.role)
    }

    @Test fun switchingFirmMakesTheOtherFirmActive() {
        // A second firm with id 11 is appended to the firm list. Switching to it makes 11 active
        // and clears the device binding.
        val phone = start(shop(firms = """, {"business_id": "11", "name": "Asha Wholesale", "role": "OWNER"}"""))
        phone.signIn()
        phone.tap("More")
        phone.tap("Switch firm")
        phone.tap("Asha Wholesale")
        // The switch completes after the tap returns, so the loop advances the phone in steps of
        // 50 until a firm id is set.
        while (ApiClient.activeFirmId == null) phone.run(50)
        assertEquals("11", ApiClient.activeFirmId)
        assertEquals(null, DeviceBranch.id)
    }

    @Test fun addingAFirmSwitchesToIt() {
        val phone = start(shop())
        phone.signIn()
        phone.tap("More")
        phone.tap("Add a firm")
        phone.type("Firm name", "Asha Foods")
        phone.tap("Add firm")
        // Waits in the same way; the added firm is the second entry in the Backend's firm list.
        while (ApiClient.activeFirmId == null) phone.run(50)
        assertEquals("Asha Foods", backend["tenants/firms/"]!!.asJsonArray[1].asJsonObject["name"].asString)
    }

    @Test fun todayShowsWhatNeedsDoingAndItsAlerts() {
        // Today seed: 1250.5 against 1000 is 25.05% up, shown as "25% more than yesterday"; 4
        // items to reorder and one unread stock alert.
        val today = """, "tenants/branches/today/": {"date": "2025-01-10",
            "sales": {"today": 1250.5, "today_bills": 3, "yesterday": 1000, "yesterday_bills": 2},
            "attention": {"items_to_reorder": 4}},
          "tenants/alerts/": {"unread": 1, "results": [{"id": "a1", "kind": "stock", "title": "Rice is running low", "body": "4 left"}]}"""
        val phone = start(shop(extra = today))
        phone.signIn(then = "4 items to reorder")
        assertTrue(phone.has("3 bills") && phone.has("25% more than yesterday"))
        phone.tap("Alerts")
        phone.waitFor("Rice is running low")
        phone.tap("Rice is running low")
        // Tapping an alert removes it from the Alerts list.
        assertFalse(phone.has("Rice is running low"))
    }

    @Test fun aPushOpensAlertsOnceSignedIn() {
        val phone = start(shop())
        // A push is routed before sign-in; once signed in, the app acts on it and openAlerts must
        // be clear again.
        PushRouting.fromIntent(Intent().putExtra("open", "alerts"))
        phone.signIn(then = "Nothing needs you right now")
        assertFalse(PushRouting.openAlerts)
    }

    @Test fun signingOutReturnsToSignIn() {
        // Signing out returns to the first screen, identified by "Create your company", with no
        // session and no device branch.
        val phone = start(shop())
        phone.signIn()
        phone.tap("More")
        phone.tap("Sign out")
        phone.waitFor("Create your company")
        assertFalse(ApiClient.hasSession())
        assertEquals(null, DeviceBranch.id)
    }

    /**
     * Opens Bills, which is empty, then visits every row of every More group from a table that
     * pairs each row's title with part of its subtitle. Each row must replace the hub with a
     * screen showing that title, and back returns to the group.
     */
    @Test fun eachMoreRowOpensItsScreenAndBillsShowsPastBills() {
        val phone = start(shop())
        phone.signIn()
        phone.tap("Bills")
        phone.waitFor("No bills yet")
        phone.tap("More")
        // group -> (row title, row subtitle): the row's screen shows its title in place of the hub.
        mapOf(
            "Sales" to listOf("UPI QR" to "Your shop's QR", "Orders" to "Sales orders, purchase", "Credit notes" to "Returns and price",
                "Customers & suppliers" to "Who owes you", "Prices & offers" to "Offers, price lists"),
            "Purchases" to listOf("Purchases" to "Enter supplier bills", "Debit notes" to "Goods or value taken back",
                "Expenses" to "wages and tea the shop pays"),
            "Stock" to listOf("Stock" to "Items, prices, stock counts", "Stock counts" to "Cycle counts", "Branches" to "Every shop at a glance",
                "Repack or make" to "items into a kit", "Stock insights" to "What sells, what earns", "Near expiry" to "Batches running out"),
            "Money" to listOf("Accounts" to "Ledgers, entries", "Counters & shifts" to "Who is on each counter",
                "Close the day" to "Count every drawer", "Cheques" to "Post-dated cheques", "Fixed assets" to "Furniture, computers"),
            "Reports & GST" to listOf("Sales by salesman" to "Bills, sales and commission", "More reports" to "Cash flow, GSTR-9",
                "GST returns" to "GSTR-1 and GSTR-3B", "E-way bills" to "Goods moving above"),
            "Settings" to listOf("Hardware & POS Settings" to "Shop details, printer", "Business setup" to "Your business, branches",
                "Default accounts" to "Cash, bank, UPI and card",
                "Online shop" to "Take orders on your own page", "Bring in your data" to "From Vyapar", "Features" to "Switch the less common",
                "Plan & payment" to "Your free trial"),
            "Staff" to listOf("Staff & payroll" to "Attendance, advances"),
        ).forEach { (group, rows) ->
            phone.tap(group)
            // For each row, the test finds the hub line holding the subtitle, taps it, waits for
            // the title, then checks that this whole line has left the screen before going back.
            rows.forEach { (title, subtitle) ->
                val line = phone.screen().lines().first { subtitle in it }
                phone.tap(subtitle)
                phone.waitFor(title)
                // It checks the hub line and not the title, because the title is also shown on the
                // hub itself.
                assertFalse("$title stayed on the hub", line in phone.screen().lines())
                phone.back()
            }
            // Leaves the group so the next group's name can be tapped on the hub.
            phone.back()
        }
        // The help row sits outside the groups and is checked on its own after the loop.
        phone.tap("Ask, report a problem")
        phone.waitFor("Help & feedback")
    }
}
