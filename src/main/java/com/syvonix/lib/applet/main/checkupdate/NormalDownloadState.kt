/*
 * Fetches an applet's server record, its framework info and its package through one ParallelGetter
 * chain, then puts the applet on screen. The applet-info task copies the server record into
 * appInfo, and the framework and download tasks take a FinApplet as their input. The final
 * listener records the framework version and file path, caches and adds the applet, and either
 * reloads it or dismisses and shows it. Failures go to a dialog or the error view. Nothing is
 * requested until onCreate runs.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.load.LoadResult
import com.syvonix.lib.applet.main.load.ParallelGetter
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.ui.util.ifEmpty
import com.syvonix.lib.applet.ui.util.replaceAppletText
import java.io.File

internal class NormalDownloadState(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback)
    : AppletLoader(activity, appInfo, finAppletEventCallback) {

    override fun onCreate() {
        super.onCreate()
        getApplication()
    }

    private fun getApplication() {
        // Without a network nothing is requested. A dialog is shown, with the configured applet
        // text put into its message, and the method returns.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            activity.getString(R.string.fin_applet_network_is_not_connected).let {
                showDialog(it, activity.getString(R.string.fin_applet_check_network_then_start_applet)
                        .replaceAppletText(finAppConfig.appletText))
            }
            return
        }

        // A null appId or appType becomes an empty string. These values are read once here, so
        // every task in the chain sees the same request.
        val appId: String = appInfo.appId ?: ""
        val appType: String = appInfo.appType ?: ""
        val sequence = appInfo.sequence
        val finStoreConfig = appInfo.finStoreConfig
        val grayConfigs = appInfo.grayAppletVersionConfigs
        ParallelGetter()
                /// 1. 获取小程序信息
                .setAppletInfoTask(object : ParallelGetter.GetterTask<Unit, FinApplet, ApiError>() {
                    // Reports get_applet_info_start, then asks appletFetcher for the applet
                    // version. The null argument is passed through unchanged.
                    override fun fetch(params: Unit): LoadResult<FinApplet, ApiError> {
                        finAppletEventCallback.onStateChanged("get_applet_info_start", true)
                        return appletFetcher.loadAppletVersion(appId, appType, sequence,
                                null, grayConfigs)
                    }

                    override fun onSuccess(result: FinApplet) {
                        FinAppTrace.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                        finAppletEventCallback.onStateChanged("get_applet_info_done", true)
                        // Copies the server record field by field onto appInfo. For the id,
                        // ifEmpty chooses between the returned id and the appId that was
                        // requested.
                        result.let {
                            appInfo.appId = ifEmpty(it.id, appId)
                            appInfo.codeId = it.codeId
                            appInfo.userId = it.developer
                            appInfo.developerStatus = it.developerStatus
                            appInfo.appAvatar = it.icon
                            appInfo.appDescription = it.description
                            appInfo.appTitle = it.name
                            appInfo.appThumbnail = it.thumbnail
                            appInfo.appVersion = it.version
                            appInfo.appVersionDescription = it.versionDescription
                            appInfo.sequence = it.sequence
                            appInfo.isGrayVersion = it.inGrayRelease
                            appInfo.groupId = it.groupId
                            appInfo.groupName = it.groupName
                            appInfo.info = it.info
                            appInfo.frameworkVersion = it.frameworkVersion
                            appInfo.createdBy = it.createdBy
                            appInfo.createdTime = it.createdTime
                            appInfo.md5 = it.fileMd5
                            appInfo.packages = it.packages
                            appInfo.wechatLoginInfo = it.wechatLoginInfo
                            appInfo.appTag = it.appTag
                            appInfo.privacySettingType = it.privacySettingType
                        }

                        // Runs once appInfo holds the new metadata, which is before the framework
                        // info and the package have arrived.
                        dismissApplet(appInfo)

                        // When isNeedCrt is true, the domain certificates for the record's group
                        // are fetched; when it is false, that group's certificates are cleared
                        // instead.
                        if (result.isNeedCrt) {
                            val groupId = result.groupId
                            fetchDomainCrts(groupId)
                        } else {
                            val groupId = result.groupId
                            clearDomainCrts(groupId)
                        }
                    }

                    override fun onError(error: ApiError) {
                        showDialog(error.getErrorTitle(activity), error.errorMsg)
                    }
                })
                /// 2. 获取框架信息
                .setFrameworkTask(object : ParallelGetter.GetterTask<FinApplet, FrameworkInfo, ApiError>() {
                    // Asks frameworkManager2 for the framework matching this applet record,
                    // passing true as the second argument.
                    override fun fetch(params: FinApplet): LoadResult<FrameworkInfo, ApiError> {
                        return frameworkManager2.fetchFrameworkInfo(params, true)
                    }

                    override fun onSuccess(result: FrameworkInfo) {
                        // Sets the version as soon as this task succeeds. The final listener sets
                        // it again from the FrameworkInfo it receives.
                        appInfo.frameworkVersion = result.version
                    }

                    override fun onError(error: ApiError) {
                        showDialog(error.getErrorTitle(activity), error.errorMsg)
                    }
                })
                .setDownloadAppletTask(object : ParallelGetter.DownloadAppletTask() {
                    // When the download fails, msg is used as both the title and the message of
                    // the error view.
                    override fun onComplete(params: FinApplet, success: Boolean, msg: String) {
                        if (!success)
                            showError(msg, msg)
                    }

                    // Reports download_applet_start, then downloads through containerState on the
                    // calling thread.
                    override fun downloadApplet(params: FinApplet): LoadResult<File, ApiError> {
                        finAppletEventCallback.onStateChanged("download_applet_start", true)
                        return containerState.downloadAppletSync(params)
                    }

                    override fun onSuccess(result: ParallelGetter.AppletStats) {
                        finAppletEventCallback.onStateChanged("download_applet_done", true)
                    }

                    // This handler only logs. The user sees an error only from onComplete, when
                    // success is false.
                    override fun onError(error: ApiError) {
                        FinAppTrace.d(TAG, "ParallelGetter.DownloadAppletTask onFailure $error")
                    }
                })
                .start(object : ParallelGetter.GetterListener {
                    // The framework version is written into both appInfo and the applet record,
                    // and the package path only when a file came back. Both are written before
                    // cacheReleasedApplet, so the cached record carries them.
                    override fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo, stats: ParallelGetter.AppletStats) {
                        appInfo.frameworkVersion = frameworkInfo.version
                        applet.frameworkVersion = frameworkInfo.version
                        stats.file?.let {
                            applet.path = it.absolutePath
                            appInfo.appPath = applet.path
                        }
                        cacheReleasedApplet(applet)

                        // A subpackaged applet is reloaded. Otherwise the current view is
                        // dismissed and the applet is shown again. addApplet runs afterwards in
                        // both cases.
                        if (stats.isSubPackaged) {
                            reloadApplet(appInfo)
                        } else {
                            dismissApplet(appInfo)
                            showApplet(appInfo)
                        }

                        addApplet(applet)
                    }

                    // Framework failures go to a dialog, while applet failures go to showError.
                    override fun onFrameworkError(apiError: ApiError) {
                        FinAppTrace.d(TAG, "onGetFrameworkException $apiError")
                        showDialog(apiError.getErrorTitle(activity), apiError.errorMsg)
                    }

                    override fun onAppletError(apiError: ApiError) {
                        FinAppTrace.d(TAG, "onGetAppletException $apiError")
                        showError(apiError.getErrorTitle(activity), apiError.errorMsg)
                    }
                })
    }

    companion object {
        private const val TAG = "NormalDownloadState"
    }
}
