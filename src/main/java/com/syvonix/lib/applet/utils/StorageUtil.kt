package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * Where the SDK keeps its files, all under `filesDir/applet`:
 * - `store/`: the file stores;
 * - `apps/<store>/archives/<appId>/<appType>/<version>/<fileMd5>/`: downloaded applet and
 *   package archives ([ArchiveUtils]);
 * - `apps/<store>/framework-archives/`: framework archives, `apps/<store>/frameworks/<version>/`:
 *   unzipped frameworks;
 * - `apps/<store>/applets/<frameworkVersion>/<appId>/`: an applet's files, with `source/` (the
 *   unzipped applet and packages), `temp/`, `store/`, `usr/` and the unzip record.
 */
object StorageUtil {

    /**
     * Every path below hangs off this name, and a new value would not find files written under the
     * old one.
     */
    private const val ROOT_DIR_NAME = "applet"

    private const val UNZIPPED_INFO_FILE_NAME = "unzipped.json"

    @JvmStatic
    fun getRootDirName(): String = ROOT_DIR_NAME

    /**
     * Everything the applets left on disk; deleting it clears all applets of all stores.
     */
    @JvmStatic
    fun getAppletDir(context: Context): String {
        // Under filesDir, so clearing the cache leaves it in place.
        return File(File(context.filesDir, ROOT_DIR_NAME), "apps").absolutePath
    }

    private fun getStoreDir(context: Context, storeName: String): File {
        return File(getAppletDir(context), storeName)
    }

    /**
     * Prepares the store's folders for the applet about to start.
     */
    @JvmStatic
    fun init(context: Context, storeName: String, appId: String) {
        // mkdirs only creates what is missing, so repeated calls change nothing.
        ArchiveUtils.getAppArchiveDir(context, storeName, appId).mkdirs()
        File(getFrameworkArchivesPath(context, storeName)).mkdirs()
    }

    @JvmStatic
    fun getFrameworkArchivesPath(context: Context, storeName: String): String {
        return File(getStoreDir(context, storeName), "framework-archives").absolutePath
    }

    @JvmStatic
    fun getFrameworkDir(context: Context, storeName: String, frameworkVersion: String): File {
        return File(File(getStoreDir(context, storeName), "frameworks"), frameworkVersion)
    }

    /**
     * The service page written before the applet is ready; it loads `../script/service.js` of the
     * framework.
     */
    @JvmStatic
    fun getServiceHtmlFile(context: Context, storeName: String, frameworkVersion: String): File {
        // service/ sits in the framework folder, so the page's ../script/ is the framework's
        // script folder. The folder is made here so the page can be written at once.
        val dir = File(getFrameworkDir(context, storeName, frameworkVersion), "service")
        dir.mkdirs()
        return File(dir, "service.html")
    }

    @JvmStatic
    fun getMiniAppDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File {
        // The framework version is part of the path, so each framework version has its own copy of
        // the applet's files, usr/ and store/ included.
        return File(File(File(getStoreDir(context, storeName), "applets"), frameworkVersion), appId)
    }

    @JvmStatic
    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File {
        // Not created here, unlike temp, store and usr.
        return File(getMiniAppDir(context, storeName, frameworkVersion, appId), "source")
    }

    @JvmStatic
    fun getMiniAppTempDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File {
        // The temp, store and usr getters create their folder, so callers can write into it
        // straight away.
        return File(getMiniAppDir(context, storeName, frameworkVersion, appId), "temp").apply { mkdirs() }
    }

    @JvmStatic
    fun getMiniAppStoreDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File {
        return File(getMiniAppDir(context, storeName, frameworkVersion, appId), "store").apply { mkdirs() }
    }

    @JvmStatic
    fun getMiniAppUserDataDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File {
        return File(getMiniAppDir(context, storeName, frameworkVersion, appId), "usr").apply { mkdirs() }
    }

    /**
     * The archive folder of the applet's current version, holding `<appId>.zip` or its package
     * archives.
     */
    @JvmStatic
    fun getMiniAppRootDir(context: Context, appInfo: FinAppInfo): File {
        // A missing type, version or md5 is passed as "" rather than null.
        return File(
            ArchiveUtils.getArchivePath(
                context,
                appInfo.finStoreConfig.storeName,
                appInfo.appId,
                appInfo.appType.orEmpty(),
                appInfo.appVersion.orEmpty(),
                appInfo.md5.orEmpty()
            )
        )
    }

    /**
     * A package counts as unzipped once its `<name>_subPackageConfig.json` is in the source folder.
     */
    @JvmStatic
    fun isPackageExists(context: Context, appInfo: FinAppInfo, packName: String): Boolean {
        val sourceDir = getMiniAppSourceDir(
            context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion.orEmpty(), appInfo.appId
        )
        // e.g. package "sub1" is checked as source/sub1_subPackageConfig.json.
        return File(sourceDir, "${packName}_subPackageConfig.json").exists()
    }

    /**
     * What was last unzipped for the applet, or null when nothing was (or the record is unreadable).
     */
    @JvmStatic
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? {
        val file = File(getMiniAppDir(context, storeName, frameworkVersion, appId), UNZIPPED_INFO_FILE_NAME)
        if (!file.isFile) {
            return null
        }
        return try {
            // Gson returns null for an empty file, which also gives null here.
            gSon.fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun saveUnzippedInfo(
        context: Context,
        storeName: String,
        frameworkVersion: String,
        appId: String,
        unzippedInfo: FinAppUnzippedInfo
    ) {
        val dir = getMiniAppDir(context, storeName, frameworkVersion, appId)
        // The folder has to exist before writeText. Unlike the read, a failed write throws.
        dir.mkdirs()
        File(dir, UNZIPPED_INFO_FILE_NAME).writeText(gSon.toJson(unzippedInfo))
    }

    @JvmStatic
    fun getImageCacheDir(context: Context): File {
        // In cacheDir, so the system may remove these images when space runs low.
        return File(File(context.cacheDir, ROOT_DIR_NAME), "image").apply { mkdirs() }
    }
}
