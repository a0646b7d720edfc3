package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.store.AppletApiProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpc
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.report.CommonReporter
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * One applet store server: its licence, the applets started from it and the offline packages
 * preloaded for it. An applet starts in its activity, whose loaders fetch it from this store.
 */
internal class FinStore(
    private val application: Application,
    val appConfig: FinAppConfig,
    val finStoreConfig: FinStoreConfig
) {

    private val license = FinStoreLicense()

    /**
     * Created on the first report, which comes after the first licence answer.
     */
    private val commonReporter by lazy { CommonReporter(application, appConfig, this) }

    fun getLicense(): FinStoreLicense = license

    /**
     * Fetches the licence the server grants and, with it, reports the device's common record.
     */
    fun checkForUpdates() {
        // The whole store config is sent as JSON text.
        AppletApiProvider.getApi().getLicenseConfig(gSon.toJson(finStoreConfig))
            .enqueue(object : Callback<ApiResponse<LicenseConfigCipherText>> {
                override fun onResponse(
                    call: Call<ApiResponse<LicenseConfigCipherText>>,
                    response: Response<ApiResponse<LicenseConfigCipherText>>
                ) {
                    // The cipher text is passed on whether or not the response succeeded; a
                    // missing body passes null.
                    license.update(response.body()?.data?.cipherText)
                    if (!response.isSuccessful) {
                        FinAppTrace.e(TAG, "license config refused: ${response.code()}")
                    }
                    // The common report follows every answer, even a refused one. A network
                    // failure sends no report.
                    commonReporter.report()
                }

                override fun onFailure(call: Call<ApiResponse<LicenseConfigCipherText>>, t: Throwable) {
                    FinAppTrace.e(TAG, "license config failed: ${t.localizedMessage}")
                }
            })
    }

    fun startApp(
        context: Context,
        appId: String,
        appType: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isFromManager: Boolean,
        isSingleTask: Boolean,
        customScheme: Array<String>?
    ) {
        val finAppInfo = FinAppInfo().also {
            it.appId = appId
            it.appType = appType
            // A missing sequence is stored as -1.
            it.sequence = sequence ?: -1
            it.startParams = startParams
            it.cryptInfo = mopQrCodeSign
            it.isFromManager = isFromManager
            it.fromAppId = fromAppId
        }
        startAppDirectly(context, finAppInfo, isSingleTask, customScheme)
    }

    /**
     * Trial, temporary, remote-debug and development applets are known by codeId until the store
     * answers with their appId.
     */
    fun startApplet(
        context: Context,
        info: StartAppletDecryptInfo,
        fromAppId: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?
    ) {
        // The start info's applet fields (codeId, debugInfo, a build's package…) are named as FinAppInfo names them.
        val finAppInfo = gSon.fromJson(gSon.toJson(info), FinAppInfo::class.java).also {
            // The codeId is used when the appId is empty or missing.
            it.appId = info.appId.takeUnless { id -> id.isNullOrEmpty() } ?: info.codeId
            it.appType = info.type
            it.sequence = info.sequence ?: -1
            // Only the path and query of the start params are kept.
            it.startParams = info.startParams?.let { params -> FinAppInfo.StartParams(params.path, params.query, null, null) }
            it.cryptInfo = info.mopQrCodeSign
            it.fromAppId = fromAppId
        }
        startAppDirectly(context, finAppInfo, isSingleTask, customScheme)
    }

    fun startAppDirectly(context: Context, finAppInfo: FinAppInfo, isSingleTask: Boolean, customScheme: Array<String>? = null) {
        // Store, user and start time are set here on every start path, overwriting anything the
        // caller set.
        finAppInfo.finStoreConfig = finStoreConfig
        finAppInfo.userId = appConfig.userId
        finAppInfo.startTime = System.currentTimeMillis()
        AppletIpc.launchApplet(context, finAppInfo, isSingleTask = isSingleTask, customScheme = customScheme)
    }

    /**
     * Unzips a framework archive the host ships, named as the store names them
     * (framework-<version>[-<sequence>].zip), as this store's framework of that version; the
     * callback gets the version.
     */
    fun preloadFramework(context: Context, offlineLibraryPath: String, callback: FinCallback<String>) {
        // The version is the name without its prefix and suffix, cut at the last dash when one
        // exists. For example, "framework-2.3.1-7.zip" gives "2.3.1", and "framework-2.3.1.zip"
        // also gives "2.3.1".
        val name = File(offlineLibraryPath).name.removePrefix("framework-").removeSuffix(".zip")
        val version = if (name.contains("-")) name.substringBeforeLast("-") else name
        val frameworkDir = StorageUtil.getFrameworkDir(context, finStoreConfig.storeName, version)
        // The archive password is the hash of a fixed prefix joined with the version.
        unzip(offlineLibraryPath, frameworkDir, HashUtils.hash("miniprogram$version")) { success ->
            if (success) {
                callback.onSuccess(version)
            } else {
                callback.onError(-1, context.getString(R.string.fin_applet_framework_load_failed))
            }
        }
    }

    /**
     * Unzips an applet archive the host ships into the applet's source folder for the framework
     * version; the callback gets the appId.
     */
    fun preloadApplet(
        context: Context,
        appId: String,
        frameworkVersion: String,
        offlineAppletPath: String,
        callback: FinCallback<String>
    ) {
        // Applet sources are kept per store, framework version and appId.
        val sourceDir = StorageUtil.getMiniAppSourceDir(context, finStoreConfig.storeName, frameworkVersion, appId)
        // Here the password is built the same way, but from the appId.
        unzip(offlineAppletPath, sourceDir, HashUtils.hash("miniprogram$appId")) { success ->
            if (success) {
                callback.onSuccess(appId)
            } else {
                callback.onError(-1, context.getString(R.string.fin_applet_unzip_failed))
            }
        }
    }

    /**
     * Unzipping runs off the main thread, and onResult always comes on the main thread. A missing
     * archive gives false without any unzipping.
     */
    private fun unzip(archivePath: String, destDir: File, password: String, onResult: (Boolean) -> Unit) {
        doAsync {
            val success = File(archivePath).isFile && ZipUtils.unzip(archivePath, destDir.absolutePath, password)
            MainHandler.getHandler().post { onResult(success) }
        }
    }

    companion object {
        private const val TAG = "FinStore"
    }
}
