/*
 * Bare Android service that only logs its creation under its own tag and refuses binding by
 * returning null.
 */
package com.syvonix.lib.applet.main

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class Service0 : Service() {

    override fun onCreate() {
        super.onCreate()
        Log.d("Service0", "onCreate")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
