/*
 * Returns true for a UsedApplet whose id equals the given appId, and false otherwise.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.UsedApplet

internal class RemoveUsedAppletPredicate(private val appId: String) : (UsedApplet) -> Boolean {

    override fun invoke(it: UsedApplet): Boolean = it.id == appId
}
