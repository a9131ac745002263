/*
 * Checks ApiViewModel.call through a small subclass: a successful reply's body goes to onOk, and a
 * failed reply or a thrown exception becomes a readable line in error or in an onError handler.
 */
package com.galdavio.pos.ui.components

import android.app.Application
import com.galdavio.pos.data.remote.GrowthApi
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Response

/** How every feature view model's [ApiViewModel.call] reports a reply. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ApiViewModelTest {

    /**
     * Exposes the protected call, so tests can pass in a block that builds the reply.
     */
    private class Vm : ApiViewModel() {
        fun <T> run(block: suspend GrowthApi.(GrowthApi) -> Response<T>, onError: ((String) -> Unit)? = null, onOk: (T) -> Unit) =
            call(block, onError, onOk = onOk)
    }

    @Test
    fun successHandsOverTheBodyOrUnitFor204() {
        val vm = Vm()
        var got: Any? = null
        vm.run({ Response.success("made") }) { got = it }
        assertEquals("made", got)
        // A 204 with no body still calls onOk, with Unit as the value.
        vm.run({ Response.success<Unit>(204, null) }) { got = it }
        assertEquals(Unit, got)
        // Checked right after run returns: no error remains and loading is off.
        assertNull(vm.error)
        assertFalse(vm.loading)
    }

    @Test
    fun failuresBecomeTheServersWordsOrTheOfflineLine() {
        val vm = Vm()
        vm.run({ Response.error<String>(400, """{"detail":"Name is taken"}""".toResponseBody()) }) { }
        assertEquals("Name is taken", vm.error)
        var routed: String? = null
        // When onError is given, the offline line goes to it instead of to error.
        vm.run<String>({ throw java.io.IOException("down") }, onError = { routed = it }) { }
        assertEquals("Can't reach the server. This needs a connection.", routed)
        vm.setMessage("Saved")
        assertEquals("Saved", vm.message)
    }
}
