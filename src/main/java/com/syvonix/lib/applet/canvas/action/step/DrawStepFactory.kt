/*
 * Builds a NamedStep from a step type name and its JSON argument array.
 */
package com.syvonix.lib.applet.canvas.action.step

import org.json.JSONArray

interface DrawStepFactory {

    fun create(type: String, params: JSONArray): NamedStep
}
