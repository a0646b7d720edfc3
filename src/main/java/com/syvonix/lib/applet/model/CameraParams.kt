package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

/**
 * The camera component's attributes sent with insertCamera. webviewId is the page's id and names
 * the camera in CameraManager; position is in dp.
 */
class CameraParams(
    val cameraId: String? = null,
    val webviewId: Int = 0,
    val position: Position = Position(),
    val devicePosition: String = "back",
    val flash: String = "auto",
    val mode: String = "normal",
    val resolution: String = "medium",
    val frameSize: String = "medium",
    val faceSdkMode: Boolean = false
) {
    /**
     * Any other mode, including the default "normal", counts as not scanning codes.
     */
    val isScanCodeMode: Boolean
        get() = mode == "scanCode"
}
