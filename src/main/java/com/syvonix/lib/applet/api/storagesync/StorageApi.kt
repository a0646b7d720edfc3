/*
 * Exposes applet key/value storage by mapping event names onto one shared StorageModuleHandler, in
 * a synchronous form that returns a JSON string and an asynchronous form that reports through an
 * ICallback. Each invoke overload recognises only its own five event names. A name from the other
 * set gets null back from the synchronous overload and is ignored by the callback overload. Every
 * branch passes the event name on, so the handler can label its result with it. apis() lists all
 * ten names.
 */
package com.syvonix.lib.applet.api.storagesync

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class StorageApi(context: Context,
                 private val apiListener: ApiListener) : SyncApi(context) {

    /**
     * Event names come in pairs; the synchronous member of each pair ends in Sync and is handled
     * only by the invoke overload that returns a string.
     */
    companion object {
        const val EVENT_GET_STORAGE_INFO_SYNC = "getStorageInfoSync"
        const val EVENT_GET_STORAGE_SYNC = "getStorageSync"
        const val EVENT_SET_STORAGE_SYNC = "setStorageSync"
        const val EVENT_CLEAR_STORAGE_SYNC = "clearStorageSync"

        const val EVENT_SET_STORAGE = "setStorage"
        const val EVENT_GET_STORAGE = "getStorage"
        const val EVENT_GET_STORAGE_INFO = "getStorageInfo"
        const val EVENT_REMOVE_STORAGE = "removeStorage"
        const val EVENT_REMOVE_STORAGE_SYNC = "removeStorageSync"
        const val EVENT_CLEAR_STORAGE = "clearStorage"
    }

    /**
     * Built on first use, so the handler's setup work is deferred until the first storage call:
     * reading the app and user ids and measuring the current stored size. One handler per
     * StorageApi keeps the size counter that all ten operations share.
     */
    private val moduleHandler by lazy { StorageModuleHandler(context, this, apiListener) }

    private fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        moduleHandler.setStorage(event, param, callback)
    }

    private fun setStorageSync(event: String, param: JSONObject): String {
        return moduleHandler.setStorageSync(event, param)
    }

    private fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        moduleHandler.getStorage(event, param, callback)
    }

    private fun getStorageSync(event: String, param: JSONObject): String {
        return moduleHandler.getStorageSync(event, param)
    }

    private fun getStorageInfo(event: String, callback: ICallback) {
        moduleHandler.getStorageInfo(event, callback)
    }

    private fun getStorageInfoSync(event: String): String {
        return moduleHandler.getStorageInfoSync(event)
    }

    private fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        moduleHandler.removeStorage(event, param, callback)
    }

    private fun removeStorageSync(event: String, param: JSONObject): String {
        return moduleHandler.removeStorageSync(event, param)
    }

    private fun clearStorage(event: String, callback: ICallback) {
        moduleHandler.clearStorage(event, callback)
    }

    private fun clearStorageSync(event: String): String {
        return moduleHandler.clearStorageSync(event)
    }

    /**
     * Synchronous dispatch: the handler's string is returned as is, and any other name, including
     * asynchronous ones such as setStorage, yields null.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            EVENT_GET_STORAGE_INFO_SYNC -> getStorageInfoSync(event)
            EVENT_SET_STORAGE_SYNC -> setStorageSync(event, param)
            EVENT_GET_STORAGE_SYNC -> getStorageSync(event, param)
            EVENT_REMOVE_STORAGE_SYNC -> removeStorageSync(event, param)
            EVENT_CLEAR_STORAGE_SYNC -> clearStorageSync(event)
            else -> null
        }
    }

    /**
     * Callback dispatch: for an unrecognised event no branch runs, so the callback is never
     * called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_SET_STORAGE -> setStorage(event, param, callback)
            EVENT_GET_STORAGE -> getStorage(event, param, callback)
            EVENT_GET_STORAGE_INFO -> getStorageInfo(event, callback)
            EVENT_REMOVE_STORAGE -> removeStorage(event, param, callback)
            EVENT_CLEAR_STORAGE -> clearStorage(event, callback)
        }
    }

    /**
     * Both the callback and the Sync names are listed, matching the branches of the two invoke
     * overloads.
     */
    override fun apis(): Array<String> {
        return arrayOf(EVENT_SET_STORAGE, EVENT_SET_STORAGE_SYNC, EVENT_GET_STORAGE, EVENT_GET_STORAGE_SYNC, EVENT_GET_STORAGE_INFO,
                EVENT_GET_STORAGE_INFO_SYNC, EVENT_REMOVE_STORAGE, EVENT_REMOVE_STORAGE_SYNC, EVENT_CLEAR_STORAGE, EVENT_CLEAR_STORAGE_SYNC)
    }

}
