/*
 * Builds, as JSON, the device and layout description that the applet runtime asks for. The
 * constructor caches fixed values: brand, model, OS version, app version, density, and the status
 * bar height converted from pixels to density-independent units. getSystemInfo reports one set of
 * dimensions for the current orientation. getSystemInfoSync instead reports "horizontal" and
 * "vertical" blocks, made by swapping the measured screen width and height according to the
 * current orientation. Window height comes from the current page WebView when one exists and
 * otherwise equals the screen height. Both public builders return null on a JSONException.
 */
package com.syvonix.lib.applet.api.system;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebView;

import com.syvonix.lib.applet.bridge.AppPage;
import com.syvonix.lib.applet.bridge.PageView;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.AppletManager;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.DeviceInfo;
import com.syvonix.lib.applet.modules.debug.AppletDebugChecker;
import com.syvonix.lib.applet.ui.util.ContextKt;
import com.syvonix.lib.applet.ui.util.DeviceMetricsUtil;
import com.syvonix.lib.applet.utils.AppVersionUtils;
import com.syvonix.lib.applet.utils.ThemeUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo {

    /**
     * Stored in dp, rounded up. For example, 75 px at density 3.0 gives 25, and 76 px gives
     * ceil(25.33) = 26.
     */
    private final int statusBarHeight;
    private final String brand;
    private final String model;
    private final String systemVersion;
    private final String platform;

    /**
     * The display density, used as the divisor for every pixel-to-dp conversion in this class.
     */
    private final float pixelRatio;
    private final Resources resources;
    private final String appVersion;
    private final String runtimeSdkVersion;
    private final FinAppHomeActivity activity;
    /**
     * Refreshed from AppletManager at the start of each public builder call.
     */
    private String sdkVersion;

    public SystemInfo(FinAppHomeActivity activity) {
        this.activity = activity;
        this.resources = activity.getResources();
        this.pixelRatio = resources.getDisplayMetrics().density;
        this.statusBarHeight = (int) Math.ceil(ContextKt.getStatusBarHeight(activity) / pixelRatio);
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.systemVersion = CommonKt.getAndroidSystemVersion();
        this.platform = "android";
        this.appVersion = AppVersionUtils.getAppVersionName(activity);
        this.runtimeSdkVersion = "2.38.3";
    }

    /**
     * With no current page, the container height is returned as if the bar were shown; a page that
     * hides its navigation bar gives 0. The container value is passed on with no density
     * conversion here.
     */
    private int getNavBarHeight() {
        AppPage currentPage = activity.getCurrentPage();
        if (currentPage == null) {
            return activity.finAppletContainer.getNavigationBarHeight();
        }

        if (!currentPage.isNavigationBarVisible()) {
            //导航栏不显示时高度返回0
            return 0;
        }
        return activity.finAppletContainer.getNavigationBarHeight();
    }

    //横屏布局下的尺寸信息
    private JSONObject getHorizontalInfo(int screenOrientation) {
        final int screenHeightPx, windowWidth;
        // In landscape, the measured height is used as the short side; in portrait, width and
        // height are swapped. For example, portrait at 1080x2340 px and density 3.0 gives
        // screenHeight ceil(1080/3) = 360 and windowWidth 780.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeightPx = DeviceMetricsUtil.getFloatAppScreenHeight(activity);
            windowWidth = (int) Math.ceil(DeviceMetricsUtil.getFloatAppScreenWidth(activity) / pixelRatio);
        } else {
            screenHeightPx = DeviceMetricsUtil.getFloatAppScreenWidth(activity);
            windowWidth = (int) Math.ceil(DeviceMetricsUtil.getFloatAppScreenHeight(activity) / pixelRatio);
        }

        final int screenHeight = (int) Math.ceil(screenHeightPx / pixelRatio);
        // windowHeight comes from the WebView as it is currently laid out, whichever orientation
        // is showing, and only falls back to this block's screenHeight when there is no WebView.
        final int windowHeight = getWindowHeight(screenHeight);
        // The safe area starts below the cached status bar height. For example, with screenHeight
        // 780 and statusBarHeight 25, height is 755.
        JSONObject safeArea = new JSONObject();
        try {
            safeArea.put("left", 0);
            safeArea.put("right", windowWidth);
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", windowWidth);
            safeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();

        JSONObject result = new JSONObject();
        try {
            result.put("windowHeight", windowHeight);
            result.put("windowWidth", windowWidth);
            result.put("safeArea", safeArea);
            result.put("screenHeight", screenHeight);
            // screenWidth is reported with the same value as windowWidth.
            result.put("screenWidth", windowWidth);
            result.put("tabBarHeight", getTabBarInfo());
            result.put("statusBarHeight", statusBarHeight);
            result.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    //竖屏布局下的尺寸信息
    private JSONObject getVerticalInfo(int screenOrientation) {
        // This mirrors getHorizontalInfo with the swap reversed: portrait measurements are used as
        // they are, and landscape ones are swapped.
        final int screenHeightPx, windowWidth;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeightPx = DeviceMetricsUtil.getFloatAppScreenWidth(activity);
            windowWidth = (int) Math.ceil(DeviceMetricsUtil.getFloatAppScreenHeight(activity) / pixelRatio);
        } else {
            screenHeightPx = DeviceMetricsUtil.getFloatAppScreenHeight(activity);
            windowWidth = (int) Math.ceil(DeviceMetricsUtil.getFloatAppScreenWidth(activity) / pixelRatio);
        }

        final int screenHeight = (int) Math.ceil(screenHeightPx / pixelRatio);
        final int windowHeight = getWindowHeight(screenHeight);
        JSONObject safeArea = new JSONObject();
        try {
            safeArea.put("left", 0);
            safeArea.put("right", windowWidth);
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", windowWidth);
            safeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();

        JSONObject result = new JSONObject();
        try {
            result.put("windowHeight", windowHeight);
            result.put("windowWidth", windowWidth);
            result.put("safeArea", safeArea);
            result.put("screenHeight", screenHeight);
            result.put("screenWidth", windowWidth);
            result.put("tabBarHeight", getTabBarInfo());
            result.put("statusBarHeight", statusBarHeight);
            result.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The same container tab bar object is placed in both the horizontal and the vertical block.
     */
    private JSONObject getTabBarInfo() {
        return activity.finAppletContainer.getTabBarInfo();
    }

    /**
     * 获取设备、系统的信息数据
     *
     * @return 系统信息数据
     */
    public JSONObject getSystemInfo() {
        try {
            sdkVersion = AppletManager.Companion.getSdkVersion();
            Configuration configuration = resources.getConfiguration();
            Locale locale;
            // Below API 24 the deprecated configuration.locale is read; from API 24 on, the first
            // entry of the LocaleList is used, falling back to configuration.locale when the list
            // is empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = configuration.locale;
            } else {
                if (!configuration.getLocales().isEmpty()) {
                    locale = configuration.getLocales().get(0);
                } else {
                    locale = configuration.locale;
                }
            }
            // Only the language code is kept, for example "en" for en-US; "zh-CN" is used only
            // when no locale is found.
            String language = locale == null ? "zh-CN" : locale.getLanguage();
            float fontScale = configuration.fontScale;
            // The font scale is mapped onto a base of 16 and rounded up: 1.0 gives 16, and 1.15
            // gives ceil(18.4) = 19.
            int fontSizeSetting = (int) Math.ceil(fontScale * 16);
            final int screenOrientation = ContextKt.getScreenOrientation(activity);
            // This local value shadows the field. It is 0 in landscape or when the page hides its
            // navigation bar, and it only feeds the safe area; the "statusBarHeight" key later
            // takes the field.
            final int statusBarHeight = getStatusBarHeight(screenOrientation);
            final int bottomHeight = getTabBarHeight();
            final int navBarHeight = getNavBarHeight();
            // getScreenSize ignores the orientation argument, so all four values reflect the
            // screen as it is currently measured.
            JSONObject screenSize = getScreenSize(screenOrientation);
            final int screenWidth = screenSize.optInt("screenWidth");
            final int screenHeight = screenSize.optInt("screenHeight");
            final int windowWidth = screenSize.optInt("windowWidth");
            final int windowHeight = screenSize.optInt("windowHeight");

            JSONObject safeArea = new JSONObject();
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            // For example, in landscape the top is 0 and the safe area height equals the full
            // screenHeight.
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBarHeight);

            JSONObject resultData = new JSONObject();
            resultData.put("bundleId", activity.getPackageName());
            resultData.put("deviceId", new DeviceInfo(activity).getDeviceId());
            resultData.put("brand", brand);
            resultData.put("model", model);
            resultData.put("pixelRatio", pixelRatio);
            resultData.put("language", language);
            // App version appears under both "version" and "appVersion"; getSystemInfoSync writes
            // only "version".
            resultData.put("version", appVersion);
            resultData.put("appVersion", appVersion);
            resultData.put("system", systemVersion);
            resultData.put("platform", platform);
            resultData.put("fontSizeSetting", fontSizeSetting);
            resultData.put("SDKVersion", sdkVersion);
            resultData.put("runtimeSDKVersion", runtimeSdkVersion);
            resultData.put("inFinChat", true);

            //屏幕尺寸
            resultData.put("windowHeight", windowHeight);
            resultData.put("windowWidth", windowWidth);
            resultData.put("safeArea", safeArea);
            resultData.put("screenHeight", screenHeight);
            resultData.put("screenWidth", screenWidth);
            resultData.put("tabBarHeight", bottomHeight);
            // This is the constructor value, so it stays non-zero even in landscape, where the
            // safe area top is 0.
            resultData.put("statusBarHeight", this.statusBarHeight);
            resultData.put("navBarHeight", navBarHeight);

            //主题
            if (activity.getMAppConfig().getDarkMode())
                resultData.put("theme", ThemeUtils.getThemeMode(activity));

            // The theme key before this line is added only when the applet config's dark mode flag
            // is true. Any orientation other than landscape is reported as "portrait".
            resultData.put("deviceOrientation", getDeviceOrientation(screenOrientation));

            //enableDebug
            resultData.put("enableDebug",
                    AppletDebugChecker.isAppletDebug(activity,
                            AppletManager.Companion.getConfig(),
                            AppletManager.AppConfigManager.getAppId()));

            FinAppTrace.d("SystemInfoHandler", "getSystemInfo:" + resultData);
            return resultData;
        } catch (JSONException e) {
            FinAppTrace.e("SystemInfoHandler", "systemInfo assemble result exception!");
            // Callers receive null rather than a partial object when any put fails.
            return null;
        }
    }

    /**
     * Shares the common fields of getSystemInfo but has no "appVersion" key, and puts the
     * dimensions into "horizontal" and "vertical" blocks instead of top-level window, screen, safe
     * area and bar keys.
     */
    public JSONObject getSystemInfoSync() {
        try {
            sdkVersion = AppletManager.Companion.getSdkVersion();
            Configuration configuration = resources.getConfiguration();
            Locale locale;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = configuration.locale;
            } else {
                if (!configuration.getLocales().isEmpty()) {
                    locale = configuration.getLocales().get(0);
                } else {
                    locale = configuration.locale;
                }
            }
            String language = locale == null ? "zh-CN" : locale.getLanguage();
            float fontScale = configuration.fontScale;
            int fontSizeSetting = (int) Math.ceil(fontScale * 16);
            final int screenOrientation = ContextKt.getScreenOrientation(activity);
            JSONObject resultData = new JSONObject();
            resultData.put("bundleId", activity.getPackageName());
            resultData.put("deviceId", new DeviceInfo(activity).getDeviceId());
            resultData.put("brand", brand);
            resultData.put("model", model);
            resultData.put("pixelRatio", pixelRatio);
            resultData.put("language", language);
            resultData.put("version", appVersion);
            resultData.put("system", systemVersion);
            resultData.put("platform", platform);
            resultData.put("fontSizeSetting", fontSizeSetting);
            resultData.put("SDKVersion", sdkVersion);
            resultData.put("runtimeSDKVersion", runtimeSdkVersion);
            resultData.put("inFinChat", true);

            //屏幕尺寸
            resultData.put("horizontal", getHorizontalInfo(screenOrientation));
            // Both blocks are derived from the one current orientation value, each swapping the
            // measured sides as needed, so the answer covers both layouts at once.
            resultData.put("vertical", getVerticalInfo(screenOrientation));

            //主题
            if (activity.getMAppConfig().getDarkMode())
                resultData.put("theme", ThemeUtils.getThemeMode(activity));

            resultData.put("deviceOrientation", getDeviceOrientation(screenOrientation));

            //enableDebug
            resultData.put("enableDebug",
                    AppletDebugChecker.isAppletDebug(activity,
                            AppletManager.Companion.getConfig(),
                            AppletManager.AppConfigManager.getAppId()));

            FinAppTrace.d("SystemInfoHandler", "getSystemInfoSync:" + resultData);
            return resultData;
        } catch (JSONException e) {
            FinAppTrace.e("SystemInfoHandler", "systemInfo assemble result exception!");
            return null;
        }
    }

    /**
     * The argument, which every caller here passes a screen height in dp, is returned as the
     * fallback when there is no page, page core or WebView.
     */
    private int getWindowHeight(int screenWidth) {
        int windowHeight = screenWidth;
        final AppPage currentPage = activity.getCurrentPage();
        if (currentPage != null) {
            final PageView currentPageCore = currentPage.getCurrentPageCore();
            if (currentPageCore != null) {
                final WebView webView = currentPageCore.pageWebView;
                if (webView != null) {
                    // The WebView height is converted to dp and rounded up; for example, 2100 px
                    // at density 3.0 gives 700.
                    windowHeight = (int) Math.ceil(webView.getHeight() / pixelRatio);
                }
            }
        }
        return windowHeight;
    }

    /**
     * The page tab bar height is converted to dp and rounded up; for example, 150 px at 2.75 gives
     * ceil(54.5) = 55, and 0 when there is no page.
     */
    private int getTabBarHeight() {
        int pageTabBarHeight = getPageTabBarHeight();
        return (int) Math.ceil(pageTabBarHeight / pixelRatio);
    }

    private int getPageTabBarHeight() {
        AppPage currentPage = activity.getCurrentPage();
        if (currentPage == null) {
            return 0;
        }
        return currentPage.getTabBarHeight();
    }

    /**
     * Returns 0 in landscape or when the current page hides its navigation bar, and otherwise the
     * cached dp value, including when there is no page.
     */
    private int getStatusBarHeight(int screenOrientation) {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }

        AppPage currentPage = activity.getCurrentPage();
        if (currentPage == null) {
            return statusBarHeight;
        }

        if (!currentPage.isNavigationBarVisible()) {
            //导航栏不显示时高度返回0
            return 0;
        }
        return statusBarHeight;
    }

    /**
     * The orientation argument is not used. windowWidth repeats screenWidth, windowHeight comes
     * from getWindowHeight, and null is returned if building the JSON fails.
     */
    public JSONObject getScreenSize(int orientation) {
        final int screenHeightPx = DeviceMetricsUtil.getFloatAppScreenHeight(activity);
        final int screenWidth = (int) Math.ceil(DeviceMetricsUtil.getFloatAppScreenWidth(activity) / pixelRatio);
        final int screenHeight = (int) Math.ceil(screenHeightPx / pixelRatio);
        final int contentHeight = getWindowHeight(screenHeight);

        try {
            return new JSONObject()
                    .put("screenWidth", screenWidth)
                    .put("screenHeight", screenHeight)
                    .put("windowWidth", screenWidth)
                    .put("windowHeight", contentHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getDeviceOrientation(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }
}
