/*
 * Wraps the accelerometer subscription on the system SensorManager and tracks it with three flags.
 * "registered" records a live subscription, "paused" records one that pause removed, and
 * "listening" gates forwarding. start maps an interval name to a sensor delay and registers. pause
 * unregisters and remembers whether anything was live, so resume registers again only in that
 * case. stop also clears that memory and the listener. Readings are passed on, divided by ten,
 * only while listening is set.
 */
package com.syvonix.lib.applet.api.system

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class AccelerometerHandler(private val mActivity: Activity) : SensorEventListener {

    private var sensorManager: SensorManager? = null
    private var sensorDelay = SensorManager.SENSOR_DELAY_NORMAL
    private var listening = false
    private var paused = false
    private var registered = false
    private var listener: AccelerometerListener? = null

    init {
        sensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    private fun setSensorDelay(interval: String) {
        // Any other string, including an empty one, gives the normal delay.
        sensorDelay = when (interval) {
            "game" -> SensorManager.SENSOR_DELAY_GAME
            "ui" -> SensorManager.SENSOR_DELAY_UI
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }
    }

    private fun registerSensor() {
        // Unregistering first keeps a repeated start from adding a second subscription.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            sensorDelay
        )
        registered = true
        paused = false
    }

    fun start(interval: String) {
        setSensorDelay(interval)
        registerSensor()
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // paused is set only if a subscription existed, so resuming a handler that was never
        // started does nothing.
        if (registered) paused = true
        registered = false
    }

    fun resume() {
        if (paused) {
            registerSensor()
        }
    }

    fun stop() {
        pause()
        // Clearing paused keeps a later resume from starting the sensor again after stop.
        paused = false
        listener = null
    }

    fun isSensorAvailable(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    fun setListening(listening: Boolean) {
        this.listening = listening
    }

    fun setListener(listener: AccelerometerListener) {
        this.listener = listener
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (listening) {
            // A missing value array or axis is read as 0.
            val xAxis = event.values?.getOrElse(0) { 0f } ?: 0f
            val yAxis = event.values?.getOrElse(1) { 0f } ?: 0f
            val zAxis = event.values?.getOrElse(2) { 0f } ?: 0f
            // Each axis is divided by ten, so a raw reading of 9.8 is sent as 0.98.
            listener?.onAccelerometerChanged(xAxis / 10f, yAxis / 10f, zAxis / 10f)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    interface AccelerometerListener {

        fun onAccelerometerChanged(xAxis: Float, yAxis: Float, zAxis: Float)

    }

    companion object {

        const val INTERVAL_NORMAL = "normal"
        const val INTERVAL_GAME = "game"
        const val INTERVAL_UI = "ui"
    }
}
