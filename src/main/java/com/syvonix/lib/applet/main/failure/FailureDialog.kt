/*
 * Presents an applet failure either as a non-cancelable alert whose only button closes the applet,
 * or inline on the loading page's failure layout, depending on the alert flag. Construction runs
 * onCreate at once. onCreate posts the display work to the UI thread and then reports the failure
 * to container components, the AIDL server and the event recorder. The dialog is kept in a field
 * so that onContainerResume can show it again and onDestroy can dismiss and drop it.
 */
package com.syvonix.lib.applet.main.failure

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder

internal class FailureDialog(
        activity: FinAppHomeActivity,
        private val error: Error,
        private val alert: Boolean
) : AbsFinAppletState(activity) {

    private var dialog: AlertDialog? = null
    /**
     * These hold the text the current dialog was built with, so showDialog can tell whether it may
     * reuse the dialog.
     */
    private var lastTitle: String? = null
    private var lastMessage: String? = null

    init {
        onCreate()
    }

    override fun onCreate() {
        super.onCreate()
        val title = error.title
        val message = error.message
        // Title and message are read before posting, and reporting happens on the UI thread after
        // the failure is shown.
        activity.runOnUiThread {
            if (alert) {
                showDialog(title, message)
            } else {
                loadingPage.loadingLayout.visibility = View.GONE
                capsuleView.updateState(false, true)

                // When title and message are the same text, for example both "Load failed", the
                // message is passed as empty so the text is not shown twice.
                if (title != message) {
                    loadingPage.onLoadingFailure(title, message)
                } else {
                    loadingPage.onLoadingFailure(title, "")
                }
                loadingPage.failureLayout.visibility = View.VISIBLE
            }
            reportFailure(message)
        }
    }

    /**
     * Dismissing here keeps the alert from outliving this state, and clearing the field stops a
     * later resume from reshowing it.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        dialog = null
    }

    override fun onContainerResume() {
        super.onContainerResume()
        dialog?.show()
    }

    private fun showDialog(title: String?, message: String?) {
        fun showDialogAction() {
            lastTitle = title
            lastMessage = message
            dialog = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                        container.closeApplet()
                    }
                    .setCancelable(false)
                    .create()
        }

        // A dialog is built only when none exists or its text has changed, so repeated calls with
        // the same error reuse one dialog.
        if (dialog == null) {
            showDialogAction()
        } else if (lastTitle != title || lastMessage != message) {
            dialog?.dismiss()
            showDialogAction()
        }

        dialog?.show()
    }

    private fun reportFailure(message: String?) {
        containerComponents.onFinAppletEvent("failure")
        // The lambda runs with the AIDL server API as receiver and passes the app id and the raw,
        // possibly null, message.
        activity.invokeAidlServerApi("onAppFailure") {
            onAppFailure(
                    finAppInfo.appId,
                    message
            )
        }
        recordFailureEvent(message)
    }

    private fun recordFailureEvent(failureMsg: String?) {
        // Null app fields and a null message are sent as empty strings, stamped with the current
        // wall-clock time.
        eventRecorder.reportAppletStartFail(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.sequence,
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion ?: "",
                finAppInfo.groupId ?: "",
                finAppInfo.finStoreConfig.apiServer,
                failureMsg ?: "",
                System.currentTimeMillis()
        )
    }

    companion object
}
