/*
 * Keeps the last list that was read or saved in memory, in front of the one-line-per-entity file
 * store, and clears it on append or remove so the next get rereads the disk.
 */
package com.syvonix.lib.applet.store

import android.content.Context

abstract class CachedListStore<T>(
    context: Context,
    private val cacheEnabled: Boolean = true
) : DomainCrtRemover<T>(context) {
    /**
     * This list is held without regard to the id passed to get, so once filled it answers any id
     * until it is cleared.
     */
    private var cachedList: List<T>? = null
    override fun remove(id: String) {
        cachedList = null
        super.remove(id)
    }

    override fun appendEntity(entity: T) {
        // Invalidate so the next get rereads the file with the appended entry.
        cachedList = null
        super.appendEntity(entity)
    }

    override fun saveAll(entity: List<T>) {
        if (cacheEnabled) {
            cachedList = entity
        }
        super.saveAll(entity)
    }

    override fun get(id: String): List<T>? {
        return if (cacheEnabled) {
            cachedList ?: super.get(id).also {
                cachedList = it
            }
        } else {
            super.get(id)
        }
    }
}
