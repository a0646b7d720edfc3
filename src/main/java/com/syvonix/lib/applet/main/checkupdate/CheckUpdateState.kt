/*
 * Starts an applet from its stored record at once, then checks the server for a newer build. On
 * create, the stored FinApplet fills the shared FinAppInfo, the container is prepared hidden and
 * not full screen, and a task posted to the main handler asks appletFetcher for the current
 * version. That task merges the server metadata into the same local record and compares version,
 * sequence, md5 and package layout to decide whether the code must be fetched again. It then
 * caches local and prepares again in full screen. Once the framework is resolved, it downloads the
 * applet or its subpackages when needed, copies the result back into local and appInfo, and makes
 * the container visible.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.ui.util.startsWithNumber
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.ui.util.MainHandler
import java.io.File

/**
 * local is the one applet record that every step and callback below mutates and re-caches; appInfo
 * is likewise changed in place and handed to each prepareApplet and showApplet call.
 */
internal class CheckUpdateState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    private val local: FinApplet,
    finAppletEventCallback: AppletEventCallback
) : AppletLoader(activity, appInfo, finAppletEventCallback) {

    override fun onCreate() {
        super.onCreate()
        // Runs after the base onCreate, so the update check starts only once the loader itself has
        // been created.
        startAppThenCheckUpdate()
    }

    private fun startAppThenCheckUpdate() {
        FinAppTrace.d(TAG, "startAppThenCheckUpdate start")
        // Invoked only from onLoadSuccess, after a download or subpackage load has succeeded. It
        // copies every field of the fetched applet, including version, sequence, path and
        // packages, into local. timeLastUsed is assigned twice and the second assignment wins, so
        // the stored time is always the moment of copying. A null fileMd5 becomes "", and the
        // cached hashcode is kept unless the server sent a non-empty one.
        val checkUpdate: (FinApplet) -> Unit = { result ->
            local.id = result.id
            local.description = result.description
            local.appletType = result.appletType
            local.developer = result.developer
            local.developerStatus = result.developerStatus
            local.groupId = result.groupId
            local.groupName = result.groupName
            local.icon = result.icon
            local.info = result.info
            local.name = result.name
            local.thumbnail = result.thumbnail
            local.timeLastUsed = result.timeLastUsed
            local.url = result.url
            local.timeLastUsed = System.currentTimeMillis()
            local.version = result.version
            local.versionDescription = result.versionDescription
            local.sequence = result.sequence
            local.fileMd5 = result.fileMd5 ?: ""
            local.apiUrl = result.apiUrl
            local.frameworkVersion = result.frameworkVersion
            local.inGrayRelease = result.inGrayRelease
            local.path = result.path
            local.isNeedCrt = result.isNeedCrt
            local.packages = result.packages
            local.createdBy = result.createdBy
            local.createdTime = result.createdTime
            local.wechatLoginInfo = result.wechatLoginInfo
            local.appTag = result.appTag
            local.privacySettingType = result.privacySettingType
            if (!result.hashcode.isNullOrEmpty()) {
                local.hashcode = result.hashcode
            }
            cacheReleasedApplet(local)
        }
        // appInfo is filled from the stored record before any server call, so the first
        // prepareApplet shows the cached build; the fetch task later refreshes only part of these
        // fields.
        appInfo.apply {
            appId = local.id
            codeId = local.codeId
            appType = local.appletType
            userId = local.developer
            developerStatus = local.developerStatus
            appPath = local.path
            appAvatar = local.icon
            appDescription = local.description
            appTitle = local.name
            appThumbnail = local.thumbnail
            appVersion = local.version
            appVersionDescription = local.versionDescription
            sequence = local.sequence
            isGrayVersion = local.inGrayRelease
            groupId = local.groupId
            groupName = local.groupName
            info = local.info
            frameworkVersion = local.frameworkVersion
            createdBy = local.createdBy
            createdTime = local.createdTime
            md5 = local.fileMd5
            packages = local.packages
            wechatLoginInfo = local.wechatLoginInfo
            appTag = local.appTag
            privacySettingType = local.privacySettingType
        }

        FinAppTrace.d(TAG, "startAppThenCheckUpdate BEFORE onSyncDownloadedAppletInfo")
        syncDownloadedAppletInfo(appInfo)
        FinAppTrace.d(TAG, "startAppThenCheckUpdate AFTER onSyncDownloadedAppletInfo")

        addApplet(local)
        // The record is registered at once, and the version fetch runs on the main handler 500 ms
        // later, after this call and the hidden preparation have returned.
        MainHandler.getHandler().postDelayed(FetchAppletInfoTask(checkUpdate), 500L)
    }

    /**
     * Prepares the cached applet with the container neither full screen nor visible; it becomes
     * visible only through showApplet.
     */
    private fun syncDownloadedAppletInfo(info: FinAppInfo) {
        prepareApplet(info) {
            containerComponents.setFullScreen(false, false)
            containerComponents.setVisible(false)
        }
    }

    /**
     * Used by the load paths, which report failure as a dialog; fetch failures go through
     * showStatus instead.
     */
    override fun showError(title: String, message: String) {
        containerComponents.showDialog(true, title, message)
    }

    /**
     * Pushes the refreshed appInfo into the container and makes it visible; in this class it is
     * reached only from onLoadSuccess.
     */
    override fun showApplet(finAppInfo: FinAppInfo) {
        container.updateFinAppInfo(finAppInfo)
        containerComponents.setVisible(true)
    }

    private fun showErrorMessageInternal(title: String, message: String) {
        containerComponents.showStatus(true, title, message)
    }

    /**
     * Prepares again with full screen on, passing whether a newer build was detected as the second
     * argument of setFullScreen.
     */
    private fun startAppWithFlag(info: FinAppInfo, needUpdateV2: Boolean) {
        prepareApplet(info) {
            containerComponents.setFullScreen(true, needUpdateV2)
        }
    }

    /**
     * Runs the version fetch and drives every later step from its callbacks; applier is the
     * checkUpdate lambda, applied once the new code is in place.
     */
    private inner class FetchAppletInfoTask(
        private val applier: (FinApplet) -> Unit
    ) : Runnable {

        override fun run() {
            // An empty string is sent when appInfo has no appId or appType.
            val appId = appInfo.appId ?: ""
            finAppletEventCallback.onStateChanged("get_applet_info_start", false)
            appletFetcher.fetchAppletVersion(appId, appInfo.appType ?: "", appInfo.sequence, local,
                appInfo.grayAppletVersionConfigs,
                { result ->
                    FinAppTrace.d(TAG, "startAppThenCheckUpdate getAppletInfo onSuccess")
                    finAppletEventCallback.onStateChanged("get_applet_info_done", false)

                    // Only info reaches appInfo here; its version fields are refreshed only after
                    // a load succeeds.
                    appInfo.info = result.info

                    // Metadata is merged into local now, but version, sequence, fileMd5, packages,
                    // path and frameworkVersion keep their cached values, so the comparison below
                    // still sees the installed build.
                    local.id = result.id
                    local.description = result.description
                    local.appletType = result.appletType
                    local.developer = result.developer
                    local.developerStatus = result.developerStatus
                    local.groupId = result.groupId
                    local.groupName = result.groupName
                    local.icon = result.icon
                    local.info = result.info
                    local.name = result.name
                    local.thumbnail = result.thumbnail
                    local.timeLastUsed = result.timeLastUsed
                    local.url = result.url
                    local.versionDescription = result.versionDescription
                    local.apiUrl = result.apiUrl
                    local.inGrayRelease = result.inGrayRelease
                    local.isNeedCrt = result.isNeedCrt
                    local.createdBy = result.createdBy
                    local.createdTime = result.createdTime
                    local.wechatLoginInfo = result.wechatLoginInfo
                    local.appTag = result.appTag
                    local.privacySettingType = result.privacySettingType

                    // Compare the local applet with the server's to decide whether it must be downloaded again
                    var appletUpdated = false
                    // The build is fetched again when the package layout changed, or when version
                    // or sequence differ. For example, cached sequence 3 against server sequence 4
                    // sets appletUpdated even if the version strings match.
                    if (!local.packages.isNullOrEmpty()) {
                        if (result.packages.isNullOrEmpty()) {
                            appletUpdated = true
                        } else {
                            if (local.version != result.version
                                || local.sequence != result.sequence
                            ) {
                                appletUpdated = true
                            } else {
                                // A null local md5 is compared as "", so it counts as a change
                                // unless the server md5 is also "".
                                if ((local.fileMd5 ?: "") != result.fileMd5) {
                                    appletUpdated = true
                                }
                            }
                        }
                    } else {
                        if (!result.packages.isNullOrEmpty()) {
                            appletUpdated = true
                        } else {
                            if (local.version != result.version
                                || local.sequence != result.sequence
                            ) {
                                appletUpdated = true
                            } else {
                                // For a single-file applet, the file at local.path is also hashed,
                                // so a file whose computed md5 differs from the stored one forces
                                // a fresh download even when the server md5 matches.
                                if ((local.fileMd5
                                        ?: "") != result.fileMd5 || local.fileMd5 != FileUtils.getFileMd5(
                                        File(local.path)
                                    )
                                ) {
                                    appletUpdated = true
                                }
                            }
                        }
                    }
                    // When an update is pending, the new hashcode is stored later by checkUpdate,
                    // together with the new build.
                    if (!result.hashcode.isNullOrEmpty() && !appletUpdated) {
                        local.hashcode = result.hashcode
                    }
                    cacheReleasedApplet(local)

                    // The container is prepared a second time, now full screen, before the
                    // framework and any download are resolved.
                    if (appletUpdated) {
                        startAppWithFlag(appInfo, true)
                    } else {
                        FinAppTrace.d(TAG, "The applet already exists, it does not need to be updated")
                        startAppWithFlag(appInfo, false)
                    }

                    // Everything in this callback, including the certificate step, runs only when
                    // getFramework succeeds; a failure only logs through FrameworkFailureLogger.
                    frameworkManager.getFramework(result, false, { frameworkInfo ->
                        val extraEnv = frameworkInfo.version
                        // Writes and caches the framework version only when it differs, which
                        // avoids a second cache write.
                        val setFramework = {
                            if (local.frameworkVersion != extraEnv) {
                                local.frameworkVersion = frameworkInfo.version
                                cacheReleasedApplet(local)
                            }
                        }
                        // Stamps the result with the framework version and current time, takes the
                        // downloaded file path when one is given, and applies it to local. It then
                        // copies local's build fields into appInfo and shows and registers the
                        // applet.
                        val onLoadSuccess = { file: File? ->
                            result.frameworkVersion = extraEnv
                            result.timeLastUsed = System.currentTimeMillis()
                            if (file != null) {
                                result.path = file.absolutePath
                            }
                            applier(result)
                            appInfo.apply {
                                appPath = local.path
                                appVersion = local.version
                                appVersionDescription = local.versionDescription
                                sequence = local.sequence
                                isGrayVersion = local.inGrayRelease
                                frameworkVersion = local.frameworkVersion
                                md5 = local.fileMd5
                                packages = local.packages
                            }
                            showApplet(appInfo)
                            addApplet(local)
                        }
                        // On failure, local keeps its old build fields and only the framework
                        // version is updated before the dialog.
                        val onLoadError = { message: String ->
                            setFramework()
                            showError(message, message)
                        }

                        if (appletUpdated) {
                            if (!result.packages.isNullOrEmpty()) {
                                // A server result with packages is loaded as subpackages; the
                                // returned file is ignored, so local.path becomes the path in the
                                // server result.
                                loadSubPackage(result, appInfo.startParams,
                                    object : FinSimpleCallback<File>() {
                                        override fun onSuccess(result: File) {
                                            FinAppTrace.d(
                                                TAG,
                                                "Pre downloadSubpackage onSuccess"
                                            )
                                            onLoadSuccess(null)
                                        }

                                        override fun onError(code: Int, message: String?) {
                                            FinAppTrace.d(
                                                TAG,
                                                "Pre downloadSubpackage onError $code, $message"
                                            )
                                            onLoadError(message ?: "")
                                        }
                                    })
                            } else {
                                finAppletEventCallback.onStateChanged(
                                    "download_applet_start",
                                    false
                                )
                                // A single-file applet is downloaded whole, and onLoadSuccess
                                // takes the downloaded file's absolute path.
                                containerState.downloadApplet(result, object : FinCallback<File> {
                                    override fun onSuccess(file: File) {
                                        finAppletEventCallback.onStateChanged(
                                            "download_applet_done",
                                            false
                                        )
                                        FinAppTrace.d(
                                            TAG,
                                            "startAppThenCheckUpdate after update download framework.version=$extraEnv"
                                        )
                                        onLoadSuccess(file)
                                    }

                                    override fun onError(code: Int, error: String) {
                                        onLoadError(error)
                                    }

                                    // Progress reports are ignored.
                                    override fun onProgress(progress: Int, error: String) {
                                    }
                                })
                            }
                        } else {
                            // No update: the prepared cached build stays as it is, and only the
                            // framework version may change.
                            setFramework()
                        }

                        // Runs whether or not an update happened, fetching or clearing
                        // certificates for the applet's group.
                        if (result.isNeedCrt) {
                            fetchDomainCrts(result.groupId)
                        } else {
                            clearDomainCrts(result.groupId)
                        }
                    }, FrameworkFailureLogger::logFailure)
                },
                { error ->
                    FinAppTrace.e(
                        TAG,
                        "startAppThenCheckUpdate startApp local not null getAppletInfo error : ${error.error} & ${error.errorMsg}"
                    )
                    // Only error codes for which startsWithNumber matches 4 or 5 show a status;
                    // other fetch errors are only logged and the hidden container is left as
                    // prepared.
                    if (error.errorCode.startsWithNumber(4)
                        || error.errorCode.startsWithNumber(5)
                    ) {
                        showErrorMessageInternal(
                            error.getErrorTitle(activity),
                            error.errorMsg
                        )
                    }
                })
        }
    }

    /**
     * Failure handler for getFramework; it only logs, so nothing after that call runs.
     */
    private object FrameworkFailureLogger {
        fun logFailure(error: String?) {
            FinAppTrace.d(TAG, "getFramework failed : $error")
        }
    }

    companion object {
        private const val TAG = "CheckUpdateState"
    }
}
