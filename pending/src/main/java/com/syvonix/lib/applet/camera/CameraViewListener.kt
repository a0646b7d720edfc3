package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.CameraView

/**
 * Holds the layout strongly, and CameraLayout registers it with CameraManager.
 */
class CameraViewListener(private val cameraLayout: CameraLayout): CameraManager.OnCameraListener {

    override fun onCameraOpened(i: Int) {}

    /**
     * Removes only the first CameraView child and then returns, so any later ones stay attached.
     */
    override fun onCameraReleased(i: Int) {

        if (cameraLayout.childCount > 0) {
            for (index in (0 until cameraLayout.childCount)) {
                cameraLayout.getChildAt(index).let {
                    if (it is CameraView) {
                        cameraLayout.removeView(it)
                        return
                    }
                }
            }
        }
    }

    override fun onCameraError(i: Int) {}
}
