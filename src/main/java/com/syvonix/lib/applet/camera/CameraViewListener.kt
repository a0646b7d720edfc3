package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.CameraDevice

/**
 * Holds the layout strongly, and CameraLayout registers it with CameraManager.
 */
class CameraViewListener(private val cameraLayout: CameraLayout): CameraManager.CameraListener {

    override fun onOpen(i: Int) {}

    /**
     * Runs when the camera is closed. Removes only the first CameraDevice child and then returns,
     * so any later ones stay attached.
     */
    override fun onClose(i: Int) {

        if (cameraLayout.childCount > 0) {
            for (index in (0 until cameraLayout.childCount)) {
                cameraLayout.getChildAt(index).let {
                    if (it is CameraDevice) {
                        cameraLayout.removeView(it)
                        return
                    }
                }
            }
        }
    }

    override fun onRelease(i: Int) {}
}
