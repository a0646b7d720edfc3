/*
 * Groups several NamedSteps into one: start, stop and draw are forwarded to each child in list
 * order, while the name set on the group is kept only on the group itself.
 */
package com.syvonix.lib.applet.canvas.action.step

import android.graphics.Canvas

class CompositeStep(
    private val steps: List<NamedStep>
): NamedStep {

    private var name = ""

    override fun draw(canvas: Canvas) {
        steps.forEach {
            it.draw(canvas)
        }
    }

    override fun start() {
        steps.forEach {
            it.start()
        }
    }

    override fun stop() {
        steps.forEach {
            it.stop()
        }
    }

    override fun setName(name: String) {
        this.name = name
    }

    override fun getName(): String {
        return this.name
    }
}
