/*
 * Gives a short confirmation on each scan: ok plays a brief beep with a 40 ms buzz, and miss plays
 * a longer negative tone with a 160 ms buzz. Both share one lazily created ToneGenerator and use
 * the private vibrate helper, which picks the vibrator API by SDK level.
 */
package com.galdavio.pos.ui.scanner

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Short audio and haptic confirmation of a scan.
 *
 * All calls are best-effort and never throw.
 */
object ScanFeedback {
    // Created once on first use; null when the ToneGenerator can't be created.
    private val tone: ToneGenerator? by lazy {
        try {
            // The volume 80 is on ToneGenerator's 0 to 100 scale, played on the music stream.
            ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        } catch (_: Throwable) {
            null
        }
    }

    fun ok(context: Context) {
        tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
        vibrate(context, millis = 40)
    }

    fun miss(context: Context) {
        tone?.startTone(ToneGenerator.TONE_PROP_NACK, 220)
        vibrate(context, millis = 160)
    }

    private fun vibrate(context: Context, millis: Long) {
        try {
            // From Android 12 (S) the vibrator comes from VibratorManager. Earlier versions use
            // the deprecated vibrator service. A failed cast gives null, which skips vibration.
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            // VibrationEffect exists only from API 26 (O). Older versions take a plain duration in
            // milliseconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(millis)
            }
        } catch (_: Throwable) {
            // Vibration failures are ignored.
        }
    }
}
