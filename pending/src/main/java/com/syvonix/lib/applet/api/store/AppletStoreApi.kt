package com.syvonix.lib.applet.api.store

import com.syvonix.lib.applet.c.f.b
import com.syvonix.lib.applet.c.f.q.a
import com.syvonix.lib.applet.c.f.q.e
import com.syvonix.lib.applet.c.f.q.h
import com.syvonix.lib.applet.c.f.q.l
import com.syvonix.lib.applet.c.f.q.p
import com.syvonix.lib.applet.c.f.q.q
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse

import java.util.UUID

internal interface AppletStoreApi {

    @e("runtime/data-report/config")
    fun getReportConfig(
        @h("fin-applet-store-config-json") configJson: String,
        @q("deviceUuid") deviceUuid: String,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<ReportConfig>>

    @e("runtime/control/config-info")
    fun getLicenseConfig(
        @h("fin-applet-store-config-json") configJson: String,
        @q("isSign") isSign: Int = 0,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<LicenseConfigCipherText>>

    @e("runtime/control/config-info")
    fun getLicenseConfig(
        @h("fin-applet-store-config-json") configJson: String,
        @q("deviceId") deviceId: String,
        @q("isSign") isSign: Int = 0,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<LicenseConfigCipherText>>

    @e("runtime/app/{appId}/{version}")
    fun getAppletInfo(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @p("appId") appId: String,
        @p("version") version: Int,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<FinStoreApp>>

    @e("runtime/privacy/setting/get/{appId}")
    fun getAppletPrivacy(
        @h("fin-applet-store-config-json") configJson: String,
        @p("appId") appId: String,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<PrivacySetting>>

    @e("runtime/privacy/doc/get/{appId}")
    fun getAppletPrivacyDoc(
        @h("fin-applet-store-config-json") configJson: String,
        @p("appId") appId: String,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<PrivacyDoc>>

    @e("runtime/qrcode/app")
    fun parseAppletInfoFromWXQrCode(
        @h("fin-applet-store-config-json") configJson: String,
        @q("qrcode") qrcode: String,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<ParsedAppletInfo>>

    @e("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-basic-pack-version") basicPackVersion: String,
        @h("organId") organId: String,
        @q("sdkPlat") sdkPlat: String = "",
        @q("sdkVer") sdkVer: String,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<FrameworkInfo>>

    // Same endpoint as getLatestFrameworkInfo, but the response body is encrypted.
    @e("runtime/latest-basic-pack")
    fun getLatestFrameworkInfoV2(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-basic-pack-version") basicPackVersion: String,
        @h("organId") organId: String,
        @q("sdkPlat") sdkPlat: String = "",
        @q("sdkVer") sdkVer: String,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<EncryptInfo<FrameworkInfo>>>

    @l("runtime/app/version/info")
    fun getEncryptedAppletVersionInfo(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @a req: AppletInfoVersionReq,
    ): b<ApiResponse<EncryptInfo<FinStoreApp>>>

    @l("runtime/build/app-info")
    fun getAppletBuildInfo(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @h("hashcode") hashcode: String,
        @h("mop-qrcode-sign") qrCodeSign: String,
        @a req: AppletInfoReq,
    ): b<ApiResponse<FinStoreApp>>

    @l("runtime/build/app-info")
    fun getEncryptedAppletBuildInfo(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @h("hashcode") hashcode: String,
        @h("mop-qrcode-sign") qrCodeSign: String,
        @a req: AppletInfoReq,
    ): b<ApiResponse<EncryptInfo<FinStoreApp>>>

    @l("runtime/domain/crt")
    fun getDomainCrt(
        @h("fin-applet-store-config-json") configJson: String,
        @a req: DomainCrtReq,
    ): b<ApiResponse<String>>

    @l("runtime/gray-release/app")
    fun getGrayAppletInfo(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @h("hashcode") hashcode: String,
        @a req: GrayAppletVersionReq,
    ): b<ApiResponse<FinStoreApp>>

    @l("runtime/gray-release/app")
    fun getEncryptedGrayAppletVersion(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @h("hashcode") hashcode: String,
        @a req: GrayAppletVersionReq,
    ): b<ApiResponse<EncryptInfo<FinStoreApp>>>

    @l("runtime/gray-release/batch/app")
    fun getGrayAppletBatchInfo(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @a req: GrayAppletVersionBatchReq,
    ): b<ApiResponse<GrayAppletVersionBatchResp>>

    @l("runtime/gray-release/batch/app")
    fun getEncryptedGrayAppletBatch(
        @h("fin-applet-store-config-json") configJson: String,
        @h("mop-device-id") deviceId: String,
        @a req: GrayAppletVersionBatchReq,
    ): b<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    @e("runtime/search/app")
    fun searchApplets(
        @h("fin-applet-store-config-json") configJson: String,
        @q("searchText") searchText: String,
        @q("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @q("uuid") uuid: String = UUID.randomUUID().toString(),
        @q("sign") sign: String = com.syvonix.lib.applet.api.SignUtils.generateSign(configJson),
    ): b<ApiResponse<SearchAppletResponse>>

    @l("runtime/data-report/apm/private")
    fun getPrivateReportConfig(
        @h("fin-applet-store-config-json") configJson: String,
        @a report: PrivateReportReq,
        @h("Content-Encoding") contentEncoding: String,
    ): b<ApiResponse<ReportConfig>>

}
