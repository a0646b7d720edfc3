package com.syvonix.lib.applet.modules.base

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.ui.util.setStatusBarColor

/**
 * The SDK's own screens.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * A white status bar with dark icons, over the white navigation bar.
     */
    fun initStatusBar() {
        setStatusBarColor(Color.BLACK, Color.WHITE)
    }
}
