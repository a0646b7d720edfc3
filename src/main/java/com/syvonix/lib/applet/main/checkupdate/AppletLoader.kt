/*
 * Shared base for applet loading states: it caches release applets, keeps each organization's
 * domain certificates in step between a local store, the server and the container, and picks which
 * packages to download for a start page. Certificates come back from the server and are decoded,
 * parsed and written to the organization store. syncDomainCrts then re-reads that store, decodes
 * each entry and hands the list to the container. The fetcher and framework managers are built
 * once, on first use. appletManager, storage and containerState are looked up again on every
 * access.
 */
package com.syvonix.lib.applet.main.checkupdate

import android.app.Application

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.api.store.AppletApiProvider
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.StoreAppletFetcher
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.framework.FrameworkManager2
import com.syvonix.lib.applet.ui.util.getPathWithoutHtmlSuffix
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File

/**
 * 小程序加载状态的公共逻辑：小程序缓存、域名证书与分包下载
 */
internal abstract class AppletLoader(activity: FinAppHomeActivity, val appInfo: FinAppInfo, val finAppletEventCallback: AppletEventCallback) : AbsFinAppletState(activity) {

    /**
     * Resolved on first use, so the activity's application is only read once something needs it.
     */
    private val application: Application by lazy { activity.application }

    val appletFetcher: StoreAppletFetcher by lazy {
        StoreAppletFetcher(application, finAppConfig, finStoreConfig)
    }

    val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, finStoreConfig, finAppletEventCallback)
    }

    val frameworkManager2: FrameworkManager2 by lazy {
        FrameworkManager2(application, finAppConfig, finStoreConfig, finAppletEventCallback)
    }

    /**
     * Not cached: each access goes back through AppletManager.getOrCreate with the activity's
     * application.
     */
    val appletManager: AppletManager
        get() = AppletManager.getOrCreate(activity.application)

    val storage get() = appletManager.appletStore

    val containerState
        get() = containerComponents.store

    /**
     * Only applets whose type is exactly "release" are saved and have their usage recorded, under
     * the configured user id or an empty one when it is null; any other type is silently ignored.
     */
    fun cacheReleasedApplet(applet: FinApplet) {
        if (applet.appletType == "release") {
            storage.save(applet)
            appletManager.usedAppletStore.recordUsage(applet, finAppConfig.userId.orEmpty())
        }

    }

    /**
     * Refreshes the app info and the loading page first, then releases the container components.
     */
    fun reloadApplet(finAppInfo: FinAppInfo) {
        prepareApplet(finAppInfo) {
            containerComponents.release()
        }
    }

    /**
     * Runs through the activity's AIDL server call named "updateAppletId"; any exception from the
     * remote call is printed and swallowed, and the block returns null.
     */
    fun updateAppletId(codeId: String, appId: String) {
        activity.invokeAidlServerApi("updateAppletId") {
            try {
                this.updateAppletId(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Works on deep copies, so the stored entries keep their encoded certificates and original
     * domains while the container gets bare hosts and decoded keys. A null read gives an empty
     * list, which still replaces the container's certificates for this app id.
     */
    private fun syncDomainCrts(appId: String) {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val domainCrts = appletManager
                .getOrganStore(appId)
                .readAll()
                ?.map {
                    val deepCopy = it.deepCopy()
                    deepCopy.domain = deepCopy.domain.orEmpty().removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":").substringBefore("：")
                    val crt = deepCopy.crt.orEmpty()
                    val crtSize = crt.length
                    // 先按普通方式解码，失败时再按国密方式解码
                    var decodeKey = licenseService.decodeKey(crt, crtSize)
                    if (decodeKey.isNullOrBlank()) {
                        decodeKey = licenseService.decodeKeyBySMx(crt, crtSize)
                    }
                    // When both decoders give null or blank, that result still replaces the
                    // encoded certificate on the copy.
                    deepCopy.crt = decodeKey
                    deepCopy
                }
                .orEmpty()
        FinAppTrace.d("DownloadState", "syncDomainCrts \r\n $domainCrts")
        container.setDomainCrts(appId, domainCrts)
    }

    /**
     * The applet may be null and is passed on unchanged.
     */
    fun addApplet(applet: FinApplet?) {
        containerState.cleanOldAppletArchives(applet)
    }

    /**
     * Subclasses may extend this; the base version updates the app info and then hides the
     * container components.
     */
    open fun showApplet(finAppInfo: FinAppInfo) {
        container.updateFinAppInfo(finAppInfo)
        containerComponents.setVisible(false)
    }

    open fun showError(title: String, message: String) {
        containerComponents.showDialog(false, title, message)
    }

    fun dismissApplet(finAppInfo: FinAppInfo) {
        prepareApplet(finAppInfo) {
            containerComponents.setFullScreen(false, false)
        }
    }

    /**
     * The app info is updated before the loading page refresh is posted to the UI thread. The
     * action runs at once on the calling thread, so it may run before that refresh.
     */
    fun prepareApplet(finAppInfo: FinAppInfo, action: () -> Unit) {
        container.updateFinAppInfo(finAppInfo)
        activity.runOnUiThread {
            container.updateLoadingPage()
        }
        action()
    }

    fun showDialog(title: String, message: String) {
        containerComponents.showDialog(false, title, message)
    }

    /**
     * Sends the locally known certificates, still encoded, keyed by domain, and merges the
     * server's answer back into the same organization store. A network failure or unsuccessful
     * response is only logged and leaves the store unchanged.
     */
    fun fetchDomainCrts(organId: String) {
        val domainCrtStore = appletManager.getOrganStore(organId)
        // With duplicate domains, toMap keeps the last entry; a null read sends a null map.
        val domainCrtMap = domainCrtStore
                .readAll()
                ?.map {
                    (it.domain.orEmpty()) to ValidateDomainCrtValue(
                        com.syvonix.lib.applet.utils.CrtEncoder.encode(it.crt).orEmpty(),
                        it.expired
                    )
                }
                ?.let { it.toMap() }
        FinAppTrace.d("DownloadState", "getDomainCrts \r\n $domainCrtMap")
        // The request is signed with the SDK secret and crypt type before it is queued
        // asynchronously.
        AppletApiProvider.getApi().getDomainCrts(gSon.toJson(finStoreConfig), DomainCrtReq(organId, domainCrtMap).apply { generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType) }).enqueue(object : Callback<ApiResponse<String>> {
            override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e("DownloadState", "getDomainCrts ${t.localizedMessage}")
            }

            override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
                if (response.isSuccessful) {
                    val body = response.body() as ApiResponse<String>
                    FinAppTrace.d("DownloadState", "getDomainCrts \r\n $body")
                    val data = body.data
                    data?.takeIf { it.isNotBlank() }?.let {
                        val crtSize = it.length
                        val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
                        // This tries the SM decoder first, the reverse of the order used in
                        // syncDomainCrts.
                        var json = finoLicenseService.decodeKeyBySMx(it, crtSize)
                        if (json.isNullOrBlank()) {
                            json = finoLicenseService.decodeKey(it, crtSize)
                        }
                        json?.takeIf { decoded -> decoded.isNotBlank() }
                    }?.let {
                        // A body that fails to parse is printed and dropped; nothing is stored and
                        // no sync runs.
                        val domainCrtListResp = try {
                            gSon.fromJson(it, DomainCrtListResp::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        domainCrtListResp?.let { crtList ->
                            crtList.domains?.map {
                                DomainCrt(
                                        organId,
                                        it.domain.orEmpty(),
                                        it.crt.orEmpty(),
                                        it.expired ?: false
                                )
                            }?.forEach {
                                // A blank certificate from the server removes that domain's stored
                                // entry; any other entry replaces it.
                                if (it.crt.isNullOrBlank()) {
                                    domainCrtStore.removeById(it.domain)
                                } else {
                                    domainCrtStore.replace(it)
                                }
                            }
                            // Runs after every parsed response, so the container is refreshed from
                            // the store even when no entries changed.
                            syncDomainCrts(organId)
                        }
                    }
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    val errText = response.errorBody()?.string()
                    // The log prefers the parsed error field when it is non-blank and falls back
                    // to the raw error body.
                    val errMsg = getResponseError(errText)?.error

                    FinAppTrace.e("DownloadState", "getDomainCrts ${Throwable(errMsg?.takeIf { it.isNotBlank() } ?: errText).localizedMessage}")
                }
            }
        })
    }

    /**
     * The local name shadows the appletManager property and holds the organization store. The file
     * is deleted and the container re-synced only when the store held entries.
     */
    fun clearDomainCrts(organId: String) {
        val appletManager = appletManager.getOrganStore(organId)
        val domainCrts = appletManager.readAll()
        FinAppTrace.d("DownloadState", "clearDomainCrts $domainCrts")
        if (!domainCrts.isNullOrEmpty()) {
            appletManager.deleteFile()
            syncDomainCrts(organId)
        }
    }

    companion object

    /**
     * The main package is the one named "__APP__". The page URL loses its leading "/" before being
     * matched against each package's page paths, so "/pages/a" is matched as "pages/a".
     */
    fun loadSubPackage(finApplet: FinApplet, params: FinAppInfo.StartParams?, callback: FinCallback<File>) {
        val packages = finApplet.packages
        val mainPackage = packages?.firstOrNull { it?.name == "__APP__" }
        var pageUrl = params?.pageURL?.removePrefix("/")?.getPathWithoutHtmlSuffix()
        val subPackage: Package? = if (!pageUrl.isNullOrBlank()) {
            packages?.firstOrNull {
                it?.pages?.any {
                    it.getPathWithoutHtmlSuffix() == pageUrl
                } == true
            }
        } else {
            null
        }

        // A blank page URL also lands here, so only the main package is fetched; with no main
        // package the callback gets error -1.
        if (subPackage == null) {
            //找不到对应的子包，下载主包。
            if (mainPackage == null) {
                callback.onError(-1, "No subpackage found")
            } else {
                containerState.downloadSubpackage(finApplet, mainPackage, callback)
            }
            return
        }

        // An independent subpackage is downloaded alone, even when a main package exists.
        if (subPackage.independent == true) {
            //目标子包是独立子包，直接下载子包。
            containerState.downloadSubpackage(finApplet, subPackage, callback)
            return
        }

        if (mainPackage == null) {
            //没有主包， 下载子包
            containerState.downloadSubpackage(finApplet, subPackage, callback)
            return
        }

        //下载主包 & 子包
        containerState.downloadSubpackage(finApplet, mainPackage, object : FinSimpleCallback<File>() {
            override fun onSuccess(result: File) {
                containerState.downloadSubpackage(finApplet, subPackage, callback)
            }

            override fun onError(code: Int, message: String?) {
                //主包下载失败，也加载子包
                containerState.downloadSubpackage(finApplet, subPackage, callback)
            }
        })
    }

}
