/*
 * Works out which packages an applet page needs and gets them ready on disk, then unzips them into
 * packageStorageDir. A package comes from the app assets, from an offline package factory, or from
 * a download when the archive is missing or its MD5 differs. getPackages picks the app package, an
 * independent package, or both for a page, and chains fetchPackage calls. Fetches report progress
 * codes 101 to 104, which initPackages turns into host events. preDownloadSubpackages fetches the
 * packages named by a page's preload rule and reports a summary through PreloadMessageNotifier.
 * Loaded package names are kept in a set in memory.
 */
package com.syvonix.lib.applet.pkgmanager

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppletContainer
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.ui.util.isNotTrue
import com.syvonix.lib.applet.ui.util.getPathWithoutHtmlSuffix
import com.syvonix.lib.applet.ui.util.ifEmpty
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils

import java.io.File

import kotlin.jvm.internal.Ref

class PackageManager(internal val activity: FinAppHomeActivity) {

    companion object {

        internal const val TAG = "PackageManager"

        /**
         * Example: a package named sub1 gives sub1_subPackageConfig.json, and a null name gives
         * null_subPackageConfig.json because Kotlin string templates print null.
         */
        fun Package.getSubPackageConfigJsonFileName(): String {
            return "${name}_subPackageConfig.json"
        }

    }

    private val appConfig: AppConfig
        get() = activity.mAppConfig

    private val appInfo: FinAppInfo
        get() = activity.mFinAppInfo

    /**
     * Read from the activity's container host on each access, like the other derived properties
     * here.
     */
    private val fileDownloader: AppletDownloader
        get() = finAppletContainer.appletHost.store

    private val finAppletContainer: AppletContainer
        get() = activity.finAppletContainer

    private val packageList: List<Package>?
        get() = appInfo.packages

    /**
     * Holds names recorded through addLoadedPackage and addLoadedPackages; it lives only in
     * memory, so every new manager starts with it empty.
     */
    private val loadedPackages: HashSet<String>
                by lazy(LoadedPackageSetFactory)

    /**
     * Finds the start page, loads the packages it needs off the main thread, and then refreshes
     * the page on the UI thread; progress codes become host events through sendSubPackageEvent.
     */
    fun initPackages() {
        var path: String = appConfig.rootPath

        val startParams = AppConfigManager.getStartParams()

        FinAppTrace.d(TAG, "initPackages startParams : $startParams")

        if (startParams != null) {
            val pageURL = startParams.pageURL
            if (!pageURL.isNullOrBlank()) {
                path = pageURL
            }
        }

        // Example: /pages/index becomes pages/index before it is matched against package pages.
        path = path.removePrefix("/")

        // With no root path or start page, the app package's first page is used instead; a null
        // first entry leaves the path blank.
        if (path.isBlank()) {
            val pages = getAppPackage()?.pages
            if (!pages.isNullOrEmpty()) {
                path = pages[0] ?: ""
            }
        }

        FinAppTrace.d(TAG, "initPackages path : $path")

        // The package that owns the page is preferred, else the app package; with no package list
        // both are null and nothing is loaded.
        var pack: Package? = getAppPackage()
        if (path.isNotBlank()) {
            pack = findPackageByPagePath(path) ?: pack
        }

        FinAppTrace.d(TAG, "initPackages pack : $pack")

        pack ?: return

        doAsync {
            getPackages(path, object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>) {
                    FinAppTrace.d(TAG, "initPackages getPackages onSuccess")
                    // Only success triggers a refresh; errors are just logged. A blank path can
                    // still get here, and getPackages then reports error -1.
                    activity.runOnUiThread(UiRefreshTask)
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.e(TAG, "initPackages getPackages onError $code, $error")
                }

                override fun onProgress(status: Int, info: String?) {
                    FinAppTrace.d(TAG, "initPackages getPackages onProgress $status, $info")
                    sendSubPackageEvent(status, info)
                }
            })
        }
    }

    fun hasPackages(): Boolean {
        return !packageList.isNullOrEmpty()
    }

    /**
     * A split applet's pages come with their packages, which are fetched when a page asks for them.
     */
    fun isPackageLazyLoad(): Boolean = hasPackages()

    fun isAppPackage(p: Package): Boolean {
        return p.name == "__APP__"
    }

    fun getAppPackage(): Package? {
        // Null entries are skipped, and the first package named __APP__ wins.
        return packageList?.firstOrNull { it != null && isAppPackage(it) }
    }

    private fun findPackageByName(name: String?): Package? {
        if (name.isNullOrBlank()) {
            return null
        }

        // Matches either the package name or its root, taking the first match in list order.
        return packageList?.firstOrNull { it != null && (it.name == name || it.root == name) }
    }

    /**
     * Each page of each package goes through replacePluginUrl and loses its .html suffix before it
     * is compared with the normalized path. The first package in list order with a matching page
     * wins, and null packages or page lists are skipped.
     */
    fun findPackageByPagePath(path: String?): Package? {
        val pagePath = path.getPathWithoutHtmlSuffix()
        if (pagePath.isBlank()) {
            return null
        }

        for (p in packageList ?: return null) {
            val pages = p?.pages ?: continue
            for (page in pages) {
                val finalPage = activity.mAppConfig.replacePluginUrl(page)
                if (finalPage.removeSuffix(".html") == pagePath) {
                    return p
                }
            }
        }

        return null
    }

    fun isPackageLoaded(name: String?): Boolean {
        if (name.isNullOrBlank()) {
            return false
        }

        return loadedPackages.contains(name)
    }

    /**
     * Blank names are ignored, and because the store is a set, adding a name twice keeps one
     * entry.
     */
    fun addLoadedPackage(name: String?) {
        if (name.isNullOrBlank()) {
            return
        }

        loadedPackages.add(name)

        FinAppTrace.d(TAG, "onPackageLoad $loadedPackages")
    }

    fun addLoadedPackages(names: List<String>?) {
        if (names.isNullOrEmpty()) {
            return
        }

        loadedPackages.addAll(names)

        FinAppTrace.d(TAG, "onPackageLoad $loadedPackages")
    }

    /**
     * The error code shows where resolution stopped: -1 blank path, -2 page in no package, -3
     * single-package fetch failed, -4 no app package, -5 app package failed, -6 sub-package
     * failed, -7 page file missing without split packages.
     */
    @Synchronized
    fun getPackages(path: String?, callback: FinCallback<List<Package>>) {
        FinAppTrace.d(TAG, "getPackages path : $path")

        if (path.isNullOrBlank()) {
            callback.onError(-1, activity.getString(R.string.fin_applet_page_not_found))
            return
        }

        val storageDir = packageStorageDir

        // With split packages, the package that owns the page decides what is fetched; otherwise
        // the page must already exist under packageStorageDir.
        if (hasPackages()) {

            // 找到所在分包
            val pack = findPackageByPagePath(path)
            if (pack == null) {
                callback.onError(-2, activity.getString(R.string.fin_applet_page_not_found))
                return
            }

            FinAppTrace.d(TAG, "getPackages pack : $pack")

            val isAppPack = isAppPackage(pack)
            val isIndependent = pack.independent ?: false

            // App and independent packages stand alone, so only this one is fetched and returned
            // as a one-element list.
            if (isAppPack || isIndependent) {
                // 只需要App Package或独立分包，下载、解压后回调结果

                fetchPackage(pack, SinglePackageCallback(callback, pack))
                return
            }

            val appPack = getAppPackage()
            if (appPack == null) {
                callback.onError(-4, "App package does not exist")
                return
            }

            // 需要分包+App Package，下载、解压后回调结果
            fetchPackage(appPack, object : FinCallback<Package> {
                // The sub-package is fetched only after the app package succeeds, and the result
                // lists the app package first, then the sub-package.
                override fun onSuccess(p: Package?) {
                    fetchPackage(pack, object : FinCallback<Package> {
                        override fun onSuccess(t: Package?) {
                            val packages = ArrayList<Package>()
                            packages.add(appPack)
                            packages.add(pack)
                            callback.onSuccess(packages)
                        }

                        override fun onError(code: Int, error: String?) {
                            callback.onError(-6, error)
                        }

                        override fun onProgress(status: Int, info: String?) {
                            callback.onProgress(status, info)
                        }
                    })
                }

                // When the app package fails, the error is reported as -5 and the sub-package is
                // never fetched.
                override fun onError(code: Int, error: String?) {
                    callback.onError(-5, error)
                }

                override fun onProgress(status: Int, info: String?) {
                    callback.onProgress(status, info)
                }
            })

        } else {

            // 本地检查解压好的页面文件
            val file = File(storageDir, path)
            // Without package metadata, success means an empty list and no package is fetched.
            if (file.exists()) {
                // 存在则回调成功
                callback.onSuccess(emptyList<Package>())
            } else {
                // 不存在则调用异常
                callback.onError(-7, "Page file does not exist")
            }
        }
    }

    /**
     * Asks StorageUtil, with this app's info, whether the package's unzipped content is already
     * present.
     */
    fun isPackageAvailable(packName: String): Boolean {
        return StorageUtil.isPackageExists(activity, appInfo, packName)
    }

    /**
     * The mode decides the source: assets mode copies from the app assets, offline mode asks the
     * offline factory, and otherwise the archive is downloaded only when needed.
     */
    private fun fetchPackage(p: Package, callback: FinCallback<Package>) {
        if (AppletManager.isAssetsPackageMode()) {
            loadPackageFromAssets(p, callback)
            return
        }

        if (AppletManager.isOfflinePackageMode()) {
            ensurePackage(p, callback)
            return
        }

        val newPackageMD5 = p.fileMd5

        // 检查是否需要重新下载
        val packageFile = getPackageArchiveFile(p)
        val packageMD5 = FileUtils.getFileMd5(packageFile)

        // A new download is needed when the archive is missing, its MD5 cannot be read, or it
        // differs from fileMd5. For example, a stored abc against a new abd downloads again, and a
        // null fileMd5 never equals a read MD5.
        val needDownloadPackage = !packageFile.exists() || packageMD5.isNullOrBlank()
                || newPackageMD5 != packageMD5
        FinAppTrace.d(TAG, "getPackage pack : $p, needDownloadPackage : $needDownloadPackage")

        // Progress 101 and 102 mark the start and end of the download, each carrying the package
        // label.
        if (needDownloadPackage) {// 分包需要下载和解压
            val packageName = ifEmpty(p.name, p.root ?: "")

            // 通知下载开始
            callback.onProgress(101, packageName)

            fileDownloader.downloadSubpackage(appInfo, p,
                    object : FinSimpleCallback<File>() {

                        override fun onError(code: Int, error: String?) {
                            callback.onError(code, "Download subpackage failed, \r\n$error")
                        }

                        // The archive is found again by its path rather than taken from result,
                        // and a package that is already unzipped skips unzipping.
                        override fun onSuccess(result: File) {
                            // 通知下载结束
                            callback.onProgress(102, packageName)

                            val rin = getPackageArchiveFile(p)

                            if (rin.exists()) {
                                // 检查解压结果是否存在
                                if (isPackageAvailable(p.name ?: "")) {
                                    callback.onSuccess(p)

                                } else {
                                    // 分包需要解压
                                    unzipPackage(p, rin, callback)
                                }

                            } else {
                                callback.onError(-1, "Download subpackage failed, \r\nSubpackage file does not exist")
                            }
                        }
                    }
            )
        } else {// 分包已存在

            // 检查解压结果是否存在
            if (isPackageAvailable(p.name ?: "")) {
                callback.onSuccess(p)
            } else {
                // 分包需要解压
                unzipPackage(p, packageFile, callback)
            }
        }
    }

    /**
     * Loads every listed package from assets, and the shared IntRef counts finished ones. Failures
     * are logged and counted too, so onResult only ever receives true. An empty list never makes
     * the count advance, so onResult is not called.
     */
    fun ensureLocalPackages(packages: List<Package>, onResult: (Boolean) -> Unit) {
        val total = packages.size
        val result = Ref.IntRef()
        result.element = 0
        val countdown = CountdownCallback(result, total, onResult)
        for (p in packages) {
            loadPackageFromAssets(p, object : FinCallback<Package> {
                override fun onSuccess(t: Package?) {
                    FinAppTrace.d(TAG, "getLocalAssetsPackage onSuccess $t")
                    countdown()
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.e(TAG, "getLocalAssetsPackage onError $code, $error")
                    countdown()
                }

                override fun onProgress(status: Int, info: String?) {
                    FinAppTrace.d(TAG, "getLocalAssetsPackage onProgress $status, $info")
                }
            })
        }
    }

    /**
     * A package that is already unzipped succeeds at once. Otherwise the asset named after the
     * package, such as sub1.zip for sub1, is copied to the archive path if that file is absent,
     * and then unzipped. A copy failure reports -1 with the exception message.
     */
    private fun loadPackageFromAssets(p: Package, callback: FinCallback<Package>) {
        if (isPackageAvailable(p.name ?: "")) {
            callback.onSuccess(p)
            return
        }

        val packageFile = getPackageArchiveFile(p)
        if (!packageFile.exists()) {
            try {
                val assetName = "${p.name}.zip"
                val inputStream = activity.assets.open(assetName)
                FileUtils.copyStream(inputStream, packageFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onError(-1, e.localizedMessage)
                return
            }
        }

        unzipPackage(p, packageFile, callback)
    }

    /**
     * Sends progress 1 and then unzips into packageStorageDir; PackageForwardCallback turns the
     * untyped success into onSuccess(p). The hint pairs __subPackageConfig.json with the name from
     * getSubPackageConfigJsonFileName.
     */
    private fun unzipPackage(
        p: Package,
        packageFile: File,
        callback: FinCallback<Package>
    ) {
        callback.onProgress(1, "unzipPackageArchiveFile start")
        unzipPackageArchive(
            p,
            packageFile,
            packageStorageDir,
            mapOf("__subPackageConfig.json" to p.getSubPackageConfigJsonFileName()),
            PackageForwardCallback(callback, p)
        )
    }

    /**
     * Sends progress 103 before unzipping. The archive file name labels log lines, while the
     * package label goes to progress 104. The third ZipUtils argument is a hash of a fixed prefix
     * plus the app id.
     */
    private fun unzipPackageArchive(
        p: Package,
        pkgFile: File,
        finalPkgFile: File,
        hints: Map<String, String>,
        callback: FinCallback<Any?>
    ) {
        val packageName = ifEmpty(p.name, p.root ?: "")
        callback.onProgress(103, packageName)
        val pkg = pkgFile.name
        ZipUtils.unzip(pkgFile.absolutePath, finalPkgFile.absolutePath,
            HashUtils.hash("miniprogram${appInfo.appId}"),
            hints, UnzipCallback(pkg, callback, packageName))
    }

    /**
     * Returns early in offline mode, without split packages, without a preload rule for the path,
     * or when none of the rule's names match a package. Otherwise it announces the list, checks
     * the network rule, and fetches each package.
     */
    fun preDownloadSubpackages(path: String?) {
        FinAppTrace.d(TAG, "checkPreDownloadSubpackages $path")

        if (AppletManager.isOfflinePackageMode()) {
            return
        }

        if (!hasPackages()) {
            return
        }

        val preloadRuleItem = appConfig.getPreloadRuleItem(path)

        FinAppTrace.d(TAG, "checkPreDownloadSubpackages preloadRuleItem : $preloadRuleItem")

        if (preloadRuleItem == null) {
            return
        }

        val packages = preloadRuleItem.packages

        if (packages.isNullOrEmpty()) {
            return
        }

        val preDownloadPackages = ArrayList<Package>()

        // A rule entry may give a package name or a root; entries that match no package are
        // dropped without notice.
        packages.forEach {
            val p = findPackageByName(it)
            if (p != null) {
                preDownloadPackages.add(p)
            }
        }

        FinAppTrace.d(TAG, "checkPreDownloadSubpackages preDownloadPackages : $preDownloadPackages")

        val packageCount = preDownloadPackages.size

        if (packageCount < 1) {
            return
        }

        // 提示预下载开始，包括具体分包列表
        val notifier = PreloadMessageNotifier(this)
        // The start message is the package names joined by commas, such as sub1, sub2.
        val preloadStartMsg = preDownloadPackages.joinToString(transform = PackageNameMapper)
        notifier.postMessage(preloadStartMsg)
        Unit.toString()

        // 检查是否需要WiFi网络
        if (preloadRuleItem.network == "wifi" && !NetworkUtils.isWifi(activity)) {
            // A wifi-only rule on another network posts a failure message and fetches nothing.
            FinAppTrace.d(TAG, "checkPreDownloadSubpackages current network is not WiFi")
            // 提示WiFi网络不匹配
            notifier.postMessage("fail: network type does not match, '${NetworkUtils.getNetworkType(activity)}' !== 'wifi'")
            return
        }

        val successPkgs = ArrayList<String>()
        val failPkgs = ArrayList<String>()
        // All fetch callbacks share the aggregator, which posts one summary once packageCount
        // results have arrived.
        val aggregator = PreloadResultAggregator(successPkgs, failPkgs, packageCount, notifier)

        preDownloadPackages.forEach {
            // Uses the same label as PackageNameMapper, so names in the summary match the start
            // message.
            val packageName = it.name ?: it.root ?: ""
            fetchPackage(it, PreDownloadCallback(packageName, this, aggregator))
        }
    }

    /**
     * Computed on each access from the store name, framework version and app id. Archives are
     * unzipped here, while the archives themselves sit under getMiniAppRootDir.
     */
    val packageStorageDir: File
        get() {
            return StorageUtil.getMiniAppSourceDir(activity, appInfo.finStoreConfig.storeName,
                    appInfo.frameworkVersion, appInfo.appId)
        }

    /**
     * Offline mode: a package that is already unzipped succeeds at once, an existing archive is
     * unzipped, and otherwise the configured offline factory supplies the file. Without a factory
     * class name, the request fails with code 0.
     */
    private fun ensurePackage(p: Package, callback: FinCallback<Package>) {
        val name = p.name
        if (isPackageAvailable(name ?: "")) {
            callback.onSuccess(p)
            return
        }

        val packageFile = getPackageArchiveFile(p)

        if (!packageFile.exists()) {
            val factoryClassName =
                    AppletManager.getConfig().offlinePackageFactoryClass
            if (!factoryClassName.isNullOrEmpty()) {
                // Reports code 0 with the given error or a default message, then asks the factory,
                // if there is one, to drop its handle for this package.
                fun onError(f: AbsOfflinePackageFactory?, error: String?) {
                    val err = error ?: activity.getString(R.string.fin_applet_get_package_failed)
                    callback.onError(0, err)
                    f?.removePackageHandle(p, err, callback)
                }
                val factory = AbsOfflinePackageFactory.get(factoryClassName)
                if (factory == null) {
                    onError(null, activity.getString(R.string.fin_applet_get_package_failed))
                    return
                }

                // When the package is already being handled, this request only records its
                // callback, so no second fetch starts here.
                if (factory.isPackageHandling(p)) {
                    factory.recordPackageHandle(p, callback)
                    return
                }

                factory.recordPackageHandle(p, callback)
                factory.getPackageFile(activity, appInfo, p, object : FinCallback<File> {
                    override fun onSuccess(t: File?) {
                        if (t == null) {
                            onError(factory, null)
                            return
                        }

                        // A null file, or a verification result that is not true, is reported
                        // through onError.
                        val verifyResult = factory.verifyPackageFile(p, t)
                        if (isNotTrue(verifyResult)) {
                            onError(factory, null)
                            return
                        }

                        // Overwrites any archive at the target path and unzips from it; the handle
                        // is removed with a null error right after unzipping begins.
                        t.copyTo(packageFile, true)

                        unzipPackage(p, packageFile, callback)
                        factory.removePackageHandle(p, null, callback)
                    }

                    override fun onError(code: Int, error: String?) {
                        onError(factory, error)
                    }

                    override fun onProgress(status: Int, info: String?) {

                    }
                })

            } else {
                callback.onError(0, activity.getString(R.string.fin_applet_get_package_failed))
            }
            return
        }
        unzipPackage(p, packageFile, callback)
    }

    /**
     * Archives sit in the mini app root dir under filename, or under the package name plus .zip
     * when filename is blank; for example, a package sub1 with no filename maps to sub1.zip.
     */
    private fun getPackageArchiveFile(p: Package): File {
        val editorPackageFile = StorageUtil.getMiniAppRootDir(activity, appInfo)
        var fileName = p.filename
        if (fileName.isNullOrBlank()) {
            fileName = "${p.name}.zip"
        }
        return File(editorPackageFile, fileName)
    }

    /**
     * Maps progress codes 101 to 104 to host event names that carry the package label; other
     * codes, such as the 1 sent by unzipPackage, raise no event.
     */
    private fun sendSubPackageEvent(status: Int, info: String?) {
        fun send(eventName: String, packageName: String) {
            finAppletContainer.appletHost.onFinAppletEvent(eventName, packageName, removed = true)
        }
        when (status) {
            101 -> send("download_sub_package_start", info ?: "")
            102 -> send("download_sub_package_done", info ?: "")
            103 -> send("unzip_sub_package_start", info ?: "")
            104 -> send("unzip_sub_package_done", info ?: "")
        }
    }

}
