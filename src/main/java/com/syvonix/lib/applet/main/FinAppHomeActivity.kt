package com.syvonix.lib.applet.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.client.FinAppProcessClient

/**
 * The activity an applet runs in.
 */
class FinAppHomeActivity : AppCompatActivity() {

    @JvmField
    val finAppletContainer = AppletContainer(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FinAppProcessClient.setAppletProcessActivity(this)
    }
}
