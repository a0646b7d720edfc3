package com.syvonix.lib.applet.modules.offline_package

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * What a host app extends to supply the package archives of its local applets; the SDK makes one
 * from the class name in FinAppConfig.offlinePackageFactoryClass.
 */
abstract class AbsOfflinePackageFactory {

    companion object {

        /**
         * Guarded by its own lock. A factory, once made, is returned for every later get with that
         * class name.
         */
        private val factories = HashMap<String, AbsOfflinePackageFactory>()

        /**
         * The one factory of the class, or null when it can't be made.
         */
        @JvmStatic
        fun get(className: String): AbsOfflinePackageFactory? = synchronized(factories) {
            // A class that is missing, has no accessible no-argument constructor, or is not a
            // factory gives null. Nothing is cached in that case, so the next call tries again.
            factories[className] ?: runCatching {
                Class.forName(className).getDeclaredConstructor().newInstance() as AbsOfflinePackageFactory
            }.getOrNull()?.also { factories[className] = it }
        }
    }

    /**
     * The callbacks waiting for each package being fetched, by package name.
     */
    private val handles = HashMap<String?, MutableList<FinCallback<Package>>>()

    /**
     * Fetches the package's archive and answers with the file.
     */
    abstract fun getPackageFile(activity: Activity, appInfo: FinAppInfo, pack: Package, callback: FinCallback<File>)

    /**
     * Whether the archive fetched is the package's; a factory that can't tell accepts it.
     */
    open fun verifyPackageFile(pack: Package, file: File): Boolean? = true

    /**
     * True while callbacks are recorded under the package's name. Packages with the same name, or
     * with both names null, share one entry.
     */
    @Synchronized
    fun isPackageHandling(pack: Package): Boolean = handles.containsKey(pack.name)

    @Synchronized
    fun recordPackageHandle(pack: Package, callback: FinCallback<Package>) {
        // Callbacks are kept in the order they are recorded; nothing stops the same callback being
        // added twice.
        handles.getOrPut(pack.name) { mutableListOf() }.add(callback)
    }

    /**
     * The fetch of the package is over: the callbacks that waited for it, other than the one that
     * was answered, hear the error or the package.
     */
    fun removePackageHandle(pack: Package, error: String?, callback: FinCallback<Package>) {
        // The list is taken under the lock but answered outside it, so a callback can record a new
        // handle without waiting on this one. Callbacks identical to callback are skipped, and an
        // error is passed with code 0.
        val waiting = synchronized(this) { handles.remove(pack.name) }.orEmpty().filter { it !== callback }
        waiting.forEach {
            if (error == null) {
                it.onSuccess(pack)
            } else {
                it.onError(0, error)
            }
        }
    }
}
