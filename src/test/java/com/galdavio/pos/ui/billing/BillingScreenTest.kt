package com.galdavio.pos.ui.billing

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.books.settle
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A bill made by tapping the grid on the Sell screen, a variant picked, a second bill opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class BillingScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun gridTapsMakeABill() {
        val db = openDb()
        runBlocking { db.productCacheDao().upsertAll(listOf(tea, rice, shirt, shirtM)) }
        ApiClient.clearSession()                                      // offline: no shift check from an earlier test's session
        val vm = BillingViewModel(db)
        vm._uiState.update { it.copy(shiftState = ShiftState.OPEN) }   // past the shift gate
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { BillingScreen(vm) } }

        compose.onNodeWithText("All").performClick()
        compose.onNodeWithText("Tea").performClick()
        compose.onNodeWithText("Shirt").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("M").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("M").performClick()              // the variant picker
        settle({ vm.uiState.value.activeTab?.items?.size }) { it == 2 }
        compose.onNodeWithText("Shirt M").assertExists()
        compose.onNodeWithText("Charge").assertExists()
        compose.onNodeWithContentDescription("New bill").performClick()
        settle({ vm.uiState.value.tabs.size }) { it == 2 }
        compose.onNodeWithText("Bill 2").assertExists()
        db.close()
    }
}
