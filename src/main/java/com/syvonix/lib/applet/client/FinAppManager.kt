/*
 * Launches applets, resolves where their files live on disk, keeps track of which applets have
 * been used, and forwards search, QR-code parsing and preload requests to the store that matches
 * an api server. Network-store starts all end in one private startApp. It runs checkBeforeStartApp
 * (SDK level and license), then checkStartAppInterval (a two-second guard against duplicate
 * starts), hands the launch to a FinStore, and then stores the caller's callback in
 * appletCallbacks. onAppletInitComplete or onAppletLoadFail later removes that callback by app id
 * and notifies it once. Start failures go through doOnAppletStartFail, which notifies the
 * callback, still opens the applet UI with an error, and records release-type failures. Local and
 * offline starts chain framework preparation, applet preparation and launch through nested lambdas
 * and callbacks.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.google.gson.JsonParser
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.store.AppletApiProvider
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.store.AppletStorage
import com.syvonix.lib.applet.db.filestore.UsedAppletStore
import com.syvonix.lib.applet.download.FrameworkDownloader
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpc
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sdk.api.request.IAppStarter
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.isNullOrLessThan
import com.syvonix.lib.applet.ui.util.orDefault
import com.syvonix.lib.applet.ui.util.replaceAppletText
import com.syvonix.lib.applet.ui.util.toastOnUiThread
import com.syvonix.lib.applet.utils.ArchiveUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Implements IAppStarter for the given Application and configuration. The store helpers are
 * created lazily, so no store work happens until a method first needs them.
 */
internal class FinAppManager(
    internal val application: Application,
    private val finAppConfig: FinAppConfig
) : IAppStarter {

    companion object
    /**
     * Created on first use. getStore(apiServer) returns null for a server this collection does not
     * resolve, and every caller treats that null as a server-mismatch error.
     */
    private val finStores by lazy { FinStores(application, finAppConfig) }
    /**
     * Record of used applets, taken from the shared AppletManager on first access. clearApplets
     * and removeUsedApplet clear or trim it, and getUsedApplets reads it.
     */
    private val usedAppletStore by lazy { getStoreManager().usedAppletStore }
    /**
     * Built from the same config as the manager. It is used both for the asynchronous QR-code
     * decryption and for the synchronous decryption inside startApplet.
     */
    private val finAppletInfoDecryptor by lazy { FinAppletInfoDecryptor(finAppConfig) }

    /**
     * Asks AppletManager.getOrCreate for the manager on every call instead of caching it here. The
     * second argument is always passed as false.
     */
    private fun getStoreManager(): AppletManager =
        AppletManager.getOrCreate(application, false)

    /**
     * Asks each store in finStores.all to check for updates. Only initialize calls it.
     */
    private fun intervalCheckForUpdates() =
        finStores.all.forEach { it.checkForUpdates() }



    /**
     * Pending start callbacks keyed by app id. A start path adds an entry after handing off the
     * launch, and onAppletInitComplete or onAppletLoadFail removes it. If the same id is started
     * twice, the second callback replaces the first, so only the latest caller is notified.
     */
    internal val appletCallbacks = mutableMapOf<String, FinCallback<*>?>()
    /**
     * Ids that are inside their two-second start window. Entries are added on the calling thread
     * and removed by a task posted to the main handler. The copy-on-write set lets both sides use
     * it without extra locking.
     */
    private var loadingApplets = CopyOnWriteArraySet<String>()

    /**
     * Returns true only if both the Android SDK level and the license pass. Config comes from the
     * store's appConfig, then the global FinAppClient config, and throws if neither exists. An SDK
     * failure only shows a toast and calls onError(-1, ...). A license failure goes through
     * doOnAppletStartFail, which also opens the error UI. Example: with minAndroidSdkVersion 23 on
     * an API 21 device, the user sees the toast, the callback gets onError(-1, msg), and the
     * method returns false.
     */
    private fun checkBeforeStartApp(
        context: Context,
        appId: String?,
        sequence: Int?,
        appType: String?,
        finStore: FinStore?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ): Boolean {
        //检查Android SDK版本
        val minAndroidSdkVersion = finStore?.appConfig
            ?: FinAppClient.finAppConfig
            ?: throw NullPointerException()
        if (Build.VERSION.SDK_INT < minAndroidSdkVersion.minAndroidSdkVersion) {
            context.toastOnUiThread(R.string.fin_applet_min_sdk_version_error)
            callback?.onError(-1, context.getString(R.string.fin_applet_min_sdk_version_error))
            return false
        }

        val licenseValid = FinAppClient.checkLicense()
        if (!licenseValid) {
            // A null appId is passed as "", which doOnAppletStartFail turns into "undefined" for
            // the launch. A null sequence becomes -1 and a missing store leaves the api server
            // empty.
            doOnAppletStartFail(
                context,
                finStore?.finStoreConfig,
                appId ?: "",
                sequence.orDefault(-1),
                appType ?: "",
                finStore?.finStoreConfig?.apiServer ?: "",
                R.string.fin_applet_app_key_is_invalid,
                isSingleTask,
                callback
            )
            return false
        }

        return true
    }

    /**
     * A time-based debounce, not tied to when the launch finishes. The first call for an id adds
     * it and schedules its removal 2000 ms later. Any call with the same id inside that window
     * gets onError(-1, "applet is starting") and false. Example: calls at t=0 and t=2100 ms are
     * accepted, and a call at t=1500 ms is rejected.
     */
    private fun checkStartAppInterval(appId: String, callback: FinCallback<*>?): Boolean {
        return if (loadingApplets.contains(appId)) {
            callback?.onError(-1, "applet is starting")
            false
        } else {
            loadingApplets.add(appId)
            // Removal is scheduled regardless of what happens to the launch, so even a failed
            // start blocks the same id for the full two seconds.
            MainHandler.getHandler().postDelayed({
                loadingApplets.remove(appId)
                FinAppTrace.d("FinAppManager", "loadingApplets : $loadingApplets")
            }, 2000)
            true
        }
    }

    /**
     * Failure path for trial applets. It does not launch the applet with an error. Both title and
     * message get the configured applet-text replacement, the callback is told first, and then
     * FinAppletTypeInfoActivity is launched with the type "trial" and after that with the error.
     * No failure event is recorded.
     */
    private fun doOnTrailAppletStartFail(
        context: Context,
        errorTitleResId: Int,
        errorMsgResId: Int,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        val errorTitle = context.getString(errorTitleResId).replaceAppletText(finAppConfig.appletText)
        val errorMsg = context.getString(errorMsgResId).replaceAppletText(finAppConfig.appletText)
        callback?.onError(-1, errorMsg)
        FinAppletTypeInfoActivity.launcher.launchWithType(context, "trial", isSingleTask)
        FinAppletTypeInfoActivity.launcher.launchWithError(context, Error(errorTitle, errorMsg))
    }

    /**
     * Only applets of type "release" are reported. Every other type returns without recording
     * anything. Fields this manager does not know are sent as "" or false, and the timestamp is
     * the current wall-clock time in milliseconds.
     */
    private fun recordAppletStartFailEvent(
        appId: String,
        sequence: Int,
        appType: String,
        apiServer: String,
        errorMsg: String
    ) {
        if (appType != "release") {
            return
        }
        eventRecorder.reportAppletStartFail(
            appId,
            "",
            sequence,
            false,
            "",
            "",
            apiServer,
            errorMsg,
            System.currentTimeMillis()
        )
    }

    /**
     * Shared failure path. It resolves the message resource with applet-text replacement and calls
     * onError(-1, msg). It then still launches the applet through AppletIpc with an Error, so the
     * user sees the failure in the applet UI. A blank app id is launched as "undefined", while the
     * event keeps the original id. Without a store config, a FinStoreConfig is built that puts the
     * given api server in both server slots.
     */
    internal fun doOnAppletStartFail(
        context: Context,
        finStoreConfig: FinStoreConfig?,
        appId: String,
        sequence: Int,
        appType: String,
        apiServer: String,
        errorMsgResId: Int,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        // The message is resolved once and reused for the callback, the launched Error and the
        // recorded event, so all three show the same text.
        val errorMsg = context.getString(errorMsgResId).replaceAppletText(finAppConfig.appletText)
        callback?.onError(-1, errorMsg)
        val param = FinAppInfo()
        param.appId = if (appId.isBlank()) "undefined" else appId
        param.appType = appType
        param.sequence = sequence
        param.finStoreConfig = finStoreConfig ?: FinStoreConfig("", "", apiServer, apiServer, "", "", "", false)
        AppletIpc.launchApplet(context, param, error = Error("", errorMsg), isSingleTask = isSingleTask)
        recordAppletStartFailEvent(appId, sequence.orDefault(-1), appType, apiServer, errorMsg)
    }

    /**
     * Runs the update check on each configured store. Nothing else in this class starts it.
     */
    fun initialize() {
        intervalCheckForUpdates()
    }

    /**
     * Checks the persisted applet store first and the running-applet registry second, and returns
     * null only when both miss. Store name and framework version come from the stored applet when
     * present, and missing values become "". A trailing separator is added so callers can append a
     * file name directly.
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val applet = getAppletStore().get(appId)
        val appInfo = IpcRegistry.getAppletInfo(appId)
        if (applet == null && appInfo == null) return null
        val storeName = applet?.finStoreName ?: appInfo?.finStoreName
        val finStoreConfigVersion = applet?.frameworkVersion ?: appInfo?.frameworkVersion
        return StringBuilder()
            .append(StorageUtil.getMiniAppSourceDir(context, storeName ?: "", finStoreConfigVersion ?: "", appId).absolutePath)
            .append(File.separator)
            .toString()
    }

    /**
     * Same lookup as getAppletSourcePath but for the applet's temp directory, also ending with a
     * separator.
     */
    fun getAppletTempPath(context: Context, appId: String): String? {
        val applet = getAppletStore().get(appId)
        val appInfo = IpcRegistry.getAppletInfo(appId)
        if (applet == null && appInfo == null) return null
        val storeName = applet?.finStoreName ?: appInfo?.finStoreName
        val finStoreConfigVersion = applet?.frameworkVersion ?: appInfo?.frameworkVersion
        return StringBuilder()
            .append(StorageUtil.getMiniAppTempDir(context, storeName ?: "", finStoreConfigVersion ?: "", appId).absolutePath)
            .append(File.separator)
            .toString()
    }

    /**
     * Same lookup as the other path getters, but this one returns the user-data directory without
     * a trailing separator.
     */
    fun getAppletUserDataPath(context: Context, appId: String): String? {
        val applet = getAppletStore().get(appId)
        val appInfo = IpcRegistry.getAppletInfo(appId)
        if (applet == null && appInfo == null) return null
        val storeName = applet?.finStoreName ?: appInfo?.finStoreName
        val finStoreConfigVersion = applet?.frameworkVersion ?: appInfo?.frameworkVersion
        return StorageUtil.getMiniAppUserDataDir(context, storeName ?: "", finStoreConfigVersion ?: "", appId).absolutePath
    }

    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String): String? {
        val applet = getAppletStore().get(appId)
        val appInfo = IpcRegistry.getAppletInfo(appId)
        if (applet == null && appInfo == null) return null

        val storeName = applet?.finStoreName ?: appInfo?.finStoreName
        val finStoreConfigVersion = applet?.frameworkVersion ?: appInfo?.frameworkVersion

        // This check comes after the applet lookup, so for an unknown applet even a plain path
        // returns null. For a known applet, a plain path is returned unchanged.
        if (!finFilePath.startsWith("finfile://")) return finFilePath

        val resName = finFilePath.substring("finfile://".length)
        Log.d("FinAppManager", "getFinFileAbsolutePath resName=$resName")

        if (TextUtils.isEmpty(resName)) return null

        var resAbsolutePath: String? = null
        when {
            resName.startsWith("tmp_") -> {
                Log.d("FinAppManager", "getFinFileAbsolutePath PREFIX_TMP")
                resAbsolutePath = StringBuilder()
                    .append(StorageUtil.getMiniAppTempDir(context, storeName ?: "", finStoreConfigVersion
                        ?: "", appId).absolutePath)
                    .append(File.separator)
                    .toString()
            }
            resName.startsWith("store_") -> {
                Log.d("FinAppManager", "getFinFileAbsolutePath PREFIX_STORE")
                resAbsolutePath = StringBuilder()
                    .append(StorageUtil.getMiniAppStoreDir(context, storeName ?: "", finStoreConfigVersion
                        ?: "", appId).absolutePath)
                    .append(File.separator)
                    .toString()
            }
        }

        // Stays empty when resName matches neither "tmp_" nor "store_".
        if (TextUtils.isEmpty(resAbsolutePath)) {
            Log.d("FinAppManager", "getFinFileAbsolutePath return null")
            return null
        }

        // Rejects names such as "tmp_/../../x" whose canonical form resolves outside the chosen
        // directory.
        if (!isInsideDir(resAbsolutePath.orEmpty(), resName)) {
            Log.d("FinAppManager", "getFinFileAbsolutePath return null")
            return null
        }

        return resAbsolutePath + resName
    }

    /**
     * Canonicalizes both paths, which resolves "..", ".", and symbolic links. The target must lie
     * strictly below the base. Adding the separator keeps "/data/ab" from matching the base
     * "/data/a". A name that resolves to the base itself also fails. canonicalFile can throw
     * IOException, and that is not caught here.
     */
    private fun isInsideDir(dir: String, name: String): Boolean {
        val base = File(dir).canonicalFile
        val target = File(base, name).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * The callback is removed before it is notified, so a second completion for the same id finds
     * nothing. Success carries a null result.
     */
    fun onAppletInitComplete(appId: String) {
        val callback = appletCallbacks.remove(appId)
        callback?.onSuccess(null)
    }

    /**
     * Same once-only removal as onAppletInitComplete, reporting the load error with code -1.
     */
    fun onAppletLoadFail(appId: String, errMsg: String) {
        val callback = appletCallbacks.remove(appId)
        callback?.onError(-1, errMsg)
    }

    /**
     * Wipes every applet: all cookies, each stored applet's shared-preferences file, the whole
     * applet directory, the applet store and the used-applet record.
     */
    fun clearApplets() {
        PersistentCookieStore(application).clearAll()

        // The ids have to be read before clearAll below runs. After that the store is empty and no
        // preference files would be found to delete.
        val appIds = getAppletStore().loadAll()?.mapNotNull { it.id }
        deleteAppletSharedPrefs(appIds)

        FileUtils.deleteFile(StorageUtil.getAppletDir(application))
        //清除小程序库和使用过的小程序
        getAppletStore().clearAll()
        usedAppletStore.clearAll()
    }

    /**
     * Uses loadWithCache with true, while isUsedApplet uses a plain get. The two can differ in
     * what they find, but both require numberUsed above zero.
     */
    fun getUsedApplet(appId: String): FinApplet? {
        val applet = getApplet(appId)
        return if (applet != null && applet.numberUsed > 0) applet else null
    }

    /**
     * An applet that is stored but has a usage count of zero counts as not used.
     */
    fun isUsedApplet(appId: String): Boolean {
        val applet = getAppletStore().get(appId)
        return applet != null && applet.numberUsed > 0
    }

    /**
     * Does nothing when the applet cannot be loaded. Otherwise it deletes the applet's cookies,
     * its preference file, its archive directory and its unzipped directory, then removes it from
     * the applet store and the used record. The unzipped path is built from the applet's own
     * framework version, or "" if it has none.
     */
    fun removeUsedApplet(appId: String) {
        val applet = getApplet(appId)
        if (applet != null) {
            //清除Cookie
            PersistentCookieStore(application).remove(appId)

            deleteAppletSharedPrefs(listOf(appId))

            val finStoreName = applet.finStoreName ?: ""
            //app安装包所在目录
            val appFile = ArchiveUtils.getAppArchiveDir(application, finStoreName, appId)
            //删除应用包文件
            FileUtils.deleteFile(appFile.absolutePath)
            //删除解压后应用文件
            FileUtils.deleteFile(StorageUtil.getMiniAppDir(application, finStoreName, applet.frameworkVersion ?: "", appId).absolutePath)
            //删除应用库数据
            getAppletStore().remove(appId)

            usedAppletStore.removeWhere { it.id == appId }
        }
    }

    /**
     * Passes true to loadWithCache, and getUsedApplet and removeUsedApplet rely on this lookup.
     */
    fun getApplet(appId: String): FinApplet? {
        return getAppletStore().loadWithCache(appId, true)
    }

    /**
     * Keeps records that belong to the configured userId and have numberUsed above zero. Each one
     * is reloaded from the applet store, and records no longer there are dropped. The result is
     * sorted by usage count, most used first. Example: counts 3, 7 and 1 come back in the order 7,
     * 3, 1.
     */
    fun getUsedApplets(): List<FinApplet> {
        val applets = usedAppletStore.readAll() ?: return emptyList()
        return applets.filter {
            it.userId == finAppConfig.userId
        }.filter {
            it.numberUsed > 0
        }.mapNotNull { getAppletStore().get(it.id) }
            .sortedWith(finAppletComparator)
    }

    /**
     * A descending numberUsed comparator. sortedWith is stable, so applets with equal counts keep
     * the order they had in the record.
     */
    private val finAppletComparator by lazy { compareByDescending<FinApplet> { it.numberUsed } }

    /**
     * 搜索小程序
     */
    fun searchApplets(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        // Resolves the store for the request's api server. An unknown server fails at once with
        // code -1 and no network call is made.
        val finStore = finStores.getStore(searchAppletRequest.apiServer)
        if (finStore == null) {
            callback.onError(-1, application.getString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }
        // The store config is serialized to JSON and sent with the search text. The call is
        // enqueued, so the callback fires later on Retrofit's callback thread.
        AppletApiProvider.getApi().searchApplets(gSon.toJson(finStore.finStoreConfig), searchAppletRequest.text)
            .enqueue(object : Callback<ApiResponse<SearchAppletResponse>> {
                override fun onFailure(
                    call: Call<ApiResponse<SearchAppletResponse>>,
                    t: Throwable
                ) {
                    // Transport failures such as no connection report -2, which sets them apart
                    // from local -1 errors and HTTP status codes.
                    callback.onError(-2, t.localizedMessage)
                }

                override fun onResponse(
                    call: Call<ApiResponse<SearchAppletResponse>>,
                    response: Response<ApiResponse<SearchAppletResponse>>
                ) {
                    if (response.isSuccessful) {
                        // The body is force-unwrapped here, unlike in parseAppletInfoFromWXQrCode,
                        // which tolerates a null body.
                        callback.onSuccess(response.body()!!.data)
                    } else {
                        val errorCode = response.code()
                        val errBodyJson = response.errorBody()?.string()
                        // HTTP 404 maps to the "server does not support the API" message. Any
                        // other non-success code uses the error text parsed from the error body,
                        // or "" if none is found. The callback receives the HTTP code itself, so a
                        // 500 response arrives as onError(500, parsedText).
                        val msg = if (errorCode == 404) {
                            application.getString(R.string.fin_applet_the_server_does_not_support_the_API)
                        } else {
                            errBodyJson.getResponseError()?.error ?: ""
                        }
                        callback.onError(errorCode, msg)
                    }
                }

            })
    }

    fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        // Same store resolution as searchApplets. An unmatched api server fails immediately with
        // -1.
        val finStore = finStores.getStore(apiServer)
        if (finStore == null) {
            callback.onError(-1, application.getString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }
        // Sends the serialized store config together with the raw QR-code string and handles the
        // response the same way as searchApplets.
        AppletApiProvider.getApi().parseAppletInfoFromWXQrCode(gSon.toJson(finStore.finStoreConfig), qrCode)
            .enqueue(object : Callback<ApiResponse<ParsedAppletInfo>> {
                override fun onFailure(
                    call: Call<ApiResponse<ParsedAppletInfo>>,
                    t: Throwable
                ) {
                    callback.onError(-2, t.localizedMessage)
                }

                override fun onResponse(
                    call: Call<ApiResponse<ParsedAppletInfo>>,
                    response: Response<ApiResponse<ParsedAppletInfo>>
                ) {
                    if (response.isSuccessful) {
                        // A null body gives onSuccess(null) instead of an exception.
                        callback.onSuccess(response.body()?.data)
                    } else {
                        val errorCode = response.code()
                        val errBodyJson = response.errorBody()?.string()
                        val msg = if (errorCode == 404) {
                            application.getString(R.string.fin_applet_the_server_does_not_support_the_API)
                        } else {
                            errBodyJson.getResponseError()?.error ?: ""
                        }
                        callback.onError(errorCode, msg)
                    }
                }
            })
    }

    /**
     * 预加载框架
     */
    fun preloadFramework(
        context: Context,
        apiServer: String,
        offlineLibraryPath: String,
        callback: FinCallback<String>
    ) {
        // Only resolves the store. The preload work and all callback reporting belong to
        // FinStore.preloadFramework.
        val finStore = finStores.getStore(apiServer)
        if (finStore == null) {
            callback.onError(-1, application.getString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }
        finStore.preloadFramework(context, offlineLibraryPath, callback)
    }

    /**
     * 预加载小程序
     */
    fun preloadApplet(
        context: Context,
        apiServer: String,
        appId: String,
        frameworkVersion: String,
        offlineAppletPath: String,
        callback: FinCallback<String>
    ) {
        // Resolves the store and passes the preload to FinStore.preloadApplet. The
        // frameworkVersion given here decides which framework the offline applet package is
        // prepared for.
        val finStore = finStores.getStore(apiServer)
        if (finStore == null) {
            callback.onError(-1, application.getString(R.string.fin_applet_applet_api_server_mismatched_message).replaceAppletText(finAppConfig.appletText))
            return
        }
        finStore.preloadApplet(
            context,
            appId,
            frameworkVersion,
            offlineAppletPath,
            callback
        )
    }


    /**
     * The shared_prefs directory is taken as the sibling of filesDir, and "<appId>.xml" is deleted
     * for each id. A null or empty list, a missing parent directory or a missing shared_prefs
     * directory all make this a no-op. A failed delete is only written to the trace log.
     */
    private fun deleteAppletSharedPrefs(appIds: List<String>?) {
        if (appIds.isNullOrEmpty()) {
            return
        }
        val parentDir = application.filesDir.parentFile ?: return
        val sharedPrefsDir = File(parentDir, "shared_prefs")
        if (!sharedPrefsDir.exists()) {
            return
        }
        appIds.forEach { appId ->
            val shareFile = File(sharedPrefsDir, "$appId.xml")
            if (shareFile.isFile && shareFile.exists()) {
                FinAppTrace.d("FinAppManager", "deleted appletSharedPrefs $appId, ${shareFile.delete()}")
            }
        }
    }

    private fun getAppletStore(): AppletStorage {
        return getStoreManager().appletStore
    }

    /**
     * Builds a FinAppInfo from the persisted applet only, and returns null if it is not stored.
     * The developer field goes into userId. finStoreConfig is the first configured store whose
     * apiServer equals the applet's apiUrl, or null if none matches.
     */
    fun getAppInfo(appId: String): FinAppInfo? {
        val finApplet = getAppletStore().get(appId) ?: return null
        return FinAppInfo().also { appInfo ->
            appInfo.appId = finApplet.id
            appInfo.codeId = finApplet.codeId
            appInfo.appType = finApplet.appletType
            appInfo.userId = finApplet.developer
            appInfo.developerStatus = finApplet.developerStatus
            appInfo.appPath = finApplet.path
            appInfo.appAvatar = finApplet.icon
            appInfo.appDescription = finApplet.description
            appInfo.appTitle = finApplet.name
            appInfo.appThumbnail = finApplet.thumbnail
            appInfo.appVersion = finApplet.version
            appInfo.appVersionDescription = finApplet.versionDescription
            appInfo.sequence = finApplet.sequence
            appInfo.isGrayVersion = finApplet.inGrayRelease
            appInfo.groupId = finApplet.groupId
            appInfo.groupName = finApplet.groupName
            appInfo.info = finApplet.info
            appInfo.wechatLoginInfo = finApplet.wechatLoginInfo
            appInfo.appTag = finApplet.appTag
            appInfo.privacySettingType = finApplet.privacySettingType
            appInfo.finStoreConfig = finAppConfig.finStoreConfigs.firstOrNull {
                it.apiServer == finApplet.apiUrl}
            appInfo.frameworkVersion = finApplet.frameworkVersion
            appInfo.md5 = finApplet.fileMd5
            appInfo.packages = finApplet.packages
        }
    }

    /**
     * Only one fixed host package may call this. Any other caller gets
     * UnsupportedOperationException. The checks run as type "temporary". There is no two-second
     * guard, and the caller's appInfo is changed in place before launch.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo, callback: FinCallback<*>?) {
        //appstore应用具有使用此方法的特权
        if (context.packageName != "com.syvonix.finosprite") {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }

        if (!checkBeforeStartApp(
                context,
                appInfo.appId,
                appInfo.sequence,
                "temporary",
                null,
                false,
                callback
            )
        ) {
            return
        }

        // Fixed type, version, md5 and a store config whose both server fields read
        // "localAssetsApplets" mark this launch as a bundled asset applet.
        appInfo.appType = "temporary"
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkVersion = "0.0.0"
        appInfo.md5 = "localAssetsApplets"
        appInfo.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,
            "localAssetsApplets",
            "localAssetsApplets",
            finAppConfig.apiPrefix,
            finAppConfig.sdkFingerprint,
            "MD5"
        )
        AppletIpc.launchApplet(context, appInfo, isSingleTask = false)
        // The callback is registered after the launch call, under the appInfo's app id.
        appletCallbacks[appInfo.appId] = callback
    }

    /**
     * Convenience overload that passes no custom scheme.
     */
    override fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        callback: FinCallback<String>?
    ) {
        startAppletByQrcode(context, qrCode, isSingleTask, null, callback)
    }

    /**
     * Decryption is asynchronous and uses the global store configs, which may be null. On success
     * the decrypted request goes into startApplet with the same single-task flag, scheme and
     * callback. Decryption errors reach the callback with the decryptor's own code and message.
     */
    override fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<String>?
    ) {
        val finStoreConfigs = FinAppClient.finAppConfig?.finStoreConfigs
        this.finAppletInfoDecryptor.decryptByQrcode(
            context,
            qrCode,
            finStoreConfigs,
            object : FinSimpleCallback<StartAppletDecryptRequest>() {
                override fun onSuccess(result: StartAppletDecryptRequest) {
                    this@FinAppManager.startApplet(
                        context,
                        result,
                        isSingleTask = isSingleTask,
                        customScheme = customScheme,
                        callback = callback
                    )
                }

                override fun onError(code: Int, msg: String?) {
                    callback?.onError(code, msg)
                }
            }
        )
    }

    override fun startApp(
        context: Context,
        appId: String,
        sequence: Int?,
        callback: FinCallback<*>?
    ) {
        startApp(context, appId, sequence, null, callback)
    }

    /**
     * A null or negative sequence means "release", and any other value means "review". Examples:
     * null and -1 give release, while 0 and 5 give review. Null or empty start params launch with
     * none. Otherwise StartParams is built from the keys "path", "query", "scene" and
     * "referrerInfo", and the last one is parsed as JSON. This overload always uses the default
     * api server, isSingleTask false and no custom scheme.
     */
    override fun startApp(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: Map<String, String>?,
        callback: FinCallback<*>?
    ) {
        val appType = if (sequence.isNullOrLessThan(0)) {
            "release"
        } else {
            "review"
        }

        if (startParams.isNullOrEmpty()) {
            startApp(
                context,
                finStores.getDefaultApiServer(),
                appId,
                sequence,
                appType,
                null,
                null,
                null,
                false,
                callback
            )
        } else {
            startApp(
                context,
                finStores.getDefaultApiServer(),
                appId,
                sequence,
                appType,
                FinAppInfo.StartParams(
                    startParams["path"],
                    startParams["query"],
                    startParams["scene"],
                    startParams["referrerInfo"]?.let { JsonParser.parseString(it) }
                ),
                null,
                null,
                false,
                callback
            )
        }
    }

    override fun startApp(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startApp(context, appId, sequence, startParams, fromAppId, isSingleTask, null, callback)
    }

    /**
     * Uses the same sequence-to-type rule and the default api server, and passes no QR-code sign.
     */
    override fun startApp(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        val appType = if (sequence.isNullOrLessThan(0)) {
            "release"
        } else {
            "review"
        }

        startApp(
            context,
            finStores.getDefaultApiServer(),
            appId,
            sequence,
            appType,
            startParams,
            fromAppId,
            null,
            isSingleTask,
            customScheme,
            callback
        )
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startApp(context, apiServer, appId, sequence, startParams, fromAppId, isSingleTask, null, callback)
    }

    /**
     * Same sequence-to-type rule, but targets the api server the caller names instead of the
     * default.
     */
    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        val appType = if (sequence.isNullOrLessThan(0)) {
            "release"
        } else {
            "review"
        }

        startApp(
            context,
            apiServer,
            appId,
            sequence,
            appType,
            startParams,
            fromAppId,
            null,
            isSingleTask,
            customScheme,
            callback
        )
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startApp(context, apiServer, appId, sequence, appType, startParams, fromAppId, mopQrCodeSign, isSingleTask, null, callback)
    }

    /**
     * The main public network start. It resolves the store for apiServer. An unknown server is
     * reported through doOnAppletStartFail with the mismatch message, so the error UI still opens.
     * Since apply returns its non-null receiver, the run block runs only when getStore returns
     * null.
     */
    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        finStores.getStore(apiServer)?.apply {
            startApp(
                context,
                this,
                appId,
                sequence,
                appType,
                startParams,
                fromAppId,
                mopQrCodeSign,
                isSingleTask,
                customScheme,
                callback
            )
        } ?: run {
            doOnAppletStartFail(
                context,
                null,
                appId,
                sequence.orDefault(-1),
                appType,
                apiServer,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                callback
            )
        }
    }

    /**
     * Offline start overload that passes no custom scheme.
     */
    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startApp(
            context,
            apiServer,
            appId,
            startParams,
            offlineLibraryPath,
            offlineAppletPath,
            isSingleTask,
            null,
            callback
        )
    }

    /**
     * Prepares the offline framework package first. frameworkPreloadHandler then prepares the
     * offline applet and starts it through the api server with a null sequence, so the start uses
     * type "release".
     */
    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        preloadFramework(context, apiServer, offlineLibraryPath,
            frameworkPreloadHandler(context, apiServer, appId, offlineAppletPath, startParams,
            isSingleTask, customScheme, callback))
    }

    private fun startApp(
        context: Context,
        finStore: FinStore,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        // Overload that passes no custom scheme to the main private start.
        startApp(context, finStore, appId, sequence, appType, startParams, fromAppId, mopQrCodeSign,
            isSingleTask, null, callback)
    }

    private fun startApp(
        context: Context,
        finStore: FinStore,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        // The checks run before the interval guard, so a device or license failure does not hold
        // the two-second window for the id.
        if (!checkBeforeStartApp(context, appId, sequence, appType, finStore, isSingleTask, callback)) return
        if (!checkStartAppInterval(appId, callback)) return
        finStore.startApp(
            context,
            appId,
            appType,
            sequence,
            startParams,
            fromAppId,
            mopQrCodeSign,
            false,
            isSingleTask,
            customScheme
        )
        // The callback is registered only after the store accepted the hand-off. The store call
        // passes false for its boolean argument after the QR-code sign.
        appletCallbacks[appId] = callback
    }

    override fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean,
        fromAppId: String?,
        targetAppId: String,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        // Overload that passes no custom scheme.
        startApplet(
            context,
            startAppletDecryptRequest,
            isFromManager,
            fromAppId,
            targetAppId,
            isSingleTask,
            null,
            callback
        )
    }

    override fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean,
        fromAppId: String?,
        targetAppId: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        FinAppTrace.d("FinAppManager", "startApplet startAppletDecryptRequest : $startAppletDecryptRequest")
        // These checks run before anything is decrypted, so they have no app id, sequence or
        // store. A license failure therefore launches as "undefined".
        if (!checkBeforeStartApp(context, "", null, null, null, isSingleTask, callback)) return

        // Decryption returns an optional error resource id and the decoded info. A non-null error
        // id is used directly as the failure message resource.
        val (appletLoadError, finAppletInfo) = finAppletInfoDecryptor.decrypt(
            startAppletDecryptRequest
        )
        // These early failures happen before the app id or store is known, so they launch under
        // "undefined" with a sequence of -1.
        if (appletLoadError != null) {
            doOnAppletStartFail(context, null, "", -1, "", "", appletLoadError, isSingleTask, callback)
            return
        }
        val qrCodeSign = startAppletDecryptRequest.info

        // Treated as always present when the error is null. If both are null, this throws.
        val finAppInfo = finAppletInfo ?: throw NullPointerException()

        val appletType = finAppInfo.type
        if (appletType.isNullOrBlank()) {
            doOnAppletStartFail(
                context,
                null,
                "",
                -1,
                "",
                "",
                R.string.fin_applet_app_type_is_missing,
                isSingleTask,
                callback
            )
            return
        }
        // Six types are accepted. Any other non-blank type fails with the invalid-type message
        // before any store work begins.
        when (appletType) {
            "trial",
            "temporary",
            "remoteDebug",
            "review",
            "release",
            "development" -> {
            }
            else -> {
                doOnAppletStartFail(
                    context,
                    null,
                    "",
                    -1,
                    "",
                    "",
                    R.string.fin_applet_app_type_is_invalid,
                    isSingleTask,
                    callback
                )
                return
            }
        }

        val apiServer = finAppInfo.apiServer ?: ""
        val finStore = finStores.getStore(apiServer)

        // fromManager is set only when the flag is true. targetAppId fills in the app id only if
        // the decrypted info has none.
        if (isFromManager) {
            finAppInfo.fromManager = isFromManager
            if (targetAppId.isNotEmpty() && finAppInfo.appId.isNullOrEmpty()) {
                finAppInfo.appId = targetAppId
            }
        }

        val appId = finAppInfo.appId ?: ""

        when (appletType) {
            "trial" -> {
                val codeId = finAppInfo.codeId ?: ""
                if (!checkStartAppInterval(codeId, callback)) return

                if (codeId.isBlank()) {
                    doOnTrailAppletStartFail(
                        context,
                        R.string.fin_applet_loading_failed_tip_without_message,
                        R.string.fin_applet_code_id_is_invalid,
                        isSingleTask,
                        callback
                    )
                    return
                }

                if (finStore == null) {
                    doOnTrailAppletStartFail(
                        context,
                        R.string.fin_applet_applet_api_server_mismatched_title,
                        R.string.fin_applet_applet_api_server_mismatched_message,
                        isSingleTask,
                        callback
                    )
                    return
                }

                // The decrypted request's info is attached as the QR-code sign before the store
                // starts the applet.
                finAppInfo.mopQrCodeSign = qrCodeSign
                finStore.startApplet(context, finAppInfo, fromAppId, isSingleTask, customScheme)
                // Registered under the app id, which may be "" when the decrypted trial info had
                // none, while the duplicate guard above used the code id.
                appletCallbacks[appId] = callback
            }
            "remoteDebug",
            "temporary",
            "development" -> {
                // These types also guard duplicate starts by code id, but report failures with
                // doOnAppletStartFail using sequence -1 and the decrypted type.
                val codeId = finAppInfo.codeId ?: ""
                if (!checkStartAppInterval(codeId, callback)) return

                if (codeId.isBlank()) {
                    doOnAppletStartFail(
                        context,
                        finStore?.finStoreConfig,
                        appId,
                        -1,
                        appletType,
                        apiServer,
                        R.string.fin_applet_code_id_is_invalid,
                        isSingleTask,
                        callback
                    )
                    return
                }

                if (finStore == null) {
                    doOnAppletStartFail(
                        context,
                        null,
                        appId,
                        -1,
                        appletType,
                        apiServer,
                        R.string.fin_applet_applet_api_server_mismatched_message,
                        isSingleTask,
                        callback
                    )
                    return
                }

                finAppInfo.mopQrCodeSign = qrCodeSign
                finStore.startApplet(context, finAppInfo, fromAppId, isSingleTask, customScheme)
                appletCallbacks[appId] = callback
            }
            "review",
            "release" -> {
                // Review and release are guarded by app id, and a blank id then fails with the
                // invalid-app-id message.
                if (!checkStartAppInterval(appId, callback)) return

                if (appId.isBlank()) {
                    doOnAppletStartFail(
                        context,
                        finStore?.finStoreConfig,
                        appId,
                        -1,
                        appletType,
                        apiServer,
                        R.string.fin_applet_app_id_is_invalid,
                        isSingleTask,
                        callback
                    )
                    return
                }

                if (finStore == null) {
                    doOnAppletStartFail(
                        context,
                        null,
                        appId,
                        -1,
                        appletType,
                        apiServer,
                        R.string.fin_applet_applet_api_server_mismatched_message,
                        isSingleTask,
                        callback
                    )
                    return
                }

                finAppInfo.mopQrCodeSign = qrCodeSign
                finStore.startApplet(context, finAppInfo, fromAppId, isSingleTask, customScheme)
                appletCallbacks[appId] = callback
            }
        }
    }

    /**
     * Starts a trial applet straight from an existing FinAppInfo. There are no SDK, license or
     * interval checks and no callback. For an unmatched server only the error launch happens,
     * because the "trial" type is not recorded as an event.
     */
    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo, isSingleTask: Boolean) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val finStore = finStores.getStore(apiServer)

        if (finStore == null) {
            doOnAppletStartFail(
                context,
                null,
                finAppInfo.appId ?: "",
                finAppInfo.sequence.orDefault(-1),
                "trial",
                apiServer,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                null
            )
        } else {
            finStore.startAppDirectly(context, finAppInfo, isSingleTask)
        }
    }

    /**
     * Overload that gives no applet package path, password or cache flag, so the applet directory
     * is expected to be already unzipped.
     */
    override fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startLocalApplet(
            context,
            appInfo,
            appRuntimeDomain,
            packages,
            frameworkPath,
            frameworkUseCache,
            null,
            null,
            null,
            appApiWhiteList,
            isSingleTask,
            callback
        )
    }

    /**
     * Starts an applet from local files without a store. Supplying a runtime domain makes the type
     * "release", and otherwise it is "temporary". The API whitelists are set before any check, so
     * they stay in place even when the start fails. The offline license is checked before the
     * general checks. Then a stale unzipped copy is removed, and the framework and applet are
     * prepared before launch.
     */
    override fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String?,
        appletPassword: String?,
        appletUseCache: Boolean?,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        val appId = appInfo.appId
        val sequence = appInfo.sequence
        val type = appRuntimeDomain?.let {
            "release"
        } ?: "temporary"

        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)
        FinAppClient.extensionWebApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)

        // Every local failure after this point goes through this handler with an empty api server,
        // so the release failure event has no server.
        val onErrorHandler = localAppletErrorHandler(context, appId, sequence, type, isSingleTask, callback)

        if (!FinAppClient.checkOfflineLicense()) {
            onErrorHandler(R.string.fin_applet_app_key_is_invalid)
            return
        }

        if (!checkBeforeStartApp(context, appId, sequence, type, null, isSingleTask, callback)) {
            return
        }

        appInfo.appType = type
        appInfo.appPath = ""
        // An appVersion the caller supplied is kept. Only a missing or empty one becomes "0.0.0",
        // which matters for the version comparison below.
        if (appInfo.appVersion.isNullOrEmpty()) {
            appInfo.appVersion = "0.0.0"
        }
        appInfo.frameworkVersion = "0.0.0"
        appInfo.md5 = "localApplets"
        appInfo.packages = packages
        // The runtime domain is stored as JSON text under "finStoreApp" then "appRuntimeDomain",
        // and this replaces any info map already on appInfo.
        appRuntimeDomain?.let { appInfo.info = mapOf("finStoreApp" to mapOf("appRuntimeDomain" to gSon.toJson(it))) }
        appInfo.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,
            "localApplets",
            "localApplets",
            finAppConfig.apiPrefix,
            finAppConfig.sdkFingerprint,
            "MD5"
        )

        Log.d("FinAppManager", "startLocalApplet:$appId")

        // The launch handler is built first because the package-path handler and the framework
        // handler both call it to finish.
        val startAppWithUnzippedAppletHandler = localAppletReadyHandler(context, appInfo, isSingleTask, callback, appId)
        val appletReadyHandler = localAppletPathHandler(appletPath, onErrorHandler, appInfo, context, appId, appletPassword, appletUseCache, startAppWithUnzippedAppletHandler)

        //小程序未在运行且已解压的版本与当前版本不一致时，删除旧的解压目录
        if (IpcRegistry.getAppletInfo(appInfo.appId) == null) {
            // Only runs while the applet is not registered as running. If the unzipped copy's
            // version differs from appInfo's, the directory is deleted so the package is unzipped
            // again. Example: unzipped 1.0.0 and requested 1.1.0 leads to deletion, while 1.1.0
            // and 1.1.0 keeps the directory.
            val unzippedInfo = StorageUtil.getUnzippedInfo(context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion, appInfo.appId)
            if (unzippedInfo != null) {
                val appAppletDir = StorageUtil.getMiniAppDir(context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion, appInfo.appId)
                if (appAppletDir.exists() && !TextUtils.equals(appInfo.appVersion, unzippedInfo.appVersion)) {
                    FileUtils.deleteFile(appAppletDir.path)
                }
            }
        }

        // The existing framework is reused only when it is ready and the caller allows caching.
        // Otherwise the framework is unzipped from frameworkPath, and startup continues in
        // localAppletUnzipHandler.
        if (FrameworkDownloader.isFrameworkReady(context) && frameworkUseCache) {
            // With no applet path, the launch goes ahead without checking that the unzipped
            // directory exists.
            if (appletPath == null) {
                startAppWithUnzippedAppletHandler()
            } else {
                appletReadyHandler()
            }
        } else {
            Log.d("FinAppManager", "unzip framework")
            FrameworkDownloader.unzipFramework(context, frameworkPath,
                localAppletUnzipHandler(appletPath, startAppWithUnzippedAppletHandler, appletReadyHandler, onErrorHandler))
        }
    }

    /**
     * 本地小程序启动失败时的处理
     */
    private fun localAppletErrorHandler(
        context: Context,
        appId: String,
        sequence: Int,
        appType: String,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ): (Int) -> Unit = { errorMsgResId ->
        doOnAppletStartFail(context, null, appId, sequence, appType, "", errorMsgResId, isSingleTask, callback)
    }

    /**
     * 使用已解压的小程序启动
     */
    private fun localAppletReadyHandler(
        context: Context,
        appInfo: FinAppInfo,
        isSingleTask: Boolean,
        callback: FinCallback<*>?,
        appId: String
    ): () -> Unit = {
        AppletIpc.launchApplet(context, appInfo, isSingleTask = isSingleTask)
        appletCallbacks[appId] = callback
    }

    /**
     * 解压指定路径的小程序包后启动
     */
    private fun localAppletPathHandler(
        appletPath: String?,
        onError: (Int) -> Unit,
        appInfo: FinAppInfo,
        context: Context,
        appId: String,
        appletPassword: String?,
        appletUseCache: Boolean?,
        startAppWithUnzippedApplet: () -> Unit
    ): () -> Unit = {
        val appletDir = StorageUtil.getMiniAppDir(context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion, appId)
        if (appletUseCache == true && appletDir.exists()) {
            // The cached directory is reused only when appletUseCache is exactly true and the
            // directory exists. A null flag counts as false.
            startAppWithUnzippedApplet()
        } else if (ZipUtils.unzip(appletPath ?: "", appletDir.absolutePath, appletPassword)) {
            // Otherwise the package is unzipped into the applet directory. A null path is passed
            // as "", and the password may be null.
            startAppWithUnzippedApplet()
        } else {
            // A failed unzip reports the generic loading-failed message through the local error
            // handler.
            onError(R.string.fin_applet_loading_failed_tip_without_message)
        }
    }

    /**
     * 框架解压完成后继续启动小程序
     */
    private fun localAppletUnzipHandler(
        appletPath: String?,
        startAppWithUnzippedApplet: () -> Unit,
        startAppWithAppletPath: () -> Unit,
        onError: (Int) -> Unit
    ): (Boolean) -> Unit = { success ->
        if (!success) {
            // A failed framework unzip stops the start before either applet handler runs.
            onError(R.string.fin_applet_loading_failed_tip_without_message)
        } else if (appletPath == null) {
            // Success without an applet path launches from the already unzipped directory, and
            // with a path the package is unzipped first.
            startAppWithUnzippedApplet()
        } else {
            startAppWithAppletPath()
        }
    }

    /**
     * 框架预加载完成后预加载小程序并启动
     */
    private fun frameworkPreloadHandler(
        context: Context,
        apiServer: String,
        appId: String,
        offlineAppletPath: String,
        startParams: FinAppInfo.StartParams?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ): FinCallback<String> = object : FinCallback<String> {
        // The string result of the framework preload is passed on as the frameworkVersion for the
        // applet preload, and a null result becomes "".
        override fun onSuccess(result: String?) {
            preloadApplet(context, apiServer, appId, result ?: "", offlineAppletPath, object : FinCallback<String> {
                override fun onSuccess(result: String?) {
                    // After both preloads succeed, the start goes through the normal api-server
                    // path with a null sequence and no fromAppId, so all network-start checks
                    // still apply.
                    startApp(context, apiServer, appId, null, startParams, null, isSingleTask, customScheme, callback)
                }

                // Applet preload errors reach the original callback unchanged.
                override fun onError(code: Int, error: String?) {
                    callback?.onError(code, error)
                }

                // Progress from the applet preload is ignored.
                override fun onProgress(status: Int, info: String?) {
                }
            })
        }

        // Framework preload errors reach the original callback unchanged, and the applet preload
        // is never attempted.
        override fun onError(code: Int, error: String?) {
            callback?.onError(code, error)
        }

        // Progress from the framework preload is ignored.
        override fun onProgress(status: Int, info: String?) {
        }
    }
}
