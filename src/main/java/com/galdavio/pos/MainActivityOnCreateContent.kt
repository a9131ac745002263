package com.galdavio.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.SignedIn
import com.galdavio.pos.push.PushRouting
import com.galdavio.pos.ui.auth.LoginScreen
import com.galdavio.pos.ui.billing.closeCashierSwitchDialog
import com.galdavio.pos.ui.components.CashierSwitchDialog
import com.galdavio.pos.ui.components.CounterProblemDialog
import com.galdavio.pos.ui.more.MoreGroupId
import com.galdavio.pos.ui.more.MoreSubScreen
import com.galdavio.pos.ui.navigation.PosNavigationTab
import com.galdavio.pos.ui.setup.DeviceSetupScreen
import com.galdavio.pos.ui.setup.SetupWizardScreen
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.PosPermissions
import kotlinx.coroutines.launch

class MainActivityOnCreateContent(private val mainActivity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Collect from ViewModels
        val billingUiState by mainActivity.billingViewModel.uiState.collectAsState()
        val backOfficeUiState by mainActivity.backOfficeViewModel.uiState.collectAsState()
        val lowStockProducts by mainActivity.backOfficeViewModel.lowStockProducts.collectAsState()
        val allParties by mainActivity.backOfficeViewModel.allParties.collectAsState()

        // Navigation state
        var currentTab by remember {
            // Roles with dashboard access start on TODAY, everyone else on
            // Billing; resolved from the cached last role.
            val prefs = mainActivity.getSharedPreferences("galdavio_session", 0)
            val last = prefs.getString("last_role", null)
            // No cached role means Billing. Drivers and salesmen never start on Today, even if
            // canAccessDashboard allows it.
            val startTodayOnly = last != null && last != "DRIVER" &&
                last != "SALESMAN" && PosPermissions.canAccessDashboard(last)
            mutableStateOf(
                if (startTodayOnly) PosNavigationTab.TODAY else PosNavigationTab.BILLING,
            )
        }
        // Within the More tab, which sub-screen is open (null = More menu)
        val activeMoreScreenState = remember { mutableStateOf<MoreSubScreen?>(null) }
        var activeMoreScreen by activeMoreScreenState
        // Null means the root More hub, with no group open.
        var activeMoreGroup by remember { mutableStateOf<MoreGroupId?>(null) }
        var showCreateMaster by remember { mutableStateOf(false) }

        // First-run setup flag, cached in the setup preferences.
        val setupCompleteState = remember {
            mutableStateOf(
                mainActivity.setupPrefs.getBoolean(
                    mainActivity.setupKey(),
                    false,
                ),
            )
        }
        var setupComplete by setupCompleteState
        // Login screen toggle: Initially checking if we have a valid session
        val loggedIn = remember { mutableStateOf(ApiClient.hasSession()) }
        var isLoggedIn by loggedIn
        // Firm binding step for the active firm
        var deviceReady by remember { mutableStateOf(DeviceBranch.isSetUp(ApiClient.activeFirmId)) }

        // Re-check device state whenever login/setup completes.
        LaunchedEffect(isLoggedIn, setupComplete) {
            if (isLoggedIn) {
                // deviceReady is only recomputed while logged in. The active firm may have changed
                // with the new login or setup.
                deviceReady = DeviceBranch.isSetUp(ApiClient.activeFirmId)
            }
        }

        // The API client signals an ended session: back to the login screen.
        val sessionEnded by ApiClient.sessionEnded.collectAsState()
        LaunchedEffect(sessionEnded) {
            // sessionEnded works as a counter: the initial 0 never logs out, and each new value
            // relaunches this effect.
            if (sessionEnded > 0) {
                isLoggedIn = false
            }
        }

        // Once logged in, handle a notification that launched the activity.
        LaunchedEffect(isLoggedIn) {
            // This runs on every transition to logged in, not just the first launch.
            if (isLoggedIn) {
                mainActivity.openFromNotification()
            }
        }

        // A push tap queued an Alerts request in PushRouting; consume it once
        // the app is in its main session.
        val openAlerts = PushRouting.openAlerts
        // The flag is cleared before navigating so a request is handled once. A request queued
        // before login waits until isLoggedIn turns true.
        LaunchedEffect(openAlerts, isLoggedIn) {
            if (openAlerts && isLoggedIn) {
                PushRouting.openAlerts = false
                currentTab = PosNavigationTab.MORE
                activeMoreScreen = MoreSubScreen.ALERTS
            }
        }

        // A push tap queued a Check-In request: open the Plan screen.
        val openCheckIn = PushRouting.openCheckIn
        LaunchedEffect(openCheckIn, isLoggedIn) {
            if (openCheckIn && isLoggedIn) {
                PushRouting.openCheckIn = false
                currentTab = PosNavigationTab.MORE
                // The group is cleared so PLAN opens from the More root rather than from a group.
                activeMoreGroup = null
                activeMoreScreen = MoreSubScreen.PLAN
            }
        }

        // A push tap queued a Staff request: open the Staff area.
        val openStaff = PushRouting.openStaff
        LaunchedEffect(openStaff, isLoggedIn) {
            if (openStaff && isLoggedIn) {
                PushRouting.openStaff = false
                currentTab = PosNavigationTab.MORE
                // The sub-screen is cleared so the Staff group overview shows instead of a stale
                // screen.
                activeMoreGroup = MoreGroupId.STAFF
                activeMoreScreen = null
            }
        }

        // First-run setup status: instant from the local cache, then
        // confirmed with the server when the cache says "not done".
        val setupCheckedState = remember { mutableStateOf(setupComplete) }
        val setupChecked by setupCheckedState
        LaunchedEffect(isLoggedIn, setupComplete) {
            // The server is asked only while logged in and the cache says "not done"; a positive
            // answer is cached so later launches skip the call. setupChecked is set even when the
            // server says "not done", which lets the wizard show.
            mainActivity.checkSetupStatus(loggedIn, setupCompleteState, setupCheckedState)
        }

        // Gates are checked in order: login, then server confirmation of setup, then the setup
        // wizard, then the firm binding, then the main screen.
        if (!isLoggedIn) {
            LoginScreen(
                onLoginSuccess = {
                    mainActivity.lifecycleScope.launch {
                        // isLoggedIn flips only after the fresh-start check returns, so every
                        // effect keyed on it sees a finished login.
                        mainActivity.checkFreshStart(loggedIn)
                    }
                },
            )
        } else if (!setupComplete && !setupChecked) {
            // Cache says "not done" but the server hasn't confirmed yet —
            // don't show the wizard until it has.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (!setupComplete) {
            SetupWizardScreen(
                viewModel = mainActivity.setupViewModel,
                onSetupComplete = {
                    mainActivity.setupPrefs.edit().putBoolean(mainActivity.setupKey(), true).apply()
                    setupComplete = true
                },
            )
        } else if (!deviceReady) {
            // Device is setup-complete but not yet pointed at a firm.
            DeviceSetupScreen(
                onSwitchFirm = { firm -> mainActivity.switchFirm(firm) },
                onDone = { deviceReady = true },
            )
        } else {
            // Keyed on Unit, so this runs once each time the main branch enters composition,
            // including after a re-login.
            LaunchedEffect(Unit) {
                mainActivity.prepareMainScreen()
            }

            // Role comes from the current cashier, else the cached last role.
            val prefs = remember {
                // This is the same file as the start-tab lookup; mode 0 there equals MODE_PRIVATE.
                mainActivity.getSharedPreferences("galdavio_session", android.content.Context.MODE_PRIVATE)
            }
            val currentUser = billingUiState.currentCashier
            // Fallback chain: the live cashier's role, then the cached last role, then "CASHIER".
            val currentRole = currentUser?.role ?: (
                prefs.getString("last_role", null) ?: "CASHIER"
            )

            // Track the cashier's role whenever it (re)loads.
            LaunchedEffect(billingUiState.currentCashier?.role) {
                billingUiState.currentCashier?.role?.let { role ->
                    prefs.edit().putString("last_role", role).apply()
                }
            }

            // This runs after every successful composition, so SignedIn always holds the role just
            // rendered, including the fallback role.
            SideEffect { SignedIn.role = currentRole }

            // Roles with dashboard access open on Today; everyone else opens
            // on Billing. Drivers and salesmen never see Today.
            val showToday = currentRole != "DRIVER" &&
                currentRole != "SALESMAN" &&
                PosPermissions.canAccessDashboard(currentRole)
            val homeTab = if (showToday) PosNavigationTab.TODAY else PosNavigationTab.BILLING
            // TODAY is dropped when not shown, so homeTab is always one of navTabs.
            val navTabs =
                PosNavigationTab.entries.filter { tab -> showToday || tab != PosNavigationTab.TODAY }

            // When the signed-in cashier changes, park that user on their
            // home tab.
            LaunchedEffect(billingUiState.currentCashier?.id) {
                // A null cashier is ignored, so a missing cashier doesn't reset navigation.
                // homeTab is taken from the composition in which the id changed.
                if (billingUiState.currentCashier != null) {
                    activeMoreScreen = null
                    currentTab = homeTab
                }
            }

            // Warm the offline cache.
            val appContext = LocalContext.current
            // Drivers & Salesmen run their own apps — the Billing cache
            // warm-up doesn't apply to them.
            if (currentRole != "DRIVER" && currentRole != "SALESMAN") {
                // isLoggedIn is always true in this branch, so this runs once per entry. It is
                // cancelled if the role changes to driver or salesman.
                LaunchedEffect(isLoggedIn) {
                    warmUpCache(appContext)
                }
            }

            // Wait for a role before composing any role-aware main screen.
            val roleKnown = billingUiState.currentCashier != null || prefs.getString("last_role", null) != null
            // Cap the wait so a missing role can't spin forever.
            val roleGaveUpState = remember { mutableStateOf(false) }
            val roleGaveUp by roleGaveUpState
            // If the role arrives during the wait, this effect restarts with roleKnown true,
            // cancelling the wait without setting roleGaveUp.
            LaunchedEffect(roleKnown) {
                waitForRoleOrGiveUp(roleKnown, roleGaveUpState)
            }
            // Once the wait gives up, currentRole has fallen back to "CASHIER", so the main POS
            // screen is composed.
            if (!roleKnown && !roleGaveUp) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (currentRole == "DRIVER" || currentRole == "SALESMAN") {
                // Drivers and salesmen get their own apps (RoleApps.kt).
                RoleApp(currentRole) {
                    activeMoreScreen = null
                    isLoggedIn = false
                }
            } else {
              run {
                // Customer Display projection.
                com.galdavio.pos.ui.billing.CustomerDisplayHost(state = billingUiState)

                // Back gesture / button:
                //  - More sub-screen open → back to the More menu
                //  - More group open → back to the More hub
                //  - otherwise → back to the home tab
                // Enabled while a sub-screen or group is open OR while parked
                // on a tab other than the home tab.
                BackHandler(enabled = activeMoreScreen != null || (currentTab == PosNavigationTab.MORE && activeMoreGroup != null) || currentTab != homeTab) {
                    // Branch order matters: a sub-screen closes first. The group is cleared only
                    // on the More tab, and anything else returns to the home tab.
                    when {
                        activeMoreScreen != null -> {
                            activeMoreScreen = null
                        }
                        currentTab == PosNavigationTab.MORE && activeMoreGroup != null -> {
                            // Back from a group's overview → the root More hub.
                            activeMoreGroup = null
                        }
                        else -> currentTab = homeTab
                    }
                }

                // Counter claim problems are shown as a dialog; only the
                // owner is treated as manager.
                val counterProblem by mainActivity.billingViewModel.counterProblem.collectAsState()
                // Both actions clear counterProblem directly, which removes the dialog. "Manage
                // counters" opens PLAN, the same route as a check-in push.
                counterProblem?.let { problem ->
                    CounterProblemDialog(
                        problem = problem,
                        isOwner = currentRole == "OWNER",
                        onMove = { mainActivity.billingViewModel.moveCounterHere(it) },
                        onPlans = {
                            mainActivity.billingViewModel.counterProblem.value = null
                            currentTab = PosNavigationTab.MORE
                            activeMoreGroup = null
                            activeMoreScreen = MoreSubScreen.PLAN
                        },
                        onLater = { mainActivity.billingViewModel.counterProblem.value = null },
                    )
                }

                // Re-check the open More sub-screen against the current role.
                LaunchedEffect(currentRole, activeMoreScreen) {
                    // A screen the role may not see is closed; a permitted one stays open.
                    guardMoreScreenPermission(currentRole, activeMoreScreenState)
                }

                // Wide screens (>=840dp) use a navigation rail.
                val useNavigationRail = LocalConfiguration.current.screenWidthDp >= 840
                // This is shared by the bar and the content, so every tab pick clears More state
                // the same way.
                val selectTab: (PosNavigationTab) -> Unit = { tab ->
                    // Picking More always returns to the More hub root.
                    if (tab == PosNavigationTab.MORE) {
                        activeMoreScreen = null
                        activeMoreGroup = null
                    }
                    currentTab = tab
                }
                Scaffold(
                    bottomBar = {
                        mainBottomBar(useNavigationRail = useNavigationRail, selectTab = selectTab, navTabs = navTabs, currentTab = currentTab, uiState = billingUiState)
                    },
                    containerColor = GaldavioColors.background,
                ) { innerPadding ->
                    mainContent(
                        useNavigationRail = useNavigationRail,
                        selectTab = selectTab,
                        navTabs = navTabs,
                        currentTab = currentTab,
                        billingUiState = billingUiState,
                        currentRole = currentRole,
                        activeMoreScreen = activeMoreScreen,
                        onActiveMoreScreenChange = { activeMoreScreen = it },
                        activeMoreGroup = activeMoreGroup,
                        onActiveMoreGroupChange = { activeMoreGroup = it },
                        mainActivity = mainActivity,
                        showCreateMaster = showCreateMaster,
                        onShowCreateMasterChange = { showCreateMaster = it },
                        lowStockProducts = lowStockProducts,
                        backOfficeUiState = backOfficeUiState,
                        allParties = allParties,
                        setupComplete = setupComplete,
                        onSetupCompleteChange = { setupComplete = it },
                        isLoggedIn = isLoggedIn,
                        onLoggedInChange = { isLoggedIn = it },
                        innerPadding = innerPadding,
                    )
                }

                // Cashier switch dialog, shown over the main screen.
                if (billingUiState.showCashierSwitchDialog) {
                    val currentUser = billingUiState.currentCashier
                    val staffUsers = billingUiState.staffUsers
                    CashierSwitchDialog(
                        currentCashier = currentUser,
                        staffUsers = staffUsers,
                        onVerifyPin = { user, pin -> mainActivity.billingViewModel.verifyPin(user, pin) },
                        onCashierSwitched = { user ->
                            mainActivity.billingViewModel.switchCashier(user)
                        },
                        onDismiss = { mainActivity.billingViewModel.closeCashierSwitchDialog() },
                    )
                }
              }
            }
        }
    }
}
