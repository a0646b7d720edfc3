/*
 * Removes every step from the list and then starts each removed step in its original order.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.action.step.NamedStep

internal object StepClearer : (MutableList<NamedStep>) -> Unit {

    override fun invoke(steps: MutableList<NamedStep>) {
        // Iterating over a copy lets the list be cleared before any step starts, so a step that
        // changes the list cannot disturb the loop.
        val list = ArrayList(steps)
        steps.clear()
        list.forEach(NamedStep::start)
    }
}
