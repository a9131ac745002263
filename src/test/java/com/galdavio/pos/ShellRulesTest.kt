/*
 * Checks the app's start-up rules in two ways. Some tests launch MainActivity under Robolectric
 * against a Backend seeded by shop() and drive it through a Phone. The rest call the rule
 * functions (guardMoreScreenPermission, buildMoreGroups, actionAllowed, salesChange,
 * PushRouting.fromIntent) directly, with no activity. signedIn fills the backend and scenario
 * fields and stop closes them. The PushRouting flags are global, so stop clears them after every
 * test. StoreProfile.update installs the strict profile before the role checks that use it.
 */
package com.galdavio.pos

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.TodaySales
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.push.GaldavioMessagingService
import com.galdavio.pos.push.PushRouting
import com.galdavio.pos.ui.more.MoreGroupId
import com.galdavio.pos.ui.more.MoreSubScreen
import com.galdavio.pos.ui.more.buildMoreGroups
import com.galdavio.pos.ui.today.TodayAction
import com.galdavio.pos.ui.today.actionAllowed
import com.galdavio.pos.ui.today.salesChange
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Phone
import stubs.backend.Backend

/** The rules the start rests on: the gates and role routing, More's role gating, push routing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellRulesTest {
    /**
     * Nullable because only tests that call signedIn create a Backend, and stop must work for the
     * pure rule tests too.
     */
    private var backend: Backend? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Closes the activity before its Backend, so the app makes no more requests to a closed
     * server.
     */
    @After fun stop() {
        scenario?.close()
        backend?.close()
        // These flags are process-wide, so a flag set by one test's push would otherwise still be
        // set in the next test.
        PushRouting.openAlerts = false; PushRouting.openCheckIn = false; PushRouting.openStaff = false
    }

    /**
     * Points ApiClient at a new Backend and, when bound, marks the device as set up at branch
     * "20". It then launches MainActivity and submits the sign-in form. It returns without
     * waiting, so callers follow with waitFor.
     */
    private fun signedIn(seed: String, user: String, password: String, bound: Boolean = true): Phone {
        backend = Backend(seed).also { ApiClient.setBaseUrl(it.url) }
        // Written before the launch so the activity starts with the device already bound; commit()
        // writes synchronously, so the values are in place first.
        if (bound) app.getSharedPreferences("galdavio_device", Context.MODE_PRIVATE).edit()
            .putString("branch_id", "20").putBoolean("setup_done:home", true).commit()
        lateinit var phone: Phone
        // onActivity runs the block on the main thread before launch returns, so phone is set by
        // the next line.
        scenario = ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { a -> phone = Phone(a) } }
        phone.type("Username", user)
        phone.type("Password", password)
        phone.tap("Sign in")
        return phone
    }

    // ── gates and role routing ──

    @Test fun onlyTheOwnerIsStoppedByAnUnfinishedSetup() {
        // A cashier on an unbound device whose business has setup_completed false should get the
        // device setup screen, not the shop wizard that is kept for the owner.
        val phone = signedIn(shop(role = "CASHIER", business = "\"setup_completed\": false"), "ravi", "ravi123", bound = false)
        phone.waitFor("Set up this device")
        assertFalse(phone.has("Set up your shop"))
    }

    @Test fun aCashierWithoutReportsStartsOnSellWithNoTodayTab() {
        // With the reports permission off, the cashier lands on Sell with no Today tab, and the
        // role is remembered as last_role in the galdavio_session preferences.
        val phone = signedIn(shop(business = "\"setup_completed\": true, \"staff_permissions\": {\"reports\": false}"),
            "ravi", "ravi123")
        phone.waitFor("Sell")
        assertFalse(phone.has("Today"))
        assertEquals("CASHIER", app.getSharedPreferences("galdavio_session", 0).getString("last_role", null))
    }

    // ── More: what each role may open ──

    @Test fun aDeniedMoreScreenIsClosedAndAPermittedOneStays() {
        // PLAN stays open for OWNER and is closed to null for MANAGER, while ALERTS stays open for
        // DRIVER. The value is set again before each call because a guard may have cleared it.
        val open = mutableStateOf<MoreSubScreen?>(MoreSubScreen.PLAN)
        guardMoreScreenPermission("MANAGER", open)
        assertNull(open.value)
        open.value = MoreSubScreen.PLAN
        guardMoreScreenPermission("OWNER", open)
        assertEquals(MoreSubScreen.PLAN, open.value)
        open.value = MoreSubScreen.ALERTS
        guardMoreScreenPermission("DRIVER", open)
        assertEquals(MoreSubScreen.ALERTS, open.value)
    }

    /** A shop that turned cheques off and lets its staff do nothing beyond selling. */
    private val strict = StoreProfile.Profile(features = mapOf("cheques" to false), staffPermissions = mapOf(
        "edit_items" to false, "purchases" to false, "collect_payments" to false, "reports" to false))

    /**
     * Under the strict profile, the owner keeps PLAN under SETTINGS and only STAFF under STAFF.
     * The cheques feature is off, so CHEQUES appears in no group. The cashier gets exactly two
     * groups of one row each.
     */
    @Test fun moreGroupsFollowTheRoleAndTheShopsFeatures() {
        StoreProfile.update(strict)
        // associate keys each group by its id and keeps only its rows' screens, so the comparison
        // ignores titles and row order across groups.
        val owner = buildMoreGroups("OWNER", strict).associate { g -> g.id to g.rows.map { it.screen } }
        assertTrue(MoreSubScreen.PLAN in owner.getValue(MoreGroupId.SETTINGS))
        assertEquals(listOf(MoreSubScreen.STAFF), owner[MoreGroupId.STAFF])
        assertFalse(owner.values.flatten().contains(MoreSubScreen.CHEQUES))
        val cashier = buildMoreGroups("CASHIER", strict).associate { g -> g.id to g.rows.map { it.screen } }
        assertEquals(mapOf(MoreGroupId.SALES to listOf(MoreSubScreen.UPI_QR),
            MoreGroupId.STOCK to listOf(MoreSubScreen.STOCK_AUDIT)), cashier)
    }

    /**
     * Runs against the strict profile, so a cashier may still start a bill but not a new entry or
     * a master, while an accountant may create a master.
     */
    @Test fun quickActionsFollowTheScreensTheyOpen() {
        StoreProfile.update(strict)
        assertTrue(actionAllowed("CASHIER", TodayAction.NEW_BILL))
        assertFalse(actionAllowed("CASHIER", TodayAction.NEW_ENTRY))
        assertTrue(actionAllowed("ACCOUNTANT", TodayAction.CREATE_MASTER))
        assertFalse(actionAllowed("CASHIER", TodayAction.CREATE_MASTER))
    }

    @Test fun salesAreComparedWithYesterdayOnlyWhenThereWereSales() {
        // Yesterday's sales of 0 give no comparison (null). With 500 today against 1000 yesterday,
        // (500 − 1000) / 1000 = −50%, shown as "50% less than yesterday".
        assertNull(salesChange(TodaySales(500.0, 2, 0.0, 0)))
        assertEquals("50% less than yesterday", salesChange(TodaySales(500.0, 2, 1000.0, 3)))
    }

    // ── push ──

    @Test fun aPushRoutesByItsOpenExtraThenItsKind() {
        // The intent carries both a kind and an open extra, and the test expects openCheckIn set
        // and openStaff clear.
        PushRouting.fromIntent(Intent().putExtra("kind", "attendance").putExtra("open", "staff"))
        assertTrue(PushRouting.openCheckIn && !PushRouting.openStaff)
        PushRouting.fromIntent(Intent().putExtra("kind", "stock"))
        assertTrue(PushRouting.openAlerts)
        // Cleared by hand so the last check shows that an intent without extras sets nothing, not
        // that the flag was left over from the stock push.
        PushRouting.openAlerts = false
        PushRouting.fromIntent(Intent())
        assertFalse(PushRouting.openAlerts)
    }

    @Test fun aStaffPushIsShownOnItsChannelAndOpensStaff() {
        // Without this grant the service would have no permission to post, and single() below
        // fails unless exactly one notification was posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(GaldavioMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("shop").setData(
            mapOf("title" to "Ravi checked in", "kind" to "staff", "channel" to "staff", "alert_id" to "9")).build())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("staff", posted.channelId)
        // The tap target is a PendingIntent; its saved Intent carries open=staff, the extra that
        // PushRouting.fromIntent reads.
        assertEquals("staff", shadowOf(posted.contentIntent).savedIntent.getStringExtra("open"))
    }
}
