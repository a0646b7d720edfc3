package com.syvonix.lib.applet.config

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.utils.ThemeUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * The running applet's configuration. [appletPath] is the applet's folder (with `source/`,
 * `temp/`, `store/` and `usr/`), [frameworkPath] the unzipped framework.
 *
 * The page config comes from the JSON the framework's service publishes with serviceStart /
 * serviceReady, in the mini-program form:
 * `{entryPagePath, pages: [..], global: {window: {..}}, page: {<path>: {window: {..}}},
 * tabBar: {position, custom, list: [{pagePath, text, ..}]}, preloadRule: {<path>: {network,
 * packages}}, darkmode}`. Paths are given without ".html"; the pages are loaded as "<path>.html".
 * A page's window keys override the global ones.
 */
class AppConfig(
    val appId: String,
    val appletPath: String,
    val frameworkPath: String,
    val finAppConfig: FinAppConfig
) {

    private var config = JSONObject()

    var showBackToHomePage = false

    /**
     * The start page, "<entryPagePath>.html", else the first page.
     */
    val rootPath: String
        get() {
            val entry = config.optString("entryPagePath").ifEmpty { pages.firstOrNull().orEmpty() }
            return if (entry.isEmpty()) "" else "${normalizePath(entry)}.html"
        }

    val darkMode: Boolean
        get() = config.optBoolean("darkmode")

    val enableWatermark: Boolean
        get() = config.optBoolean("enableWatermark")

    val watermarkExtra: String?
        get() = config.optString("watermarkExtra").ifEmpty { null }

    val enableScreenShot: Boolean
        get() = config.optBoolean("enableScreenShot", true)

    private val pages: List<String>
        get() = config.optJSONArray("pages").toStringList()

    private val tabBar: JSONObject?
        get() = config.optJSONObject("tabBar")

    fun initConfig(activity: Activity, launchParams: String?) {
        try {
            config = JSONObject(launchParams ?: "{}")
        } catch (e: JSONException) {
            FinAppTrace.e(TAG, "initConfig ${e.message}")
        }
    }

    fun isRootPath(path: String?): Boolean {
        return normalizePath(path).isNotEmpty() && normalizePath(path) == normalizePath(rootPath)
    }

    fun isTabPage(path: String?): Boolean {
        return getTabItemList().any { normalizePath(it.pagePath) == normalizePath(path) }
    }

    fun isTopTabBar(): Boolean = tabBar?.optString("position") == "top"

    fun isCustomTabBar(): Boolean = tabBar?.optBoolean("custom") == true

    fun getTabItemList(): List<TabItemInfo> {
        val list = tabBar?.optJSONArray("list") ?: return emptyList()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            TabItemInfo().apply {
                pagePath = "${normalizePath(it.optString("pagePath"))}.html"
                text = it.optString("text")
                iconPath = it.optString("iconPath")
                selectedIconPath = it.optString("selectedIconPath")
            }
        }
    }

    /**
     * The tab bar's "color", "selectedColor", "backgroundColor" or "borderStyle"; null when not given.
     */
    fun getTabBarStyle(key: String): String? = tabBar?.optString(key)?.ifEmpty { null }

    fun getNavigationStyle(path: String?): String = getWindowString(path, "navigationStyle") ?: "default"

    fun getNavigationBarBackgroundColor(context: Context, path: String?): String {
        return getWindowString(path, "navigationBarBackgroundColor") ?: if (isDarkTheme(context)) "#000000" else "#ffffff"
    }

    /**
     * "black" or "white".
     */
    fun getNavigationBarTextStyle(context: Context, path: String?): String {
        return getWindowString(path, "navigationBarTextStyle") ?: if (isDarkTheme(context)) "white" else "black"
    }

    fun getNavigationBarTitleText(path: String?): String = getWindowString(path, "navigationBarTitleText").orEmpty()

    fun isNavigationBarTitleFixed(path: String?): Boolean = getWindowBoolean(path, "navigationBarTitleFixed")

    fun isHideNavigationBarMoreButton(path: String?): Boolean = getWindowBoolean(path, "hideNavigationBarMoreButton")

    fun isHideNavigationBarCloseButton(path: String?): Boolean = getWindowBoolean(path, "hideNavigationBarCloseButton")

    fun isDisableNavigationBack(path: String?): Boolean = getWindowBoolean(path, "disableNavigationBack")

    fun isEnablePullDownRefresh(path: String?): Boolean = getWindowBoolean(path, "enablePullDownRefresh")

    fun getBackgroundColor(context: Context, path: String?): String {
        return getWindowString(path, "backgroundColor") ?: if (isDarkTheme(context)) "#000000" else "#ffffff"
    }

    /**
     * "dark" or "light".
     */
    fun getBackgroundTextStyle(context: Context, path: String?): String {
        return getWindowString(path, "backgroundTextStyle") ?: if (isDarkTheme(context)) "light" else "dark"
    }

    /**
     * "portrait", "landscape" or "auto".
     */
    fun getPageOrientation(path: String?): String = getWindowString(path, "pageOrientation") ?: "portrait"

    fun getPreloadRuleItem(path: String?): PreloadRuleItem? {
        val rule = config.optJSONObject("preloadRule")?.optJSONObject(normalizePath(path)) ?: return null
        return PreloadRuleItem(rule.optString("network", "wifi"), rule.optJSONArray("packages").toStringList())
    }

    /**
     * A plugin page URL, "plugin://<name>/<page>", as the page's path in the applet:
     * "__plugin__/<provider>/<page>", with the provider the config gives the plugin of that name
     * (`plugins: {<name>: {provider, version}}`). Other URLs, and plugins the config doesn't name,
     * are used as given.
     */
    fun replacePluginUrl(url: String?): String {
        val value = url.orEmpty()
        val plugin = value.removePrefix("plugin://").takeIf { it != value } ?: return value
        val provider = config.optJSONObject("plugins")?.optJSONObject(plugin.substringBefore("/"))?.optString("provider")
        return if (provider.isNullOrEmpty()) value else "__plugin__/$provider/${plugin.substringAfter("/")}"
    }

    /**
     * The unzipped applet, with a trailing separator so a relative path can be appended.
     */
    fun getMiniAppSourcePath(context: Context): String = File(appletPath, "source").absolutePath + File.separator

    fun getMiniAppResourcePath(context: Context, path: String): String = getMiniAppSourcePath(context) + path.removePrefix("/")

    fun getMiniAppSourcePendingFile(context: Context, path: String): File = File(getMiniAppSourcePath(context), path.removePrefix("/"))

    fun getMiniAppStorePath(context: Context): String = File(appletPath, "store").apply { mkdirs() }.absolutePath

    fun getMiniAppUserDataPath(context: Context): String = File(appletPath, "usr").apply { mkdirs() }.absolutePath

    /**
     * The temporary files of the current user.
     */
    fun getMiniAppTempPathWithUserId(context: Context): String {
        return File(File(appletPath, "temp"), finAppConfig.userId.orEmpty()).apply { mkdirs() }.absolutePath
    }

    fun getMiniAppTempPendingFile(context: Context, fileName: String): File = File(getMiniAppTempPathWithUserId(context), fileName)

    /**
     * "finfile://usr/<path>" in the user's data folder.
     */
    fun getUserDataFileAbsolutePath(context: Context, url: String): String {
        return File(getMiniAppUserDataPath(context), url.removePrefix(FIN_FILE_PREFIX).removePrefix("usr").removePrefix("/")).absolutePath
    }

    /**
     * "finfile://tmp_<name>" and "finfile://temp/<path>" are temporary files, "finfile://store_<name>"
     * and "finfile://store/<path>" saved files, "finfile://usr/<path>" user data.
     */
    fun getFinFileAbsolutePath(context: Context, url: String): String {
        val name = url.removePrefix(FIN_FILE_PREFIX)
        return when {
            name.startsWith("usr/") -> getUserDataFileAbsolutePath(context, url)
            name.startsWith("store/") -> File(getMiniAppStorePath(context), name.removePrefix("store/")).absolutePath
            name.startsWith("store_") -> File(getMiniAppStorePath(context), name).absolutePath
            name.startsWith("temp/") -> File(getMiniAppTempPathWithUserId(context), name.removePrefix("temp/")).absolutePath
            else -> File(getMiniAppTempPathWithUserId(context), name).absolutePath
        }
    }

    /**
     * A finfile:// URL or a path inside the applet, as an absolute path.
     */
    fun getLocalFileAbsolutePath(context: Context, url: String): String {
        return when {
            url.startsWith(FIN_FILE_PREFIX) -> getFinFileAbsolutePath(context, url)
            url.startsWith("file://") -> url.removePrefix("file://")
            else -> getMiniAppResourcePath(context, url)
        }
    }

    fun getLocalFile(context: Context, url: String?): File = File(getLocalFileAbsolutePath(context, checkNotNull(url)))

    /**
     * Whether the file is in the host app's private data but outside this applet's folder, so the
     * applet may neither read nor send it.
     */
    fun isHostPrivateFile(context: Context, file: File): Boolean {
        val path = file.canonicalPath
        fun isIn(dir: String) = File(dir).canonicalPath.let { path == it || path.startsWith(it + File.separator) }
        return isIn(context.applicationInfo.dataDir) && !isIn(appletPath)
    }

    private fun isDarkTheme(context: Context): Boolean = darkMode && ThemeUtils.getThemeMode(context) == "dark"

    private fun getWindowString(path: String?, key: String): String? {
        return getWindowValue(path, key)?.toString()?.ifEmpty { null }
    }

    private fun getWindowBoolean(path: String?, key: String): Boolean = getWindowValue(path, key) == true

    private fun getWindowValue(path: String?, key: String): Any? {
        val pageWindow = config.optJSONObject("page")?.optJSONObject(normalizePath(path))?.optJSONObject("window")
        if (pageWindow?.has(key) == true) {
            return pageWindow.opt(key)
        }
        return config.optJSONObject("global")?.optJSONObject("window")?.opt(key)
    }

    private fun JSONArray?.toStringList(): List<String> {
        this ?: return emptyList()
        return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
    }

    /**
     * A preload rule of the app config: the packages to fetch once the page is open, on "wifi"
     * only or on "all" networks.
     */
    class PreloadRuleItem(val network: String, val packages: List<String>)

    companion object {
        private const val TAG = "AppConfig"

        private const val FIN_FILE_PREFIX = "finfile://"

        /**
         * "/pages/a.html?x=1" -> "pages/a".
         */
        private fun normalizePath(path: String?): String {
            return path.orEmpty().substringBefore("?").removePrefix("/").removeSuffix(".html")
        }
    }
}
