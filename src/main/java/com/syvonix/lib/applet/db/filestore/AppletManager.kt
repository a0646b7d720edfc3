/*
 * Holds one process-wide set of applet file stores. getOrCreate builds the single instance under a
 * lock; later calls return that first instance and ignore their arguments. The fixed stores are
 * created lazily on first access. Per-organization and per-API stores are cached in maps, so the
 * same key always returns the same store object.
 */
package com.syvonix.lib.applet.db.filestore

import android.app.Application
import com.syvonix.lib.applet.store.AppletStorage
import com.syvonix.lib.applet.store.DomainCrtStore
import com.syvonix.lib.applet.store.PrivacySettingStore
import com.syvonix.lib.applet.store.RenderingCacheStore
import com.syvonix.lib.applet.store.ReportEventStore

class AppletManager private constructor(private val application: Application, private val useCache: Boolean) {
    private val organStores: MutableMap<String, DomainCrtStore> = mutableMapOf()
    private val apiStores: MutableMap<String, ReportEventStore> = mutableMapOf()

    val appletStore: AppletStorage by lazy { AppletStorage(application, useCache) }
    /**
     * This store always has caching off, whatever useCache was passed.
     */
    val usedAppletStore: UsedAppletStore by lazy { UsedAppletStore(application, false) }
    val renderingCacheStore: RenderingCacheStore by lazy { RenderingCacheStore(application) }
    val privacySettingStore: PrivacySettingStore by lazy { PrivacySettingStore(application) }

    companion object {
        @Volatile
        private var INSTANCE: AppletManager? = null

        fun getOrCreate(application: Application, useCache: Boolean = true): AppletManager {
            // The instance is checked again inside the lock so two threads racing here cannot both
            // create one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppletManager(application, useCache).also {
                    INSTANCE = it
                }
            }
        }
    }

    fun getOrganStore(organId: String): DomainCrtStore {
        return organStores[organId] ?: DomainCrtStore(application, organId).also { organStores[organId] = it }
    }

    // Stores are keyed by the URL without its scheme.
    fun getApiStore(apiUrl: String): ReportEventStore {
        val storeKey = apiUrl.removePrefix("https://").removePrefix("http://")
        return apiStores[storeKey] ?: ReportEventStore(application, storeKey).also { apiStores[storeKey] = it }
    }
}
