/*
 * Builds its screen in code: a Camera1TextureView preview filling a black frame and a bottom bar
 * whose buttons depend on the media type, then opens the camera through CameraWrapperImpl with
 * photos and videos sharing one output directory. A photo or a stopped recording ends in
 * finishWith, and an error or failed open ends in fail; both are reached through runOnUiThread, so
 * the result and finish happen on the main thread whatever thread the callback uses. One Runnable
 * is posted as the duration limit and removed on stop and destroy.
 */
package com.syvonix.lib.applet.camera.capture.video

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.CameraWrapper
import com.syvonix.lib.applet.media.CameraWrapperImpl
import com.syvonix.lib.applet.media.camera.Camera1TextureView
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.ui.util.MainHandler
import java.io.File

/**
 * A full-screen camera that takes one photo or records one video (up to the maximum duration)
 * into the output directory and returns its path; back or a failure cancels.
 */
class CameraActivity : Activity() {

    private lateinit var camera: CameraWrapper
    private lateinit var recordButton: Button
    /**
     * One Runnable instance, so the removeCallbacks calls in stopRecord and onDestroy cancel
     * exactly the auto-stop that startRecord posted.
     */
    private val stopRecording = Runnable { stopRecord() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as "IMAGE"; any other value than "IMAGE" or "VIDEO", such as
        // "ALL", shows both capture buttons in the bar.
        val mediaType = intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: "IMAGE"
        val front = intent.getBooleanExtra(EXTRA_FRONT_CAMERA, false)
        // Without the extra the app cache directory is used; mkdirs creates the folder when
        // absent.
        val outputDir = File(intent.getStringExtra(EXTRA_OUTPUT_DIR) ?: cacheDir.absolutePath).apply { mkdirs() }

        val preview = Camera1TextureView(this)
        val photoButton = Button(this).apply {
            setText(R.string.fin_applet_capture_photo)
            setOnClickListener { takePhoto() }
        }
        recordButton = Button(this).apply {
            setText(R.string.fin_applet_capture_record)
            // Starts a recording when idle and stops the current one otherwise; camera is read
            // only on click, after onCreate has assigned it.
            setOnClickListener { if (camera.isRecording()) stopRecord() else startRecord() }
        }
        val switchButton = Button(this).apply {
            setText(R.string.fin_applet_capture_switch)
            // Switching is ignored while recording.
            setOnClickListener { if (!camera.isRecording()) camera.switchCamera() }
        }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            if (mediaType != "VIDEO") addView(photoButton)
            if (mediaType != "IMAGE") addView(recordButton)
            addView(switchButton)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(bar, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            ))
        })

        camera = CameraWrapperImpl(0, this)
        camera.prepare(preview, CameraWrapper.OutputDirs(outputDir, outputDir), null)
        // A failed open shows the failure toast and cancels.
        camera.open(this, CameraParams(devicePosition = if (front) "front" else "back")) { opened ->
            if (!opened) runOnUiThread { fail() }
        }
    }

    private fun takePhoto() {
        camera.takePhoto("high", object : CameraWrapper.TakePhotoCallback {
            override fun onSuccess(path: String) {
                runOnUiThread { finishWith(path) }
            }

            override fun onError(t: Throwable) {
                runOnUiThread { fail() }
            }
        })
    }

    private fun startRecord() {
        camera.startRecord()
        recordButton.setText(R.string.fin_applet_capture_stop)
        // Milliseconds, as postDelayed takes; 0 or a missing extra means no automatic stop, while
        // 15000 stops after 15 seconds.
        val maxDuration = intent.getIntExtra(EXTRA_MAX_DURATION, 0)
        if (maxDuration > 0) {
            MainHandler.getHandler().postDelayed(stopRecording, maxDuration.toLong())
        }
    }

    private fun stopRecord() {
        // Removing the timer first leaves no pending auto-stop after a manual stop; the
        // isRecording check makes a second call do nothing.
        MainHandler.getHandler().removeCallbacks(stopRecording)
        if (!camera.isRecording()) return
        camera.stopRecord(object : CameraWrapper.RecordCallback {
            override fun onSuccess(path: String) {
                runOnUiThread { finishWith(path) }
            }

            override fun onError(t: Throwable) {
                runOnUiThread { fail() }
            }
        })
    }

    private fun finishWith(path: String) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PATH, path))
        finish()
    }

    private fun fail() {
        Toast.makeText(this, R.string.fin_applet_capture_failed, Toast.LENGTH_SHORT).show()
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onDestroy() {
        // Drops a pending auto-stop before closing, so stopRecord does not run against a closed
        // camera.
        MainHandler.getHandler().removeCallbacks(stopRecording)
        camera.close()
        super.onDestroy()
    }

    companion object {
        internal const val EXTRA_MEDIA_TYPE = "mediaType"
        internal const val EXTRA_FRONT_CAMERA = "frontCamera"
        internal const val EXTRA_MAX_DURATION = "maxDuration"
        internal const val EXTRA_OUTPUT_DIR = "outputDir"
        private const val EXTRA_PATH = "path"

        /**
         * The photo or video a capture returned, or null.
         */
        @JvmStatic
        fun getResultPhoto(data: Intent?): File? = data?.getStringExtra(EXTRA_PATH)?.let { File(it) }
    }
}
