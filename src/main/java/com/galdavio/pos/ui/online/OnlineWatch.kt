/*
 * Polls for online orders awaiting action, publishes the results as shared Compose state, and
 * calls back when the count grows between polls. run never returns, so stopping it means
 * cancelling its coroutine. chime plays a short notification tone on its own.
 */
package com.galdavio.pos.ui.online

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlinx.coroutines.delay

/** Live new-order watcher. Polls the awaiting-order count every 30 s; any rise in the count is
 *  reported as a new order. */
object OnlineWatch {
    var waiting by mutableIntStateOf(0); var enabled by mutableStateOf(false); var link by mutableStateOf<String?>(null)
    suspend fun run(onNew: (String) -> Unit) {
        // seen stays null until the first successful poll, so orders already waiting at start
        // never trigger onNew.
        var seen: Int? = null
        while (true) {
            // Exceptions and unsuccessful responses are skipped, leaving all state and seen
            // unchanged until the next poll.
            runCatching { ApiClient.growth().onlineWaiting() }.getOrNull()?.takeIf { it.isSuccessful }?.body()?.let { w ->
                enabled = w.enabled; link = w.link; waiting = w.count
                // A rise from 2 to 3 reports the latest order, while a drop from 3 to 2 only
                // updates seen. An unparseable total shows as zero.
                w.latest?.let { o ->
                    seen?.let { if (w.count > it) onNew("New online order from ${o.contactName}: ${formatIndianCurrencyDecimal(o.estimatedTotal.toDoubleOrNull() ?: 0.0)}") }
                }
                seen = w.count
            }
            delay(30_000)
        }
    }
    /**
     * The generator is released 600 ms later on the main thread, after the 400 ms tone.
     * runCatching swallows any failure.
     */
    fun chime() = runCatching { val t = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90); t.startTone(25, 400); Handler(Looper.getMainLooper()).postDelayed({ t.release() }, 600) }
}
