/*
 * Persists each FinApplet as its own encrypted JSON file named by its id in the applet directory,
 * with reads served through the CachedStore memory map.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletStorage(context: Context, cacheEnabled: Boolean) :
    CachedStore<FinApplet>(context, cacheEnabled) {
    override fun getDirectory(): String {
        return "/applet"
    }

    override fun keyOf(entity: FinApplet): String {
        return entity.id
    }

    override fun deserialize(content: String): FinApplet {
        return getGson().fromJson(content, FinApplet::class.java)
    }
}
