package com.galdavio.pos.ui.scanner

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Scanning preferences, held as Compose state and persisted in the
 * "galdavio_ui" shared preferences.
 */
object ScanPrefs {
    private var context: Context? = null

    /** When on, the volume keys act as the scan trigger. */
    var holdVolumeToScan by mutableStateOf(true)
        private set

    /** When on, the continuous counter-scan mode is offered. */
    var counterScan by mutableStateOf(false)
        private set

    /** When on, counter scan uses the device's front camera. */
    var frontCamera by mutableStateOf(false)
        private set

    fun init(context: Context) {
        // Holds only the application context, so this object never keeps an Activity alive.
        ScanPrefs.context = context.applicationContext
        val p = prefs() ?: return
        // Keys and defaults must match the update methods and the initial state values.
        holdVolumeToScan = p.getBoolean("hold_volume_scan", true)
        counterScan = p.getBoolean("counter_scan", false)
        frontCamera = p.getBoolean("counter_front_camera", false)
    }

    fun updateHoldVolume(on: Boolean) {
        // State changes first so the UI updates at once; apply() then writes to disk in the
        // background.
        holdVolumeToScan = on
        prefs()?.edit()?.putBoolean("hold_volume_scan", on)?.apply()
    }

    fun updateCounterScan(on: Boolean) {
        counterScan = on
        prefs()?.edit()?.putBoolean("counter_scan", on)?.apply()
    }

    fun updateFrontCamera(on: Boolean) {
        frontCamera = on
        prefs()?.edit()?.putBoolean("counter_front_camera", on)?.apply()
    }

    private fun prefs(): SharedPreferences? =
        context?.getSharedPreferences("galdavio_ui", Context.MODE_PRIVATE)
}
