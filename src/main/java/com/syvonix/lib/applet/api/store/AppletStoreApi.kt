/*
 * Declares the Retrofit endpoints for applet, framework, privacy, licence, certificate,
 * gray-release, search and report data from the store service. Every method sends the store
 * configuration JSON in the same header and returns an unexecuted Call, which the caller must
 * execute or enqueue. Each GET also carries timestamp, uuid and sign query parameters. The POST
 * methods send only headers and a body. Several paths are declared twice, once with a plain
 * payload and once wrapped in EncryptInfo, so the caller picks the variant that matches how it
 * decodes the response.
 */
package com.syvonix.lib.applet.api.store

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
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import java.util.UUID

/**
 * The query defaults are Kotlin default arguments, so they are evaluated on each call from Kotlin.
 * timestamp is whole seconds: integer division turns 1234567 ms into 1234. uuid is a fresh random
 * value. sign is derived from configJson alone, so it does not change with timestamp or uuid. Java
 * callers get no defaults and must pass every argument.
 */
internal interface AppletStoreApi {

    /**
     * Signed GET that identifies the device by deviceUuid and has no body, unlike
     * getPrivateReportConfig, which posts a report body and returns the same type.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("deviceUuid") deviceUuid: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<ReportConfig>>

    /**
     * Omits the deviceId query parameter entirely. Both overloads return cipher text as
     * LicenseConfigCipherText rather than a decoded config.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * Same path as the overload above, with deviceId added as a query parameter. A String as the
     * second argument selects this overload, while an Int such as isSign selects the other.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("deviceId") deviceId: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * version is an Int placed in the path, so appId "a1" with version 3 requests
     * runtime/app/a1/3. The device id travels in a header, not a query parameter.
     */
    @GET("runtime/app/{appId}/{version}")
    fun getAppletInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Path("appId") appId: String,
        @Path("version") version: Int,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Settings and the privacy document for the same appId come from two separate calls, this one
     * and getAppletPrivacyDoc.
     */
    @GET("runtime/privacy/setting/get/{appId}")
    fun getAppletPrivacy(
        @Header("fin-applet-store-config-json") configJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<PrivacySetting>>

    /**
     * Uses the same signing fields as getAppletPrivacy; only the path segment and payload type
     * differ.
     */
    @GET("runtime/privacy/doc/get/{appId}")
    fun getAppletPrivacyDoc(
        @Header("fin-applet-store-config-json") configJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<PrivacyDoc>>

    /**
     * qrcode goes in the query string, so Retrofit URL-encodes its content. The result type is
     * ParsedAppletInfo, not the FinStoreApp that the other lookups return.
     */
    @GET("runtime/qrcode/app")
    fun parseAppletInfoFromWXQrCode(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("qrcode") qrcode: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * organId and the current basic pack version are headers, while sdkVer is a required query
     * parameter. sdkPlat defaults to an empty string, and because it is non-null it is still sent
     * as an empty value.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-basic-pack-version") basicPackVersion: String,
        @Header("organId") organId: String,
        @Query("sdkPlat") sdkPlat: String = "",
        @Query("sdkVer") sdkVersion: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<FrameworkInfo>>

    // Same endpoint as getLatestFrameworkInfo, but the response body is encrypted.
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfoV2(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-basic-pack-version") basicPackVersion: String,
        @Header("organId") organId: String,
        @Query("sdkPlat") sdkPlat: String = "",
        @Query("sdkVer") sdkVersion: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Has no timestamp, uuid or sign. The request rests on the headers and the
     * AppletInfoVersionReq body, and only an EncryptInfo-wrapped response is declared for this
     * path.
     */
    @POST("runtime/app/version/info")
    fun getEncryptedAppletVersionInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body req: AppletInfoVersionReq,
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * hashcode is nullable, and Retrofit skips a header whose value is null, so passing null sends
     * no hashcode header. qrCodeSign is non-null and always sent.
     */
    @POST("runtime/build/app-info")
    fun getAppletBuildInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrCodeSign: String,
        @Body req: AppletInfoReq,
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Sends the same request as getAppletBuildInfo and differs only in the declared response type.
     * Calling the wrong one makes the body decode against the wrong type.
     */
    @POST("runtime/build/app-info")
    fun getEncryptedAppletBuildInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrCodeSign: String,
        @Body req: AppletInfoReq,
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * The payload is declared as a plain String, so any structure inside it is left to the caller.
     */
    @POST("runtime/domain/crt")
    fun getDomainCrts(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body req: DomainCrtReq,
    ): Call<ApiResponse<String>>

    /**
     * Follows the same nullable hashcode rule as getAppletBuildInfo. This single-applet
     * gray-release lookup returns a plain FinStoreApp.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq,
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Encrypted counterpart of getGrayAppletInfo: same path and request, different response
     * decoding.
     */
    @POST("runtime/gray-release/app")
    fun getEncryptedGrayAppletVersion(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq,
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Batch gray-release lookup. It takes no hashcode header, and results come back together in
     * GrayAppletVersionBatchResp.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletBatchInfo(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body req: GrayAppletVersionBatchReq,
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    /**
     * Encrypted counterpart of getGrayAppletBatchInfo, sharing its path and request body.
     */
    @POST("runtime/gray-release/batch/app")
    fun getEncryptedGrayAppletBatch(
        @Header("fin-applet-store-config-json") configJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body req: GrayAppletVersionBatchReq,
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * searchText is a non-null query parameter, so an empty string is still sent, and Retrofit
     * URL-encodes spaces and non-ASCII text.
     */
    @GET("runtime/search/app")
    fun searchApplets(
        @Header("fin-applet-store-config-json") configJson: String,
        @Query("searchText") searchText: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = com.syvonix.lib.applet.security.SignUtils.generateSign(configJson),
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * Content-Encoding is sent exactly as the caller passes it, and nothing here alters the body.
     * The caller must make the serialized report match that encoding.
     */
    @POST("runtime/data-report/apm/private")
    fun getPrivateReportConfig(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body report: PrivateReportReq,
        @Header("Content-Encoding") contentEncoding: String,
    ): Call<ApiResponse<ReportConfig>>

}
