/*
 * Turns a function that builds a step from an action name and JSON data into a DrawStepFactory,
 * tagging each step with that action name.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.action.step.DrawStepFactory
import com.syvonix.lib.applet.canvas.action.step.NamedStep
import org.json.JSONArray

public class MethodStepAdapter(private val function: (String, JSONArray) -> Any) : DrawStepFactory {

    override fun create(action: String, data: JSONArray): NamedStep {
        // The cast throws ClassCastException if the function returns anything other than a
        // NamedStep.
        val step = function.invoke(action, data) as NamedStep
        step.setName(action)
        return step
    }
}
