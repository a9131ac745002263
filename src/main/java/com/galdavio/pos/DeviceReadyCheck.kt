package com.galdavio.pos

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch

/**
 * Once signed in, recheck whether this device is set up for the active firm.
 */
internal suspend fun deviceReadyCheck(
    loggedIn: MutableState<Boolean>,
    deviceReady: MutableState<Boolean>,
) {
    // While signed out, deviceReady keeps its last value.
    if (loggedIn.value) deviceReady.value = DeviceBranch.isSetUp(ApiClient.activeFirmId)
}
