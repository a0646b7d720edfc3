/*
 * Brings an applet's extracted files on disk up to date, working inside doAsync and reporting to a
 * FinSimpleCallback through context.runOnUiThread. With sub-packages it either ensures the bundled
 * packages or clears the extraction folder and rewrites the stored record. Otherwise it extracts
 * the whole archive, copying it out of assets first for bundled apps. needsUpdate and
 * recordUnzipInfo share one stored FinAppUnzippedInfo per store name, framework version and appId,
 * and that record decides whether work is skipped.
 */
package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.ui.util.runOnUiThread
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException

class AppSyncManager {

    companion object {
        private const val TAG = "FinAppSyncManager"
    }

    fun syncApp(context: Context, appInfo: FinAppInfo, callback: FinSimpleCallback<Any?>) {
        // Turns each outcome into one callback call on the UI thread: true gives onSuccess(null),
        // false gives onError(-1, null).
        fun resultHandler(ready: Boolean) {
            context.runOnUiThread {
                if (ready) {
                    callback.onSuccess(null)
                } else {
                    callback.onError(-1, null)
                }
            }
        }

        doAsync {

            // Null fields become empty strings so needsUpdate and recordUnzipInfo always get
            // non-null values; a missing md5 is stored and compared as an empty string.
            val appId = appInfo.appId ?: ""
            val appType = appInfo.appType ?: ""
            val appVersion = appInfo.appVersion ?: ""
            val md5 = appInfo.md5 ?: ""
            var appPath = appInfo.appPath
            var finAppStoreName = appInfo.finStoreConfig.storeName

            // Switches both paths to the bundled copy: the sub-package path hands packages to
            // ensureLocalPackages, and the whole-archive path copies appId.zip out of assets.
            val fromAssets = AppConfigManager.isFromAssets(appInfo)
            val frameworkVersion = appInfo.frameworkVersion
            val packages = appInfo.packages

            val packageManager = AppletManager.packageManager

            // Extraction folder shared by both paths; it is deleted before each re-extraction or
            // record rewrite so files from an older version are not left beside new ones.
            val soFile = StorageUtil.getMiniAppSourceDir(context, finAppStoreName, frameworkVersion, appId)
            val unzipDirPath = soFile.absolutePath

            when {
                // Sub-package mode extracts nothing here; an app whose package list is null or
                // empty fails at once with onError(-1, null).
                packageManager.hasPackages() -> {
                    if (packages.isNullOrEmpty()) {
                        resultHandler(false)
                    } else {
                        if (fromAssets) {
                            // Bundled sub-packages skip the version check and let the package
                            // manager report readiness through resultHandler.
                            packageManager.ensureLocalPackages(packages, ::resultHandler)
                        } else {
                            val needsUpdate = needsUpdate(
                                context,
                                appId,
                                appType,
                                appVersion,
                                md5,
                                finAppStoreName,
                                frameworkVersion
                            )
                            // When version, type or md5 differ from the record, the old folder is
                            // removed and the new values are recorded before success is reported,
                            // so a later call with the same values finds nothing to update.
                            if (needsUpdate) {
                                FileUtils.deleteFile(unzipDirPath)
                                recordUnzipInfo(
                                    context,
                                    appId,
                                    appType,
                                    appVersion,
                                    md5,
                                    finAppStoreName,
                                    frameworkVersion
                                )
                                resultHandler(true)
                            } else {
                                resultHandler(true)
                            }
                        }
                    }
                }
                else -> {
                    // Whole-archive mode: the stored record decides whether extraction can be
                    // skipped, e.g. a stored appVersion 1.0 against an incoming 1.1 forces a fresh
                    // unzip.
                    val needsUnzip =
                        needsUpdate(
                            context,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            finAppStoreName,
                            frameworkVersion
                        )
                    if (!needsUnzip) {
                        FinAppTrace.d(TAG, "The applet archive file does not need to be unzipped once again")
                        resultHandler(true)
                        return@doAsync
                    }

                    // 若来源于assets预置包，先复制到sd卡的zip包目录
                    if (fromAssets) {
                        var zipPath: String?
                        try {
                            // The bundled archive is named after the appId (appId abc reads
                            // abc.zip) and copied into the applet root directory, whose path then
                            // replaces appPath.
                            val appFileName = "$appId.zip"
                            val fis = context.assets.open(appFileName)
                            zipPath = File(StorageUtil.getMiniAppRootDir(context, appInfo), appFileName).absolutePath
                            FileUtils.copyStream(fis, zipPath)
                        } catch (e: IOException) {
                            // A failed open or copy leaves zipPath null, which overwrites appPath
                            // and makes the blank check below fail the sync.
                            zipPath = null
                            e.printStackTrace()
                        }
                        appPath = zipPath
                    }

                    // 若zip包路径appPath为空，则返回，打开失败
                    if (appPath.isNullOrBlank()) {
                        resultHandler(false)
                        return@doAsync
                    }

                    FileUtils.deleteFile(unzipDirPath)

                    // 解压缩结果回调，设置给主线程处理
                    // 开始解压进度
                    callback.onProgress(103, null)
                    // The listener reports the outcome; on success the progress and the ready
                    // result go out before the record is written, and on failure nothing is
                    // recorded, so the next call finds an update needed and extracts again.
                    ZipUtils.unzip(
                        appPath,
                        unzipDirPath,
                        HashUtils.hash("miniprogram${appId}"),
                        null,
                        object : UnzipListener {
                            override fun onStarted() {
                                FinAppTrace.d(TAG, "onStarted")
                            }

                            override fun onSuccess() {
                                FinAppTrace.d(TAG, "onSuccess")
                                // 解压完成进度
                                callback.onProgress(104, null)
                                resultHandler(true)
                                recordUnzipInfo(
                                    context,
                                    appId,
                                    appType,
                                    appVersion,
                                    md5,
                                    finAppStoreName,
                                    frameworkVersion
                                )
                            }

                            override fun onFailure(errorMsg: String?) {
                                FinAppTrace.d(TAG, "onFailure : $errorMsg")
                                resultHandler(false)
                            }

                        }
                    )
                }
            }
        }
    }

    // 判断是否需要更新，若对应版本的applet已解压，则不再更新
    private fun needsUpdate(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String,
        storeName: String,
        frameworkVersion: String
    ): Boolean {
        // True when no record exists for this store, framework version and appId, or when version,
        // type or md5 differs; e.g. a record (1.0, t, aa) against incoming (1.0, t, bb) is true
        // because only the md5 changed.
        val cachedInfo =
            StorageUtil.getUnzippedInfo(context, storeName, frameworkVersion, appId)
        return cachedInfo?.run {
            appVersion != cachedInfo.appVersion
                    || appType != cachedInfo.appType
                    || this.appMd5 != md5
        } ?: true
    }

    // 记录已解压版本对应信息
    private fun recordUnzipInfo(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String,
        storeName: String,
        frameworkVersion: String
    ) {
        // Stores the record under the same three keys needsUpdate reads, so both must receive
        // identical storeName, frameworkVersion and appId.
        StorageUtil.saveUnzippedInfo(
            context,
            storeName,
            frameworkVersion,
            appId,
            FinAppUnzippedInfo(appId, appType, appVersion, md5)
        )
    }
}
