/*
 * A mutable bean for one applet's stored record: a no-argument constructor and a getter and setter
 * for every field, with no checks or derived values. Besides the description fields it keeps local
 * bookkeeping such as numberUsed, timeLastUsed, path, finStoreName, apiUrl and hashcode. Nothing
 * here updates those itself, so callers set each one. It reuses FinAppInfo.WechatLoginInfo and the
 * Package model. Like FinAppInfo, it hands its list and map back by reference.
 */
package com.syvonix.lib.applet.db.entity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;
import java.util.Map;

/**
 * An applet as the store server describes it, kept per id in the applet store with its local use
 * count and time.
 */
public class FinApplet {
    private String id;
    private String codeId;
    private String name;
    private String appletType;
    private String developer;
    /**
     * Kept as a raw int with no meaning given here; reads 0 when the record never set it.
     */
    private int developerStatus;
    private String icon;
    private String description;
    private String thumbnail;
    private String version;
    private String versionDescription;
    /**
     * Reads 0 until set, so an unset sequence looks the same as a real 0.
     */
    private int sequence;
    /**
     * False until set; read through getInGrayRelease rather than an is-getter, which matters to
     * bean-style mappers.
     */
    private boolean inGrayRelease;
    private String groupId;
    private String groupName;
    /**
     * Free-form map with Object values, kept by reference; nothing here fixes its keys.
     */
    private Map<String, Object> info;
    private String frameworkVersion;
    private String url;
    private String createdBy;
    /**
     * A long that reads 0 until set; this class gives it no unit.
     */
    private long createdTime;
    /**
     * Stored as given; nothing here computes it or checks it against any file.
     */
    private String fileMd5;
    /**
     * Kept by reference, so the caller's list and this field are the same object.
     */
    private List<Package> packages;
    /**
     * Typed as FinAppInfo's nested class, so this entity depends on FinAppInfo for this field.
     */
    private FinAppInfo.WechatLoginInfo wechatLoginInfo;
    private String appTag;
    private int privacySettingType;
    /**
     * A plain string; nothing here ties it to a file or checks that it exists.
     */
    private String path;
    /**
     * Starts at 0 and changes only through setNumberUsed, so a caller counts a use as get, add
     * one, set; for example 3 becomes 4.
     */
    private int numberUsed;
    /**
     * A long that reads 0 until set; this class gives no unit or clock.
     */
    private long timeLastUsed;
    /**
     * Directory name of the store the applet came from (FinStoreConfig.getStoreName()).
     */
    private String finStoreName;
    /**
     * The apiServer of that store.
     */
    private String apiUrl;
    /**
     * False unless set; read with isNeedCrt, unlike inGrayRelease's get-style getter.
     */
    private boolean needCrt;
    /**
     * The server's version tag of this record, sent back with the next info request.
     */
    private String hashcode;

    /**
     * Leaves all fields at their defaults for setters or reflection-based mapping to fill.
     */
    public FinApplet() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppletType() {
        return appletType;
    }

    public void setAppletType(String appletType) {
        this.appletType = appletType;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean getInGrayRelease() {
        return inGrayRelease;
    }

    public void setInGrayRelease(boolean inGrayRelease) {
        this.inGrayRelease = inGrayRelease;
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
     * Returns the map itself, so a put through it changes this record.
     */
    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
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

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    /**
     * Returns the stored list itself, or null when unset.
     */
    public List<Package> getPackages() {
        return packages;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    public FinAppInfo.WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(FinAppInfo.WechatLoginInfo wechatLoginInfo) {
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getNumberUsed() {
        return numberUsed;
    }

    /**
     * Takes any int, negative included; no check is made here.
     */
    public void setNumberUsed(int numberUsed) {
        this.numberUsed = numberUsed;
    }

    public long getTimeLastUsed() {
        return timeLastUsed;
    }

    public void setTimeLastUsed(long timeLastUsed) {
        this.timeLastUsed = timeLastUsed;
    }

    public String getFinStoreName() {
        return finStoreName;
    }

    /**
     * Stored as given and never recomputed from apiUrl, so the two can disagree if only one is
     * set.
     */
    public void setFinStoreName(String finStoreName) {
        this.finStoreName = finStoreName;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public boolean isNeedCrt() {
        return needCrt;
    }

    public void setNeedCrt(boolean needCrt) {
        this.needCrt = needCrt;
    }

    public String getHashcode() {
        return hashcode;
    }

    /**
     * Kept as is, null included; nothing here compares it with a previous value.
     */
    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }
}
