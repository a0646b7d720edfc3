/*
 * Persists each RenderingCache as its own encrypted JSON file named by its id in the
 * renderingcache directory, read straight from disk with no memory cache.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(context: Context) : FileStore<RenderingCache>(context) {
    override fun getDirectory(): String {
        return "/renderingcache"
    }

    override fun keyOf(entity: RenderingCache): String {
        return entity.id
    }

    override fun deserialize(content: String): RenderingCache {
        return getGson().fromJson(content, RenderingCache::class.java)
    }
}
