/*
 * Switches the app to another firm by wiping local tables off the main thread, pointing the API
 * client at the firm (null for a home firm), clearing the device branch and reloading the store
 * profile, then relaunching this activity.
 */
package com.galdavio.pos

import android.content.Intent
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FirmDto
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.switchFirm(firm: FirmDto) {
    withContext(Dispatchers.IO) {
        database.clearAllTables()
    }
    ApiClient.setActiveFirm(if (firm.isHome) null else firm.businessId)
    DeviceBranch.clear()
    StoreProfile.refresh(ApiClient.service)
    // The current screen closes and a new MainActivity starts, so the UI is rebuilt under the new
    // firm.
    finish()
    startActivity(Intent(this, MainActivity::class.java))
}
