/*
 * A mutable holder for everything about one applet launch: a no-argument constructor plus a getter
 * and setter per field, so a JSON mapper or a caller can fill it field by field. Nothing here
 * checks values or derives one field from another. Unset objects read as null, and unset numbers
 * and flags read as 0 or false. Lists and maps are stored and handed back as the same references.
 * Three nested types carry the start target, login urls and remote debug data, and StartParams is
 * the only one that can copy itself.
 */
package com.syvonix.lib.applet.client;

import com.google.gson.JsonElement;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;
import java.util.Map;

/**
 * The applet being started or running: what the store server says about it, where it comes from
 * and how it is launched. Sent as JSON to the applet process in the "finAppInfo" intent extra.
 */
public class FinAppInfo {
    private String appId;
    private String codeId;
    private String appType;
    private String userId;
    /**
     * A raw int code kept as given; this class gives its values no meaning and it reads 0 when
     * never set.
     */
    private int developerStatus;
    private String appPath;
    private String appAvatar;
    private String appDescription;
    private String appTitle;
    private String appThumbnail;
    private String appVersion;
    private String appVersionDescription;
    /**
     * Reads 0 until set, so a real 0 can't be told apart from a missing value.
     */
    private int sequence;
    /**
     * False until set; the getter is isGrayVersion, so a bean mapper sees the property as
     * grayVersion.
     */
    private boolean grayVersion;
    private String groupId;
    private String groupName;
    /**
     * Free-form map with Object values, kept by reference; nothing here fixes its keys or value
     * types.
     */
    private Map<String, Object> info;
    private WechatLoginInfo wechatLoginInfo;
    private String appTag;
    /**
     * Another raw int code, 0 when unset; nothing here checks its range.
     */
    private int privacySettingType;
    private FinStoreConfig finStoreConfig;
    private String frameworkVersion;
    private String md5;
    /**
     * Kept by reference, so a later change to the caller's list shows up here too.
     */
    private List<Package> packages;
    private String url;
    private String createdBy;
    /**
     * A long that reads 0 until set; this class gives it no unit.
     */
    private long createdTime;
    private String cryptInfo;
    /**
     * May be null when nothing set it; the nested type's deepCopy gives an independent copy before
     * editing.
     */
    private StartParams startParams;
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs;
    private boolean fromManager;
    private String fromAppId;
    private List<String> customScheme;
    /**
     * startTime and launchTime are separate longs that nothing here sets or orders; both read 0
     * until a caller fills them.
     */
    private long startTime;
    private long launchTime;
    private DebugInfo debugInfo;

    /**
     * Leaves every field at its default, so setters or reflection-based JSON mapping fill the
     * object afterwards.
     */
    public FinAppInfo() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isGrayVersion() {
        return grayVersion;
    }

    public void setGrayVersion(boolean grayVersion) {
        this.grayVersion = grayVersion;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the map itself, not a copy, so a put through it changes this object.
     */
    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    public String getAppTag() {
        return appTag;
    }

    public void setAppTag(String appTag) {
        this.appTag = appTag;
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Returns the stored list itself; adding or removing through it edits this object's packages.
     */
    public List<Package> getPackages() {
        return packages;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    /**
     * Returns the shared instance; call deepCopy first if the original's launchParams or
     * referrerInfo must stay unchanged.
     */
    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    /**
     * The stored list itself, or null when unset; no copy is made.
     */
    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs() {
        return grayAppletVersionConfigs;
    }

    public void setGrayAppletVersionConfigs(List<GrayAppletVersionConfig> grayAppletVersionConfigs) {
        this.grayAppletVersionConfigs = grayAppletVersionConfigs;
    }

    public boolean isFromManager() {
        return fromManager;
    }

    public void setFromManager(boolean fromManager) {
        this.fromManager = fromManager;
    }

    /**
     * The applet that opened this one (navigateToMiniProgram), which navigateBackMiniProgram
     * returns to.
     */
    public String getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    /**
     * Schemes this start lets the applet open, before the host's (FinAppConfig.customScheme).
     */
    public List<String> getCustomScheme() {
        return customScheme;
    }

    /**
     * Stores the caller's list by reference, so later edits to that list change what
     * getCustomScheme returns.
     */
    public void setCustomScheme(List<String> customScheme) {
        this.customScheme = customScheme;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    /**
     * Where the applet opens: page path, its query string, the scene value and the data of the
     * applet that opened it.
     */
    public static class StartParams {
        /**
         * Fixed at construction, like scene; only launchParams and referrerInfo can change
         * afterwards, so a new object is needed for another page.
         */
        private final String pageURL;
        private String launchParams;
        private final String scene;
        /**
         * A Gson JSON tree that may be null; it can be edited in place, which is why deepCopy
         * copies it.
         */
        private JsonElement referrerInfo;

        public StartParams(String pageURL, String launchParams, String scene, JsonElement referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        public String getPageURL() {
            return pageURL;
        }

        public String getLaunchParams() {
            return launchParams;
        }

        /**
         * The only way to change the query once built; pageURL and scene have no setters.
         */
        public void setLaunchParams(String launchParams) {
            this.launchParams = launchParams;
        }

        public String getScene() {
            return scene;
        }

        public JsonElement getReferrerInfo() {
            return referrerInfo;
        }

        public void setReferrerInfo(JsonElement referrerInfo) {
            this.referrerInfo = referrerInfo;
        }

        /**
         * Strings are shared because they can't change, while the referrer tree is copied with
         * Gson's deepCopy, so adding a property to the copy's referrerInfo leaves this object's
         * tree untouched; a null referrer stays null.
         */
        public StartParams deepCopy() {
            return new StartParams(pageURL, launchParams, scene, referrerInfo == null ? null : referrerInfo.deepCopy());
        }
    }

    /**
     * Fields are private with no setters or constructor arguments, so only reflection, such as
     * Gson's JSON mapping, can fill them; one made with new reads null everywhere.
     */
    public static class WechatLoginInfo {
        private String phoneUrl;
        private String profileUrl;
        private String wechatOriginId;

        public String getPhoneUrl() {
            return phoneUrl;
        }

        public String getProfileUrl() {
            return profileUrl;
        }

        public String getWechatOriginId() {
            return wechatOriginId;
        }
    }

    /**
     * The remote debug session of a "remoteDebug" applet: its channel and the debug server urls.
     */
    public static class DebugInfo {
        /**
         * Like WechatLoginInfo, filled only by reflection-based mapping; both fields read null
         * otherwise.
         */
        private String channelId;
        private List<String> url;

        public String getChannelId() {
            return channelId;
        }

        /**
         * Returns the stored list itself, or null when the JSON had none.
         */
        public List<String> getUrl() {
            return url;
        }
    }
}
