/*
 * Contract for a named unit that can be started, stopped and drawn onto a Canvas.
 */
package com.syvonix.lib.applet.canvas.action.step

import android.graphics.Canvas

interface NamedStep {
    fun setName(name: String)
    fun getName(): String

    fun start()

    fun stop()

    fun draw(canvas: Canvas)
}
