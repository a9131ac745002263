package com.galdavio.pos

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FirmDto
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountsViewModel
import com.galdavio.pos.ui.backoffice.BackOfficeViewModel
import com.galdavio.pos.ui.billing.BillingViewModel
import com.galdavio.pos.ui.khata.KhataViewModel
import com.galdavio.pos.ui.scanner.HardwareScan
import com.galdavio.pos.ui.setup.SetupViewModel
import com.galdavio.pos.ui.staff.StaffViewModel
import com.galdavio.pos.ui.theme.GaldavioTheme
import java.util.Locale
import kotlinx.coroutines.launch
// The full firm switch (SwitchFirm.kt); the member of the same name shadows it.
import com.galdavio.pos.switchFirm as switchFirmFlow

class MainActivity : FragmentActivity() {

    internal lateinit var database: PosDatabase
    internal lateinit var billingViewModel: BillingViewModel
    internal lateinit var backOfficeViewModel: BackOfficeViewModel
    internal lateinit var setupViewModel: SetupViewModel
    internal lateinit var accountsViewModel: AccountsViewModel
    internal lateinit var staffViewModel: StaffViewModel
    internal lateinit var khataViewModel: KhataViewModel

    internal val setupPrefs: SharedPreferences by lazy { getSharedPreferences("galdavio_setup", MODE_PRIVATE) }

    // An intent delivered while the app is already running arrives here — hand it
    // to push routing.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of the activity's intent see this delivery, not the one that launched it.
        setIntent(intent)
        com.galdavio.pos.push.PushRouting.fromIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Intent that started the activity — hand it to push routing.
        com.galdavio.pos.push.PushRouting.fromIntent(intent)

        database = PosDatabase.getDatabase(applicationContext)
        ApiClient.init(applicationContext)
        StoreProfile.init(applicationContext)
        com.galdavio.pos.ui.theme.ThemePrefs.init(applicationContext)
        com.galdavio.pos.ui.i18n.Lang.init(applicationContext)
        com.galdavio.pos.ui.scanner.ScanPrefs.init(applicationContext)
        com.galdavio.pos.data.store.PricingStore.init(applicationContext)
        com.galdavio.pos.data.store.DeviceBranch.init(applicationContext)
        com.galdavio.pos.util.DiagnosticsLogger.init(applicationContext)
        com.galdavio.pos.ui.help.CrashReporter.install(applicationContext)
        // Send any pending crash reports.
        lifecycleScope.launch { com.galdavio.pos.ui.help.CrashReporter.sendPending(applicationContext) }

        // ViewModelProvider reuses an existing instance across configuration changes, so this
        // factory only runs when none exists yet.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
                modelClass.isAssignableFrom(BillingViewModel::class.java) ->
                    BillingViewModel(database) as T
                modelClass.isAssignableFrom(BackOfficeViewModel::class.java) ->
                    BackOfficeViewModel(database) as T
                modelClass.isAssignableFrom(KhataViewModel::class.java) ->
                    KhataViewModel(database) as T
                modelClass.isAssignableFrom(SetupViewModel::class.java) ->
                    SetupViewModel() as T
                modelClass.isAssignableFrom(AccountsViewModel::class.java) ->
                    AccountsViewModel() as T
                modelClass.isAssignableFrom(StaffViewModel::class.java) ->
                    StaffViewModel() as T
                else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }

        billingViewModel = ViewModelProvider(this, factory)[BillingViewModel::class.java]
        backOfficeViewModel = ViewModelProvider(this, factory)[BackOfficeViewModel::class.java]
        setupViewModel = ViewModelProvider(this, factory)[SetupViewModel::class.java]
        accountsViewModel = ViewModelProvider(this, factory)[AccountsViewModel::class.java]
        staffViewModel = ViewModelProvider(this, factory)[StaffViewModel::class.java]
        khataViewModel = ViewModelProvider(this, factory)[KhataViewModel::class.java]

        setContent {
            GaldavioTheme {
                com.galdavio.pos.ui.MainScreen(this)
            }
        }
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // 1) Hold-to-scan intercept. When "Hold to scan" is enabled and a scanner is
        // listening, a volume key becomes the scan trigger instead of changing
        // system volume. Every state (down / up / OS key-repeat) is consumed so
        // system volume doesn't also change.
        val isVolumeKey = event.keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP
        if (isVolumeKey && com.galdavio.pos.ui.scanner.ScanPrefs.holdVolumeToScan &&
            com.galdavio.pos.ui.scanner.ScanTrigger.listening > 0
        ) {
            when (event.action) {
                android.view.KeyEvent.ACTION_DOWN ->
                    if (event.repeatCount == 0) com.galdavio.pos.ui.scanner.ScanTrigger.press(true)
                android.view.KeyEvent.ACTION_UP -> com.galdavio.pos.ui.scanner.ScanTrigger.press(false)
            }
            // repeats are swallowed too so the volume doesn't creep up
            return true
        }

        // 2) Wedge barcode scanning. Handheld scanners type the code very fast then
        // Enter; a cashier is far slower. Only treat a buffer as a scan when it
        // looks machine-fast, so manual typing is never grabbed.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            val now = event.eventTime
            // A pause of more than 500 ms between keys starts a new buffer, so stray earlier
            // keystrokes never join a scan.
            if (now - lastKeyAt > 500L) {
                barcodeBuffer.setLength(0)
                scanBurstChars = 0
            }
            lastKeyAt = now
            // The burst clock starts at the first character, not at the Enter.
            if (scanBurstChars == 0) scanBurstStartedAt = now

            val char = event.unicodeChar
            if (event.keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                // Example: 10 characters followed by Enter within 810 ms of the first (90 × 9)
                // counts as a scan. At 100 ms per key it does not.
                val scanned = barcodeBuffer.toString().trim()
                // At least 4 characters, typed at scanner speed (no more than 90 ms per key on average).
                val isEnoughChars = scanBurstChars >= 4 &&
                    now - scanBurstStartedAt <= 90L * (scanBurstChars - 1)
                // Reset whether or not this Enter counts as a scan, so the next burst times from
                // scratch.
                scanBurstChars = 0
                if (scanned.isNotEmpty() && isEnoughChars) {
                    barcodeBuffer.setLength(0)
                    // A listening field gets the scan first; with no taker it goes
                    // to billing.
                    when (HardwareScan.deliver(scanned)) {
                        null     -> billingViewModel.onBarcodeScanned(scanned)
                        true     -> Unit // consumed by the listening field
                        // Buffer is already cleared, so a refused scan is not offered again on the
                        // next Enter.
                        false    -> return super.dispatchKeyEvent(event) // not taken — let Enter behave normally
                    }
                    return true // suppress the Enter keypress itself
                }
                // Manually typed text followed by Enter is dropped here, so it can't prefix a
                // later scan.
                barcodeBuffer.setLength(0)
            } else if (char != 0) {
                barcodeBuffer.append(char.toChar())
                scanBurstChars++
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private val barcodeBuffer = StringBuilder()
    private var scanBurstChars = 0

    private var lastKeyAt = 0L
    private var scanBurstStartedAt = 0L

    /** If a different user signed in than last time, wipes local state and restarts the process.
     *  @return true when the app is being restarted. */
    internal suspend fun startFreshIfSomeoneElse(): Boolean {
        // Lowercased so a change only in letter case is not treated as a different user.
        val who = (ApiClient.currentUsername() ?: "").lowercase(Locale.ROOT)
        // Any failure or missing home firm leaves the shop empty, which below forces the settings
        // wipe.
        val shop = try {
            ApiClient.service.getFirms().body()?.firstOrNull { it.isHome }?.businessId ?: ""
        } catch (e: Exception) {
            ""
        }
        val last = getSharedPreferences("galdavio_login", MODE_PRIVATE)
        val lastWho = last.getString("user", null)
        val lastShop = last.getString("shop", null) ?: ""
        // Saved before the comparison and with commit(), so the new login is on disk before the
        // process exits below.
        last.edit().putString("user", who).putString("shop", shop).commit()
        // Staff sessions, a first sign-in on this device and the same user again all keep local
        // data.
        if (ApiClient.isStaffSession() || lastWho == null || lastWho == who) return false

        startFreshClear()

        // Per-device and per-store settings only carry over within the same business.
        if (shop.isEmpty() || shop != lastShop) {
            listOf("galdavio_device", "galdavio_store", "galdavio_setup").forEach {
                getSharedPreferences(it, MODE_PRIVATE).edit().clear().commit()
            }
        }
        // Opens a fresh task with all old activities cleared. exit(0) then kills the process so
        // every singleton initialised in onCreate starts again.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
        Runtime.getRuntime().exit(0)
        return true
    }

    /** Key of the setup-complete flag, per active firm when there is one. */
    internal fun setupKey(): String {
        val firmId = ApiClient.activeFirmId
        // Example: firm 42 gives "setup_complete:42"; with no active firm a single shared key is
        // used.
        return if (firmId != null) "setup_complete:$firmId" else "setup_complete"
    }

    /** Switch the app over to a freshly-chosen firm. */
    internal fun switchFirm(firm: FirmDto) {
        lifecycleScope.launch { switchFirmFlow(firm) }
    }
}
