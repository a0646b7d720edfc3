/*
 * Turns applet lifecycle requests into calls on the AppletLoader and AppletContainer reached
 * through the home activity, and passes the event callback to every loader start. Most entry
 * points first delete the applet's archived copy for its app type. They then choose a local start,
 * a remote start, a fresh download, or an update check on an archive that is already downloaded.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.main.AppletContainer
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.AppletLoader
import com.syvonix.lib.applet.utils.ArchiveUtils
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

class AppletLoadEntry(
    private val activity: FinAppHomeActivity,
    private val finAppletEventCallback: AppletEventCallback
) : AppletLoadCallback {

    /**
     * Read anew on each access, so this class never caches the container that the activity holds.
     */
    private val container: AppletContainer
        get() = activity.finAppletContainer

    private val host: AppletHost
        get() = container.appletHost

    private val loader: AppletLoader
        get() = host.loader

    private val appletStore: AppletDownloader
        get() = host.store

    override fun open(appInfo: FinAppInfo) {
        // The archive is cleared before either start path; isFromManager picks the local loader,
        // otherwise the remote one.
        clearArchive(appInfo)
        if (appInfo.isFromManager) {
            loader.startLocalApp(appInfo, finAppletEventCallback)
        } else {
            loader.startRemoteApp(appInfo, finAppletEventCallback)
        }
    }

    override fun close(appInfo: FinAppInfo) {
        // Tears down in order: closes the applet in the container, recycles it, then drops full
        // screen and hides the host.
        container.closeApplet(appInfo)
        container.recycle()
        container.pageWindow.setFullScreen(false, !container.isPreloaded)
        host.setFullScreen(false, false)
        host.setVisible(false)
    }

    override fun launch(appInfo: FinAppInfo) {
        clearArchive(appInfo)
        loader.startLocalApp(appInfo, finAppletEventCallback)
    }

    /**
     * Deletes the appType subfolder inside the applet's archive dir for its store; does nothing if
     * appId or appType is null or blank, or if the folders are missing.
     */
    fun clearArchive(appInfo: FinAppInfo) {
        val appId = appInfo.appId
        if (!appId.isNullOrBlank()) {
            val archiveDir = ArchiveUtils.getAppArchiveDir(activity, appInfo.finStoreConfig.storeName, appId)
            if (archiveDir.exists() && archiveDir.isDirectory) {
                val version = appInfo.appType
                if (!version.isNullOrBlank()) {
                    val dir = File(archiveDir, version)
                    if (dir.exists()) {
                        FileUtils.deleteFile(dir.absolutePath)
                    }
                }
            }
        }
    }

    override fun reopen(appInfo: FinAppInfo) {
        // Only closes; nothing here starts the applet again.
        close(appInfo)
    }

    override fun preload(appInfo: FinAppInfo) {
        clearArchive(appInfo)
        loader.startLocalApp(appInfo, finAppletEventCallback)
    }

    /**
     * Clears the archive, then forces a fresh load through startNormalDownload.
     */
    override fun install(appInfo: FinAppInfo) {
        clearArchive(appInfo)
        loader.startNormalDownload(appInfo, finAppletEventCallback)
    }

    override fun start(appInfo: FinAppInfo) {
        // A downloaded archive for this app id and type leads to an update check against it; none
        // leads to a full download.
        val archive = appletStore.findDownloadedApplet(appInfo.appId, appInfo.appType)
        if (archive == null) {
            FinAppTrace.d("FinAppletLoadEntry", "startApplet applet : null")
            loader.startNormalDownload(appInfo, finAppletEventCallback)
        } else {
            FinAppTrace.d("FinAppletLoadEntry", "startApplet applet : not null")
            loader.startCheckUpdate(appInfo, archive, finAppletEventCallback)
        }
    }

    companion object

}
