package com.syvonix.lib.applet.main

import android.app.Activity
import android.view.WindowManager
import com.syvonix.lib.applet.ui.util.addSystemUiFullScreenFlag
import com.syvonix.lib.applet.ui.util.clearSystemUiFullScreenFlag
import com.syvonix.lib.applet.ui.util.clearWindowFullScreenFlag

/**
 * The activity's window, in which the applet's pages are shown.
 */
class PageWindow(private val activity: Activity) {

    /**
     * Full screen by the window's flag, or with bySystemUi by the decor view's system UI flag;
     * off clears the window's flag, and with bySystemUi the system UI flag too.
     */
    fun setFullScreen(fullScreen: Boolean, bySystemUi: Boolean) {
        // Turning it off always clears the window flag. The system UI flag is cleared only when
        // bySystemUi is true.
        if (fullScreen) {
            if (bySystemUi) {
                activity.addSystemUiFullScreenFlag()
            } else {
                // The window is null before the activity is attached, and then nothing is set.
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        } else {
            activity.clearWindowFullScreenFlag()
            if (bySystemUi) {
                activity.clearSystemUiFullScreenFlag()
            }
        }
    }
}
