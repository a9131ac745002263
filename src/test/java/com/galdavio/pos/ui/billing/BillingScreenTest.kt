package com.galdavio.pos.ui.billing

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.end
import com.galdavio.pos.ui.books.settle
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Phone

/**
 * A bill made by tapping the grid on the Sell screen, a variant picked, a second bill opened. The
 * phone stand-in drives the screen, so its effects resume on the main thread as on a phone (the
 * compose rule resumes them on the thread that ends their call, here Room's).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class BillingScreenTest {
    @get:Rule val known = KnownComponentActivity()

    @Test fun gridTapsMakeABill() {
        val db = openDb()
        runBlocking { db.productCacheDao().upsertAll(listOf(tea, rice, shirt, shirtM)) }
        ApiClient.clearSession()                                      // offline: no shift check from an earlier test's session
        val vm = BillingViewModel(db)
        vm._uiState.update { it.copy(shiftState = ShiftState.OPEN) }   // past the shift gate
        lateinit var phone: Phone
        ActivityScenario.launch(ComponentActivity::class.java).use { screen ->
            screen.onActivity { it.setContent { BillingScreen(vm) }; phone = Phone(it) }
            phone.tap("All")
            phone.tap("Tea")
            phone.tap("Shirt")
            settle({ phone.screen().lines() }) { "M" in it }           // the variant picker, once its sizes load
            phone.tap("400")                                          // size M's row
            settle({ vm.uiState.value.activeTab?.items?.size }) { it == 2 }
            assertTrue(phone.has("Shirt M") && phone.has("Charge"))
            phone.tap("New bill")
            settle({ vm.uiState.value.tabs.size }) { it == 2 }
            assertTrue(phone.has("Bill 2"))
        }
        vm.end()
        db.close()
    }
}
