/*
 * Lets applets read the accelerometer. The start call checks that a sensor exists, registers the
 * shared handler at the requested rate and installs a listener. That listener forwards each
 * reading to the hosting activity as an "onAccelerometerChange" event with x, y and z. The enable
 * call decides whether readings are forwarded at all, and stop unregisters the sensor and drops
 * the listener. The pause, resume and destroy lifecycle callbacks pass straight through to the
 * handler.
 */
package com.syvonix.lib.applet.api.system

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class AccelerometerApi(val mActivity: Activity) : BaseApi(mActivity) {

    /**
     * Created on first use, which may be a lifecycle callback rather than an applet call.
     */
    private val accelerometerHandler by lazy {
        AccelerometerHandler(mActivity)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerApi", "event: $event")
        when (event) {
            "startAccelerometer" -> {
                startAccelerometer(param, callback)
            }
            "stopAccelerometer" -> {
                accelerometerHandler.stop()
                callback.onSuccess(null)
            }
            "enableAccelerometer" -> {
                // No reply is sent here; readings reach the applet only after this call sets
                // listening to true.
                accelerometerHandler.setListening(param.optBoolean("enable"))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        accelerometerHandler.stop()
    }

    override fun onPause() {
        super.onPause()
        accelerometerHandler.pause()
    }

    override fun onResume() {
        super.onResume()
        accelerometerHandler.resume()
    }

    private fun startAccelerometer(params: JSONObject, callback: ICallback) {
        if (accelerometerHandler.isSensorAvailable()) {
            // optString gives an empty string for a missing key, and the handler's rate mapping
            // treats that like "normal".
            val interval = params.optString("interval") ?: AccelerometerHandler.INTERVAL_NORMAL
            accelerometerHandler.start(interval)
            // The listener is set after registration, so it replaces any listener left by an
            // earlier start.
            subscribeAccelerometer()
            callback.onSuccess(null)
        } else {
            // Without an accelerometer the call fails and nothing is registered.
            callback.onFail()
        }
    }

    private fun subscribeAccelerometer() {
        accelerometerHandler.setListener(object : AccelerometerHandler.AccelerometerListener {
            override fun onAccelerometerChanged(x: Float, y: Float, z: Float) {
                val result = JSONObject().apply {
                    put("x", x)
                    put("y", y)
                    put("z", z)
                }
                (context as FinAppHomeActivity).subscribeHandler(
                    "onAccelerometerChange",
                    result.toString(),
                    0,
                    null
                )
            }
        })
    }

    override fun apis(): Array<String> {
        return arrayOf("startAccelerometer", "stopAccelerometer", "enableAccelerometer")
    }
}
