package com.syvonix.lib.applet.main

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.domain.DomainChecker
import com.syvonix.lib.applet.pkgmanager.PackageManager
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import java.io.File

/**
 * The running applet, as seen from the applet process.
 */
class AppletManager {

    companion object {

        /**
         * Throws when no FinAppHomeActivity is set; AppConfigManager.getAppId is the null-tolerant
         * path.
         */
        private val container: AppletContainer
            get() = (FinAppProcessClient.getAppletProcessActivity() as FinAppHomeActivity).finAppletContainer

        fun getConfig(): FinAppConfig = container.getFinAppConfig()

        /**
         * The framework version the applet runs on.
         */
        fun getSdkVersion(): String? = finAppInfo.frameworkVersion

        val finAppInfo: FinAppInfo
            get() = container.finAppInfo

        /**
         * Non-null type over a Java getter: before prepare this throws instead of giving null.
         */
        val packageManager: PackageManager
            get() = container.packageManager

        /**
         * Null until setupPageManager runs.
         */
        val pageManager: PageManager?
            get() = container.pageManager

        /**
         * The container's getter makes a pool when none is held, so this is never null.
         */
        val webViewPool: WebViewPool
            get() = container.webViewPool

        /**
         * Tab pages are loaded before they are shown only when their packages come lazily.
         */
        fun isPreloadEnabled(): Boolean = packageManager.isPackageLazyLoad()

        /**
         * An applet from the host's assets takes its packages from there.
         */
        fun isAssetsPackageMode(): Boolean = AppConfigManager.isFromAssets(finAppInfo)

        /**
         * A local applet's packages come from the host's offline package factory.
         */
        fun isOfflinePackageMode(): Boolean = AppConfigManager.isLocalApplet(finAppInfo)

        /**
         * The running applet's domain checker, which keeps the URLs it checked.
         */
        fun domainChecker(): DomainChecker = AppConfigManager.getDomainChecker()
    }

    /**
     * The state of the current launch: start params, timings, and what kind of applet runs.
     */
    object AppConfigManager {

        private var appContext: Context? = null

        private var startParams: FinAppInfo.StartParams? = null

        private var foregroundTime = 0L

        private var coldStartRecorded = false

        private var launchStartTime = 0L

        private var syncedTime = 0L

        private var successTime = 0L

        /**
         * Starts the records of a cold launch.
         */
        fun init(context: Context) {
            // Kept as the application context, which outlives the activity.
            appContext = context.applicationContext
            // Stays false until onLaunchSuccess.
            coldStartRecorded = false
            launchStartTime = System.currentTimeMillis()
        }

        /**
         * A hot launch: the applet is already open, so no cold start is recorded.
         */
        fun resume() {
            // Marked recorded at once, so a hot launch is never counted as a cold one.
            coldStartRecorded = true
            launchStartTime = System.currentTimeMillis()
        }

        /**
         * Null once no applet activity runs, as when a closed applet's load still answers.
         */
        @JvmStatic
        fun getAppId(): String? =
            (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)?.finAppletContainer?.finAppInfo?.appId

        fun getFinAppInfo(): FinAppInfo = AppletManager.finAppInfo

        fun getFinAppConfig(): FinAppConfig = AppletManager.getConfig()

        fun getAppConfig(): AppConfig = container.appConfig

        /**
         * The applet's start as the host asked for it (customScheme).
         */
        fun getAppletConfig(): FinAppInfo = getFinAppInfo()

        /**
         * With no running applet this gives "Applet-".
         */
        fun getLogTag(): String = "Applet-${getAppId().orEmpty()}"

        fun launchMonitor(): LaunchMonitor = LaunchMonitor

        fun getFrameworkManager(): FrameworkMonitor = FrameworkMonitor

        fun getStartParams(): FinAppInfo.StartParams? = startParams

        fun setAppStartParams(params: FinAppInfo.StartParams?) {
            startParams = params
        }

        fun getForegroundTime(): Long = foregroundTime

        fun setForegroundTime(time: Long) {
            foregroundTime = time
        }

        fun isColdStartRecorded(): Boolean = coldStartRecorded

        fun onLaunchSuccess() {
            coldStartRecorded = true
            successTime = System.currentTimeMillis()
        }

        /**
         * How long the launch took: until the applet files were synced and until the first page.
         */
        fun getLaunchDesc(): String {
            // Start 1000, synced 1300, success 1800 gives "synced: 300ms, launched: 800ms"; a time
            // not yet marked in this launch comes out negative.
            return "synced: ${syncedTime - launchStartTime}ms, launched: ${successTime - launchStartTime}ms"
        }

        /**
         * An applet the host started from a local archive.
         */
        fun isLocalApplet(appInfo: FinAppInfo): Boolean = appInfo.md5 == "localApplets"

        /**
         * An applet packed in the host app's assets (`<appId>.zip`).
         */
        fun isFromAssets(appInfo: FinAppInfo): Boolean = appInfo.md5 == "localAssetsApplets"

        /**
         * The domains the running applet may reach, from the store's `appRuntimeDomain`; temporary
         * applets may reach any.
         */
        fun getDomainChecker(): DomainChecker {
            val appInfo = getFinAppInfo()
            // appRuntimeDomain is a JSON string inside the finStoreApp map; a missing one gives a
            // null domain.
            val domainJson = (appInfo.info?.get("finStoreApp") as? Map<*, *>)?.get("appRuntimeDomain") as? String
            // One checker while the applet and its domains stay the same, so it keeps the URLs it checked.
            val key = listOf(appInfo.appId, appInfo.appType, domainJson)
            // Lists compare by their elements, so the same app id, type and domains reuse the
            // checker.
            domainChecker?.takeIf { domainCheckerKey == key }?.let { return it }
            val domain = domainJson?.let { gSon.fromJson(it, AppRuntimeDomain::class.java) }
            // Only the appType "temporary" gets the open checker.
            return DomainChecker(domain, appInfo.appType == "temporary").also {
                domainChecker = it
                domainCheckerKey = key
            }
        }

        /**
         * One cached checker for the whole process; a different key replaces it.
         */
        private var domainChecker: DomainChecker? = null

        private var domainCheckerKey: List<String?>? = null

        private val container: AppletContainer
            get() = (FinAppProcessClient.getAppletProcessActivity() as FinAppHomeActivity).finAppletContainer

        object LaunchMonitor {

            fun markAppletSynced() {
                syncedTime = System.currentTimeMillis()
            }

            /**
             * Once this launch has synced the applet's files, its first page opens as soon as the
             * service starts; otherwise the loading view stays until the service reports ready.
             */
            fun shouldWaitServiceReady(): Boolean = syncedTime < launchStartTime
        }

        /**
         * The running applet's framework: ready once its service script is in place, where the
         * service page the service view writes into the framework folder loads it from.
         */
        object FrameworkMonitor {

            /**
             * Goes through getAppConfig, so it throws while no applet activity runs.
             */
            fun isFrameworkReady(): Boolean = File(getAppConfig().frameworkPath, "script/service.js").exists()
        }
    }
}
