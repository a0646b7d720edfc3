package com.syvonix.lib.applet.camera.capture.video

import android.app.Activity
import android.content.Intent

/**
 * Opens [CameraActivity] to take a photo ("IMAGE"), record a video ("VIDEO") or either ("ALL")
 * into the output directory; the result comes back to the activity under the request code.
 */
class CameraLauncher(private val activity: Activity) {

    /**
     * One intent holds every extra, so setters can be called in any order and again before each
     * start.
     */
    private val intent = Intent(activity, CameraActivity::class.java)

    fun setMediaType(mediaType: String) = apply { intent.putExtra(CameraActivity.EXTRA_MEDIA_TYPE, mediaType) }

    fun setFrontCamera(front: Boolean) = apply { intent.putExtra(CameraActivity.EXTRA_FRONT_CAMERA, front) }

    /**
     * The value is in milliseconds. 0 or less records without a limit.
     */
    fun setMaxDuration(millis: Int) = apply { intent.putExtra(CameraActivity.EXTRA_MAX_DURATION, millis) }

    fun setOutputDir(dir: String) = apply { intent.putExtra(CameraActivity.EXTRA_OUTPUT_DIR, dir) }

    fun startForResult(requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }
}
