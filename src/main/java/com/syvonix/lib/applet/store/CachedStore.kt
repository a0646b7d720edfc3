/*
 * Puts a per-key memory map in front of FileStore: get fills it from disk on a miss, save and
 * remove keep it in step, and clearAll empties it before the files are deleted.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import java.util.Collections

abstract class CachedStore<T>(
    context: Context,
    private val cacheEnabled: Boolean = true
) : FileStore<T>(context) {
    private val cache =
        Collections.synchronizedMap(HashMap<String, T>())

    @Synchronized
    fun loadWithCache(id: String, withCache: Boolean): T? {
        // With withCache true the map is skipped for the read and then refreshed from disk, even
        // when cacheEnabled is false; with false the normal cached get runs.
        return if (withCache) {
            super.get(id)?.also { cache[id] = it }
        } else {
            get(id)
        }
    }

    @Synchronized
    override fun get(id: String): T? {
        if (!cacheEnabled) return super.get(id)
        val value = cache[id] ?: super.get(id) ?: return null
        cache[id] = value
        return value
    }

    @Synchronized
    override fun save(entity: T) {
        if (cacheEnabled) {
            cache[keyOf(entity)] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun remove(id: String) {
        cache.remove(id)
        super.remove(id)
    }

    @Synchronized
    override fun clearAll() {
        cache.clear()
        super.clearAll()
    }
}
