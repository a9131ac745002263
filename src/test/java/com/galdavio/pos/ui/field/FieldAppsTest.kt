/*
 * Launches MainActivity against a fresh backend for one user with a given role, signs in through
 * the login screen, and checks which home each role lands on. A salesman reaches the field app and
 * a driver reaches the trips app. Neither sees Quick actions, and signing out returns to the
 * sign-in screen with no session left in ApiClient.
 */
package com.galdavio.pos.ui.field

import android.content.Context
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.MainActivity
import com.galdavio.pos.data.remote.ApiClient
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Phone
import stubs.backend.Backend

/** The driver's and the salesman's own apps, from the start as each signs in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FieldAppsTest {
    /**
     * Set by start; each test calls start before teardown reads it.
     */
    private lateinit var backend: Backend
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        backend.close()
    }

    /** A bound device of a shop whose one user, sam, has [role]; [extra] adds seed paths. */
    private fun start(role: String, extra: String): Phone {
        // The extra text is spliced in after the branches entry, so it must be a complete key and
        // value with no trailing comma.
        backend = Backend("""{
          "tenants/users/": [{"id": "3", "username": "sam", "password": "sam123", "role": "$role", "first_name": "Sam"}],
          "tenants/firms/": [{"business_id": "10", "name": "Asha Stores", "role": "$role", "is_home": true, "is_active": true}],
          "tenants/businesses/": [{"id": "10", "name": "Asha Stores", "state_code": "29", "setup_completed": true}],
          "tenants/branches/": [{"id": "20", "name": "Main"}], $extra }""")
        // Points the app's client at this backend before the activity launches, so sign-in goes to
        // it.
        ApiClient.setBaseUrl(backend.url)
        val app = RuntimeEnvironment.getApplication()
        // Marks the device as bound to branch 20 with home setup done. commit, unlike apply,
        // writes before returning, so the values exist before launch.
        app.getSharedPreferences("galdavio_device", Context.MODE_PRIVATE).edit()
            .putString("branch_id", "20").putBoolean("setup_done:home", true).commit()
        lateinit var phone: Phone
        // onActivity runs before launch's result is used here, so phone is set before the typing
        // below.
        scenario = ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { a -> phone = Phone(a) } }
        phone.type("Username", "sam")
        phone.type("Password", "sam123")
        phone.tap("Sign in")
        return phone
    }

    @Test fun salesmanGetsTheFieldAppAndSignsOut() {
        val phone = start("SALESMAN", """"distribution/field/today/": {"date": "2026-12-16", "salesman": {"name": "Sam"}}""")
        phone.waitFor(", Sam", 60)
        assertTrue(phone.has("Find a shop"))
        assertFalse(phone.has("Quick actions"))
        phone.tap("Profile")
        phone.tap("Sign out")
        phone.waitFor("Sign in", 60)
        assertFalse(ApiClient.hasSession())
    }

    @Test fun driverGetsTheTripsAppAndSignsOut() {
        val phone = start("DRIVER", tripsOf)
        phone.waitFor("My trips", 60)
        assertFalse(phone.has("Quick actions"))
        phone.tap("Sign out")
        phone.waitFor("Sign in", 60)
        assertFalse(ApiClient.hasSession())
    }

    private val tripsOf = """"distribution/trips/": [{"id": "T1", "number": "TR-1", "date": "2026-12-16", "route": "North",
        "status": "DISPATCHED", "trip": {"id": "T1", "number": "TR-1", "date": "2026-12-16", "route": "North", "status": "DISPATCHED"}}]"""
}
