package com.syvonix.lib.applet.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.ipc.AidlApiReceiver

/**
 * The activity an applet runs in.
 */
class FinAppHomeActivity : AppCompatActivity() {

    @JvmField
    val finAppletContainer = AppletContainer(this)

    lateinit var mFinAppInfo: FinAppInfo

    /**
     * Calls the main process's side of the applet IPC; the SDK runs in one process, so the call is
     * direct.
     */
    fun invokeAidlServerApi(name: String, block: AidlApiReceiver.() -> Any?): Any? = AidlApiReceiver.block()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FinAppProcessClient.setAppletProcessActivity(this)
    }
}
