/*
 * Starts an applet from metadata already held in finAppInfo rather than fetching it. After a
 * network check, the metadata is copied into a new FinApplet and frameworkManager supplies a
 * framework. The package is then either downloaded through containerState, or reloaded when
 * package entries are already known. finAppInfo and finApplet receive the same framework version
 * and file path, so later calls see matching values.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.ui.util.replaceAppletText
import java.io.File

/**
 * LocalAppLoader
 *
 */
internal class LocalAppLoader(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) : AppletLoader(activity, appInfo, finAppletEventCallback) {

    /**
     * Each failure ends in a dialog or showError; on success the applet is shown or reloaded and
     * then passed to addApplet.
     */
    private fun loadLocalApplet() {
        // Without a network the user sees a dialog, and nothing is built or downloaded.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.fin_applet_network_is_not_connected), activity.getString(R.string.fin_applet_check_network_then_start_applet).replaceAppletText(finAppConfig.appletText))
            return
        }
        // A fresh entity is built field by field from finAppInfo, because the framework, download
        // and addApplet calls all take a FinApplet.
        val finApplet = FinApplet()
        finApplet.id = finAppInfo.appId
        finApplet.codeId = finAppInfo.codeId
        finApplet.name = finAppInfo.appTitle
        finApplet.appletType = finAppInfo.appType
        finApplet.developer = finAppInfo.userId
        finApplet.developerStatus = finAppInfo.developerStatus
        finApplet.icon = finAppInfo.appAvatar
        finApplet.description = finAppInfo.appDescription
        finApplet.thumbnail = finAppInfo.appThumbnail
        finApplet.version = finAppInfo.appVersion
        finApplet.versionDescription = finAppInfo.appVersionDescription
        finApplet.sequence = finAppInfo.sequence
        finApplet.inGrayRelease = finAppInfo.isGrayVersion
        finApplet.groupId = finAppInfo.groupId
        finApplet.groupName = finAppInfo.groupName
        finApplet.info = finAppInfo.info
        finApplet.frameworkVersion = finAppInfo.frameworkVersion
        finApplet.url = finAppInfo.url
        finApplet.createdBy = finAppInfo.createdBy
        finApplet.createdTime = finAppInfo.createdTime
        finApplet.fileMd5 = finAppInfo.md5
        finApplet.packages = finAppInfo.packages
        finApplet.wechatLoginInfo = finAppInfo.wechatLoginInfo
        finApplet.appTag = finAppInfo.appTag
        finApplet.privacySettingType = finAppInfo.privacySettingType

        val appId = finApplet.id

        // On success the resolved version overwrites, in both objects, the one copied above; on
        // failure showError gets the message, or an empty string when it is null.
        frameworkManager.getFramework(finApplet, true, { frameworkInfo ->
            finAppInfo.frameworkVersion = frameworkInfo.version
            finApplet.frameworkVersion = frameworkInfo.version
            // Null or empty packages means the applet file must be downloaded first; otherwise the
            // known entries are reloaded without a download.
            if (finAppInfo.packages.isNullOrEmpty()) {
                finAppletEventCallback.onStateChanged("download_applet_start", true)
                // 下载小程序
                containerState.downloadApplet(
                    finApplet,
                    object : FinCallback<File> {
                        // The path is stored on both objects before showApplet, which receives
                        // finAppInfo; the applet is dismissed, shown, then recorded with
                        // addApplet, in that order.
                        override fun onSuccess(file: File) {
                            finAppletEventCallback.onStateChanged("download_applet_done", true)
                            finApplet.path = file.absolutePath
                            finAppInfo.appPath = finApplet.path

                            dismissApplet(finAppInfo)
                            showApplet(finAppInfo)
                            addApplet(finApplet)
                        }

                        override fun onError(code: Int, error: String) {
                            // The same message serves as both arguments of showError.
                            showError(error, error)
                        }

                        override fun onProgress(code: Int, error: String) {
                            // Download progress is not reported
                        }
                    }
                )
            } else {
                // No download and no file path here; reloadApplet works from finAppInfo as it
                // stands.
                dismissApplet(finAppInfo)
                reloadApplet(finAppInfo)
                addApplet(finApplet)
            }
        }, { errMsg ->
            showError(errMsg.orEmpty(), errMsg.orEmpty())
        })
    }

    /**
     * Superclass setup runs first, then loading starts.
     */
    override fun onCreate() {
        super.onCreate()
        loadLocalApplet()
    }

    companion object {

    }
}
