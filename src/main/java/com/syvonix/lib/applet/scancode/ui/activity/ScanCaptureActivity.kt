/*
 * Builds a full-screen camera preview with a tip near the bottom, then opens a camera. Once the
 * camera reports it is open, the activity hands it to ZXingScanner. A decoded result is handled on
 * the UI thread and finishes the activity. onDestroy stops the scanner before it closes the
 * camera.
 */
package com.syvonix.lib.applet.scancode.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.Result
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.bridge.component.camera.ZXingScanner
import com.syvonix.lib.applet.media.camera.Camera1TextureView
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.ui.util.dip

/**
 * Shows the back camera and decodes its frames until a code is found; the result goes back in
 * the extras "result" (the text) and "scanType" (the format name). Backing out or a camera that
 * can't be opened ends it without a result.
 */
class ScanCaptureActivity : BaseActivity() {

    private lateinit var cameraView: Camera1TextureView

    private var scanner: ZXingScanner? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        cameraView = Camera1TextureView(this)
        root.addView(cameraView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val tip = TextView(this)
        tip.setText(R.string.fin_applet_scan_code_tip)
        tip.setTextColor(Color.WHITE)
        root.addView(tip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dip(64) })
        setContentView(root)

        val ids = cameraView.getSupportedCameraIds()
        // Falls back to the front camera when there is no back one. A negative id means neither
        // camera exists, and the activity finishes without a result.
        val cameraId = if (ids.hasBackId()) ids.backId else ids.frontId
        if (cameraId < 0) {
            finish()
            return
        }
        // Scanning starts only from this callback, after the camera reports it is open. A failed
        // open finishes without a result.
        cameraView.open(cameraId, 720, "off") { opened ->
            if (opened) {
                startScanning()
            } else {
                finish()
            }
        }
    }

    private fun startScanning() {
        scanner = ZXingScanner(this, cameraView, true, true).also {
            it.startScanning(object : ZXingScanner.ScanCallback {
                override fun onScanned(result: Result): Boolean {
                    // finishWithResult is posted to the UI thread, whatever thread calls
                    // onScanned.
                    runOnUiThread { finishWithResult(result) }
                    return false
                }
            })
        }
    }

    private fun finishWithResult(result: Result) {
        // Several results may be posted before finish takes effect, and this check lets only the
        // first one set the result.
        if (isFinishing) return
        setResult(Activity.RESULT_OK, Intent()
            .putExtra("result", result.text)
            .putExtra("scanType", result.barcodeFormat.name))
        finish()
    }

    override fun onDestroy() {
        // scanner is still null here if the camera never opened, hence the safe call.
        scanner?.stopScanning()
        scanner = null
        cameraView.close()
        super.onDestroy()
    }
}
