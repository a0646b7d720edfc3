/*
 * Starts an applet by first fetching its metadata with appletFetcher, then takes the same
 * framework and download steps as a local start. The fetched FinApplet overwrites the fields of
 * appInfo, and a blank appId given by the caller is resolved from the server's answer and passed
 * to updateAppletId. The applet is cached with cacheReleasedApplet before it is shown or reloaded.
 * Domain certificates for its group are fetched or cleared depending on isNeedCrt.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.ui.util.ifEmpty
import com.syvonix.lib.applet.ui.util.replaceAppletText
import java.io.File

/**
 * RemoteAppLoader
 *
 */
internal class RemoteAppLoader(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) : AppletLoader(activity, appInfo, finAppletEventCallback) {

    /**
     * Fetch and framework failures show a dialog; a download failure goes through showError
     * instead.
     */
    private fun loadAppletInfo() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.fin_applet_network_is_not_connected), activity.getString(R.string.fin_applet_check_network_then_start_applet).replaceAppletText(finAppConfig.appletText))
            return
        }
        // appIdOrCodeId holds only codeId, or an empty string when it is null, and it is the key
        // sent to fetchAppletInfo; appId is chosen by ifEmpty from it and the caller's appId.
        val _appId = appInfo.appId ?: ""
        val appIdOrCodeId: String = appInfo.codeId ?: ""
        var appId = ifEmpty(_appId, appIdOrCodeId)
        appInfo.appId = appId
        val appType = appInfo.appType ?: ""
        val storeType = appInfo.finStoreConfig
        val cryptInfo = appInfo.cryptInfo ?: ""
        finAppletEventCallback.onStateChanged("get_applet_info_start", true)
        // On failure the dialog uses the error's title for this activity and its errorMsg.
        appletFetcher.fetchAppletInfo(appIdOrCodeId, appType, cryptInfo, null, { finApplet ->
            finAppletEventCallback.onStateChanged("get_applet_info_done", true)
            // A blank id from the server is replaced by the local appId, so a blank answer does
            // not erase the local id.
            if (finApplet.id.isNullOrBlank()) {
                finApplet.id = appId
            }
            appId = finApplet.id
            appInfo.appId = appId
            // ifEmpty picks between the server's codeId and the one sent in the request.
            appInfo.codeId = ifEmpty(finApplet.codeId, appIdOrCodeId)

            // Server values replace whatever the caller put in appInfo, including packages, which
            // decides the download below.
            appInfo.userId = finApplet.developer
            appInfo.developerStatus = finApplet.developerStatus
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
            appInfo.frameworkVersion = finApplet.frameworkVersion
            appInfo.createdBy = finApplet.createdBy
            appInfo.createdTime = finApplet.createdTime
            appInfo.md5 = finApplet.fileMd5
            appInfo.packages = finApplet.packages
            appInfo.wechatLoginInfo = finApplet.wechatLoginInfo
            appInfo.appTag = finApplet.appTag
            appInfo.privacySettingType = finApplet.privacySettingType
            // updateAppletId is called only when the caller's appId was blank, with the codeId key
            // and the id now resolved.
            if (_appId.isBlank()) {
                updateAppletId(appIdOrCodeId, appId)
            }

            // Cleared before the framework request; the download path dismisses again before
            // showing.
            dismissApplet(appInfo)
            // Unlike the local loader, a framework failure shows a dialog rather than calling
            // showError.
            frameworkManager.getFramework(finApplet, true, { frameworkInfo ->
                appInfo.frameworkVersion = frameworkInfo.version
                finApplet.frameworkVersion = frameworkInfo.version
                if (appInfo.packages.isNullOrEmpty()) {
                    finAppletEventCallback.onStateChanged("download_applet_start", true)
                    containerState.downloadApplet(
                        finApplet,
                        object : FinCallback<File> {
                            // The path is set before cacheReleasedApplet so the cached entry
                            // includes it, and it is copied to appInfo before showApplet uses it.
                            override fun onSuccess(file: File) {
                                finAppletEventCallback.onStateChanged("download_applet_done", true)
                                finApplet.path = file.absolutePath

                                cacheReleasedApplet(finApplet)

                                appInfo.appPath = finApplet.path

                                dismissApplet(appInfo)
                                showApplet(appInfo)
                                addApplet(finApplet)
                            }

                            override fun onError(code: Int, error: String) {
                                showError(error, error)
                            }

                            override fun onProgress(code: Int, error: String) {
                                // Download progress is not reported
                            }
                        }
                    )
                } else {
                    // Known entries are cached and reloaded without a download or a second
                    // dismiss.
                    cacheReleasedApplet(finApplet)
                    reloadApplet(appInfo)
                    addApplet(finApplet)
                }
            }, { errMsg ->
                showDialog(errMsg.orEmpty(), errMsg.orEmpty())
            })

            // This call sits outside the getFramework callbacks, so certificates are fetched or
            // cleared whether or not the framework request succeeds.
            if (finApplet.isNeedCrt) {
                fetchDomainCrts(finApplet.groupId)
            } else {
                clearDomainCrts(finApplet.groupId)
            }
        }, { error ->
            showDialog(error.getErrorTitle(activity), error.errorMsg)
        })
    }

    /**
     * Superclass setup runs first, then the metadata fetch starts.
     */
    override fun onCreate() {
        super.onCreate()
        loadAppletInfo()
    }

    companion object {

    }
}
