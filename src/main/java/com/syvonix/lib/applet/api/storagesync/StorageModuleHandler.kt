/*
 * Keeps an applet's data as string entries in a private SharedPreferences file named after the app
 * id and user id, with a cap per entry and a cap on the total. Each operation has a callback form
 * and a synchronous form that returns a JSON string built with syncApi's getSuccessRes or
 * getFailureRes, and the two bodies follow the same steps. mCurSize holds the estimated stored
 * size: computed at construction, recomputed after writes, removals and info queries, and set to
 * zero on clear. If no app id is available, preferenceName stays null and every operation except
 * the two clears fails at once.
 */
package com.syvonix.lib.applet.api.storagesync

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.ui.util.orZero
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class StorageModuleHandler(private val context: Context, private val syncApi: SyncApi, apiListener: ApiListener) {
    private companion object {
        private const val TAG = "StorageModuleHandler"
    }

    /**
     * 10485760 bytes, measured with the same UTF-16 estimate as computeStorageSize, so it bounds
     * that estimate rather than the file on disk.
     */
    private val MAX_STORAGE_SIZE = 10 * 1024 * 1024 // 10MB 所有数据存储上限为 10MB
    /**
     * 1048576 bytes, compared with the UTF-16 bytes of key plus data, which is 2 bytes of
     * byte-order mark plus 2 per character for most text, so about 524287 characters.
     */
    private val MAX_SIZE_PER_KEY = 1024 * 1024 // 1MB 单个key允许存储的最大数据长度为 1MB
    /**
     * Checked before each write, so a write that starts below the cap can leave the total above
     * it, and only later writes are refused.
     */
    private var mCurSize: Long = 0
    private var storageFile: File? = null
    private var preferenceName: String? = null

    /**
     * A missing user id becomes an empty string, so the name is the app id alone; for example app
     * id "abc" and user id "42" give "abc42". A blank app id leaves preferenceName null.
     */
    init {
        val appId = apiListener.getAppInfo().appId
        var userId = AppletManager.AppConfigManager.getFinAppConfig().userId
        if (userId == null) {
            userId = ""
        }
        if (!appId.isNullOrBlank()) {
            preferenceName = String.format("%s", appId + userId)
        }
        mCurSize = computeStorageSize(preferenceName)
    }

    fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        if (!preferenceName.isNullOrBlank()) {
            // The total cap is checked first, so when storage is full even an invalid request gets
            // the size error.
            if (mCurSize >= MAX_STORAGE_SIZE) {
                callback.onFail(JSONObject().put("errMsg", "$event:fail 所有数据存储上限为 10MB"))
                return
            }
            // optString gives an empty string for a missing key, so both missing and
            // whitespace-only keys fail here.
            val key = param.optString("key")
            if (key.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // opt returns null only when "data" is absent. A JSON null is the JSONObject.NULL
            // sentinel and gets stored as the text "null".
            val data = param.opt("data")
            if (data == null) {
                callback.onFail()
                return
            }
            // Key "a" with data "bc" gives "abc", which is 2 mark bytes plus 6 bytes, so 8.
            val dataSize = (key + data.toString()).toByteArray(Charsets.UTF_16).size
            FinAppTrace.d(TAG, "setStorage dataSize : $dataSize")
            if (dataSize > MAX_SIZE_PER_KEY) {
                callback.onFail(JSONObject().put("errMsg", "$event:fail 单个key允许存储的最大数据长度为 1MB"))
                return
            }
            // apply updates the in-memory map at once and writes to disk later, so the size
            // recomputed on the next line already includes this entry.
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, data.toString())
                    .apply()
            mCurSize = computeStorageSize(preferenceName)
            FinAppTrace.d(TAG, "setStorage mCurSize : $mCurSize")
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    fun setStorageSync(event: String, param: JSONObject): String {
        if (!preferenceName.isNullOrBlank()) {
            if (mCurSize >= MAX_STORAGE_SIZE) {
                return syncApi.getFailureRes(event, "所有数据存储上限为 10MB")
            }
            val key = param.optString("key")
            if (key.isNullOrBlank()) {
                return syncApi.getFailureRes(event, "key is $key")
            }
            val data = param.opt("data")
            if (data == null) {
                return syncApi.getFailureRes(event, "data is $data")
            }
            val dataSize = (key + data.toString()).toByteArray(Charsets.UTF_16).size
            FinAppTrace.d(TAG, "setStorage dataSize : $dataSize")
            if (dataSize > MAX_SIZE_PER_KEY) {
                return syncApi.getFailureRes(event, "单个key允许存储的最大数据长度为 1MB")
            }
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, data.toString())
                    .apply()
            mCurSize = computeStorageSize(preferenceName)
            FinAppTrace.d(TAG, "setStorageSync mCurSize : $mCurSize")
            return syncApi.getSuccessRes(event).toString()
        } else {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }
    }

    /**
     * Values are always read back as strings tagged dataType "String", so an object or number that
     * was stored comes back as its JSON text.
     */
    fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        if (!preferenceName.isNullOrBlank()) {
            val key = param.optString("key")
            if (key.isNullOrBlank()) {
                callback.onFail()
                return
            }
            try {
                val pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                // contains tells a missing key apart from a stored empty string, which would
                // otherwise both yield "".
                if (!pref.contains(key)) {
                    callback.onFail(JSONObject().put("errMsg", "$event:fail data not found"))
                    return
                }
                val data = pref.getString(key, "")
                val res = JSONObject()
                        .put("data", data)
                        .put("dataType", "String")
                callback.onSuccess(res)
            } catch (e: JSONException) {
                FinAppTrace.e(TAG, "getStorage assemble result exception!")
                callback.onFail()
            }
        } else {
            callback.onFail()
        }
    }

    fun getStorageSync(event: String, param: JSONObject): String {
        if (!preferenceName.isNullOrBlank()) {
            val key = param.optString("key")
            if (key.isNullOrBlank()) {
                return syncApi.getFailureRes(event, "key is $key")
            }
            try {
                val pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

                if (!pref.contains(key)) {
                    return syncApi.getFailureRes(event, "data not found")
                }

                val data = pref.getString(key, "")
                val res = syncApi.getSuccessRes(event)
                        .put("data", data)
                        .put("dataType", "String")
                return res.toString()
            } catch (e: JSONException) {
                FinAppTrace.e(TAG, "getStorage assemble result exception!")
                return syncApi.getFailureRes(event, e.localizedMessage)
            }
        } else {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }
    }

    fun getStorageInfo(event: String, callback: ICallback) {
        if (!preferenceName.isNullOrBlank()) {
            try {
                val pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                // The keys come from the map's key set in no defined order.
                val keys = JSONArray(pref?.all?.keys)
                val res = JSONObject()
                // The size is refreshed before reporting and both sizes are in whole KB by integer
                // division; for example 3000 bytes reports 2 and the limit reports 10240.
                mCurSize = computeStorageSize(preferenceName)
                res.put("keys", keys)
                        .put("currentSize", mCurSize / 1024)
                        .put("limitSize", MAX_STORAGE_SIZE / 1024)
                callback.onSuccess(res)
            } catch (e: JSONException) {
                FinAppTrace.e(TAG, "getStorageInfo assemble result exception!")
                callback.onFail()
            }
        } else {
            callback.onFail()
        }
    }

    fun getStorageInfoSync(event: String): String {
        if (!preferenceName.isNullOrBlank()) {
            try {
                val pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                val keys = JSONArray(pref?.all?.keys)
                mCurSize = computeStorageSize(preferenceName)
                val res = syncApi.getSuccessRes(event)
                        .put("keys", keys)
                        .put("currentSize", mCurSize / 1024)
                        .put("limitSize", MAX_STORAGE_SIZE / 1024)
                return res.toString()
            } catch (e: JSONException) {
                FinAppTrace.e(TAG, "getStorageInfo assemble result exception!")
                return syncApi.getFailureRes(event, e.localizedMessage)
            }
        } else {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }
    }

    /**
     * Returns the removed value; a key that was never stored still succeeds, with data "".
     */
    fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        if (!preferenceName.isNullOrBlank()) {
            val key = param.optString("key")
            if (key.isNullOrBlank()) {
                callback.onFail()
                return
            }
            try {
                val pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                val data = pref.getString(key, "")
                pref.edit()
                        .remove(key)
                        .apply()
                // Recomputed because the removal shrinks the total that setStorage checks against
                // the cap.
                mCurSize = computeStorageSize(preferenceName)
                val res = JSONObject()
                        .put("data", data)
                callback.onSuccess(res)
            } catch (e: JSONException) {
                FinAppTrace.e(TAG, "removeStorage assemble result exception!")
                mCurSize = computeStorageSize(preferenceName)
                callback.onFail()
            }
        } else {
            callback.onFail()
        }
    }

    fun removeStorageSync(event: String, param: JSONObject): String {
        if (!preferenceName.isNullOrBlank()) {
            val key = param.optString("key")
            if (key.isNullOrBlank()) {
                return syncApi.getFailureRes(event, "key is $key")
            }
            try {
                val pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                val data = pref.getString(key, "")
                pref.edit()
                        .remove(key)
                        .apply()
                mCurSize = computeStorageSize(preferenceName)
                FinAppTrace.d(TAG, "removeStorageSync mCurSize : $mCurSize")
                val res = syncApi.getSuccessRes(event)
                        .put("data", data)
                return res.toString()
            } catch (e: JSONException) {
                FinAppTrace.e(TAG, "removeStorage assemble result exception!")
                mCurSize = computeStorageSize(preferenceName)
                FinAppTrace.d(TAG, "removeStorageSync mCurSize : $mCurSize")
                return syncApi.getFailureRes(event, e.localizedMessage)
            }
        } else {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }
    }

    /**
     * Clears every entry in the file without the preferenceName check the other operations make,
     * and sets the counter straight to zero instead of measuring again.
     */
    fun clearStorage(event: String, callback: ICallback) {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        storageFile?.delete()
        mCurSize = 0
        callback.onSuccess(null)
    }

    /**
     * Same steps as clearStorage, returning the success JSON instead of calling back.
     */
    fun clearStorageSync(event: String): String {
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        storageFile?.delete()
        mCurSize = 0
        return syncApi.getSuccessRes(event).toString()
    }

    // Approximates the stored size by the UTF-16 length of all entries as text
    private fun computeStorageSize(path: String?): Long {
        // The file opened is the one named by preferenceName.
        val spref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        // Map.toString adds braces, "=" and ", " between entries, so a single entry a=bc becomes
        // "{a=bc}", which is 2 plus 12, or 14 bytes, slightly more than the keys and values alone.
        return spref.all?.toString()?.toByteArray(Charsets.UTF_16)?.size.orZero().toLong()
    }
}
