/*
 * When the process starts, device check-in is started only if the stored preferences already mark
 * the device as paired.
 */
package com.landano.thinflowhub

import android.app.Application

class ThinFlowHubApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("com.landano.thinflowhub.PREFS", MODE_PRIVATE)
        // Start check-in manager for already-paired devices
        if (prefs.getBoolean("is_paired", false)) {
            DeviceCheckInManager.start(this)
        }
    }
}
