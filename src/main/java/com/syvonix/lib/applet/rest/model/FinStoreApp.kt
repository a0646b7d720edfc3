/*
 * Carries an applet as decoded from the store server and turns it into the FinApplet that storage
 * keeps. toFinApplet copies the server's fields and adds the requested applet type, the API
 * server, that server's store name and the response hashcode. It looks up any stored record with
 * the same appId so a server refresh keeps the local package path and usage counters.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.store.AppletStorage

/**
 * An applet as the store server answers it.
 */
class FinStoreApp(
    val appId: String?,
    val codeId: String?,
    val name: String?,
    val developer: String?,
    val developerStatus: Int,
    val icon: String?,
    val description: String?,
    val thumbnail: String?,
    val version: String?,
    val versionDescription: String?,
    val sequence: Int,
    val inGrayRelease: Boolean,
    val groupId: String?,
    val groupName: String?,
    val info: Map<String, Any>?,
    val frameworkVersion: String?,
    val url: String?,
    val createdBy: String?,
    val createdTime: Long,
    val fileMd5: String?,
    val packages: List<Package>?,
    val wechatLoginInfo: FinAppInfo.WechatLoginInfo?,
    val appTag: String?,
    val privacySettingType: Int,
    val needCrt: Boolean
) {

    /**
     * The applet record for this answer, of the requested type, from the store at apiServer. The
     * local path and use count and time are kept from the record already in storage.
     */
    fun toFinApplet(storage: AppletStorage, appletType: String, apiServer: String, hashcode: String?): FinApplet {
        // A null appId skips the lookup, so the new record starts with no path and zero counters.
        val cached = appId?.let { storage.get(it) }
        return FinApplet().also {
            it.id = appId
            it.codeId = codeId
            it.name = name
            it.appletType = appletType
            it.developer = developer
            it.developerStatus = developerStatus
            it.icon = icon
            it.description = description
            it.thumbnail = thumbnail
            it.version = version
            it.versionDescription = versionDescription
            it.sequence = sequence
            it.inGrayRelease = inGrayRelease
            it.groupId = groupId
            it.groupName = groupName
            it.info = info
            it.frameworkVersion = frameworkVersion
            it.url = url
            it.createdBy = createdBy
            it.createdTime = createdTime
            it.fileMd5 = fileMd5
            it.packages = packages
            it.wechatLoginInfo = wechatLoginInfo
            it.appTag = appTag
            it.privacySettingType = privacySettingType
            it.isNeedCrt = needCrt
            it.apiUrl = apiServer
            // The store name comes from apiServer through FinStoreConfig, not from the server's
            // answer.
            it.finStoreName = FinStoreConfig.storeNameOf(apiServer)
            it.hashcode = hashcode
            it.path = cached?.path
            // With no stored record, the use count and last-use time start at 0.
            it.numberUsed = cached?.numberUsed ?: 0
            it.timeLastUsed = cached?.timeLastUsed ?: 0L
        }
    }
}
