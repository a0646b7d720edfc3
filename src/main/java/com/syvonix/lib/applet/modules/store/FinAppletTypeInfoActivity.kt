package com.syvonix.lib.applet.modules.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.Error

/**
 * Tells the user why an applet did not open: the start failed (the "error" extra), or it is of a
 * type that needs saying, such as a trial version (the "type" extra).
 */
class FinAppletTypeInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_type_info)
        val titleView = ActivityCompat.requireViewById<TextView>(this, R.id.fin_applet_type_info_title)
        val messageView = ActivityCompat.requireViewById<TextView>(this, R.id.fin_applet_type_info_message)
        val error = intent.getParcelableExtra<Error>(EXTRA_ERROR)
        // An error takes priority over the type extra.
        if (error != null) {
            // A blank title falls back to a generic failure text; the message is shown exactly as
            // given.
            titleView.text = error.title.ifBlank { getString(R.string.fin_applet_loading_failed_tip_without_message) }
            messageView.text = error.message
        } else if (intent.getStringExtra(EXTRA_TYPE) == "trial") {
            titleView.setText(R.string.fin_applet_trial_version_title)
            messageView.setText(R.string.fin_applet_trial_version_message)
        } else {
            // Any other type is shown as the title itself, with no message. With no type at all,
            // the title stays empty.
            titleView.text = intent.getStringExtra(EXTRA_TYPE)
        }
    }

    /**
     * Only this module can create a Launcher; other code uses the shared launcher.
     */
    class Launcher internal constructor() {

        fun launchWithType(context: Context, type: String, isSingleTask: Boolean) {
            launch(context, Intent(context, FinAppletTypeInfoActivity::class.java).putExtra(EXTRA_TYPE, type), isSingleTask)
        }

        fun launchWithError(context: Context, error: Error) {
            // An error page opens in the caller's task whenever the caller is an activity.
            launch(context, Intent(context, FinAppletTypeInfoActivity::class.java).putExtra(EXTRA_ERROR, error), false)
        }

        /**
         * A page for an applet of a task of its own opens in a new task, as the applet would.
         */
        private fun launch(context: Context, intent: Intent, isSingleTask: Boolean) {
            // A context that is not an activity has no task to join, so NEW_TASK is needed there
            // for the start to succeed.
            if (context !is Activity || isSingleTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    companion object {

        private const val EXTRA_TYPE = "type"

        private const val EXTRA_ERROR = "error"

        @JvmField
        val launcher = Launcher()
    }
}
