package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.ui.util.getScreenOrientation

/**
 * Opens an applet in its activity; for a start that failed, the activity shows the error instead.
 */
internal object AppletIpc {

    /**
     * The applet opens in the orientation the screen has now. apiWhiteList limits the host's
     * extension APIs the applet may call; null allows all. customScheme goes with the applet's
     * info, for the schemes it may open.
     */
    fun launchApplet(
        context: Context,
        finAppInfo: FinAppInfo,
        apiWhiteList: List<String>? = null,
        error: Error? = null,
        isSingleTask: Boolean,
        customScheme: Array<String>? = null
    ) {
        // Only landscape maps to landscape; every other reading, undefined included, opens in
        // portrait.
        val orientation = if (context.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Stamped just before the intent is built, so the activity sees the time of this launch.
        finAppInfo.launchTime = System.currentTimeMillis()
        // A null scheme array clears any schemes set on finAppInfo earlier.
        finAppInfo.customScheme = customScheme?.toList()
        // Config and info travel as JSON strings. error is put as is, so its type must be one an
        // Intent extra can hold.
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra("finAppConfig", gSon.toJson(FinAppClient.finAppConfig))
            .putExtra("finAppInfo", gSon.toJson(finAppInfo))
            .putStringArrayListExtra("finAppExtensionWhiteList", apiWhiteList?.let { ArrayList(it) })
            .putExtra("isSingleTask", isSingleTask)
            .putExtra("requestedOrientation", orientation)
            .putExtra("sessionId", IpcRegistry.sessionId)
            .putExtra("error", error)
        // Starting an activity from a non-activity context requires a new task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
