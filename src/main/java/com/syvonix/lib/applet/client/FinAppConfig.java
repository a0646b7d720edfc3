/*
 * Holds the host's SDK settings as fields that only the constructors assign, so a built config
 * offers getters and no setters of its own. The private constructor copies each Builder field one
 * to one; lists and maps pass by reference, so the config and the builder share the same
 * collection objects. The public no-argument constructor leaves every field at its declared
 * default, LOLLIPOP for the minimum SDK level and VERBOSE for the log level included. UIConfig and
 * its nested classes are plain mutable beans with getters and setters, and the config keeps a
 * reference to whichever UIConfig the builder was given.
 */
package com.syvonix.lib.applet.client;

import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * The host app's SDK settings, made with {@link Builder}. Sent as JSON to the applet process in
 * the "finAppConfig" intent extra.
 */
public class FinAppConfig {

    private String sdkKey;
    private String sdkSecret;
    private String apiUrl;
    private String apmServer;
    private String apiPrefix;
    private String sdkFingerprint;
    private String encryptionType;
    private List<FinStoreConfig> finStoreConfigs;
    private String userId;
    private String appletText;
    /**
     * Defaults to LOLLIPOP (API 21); the Builder has the same default, so a config made either way
     * starts from the same level.
     */
    private int minAndroidSdkVersion = Build.VERSION_CODES.LOLLIPOP;
    private boolean debugMode;
    private boolean floatModel;
    /**
     * Boxed, so it can be null as a third state besides true and false; null is what stays when
     * the setter is never called.
     */
    private Boolean enableAppletDebug;
    private boolean disableGetSuperviseInfo;
    /**
     * Stays 0 unless the builder sets it; no range is checked here.
     */
    private int pageCountLimit;
    private List<String> customScheme;
    private Map<String, String> header;
    private boolean bindAppletWithMainProcess;
    private String killAppletProcessNotice;
    private String xLogDir;
    /**
     * An android.util.Log priority; lower log lines are dropped.
     */
    private int logLevel = Log.VERBOSE;
    /**
     * Log files older than this are deleted; 0 keeps them.
     */
    private long logMaxAliveSec;
    /**
     * Class name of an IFinWatermarkFactory with a no-argument constructor.
     */
    private String watermarkFactoryClass;
    /**
     * Holds a class name as given; nothing here loads or checks it.
     */
    private String offlinePackageFactoryClass;
    private UIConfig uiConfig;

    /**
     * Leaves every field at its default: null for objects, false for booleans, 0 for numbers,
     * apart from the two explicit defaults above.
     */
    public FinAppConfig() {
    }

    /**
     * Copies the builder field by field, so scalar values set on the builder later do not reach
     * this config, while the lists, the header map and the UIConfig are the builder's own objects.
     */
    private FinAppConfig(Builder builder) {
        sdkKey = builder.sdkKey;
        sdkSecret = builder.sdkSecret;
        apiUrl = builder.apiUrl;
        apmServer = builder.apmServer;
        apiPrefix = builder.apiPrefix;
        sdkFingerprint = builder.sdkFingerprint;
        encryptionType = builder.encryptionType;
        finStoreConfigs = builder.finStoreConfigs;
        userId = builder.userId;
        appletText = builder.appletText;
        minAndroidSdkVersion = builder.minAndroidSdkVersion;
        debugMode = builder.debugMode;
        floatModel = builder.floatModel;
        enableAppletDebug = builder.enableAppletDebug;
        disableGetSuperviseInfo = builder.disableGetSuperviseInfo;
        pageCountLimit = builder.pageCountLimit;
        customScheme = builder.customScheme;
        header = builder.header;
        bindAppletWithMainProcess = builder.bindAppletWithMainProcess;
        killAppletProcessNotice = builder.killAppletProcessNotice;
        xLogDir = builder.xLogDir;
        logLevel = builder.logLevel;
        logMaxAliveSec = builder.logMaxAliveSec;
        watermarkFactoryClass = builder.watermarkFactoryClass;
        offlinePackageFactoryClass = builder.offlinePackageFactoryClass;
        uiConfig = builder.uiConfig;
    }

    /**
     * FinAppClient reads this key first and falls back to the first store config's key only when
     * it is null; the result feeds both licence checks there.
     */
    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getApmServer() {
        return apmServer;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getSdkFingerprint() {
        return sdkFingerprint;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    /**
     * Null unless set; FinAppClient takes only the first entry's key, and only when the top-level
     * key is null.
     */
    public List<FinStoreConfig> getFinStoreConfigs() {
        return finStoreConfigs;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppletText() {
        return appletText;
    }

    /**
     * LOLLIPOP unless the builder was given another level.
     */
    public int getMinAndroidSdkVersion() {
        return minAndroidSdkVersion;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isFloatModel() {
        return floatModel;
    }

    /**
     * Returns null when never set, so unboxing it straight into a boolean throws
     * NullPointerException.
     */
    public Boolean getEnableAppletDebug() {
        return enableAppletDebug;
    }

    public boolean isDisableGetSuperviseInfo() {
        return disableGetSuperviseInfo;
    }

    /**
     * 0 when never set.
     */
    public int getPageCountLimit() {
        return pageCountLimit;
    }

    /**
     * The same list object the builder received, not a copy.
     */
    public List<String> getCustomScheme() {
        return customScheme;
    }

    /**
     * The same map object the builder received, so entries added to it after build show up here.
     */
    public Map<String, String> getHeader() {
        return header;
    }

    public boolean isBindAppletWithMainProcess() {
        return bindAppletWithMainProcess;
    }

    public String getKillAppletProcessNotice() {
        return killAppletProcessNotice;
    }

    public String getXLogDir() {
        return xLogDir;
    }

    /**
     * VERBOSE (2) by default, the lowest standard priority, so no log line is dropped unless a
     * higher level is set.
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * 0 by default, which keeps log files.
     */
    public long getLogMaxAliveSec() {
        return logMaxAliveSec;
    }

    public String getWatermarkFactoryClass() {
        return watermarkFactoryClass;
    }

    /**
     * The host's AbsOfflinePackageFactory that supplies the packages of local applets.
     */
    public String getOfflinePackageFactoryClass() {
        return offlinePackageFactoryClass;
    }

    /**
     * Null unless setUiConfig was called; the returned object can still be changed through its
     * setters.
     */
    public UIConfig getUiConfig() {
        return uiConfig;
    }

    /**
     * Bean setters, so the builder can also be filled from JSON options; each build() makes a new
     * config from the current values.
     */
    public static class Builder {
        private String sdkKey;
        private String sdkSecret;
        private String apiUrl;
        private String apmServer;
        private String apiPrefix;
        private String sdkFingerprint;
        private String encryptionType;
        private List<FinStoreConfig> finStoreConfigs;
        private String userId;
        private String appletText;
        /**
         * Mirrors the outer default, so build() without this setter still gives LOLLIPOP.
         */
        private int minAndroidSdkVersion = Build.VERSION_CODES.LOLLIPOP;
        private boolean debugMode;
        private boolean floatModel;
        private Boolean enableAppletDebug;
        private boolean disableGetSuperviseInfo;
        private int pageCountLimit;
        private List<String> customScheme;
        private Map<String, String> header;
        private boolean bindAppletWithMainProcess;
        private String killAppletProcessNotice;
        private String xLogDir;
        /**
         * Mirrors the outer default, so build() without this setter still gives VERBOSE.
         */
        private int logLevel = Log.VERBOSE;
        private long logMaxAliveSec;
        private String watermarkFactoryClass;
    private String offlinePackageFactoryClass;
        private UIConfig uiConfig;

        /**
         * A new builder starts with the defaults above; each setter returns the builder so calls
         * chain.
         */
        public Builder() {
        }

        public Builder setSdkKey(String sdkKey) {
            this.sdkKey = sdkKey;
            return this;
        }

        public Builder setSdkSecret(String sdkSecret) {
            this.sdkSecret = sdkSecret;
            return this;
        }

        public Builder setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            return this;
        }

        public Builder setApmServer(String apmServer) {
            this.apmServer = apmServer;
            return this;
        }

        public Builder setApiPrefix(String apiPrefix) {
            this.apiPrefix = apiPrefix;
            return this;
        }

        public Builder setSdkFingerprint(String sdkFingerprint) {
            this.sdkFingerprint = sdkFingerprint;
            return this;
        }

        public Builder setEncryptionType(String encryptionType) {
            this.encryptionType = encryptionType;
            return this;
        }

        public Builder setFinStoreConfigs(List<FinStoreConfig> finStoreConfigs) {
            this.finStoreConfigs = finStoreConfigs;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppletText(String appletText) {
            this.appletText = appletText;
            return this;
        }

        /**
         * Stored as given with no range check, for example Build.VERSION_CODES.O (26).
         */
        public Builder setMinAndroidSdkVersion(int minAndroidSdkVersion) {
            this.minAndroidSdkVersion = minAndroidSdkVersion;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder setFloatModel(boolean floatModel) {
            this.floatModel = floatModel;
            return this;
        }

        /**
         * Passing null returns the field to its unset state.
         */
        public Builder setEnableAppletDebug(Boolean enableAppletDebug) {
            this.enableAppletDebug = enableAppletDebug;
            return this;
        }

        /**
         * Switches the getSuperviseInfo API off: applets get no device facts.
         */
        public Builder setDisableGetSuperviseInfo(boolean disableGetSuperviseInfo) {
            this.disableGetSuperviseInfo = disableGetSuperviseInfo;
            return this;
        }

        /**
         * Stored as given, with no clamping of zero or negative values.
         */
        public Builder setPageCountLimit(int pageCountLimit) {
            this.pageCountLimit = pageCountLimit;
            return this;
        }

        /**
         * Keeps the caller's list itself; later changes to it reach every config built from this
         * builder.
         */
        public Builder setCustomScheme(List<String> customScheme) {
            this.customScheme = customScheme;
            return this;
        }

        /**
         * Keeps the caller's map itself; later changes to it reach every config built from this
         * builder.
         */
        public Builder setHeader(Map<String, String> header) {
            this.header = header;
            return this;
        }

        public Builder setBindAppletWithMainProcess(boolean bindAppletWithMainProcess) {
            this.bindAppletWithMainProcess = bindAppletWithMainProcess;
            return this;
        }

        public Builder setKillAppletProcessNotice(String killAppletProcessNotice) {
            this.killAppletProcessNotice = killAppletProcessNotice;
            return this;
        }

        public Builder setXLogDir(String xLogDir) {
            this.xLogDir = xLogDir;
            return this;
        }

        /**
         * Takes an android.util.Log priority: with Log.WARN (5), DEBUG (3) and INFO (4) lines are
         * dropped while WARN and ERROR lines are kept.
         */
        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        /**
         * A value in seconds; 604800 (7 × 86400) deletes log files older than a week, and 0 keeps
         * them.
         */
        public Builder setLogMaxAliveSec(long logMaxAliveSec) {
            this.logMaxAliveSec = logMaxAliveSec;
            return this;
        }

        public Builder setWatermarkFactoryClass(String watermarkFactoryClass) {
            this.watermarkFactoryClass = watermarkFactoryClass;
            return this;
        }

        public Builder setOfflinePackageFactoryClass(String offlinePackageFactoryClass) {
            this.offlinePackageFactoryClass = offlinePackageFactoryClass;
            return this;
        }

        public Builder setUiConfig(UIConfig uiConfig) {
            this.uiConfig = uiConfig;
            return this;
        }

        /**
         * Each call makes a new config from the values set so far, so one builder can produce
         * several configs; they share any list, map or UIConfig set on it.
         */
        public FinAppConfig build() {
            return new FinAppConfig(this);
        }
    }

    /**
     * Has no builder of its own and stays mutable after build, so changes made through its setters
     * are seen through every config that holds it.
     */
    public static class UIConfig {
        /**
         * Both flags are false until set.
         */
        private boolean autoAdaptDarkMode;
        private boolean disableSlideCloseAppletGesture;
        /**
         * Class name of an IFinAppletLoadingPage with a (Context) constructor; null for the
         * default page.
         */
        private String loadingLayoutCls;
        /**
         * The three nested configs are null until their setters are called.
         */
        private CapsuleConfig capsuleConfig;
        private NavHomeConfig navHomeConfig;
        private FloatWindowConfig floatWindowConfig;

        public boolean isAutoAdaptDarkMode() {
            return autoAdaptDarkMode;
        }

        public void setAutoAdaptDarkMode(boolean autoAdaptDarkMode) {
            this.autoAdaptDarkMode = autoAdaptDarkMode;
        }

        public boolean isDisableSlideCloseAppletGesture() {
            return disableSlideCloseAppletGesture;
        }

        public void setDisableSlideCloseAppletGesture(boolean disableSlideCloseAppletGesture) {
            this.disableSlideCloseAppletGesture = disableSlideCloseAppletGesture;
        }

        public String getLoadingLayoutCls() {
            return loadingLayoutCls;
        }

        public void setLoadingLayoutCls(String loadingLayoutCls) {
            this.loadingLayoutCls = loadingLayoutCls;
        }

        public CapsuleConfig getCapsuleConfig() {
            return capsuleConfig;
        }

        public void setCapsuleConfig(CapsuleConfig capsuleConfig) {
            this.capsuleConfig = capsuleConfig;
        }

        public NavHomeConfig getNavHomeConfig() {
            return navHomeConfig;
        }

        public void setNavHomeConfig(NavHomeConfig navHomeConfig) {
            this.navHomeConfig = navHomeConfig;
        }

        public FloatWindowConfig getFloatWindowConfig() {
            return floatWindowConfig;
        }

        public void setFloatWindowConfig(FloatWindowConfig floatWindowConfig) {
            this.floatWindowConfig = floatWindowConfig;
        }

        /**
         * Colours of the more/close capsule as ARGB ints, for light and dark themes.
         */
        public static class CapsuleConfig {
            /**
             * Every colour is 0 until set; a value such as 0xFF000000 is opaque black in ARGB.
             */
            private int capsuleBgLightColor;
            private int capsuleBgDarkColor;
            private int capsuleBorderLightColor;
            private int capsuleBorderDarkColor;
            private int capsuleDividerLightColor;
            private int capsuleDividerDarkColor;

            public int getCapsuleBgLightColor() {
                return capsuleBgLightColor;
            }

            public void setCapsuleBgLightColor(int capsuleBgLightColor) {
                this.capsuleBgLightColor = capsuleBgLightColor;
            }

            public int getCapsuleBgDarkColor() {
                return capsuleBgDarkColor;
            }

            public void setCapsuleBgDarkColor(int capsuleBgDarkColor) {
                this.capsuleBgDarkColor = capsuleBgDarkColor;
            }

            public int getCapsuleBorderLightColor() {
                return capsuleBorderLightColor;
            }

            public void setCapsuleBorderLightColor(int capsuleBorderLightColor) {
                this.capsuleBorderLightColor = capsuleBorderLightColor;
            }

            public int getCapsuleBorderDarkColor() {
                return capsuleBorderDarkColor;
            }

            public void setCapsuleBorderDarkColor(int capsuleBorderDarkColor) {
                this.capsuleBorderDarkColor = capsuleBorderDarkColor;
            }

            public int getCapsuleDividerLightColor() {
                return capsuleDividerLightColor;
            }

            public void setCapsuleDividerLightColor(int capsuleDividerLightColor) {
                this.capsuleDividerLightColor = capsuleDividerLightColor;
            }

            public int getCapsuleDividerDarkColor() {
                return capsuleDividerDarkColor;
            }

            public void setCapsuleDividerDarkColor(int capsuleDividerDarkColor) {
                this.capsuleDividerDarkColor = capsuleDividerDarkColor;
            }
        }

        /**
         * Colours of the navigation bar's home button as ARGB ints, for light and dark themes.
         */
        public static class NavHomeConfig {
            /**
             * Every colour is 0 until set, with the same ARGB layout as the capsule colours.
             */
            private int borderLightColor;
            private int borderDarkColor;
            private int bgLightColor;
            private int bgDarkColor;

            public int getBorderLightColor() {
                return borderLightColor;
            }

            public void setBorderLightColor(int borderLightColor) {
                this.borderLightColor = borderLightColor;
            }

            public int getBorderDarkColor() {
                return borderDarkColor;
            }

            public void setBorderDarkColor(int borderDarkColor) {
                this.borderDarkColor = borderDarkColor;
            }

            public int getBgLightColor() {
                return bgLightColor;
            }

            public void setBgLightColor(int bgLightColor) {
                this.bgLightColor = bgLightColor;
            }

            public int getBgDarkColor() {
                return bgDarkColor;
            }

            public void setBgDarkColor(int bgDarkColor) {
                this.bgDarkColor = bgDarkColor;
            }
        }

        /**
         * In float mode the applet window has this size in pixels instead of the screen's.
         */
        public static class FloatWindowConfig {
            /**
             * Off by default, with width and height 0 until set.
             */
            private boolean floatMode;
            private int width;
            private int height;

            public boolean getFloatMode() {
                return floatMode;
            }

            public void setFloatMode(boolean floatMode) {
                this.floatMode = floatMode;
            }

            public int getWidth() {
                return width;
            }

            public void setWidth(int width) {
                this.width = width;
            }

            public int getHeight() {
                return height;
            }

            public void setHeight(int height) {
                this.height = height;
            }
        }
    }
}
