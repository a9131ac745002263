/*
 * Invokes ItemFormSaveAction directly, with every form field held as a Compose state and a save
 * function that records the ItemFormData it gets and returns a fixed answer. The tests check how
 * field text becomes typed values, what is sent for a new item compared with an edit, and whether
 * the form closes or shows an error.
 */
package com.galdavio.pos.ui.components

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.galdavio.pos.data.remote.ItemFormData
import com.galdavio.pos.data.remote.PackDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The item form's Save: what goes to the server, and what the form does with the answer. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ItemFormSaveActionTest {

    /**
     * Wraps each field value in its own state.
     */
    private fun <T> s(v: T): MutableState<T> = mutableStateOf(v)
    private val error = s<String?>(null)
    private var sent: ItemFormData? = null
    private var closed = false

    /**
     * The save lambda stores the data and returns answer, which is a success flag with an optional
     * message; the close lambda records that the form closed.
     */
    private fun action(editing: Boolean, answer: Pair<Boolean, String?>) = ItemFormSaveAction(
        mutableStateMapOf("colour" to "red"), editing, { sent = it; answer }, ApplicationProvider.getApplicationContext(),
        { closed = true }, s(" Tea 250g "), s("890100"), s(""), s("0902"), s("PCS"), s("120.5"), s("130"), s("90"),
        s(""), s("24"), s(5), s(true), s<String?>("cat1"), s("5"), s(""), s(byteArrayOf(1)), s(true), s(""), s(""), s(""),
        s("OTC"), s(listOf(PackDraft("BOX", 12.0))), s(true), s(false), s(""), s(""), s(true), error,
    )

    @Test
    fun newItemGoesOutWithItsPacksAndTheFormCloses() = runBlocking {
        // The action is invoked as a suspend function, hence runBlocking.
        action(editing = false, answer = true to null)()
        val f = sent!!
        // The name has its surrounding spaces trimmed, and numeric text is parsed, e.g. "120.5" to
        // 120.5 and "24" to 24.0.
        assertEquals("Tea 250g", f.name)
        assertEquals(120.5, f.sellingPrice, 0.0)
        assertEquals(24.0, f.openingStock, 0.0)
        assertEquals(5.0, f.taxRate, 0.0)
        assertEquals(listOf(PackDraft("BOX", 12.0)), f.packs)
        assertFalse(f.trackInventory)
        // A new photo was picked, so the old one is not removed.
        assertFalse(f.removePhoto)
        assertEquals(mapOf("colour" to "red"), f.customFields)
        assertTrue(closed)
    }

    @Test
    fun editSendsNoPacksAndAFailureStaysOpenWithAMessage() = runBlocking {
        action(editing = true, answer = false to null)()
        assertEquals(emptyList<PackDraft>(), sent!!.packs)
        assertFalse(closed)
        // A failure with no message shows this default and leaves the form open.
        assertEquals("Could not save the item.", error.value)
    }
}
