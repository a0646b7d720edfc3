/*
 * Keeps per-user applet usage records in a cached list store, one entry for each applet and user
 * pair.
 */
package com.syvonix.lib.applet.db.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import com.syvonix.lib.applet.store.CachedListStore

class UsedAppletStore(context: Context, useCache: Boolean) : CachedListStore<UsedApplet>(context, useCache) {
    fun recordUsage(applet: FinApplet, userId: String) {
        // replace overwrites any existing record with the same id, which keeps only the latest
        // count and time.
        replace(UsedApplet(applet.id, applet.timeLastUsed, applet.numberUsed, userId))
    }

    /**
     * A null userId adds nothing, so the key is just the applet id.
     */
    override fun idOf(entity: UsedApplet): String = entity.id + (entity.userId ?: "")
    override fun resolvePath(content: String): UsedApplet = getGson().fromJson(content, UsedApplet::class.java)
    override fun getDirectory(): String = "/usedapplet"
}
