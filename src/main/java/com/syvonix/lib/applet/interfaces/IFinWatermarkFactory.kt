package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

/**
 * Made by the host app (FinAppConfig.watermarkFactoryClass, public no-argument constructor) to
 * draw the watermark over the applet.
 */
interface IFinWatermarkFactory {

    /**
     * userId and extra may be null; the returned view may be null too.
     */
    fun createWatermarkView(
        context: Context,
        layoutParams: RelativeLayout.LayoutParams,
        userId: String?,
        extra: String?
    ): View?
}
