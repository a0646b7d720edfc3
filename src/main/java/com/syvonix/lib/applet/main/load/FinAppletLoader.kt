/*
 * Loads and runs one applet inside a FinAppHomeActivity, acting as the AppletHost that the API
 * managers, the service engine and the downloader call back into. Applet-info and download results
 * (setFullScreen, showStatus, showDialog, setVisible, release) are passed to AppletUpdateManager;
 * once a package is available, onCreateApplet builds the runtime: config, API managers,
 * ServiceView, lifecycle observer, sync and page manager. Activity lifecycle calls go to the API
 * managers, the page manager and the loader's current state. Calls that need the runtime go
 * through runIfInitialized, which skips them until appService is assigned. The pendingReadyParams
 * and serviceLoadRequested fields carry state between onServiceStart, onServiceReady and
 * setLoading.
 */
package com.syvonix.lib.applet.main.load

import android.content.Intent
import android.util.Log
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.download.AppSyncManager
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.AppLifecycleObserver
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.main.AppletContainer
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletInfo
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.event.AppletEventReporter
import com.syvonix.lib.applet.main.state.AppletLoader
import com.syvonix.lib.applet.main.state.FinAppletStateManager
import com.syvonix.lib.applet.main.failure.FailureDialog
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.api.store.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.service.ServiceView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.ui.util.setRootView
import com.syvonix.lib.applet.ui.util.parseQuery
import com.syvonix.lib.applet.ui.util.replaceAppletText
import com.syvonix.lib.applet.utils.AppletLaunchUtils
import com.google.gson.JsonObject
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Host for a single activity; most container values are read through getters from
 * activity.finAppletContainer on each access, so they reflect what the container holds at call
 * time.
 */
internal class FinAppletLoader(private val activity: FinAppHomeActivity) : AppletHost {

    /**
     * Assigned only in onCreateApplet, and assigned after both API managers; its initialization is
     * what isAppServiceReady tests, so reading engine before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appService: ServiceView
    private lateinit var apisManager: ApisManager
    private lateinit var webApisManager: WebApisManager

    /**
     * Bridges state changes reported by the load entry into onFinAppletEvent, passing the removed
     * flag through so the loader state can change by event name.
     */
    private val finAppletEventCallback by lazy {
        object : AppletEventCallback {
            override fun onStateChanged(eventName: String, removed: Boolean) {
                onFinAppletEvent(eventName, removed = removed)
            }
        }
    }
    /**
     * showApplet and isLoaded pick which of this entry's methods (launch, start, open, preload,
     * install, reopen, close) runs, based on applet source and type.
     */
    private val finAppletLoadEntry by lazy<AppletLoadCallback> { AppletLoadEntry(activity, finAppletEventCallback) }
    private val finAppletEventManager by lazy { AppletEventReporter() }
    /**
     * loader below resolves to this same instance; its getState() object receives the container
     * start, resume, pause, stop and destroy calls.
     */
    private val finAppletStateManager by lazy<AppletLoader> { FinAppletStateManager(activity) }
    private val appletUpdateManager by lazy { AppletUpdateManager(activity) }
    /**
     * Lazy, so finAppConfig and storeConfig are read from the container once, on first access of
     * store.
     */
    private val finAppDownloader by lazy { AppletDownloader(activity.application, finAppConfig, storeConfig) }

    override val loader: AppletLoader by lazy {
        finAppletStateManager
    }
    override val store: AppletDownloader
        get() = finAppDownloader
    override val engine: ServiceView
        get() = appService

    private val finAppletContainer: AppletContainer
        get() = activity.finAppletContainer
    private val finAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo
    private val finAppConfig: FinAppConfig
        get() = finAppletContainer.finAppConfig
    private val appletPath: String
        get() = finAppletContainer.appletPath
    private val storeConfig: FinStoreConfig
        get() = finAppletContainer.finStoreConfig
    private val frameworkPath: String
        get() = finAppletContainer.frameworkPath
    private val appConfig: AppConfig
        get() = finAppletContainer.appConfig
    /**
     * Resolved through getOrCreate on every access rather than cached in a field.
     */
    private val appletDbManager: AppletManager
        get() = AppletManager.getOrCreate(activity.application)

    /**
     * The !! throws NullPointerException if the container has no applet info or page manager yet;
     * the page manager is set up at the end of onCreateApplet.
     */
    private fun requireFinAppInfo(): FinAppletInfo = finAppletContainer.finAppletInfo()!!
    private fun requirePageManager(): PageManager = finAppletContainer.pageManager!!

    /**
     * Holds onServiceReadyDone params that setLoading received before the engine was ready;
     * onServiceReady sends them and clears the field.
     */
    private var pendingReadyParams: String? = null
    /**
     * Set by onServiceStart when the launch monitor does not wait for service ready, so
     * onServiceReady does not reset the state view a second time.
     */
    private var serviceLoadRequested = false
    private var lifecycleObserver: AppLifecycleObserver? = null
    /**
     * Set right after the privacy request is enqueued, whatever its result, so the request is sent
     * at most once per loader.
     */
    private var privacyRequested = false

    /**
     * Always starts the non-hot path of the loader (startHotStart(false)).
     */
    private fun resetStateView() {
        loader.startHotStart(false)
    }

    /**
     * On sync success the work hops to the UI thread; the framework must already be loaded at
     * appletPath/frameworkPath, otherwise a framework-load failure dialog is shown instead of
     * continuing.
     */
    private fun syncApplet() {
        FinAppTrace.d(TAG, "sync app")
        AppSyncManager().syncApp(activity, finAppInfo, object : FinSimpleCallback<Any?>() {
            override fun onSuccess(result: Any?) {
                activity.runOnUiThread {
                    if (AppletLaunchUtils.isFrameworkLoaded(activity, appletPath, frameworkPath)) {
                        // Marks the sync, moves the loader to framework download and bumps the
                        // usage count of a release applet.
                        AppConfigManager.launchMonitor().markAppletSynced()
                        loader.startFrameworkDownload()
                        recordAppletUsage()
                    } else {
                        val text = activity.getString(R.string.fin_applet_framework_load_failed)
                        loader.showFailureDialog(Error("", text), false)
                    }
                }
            }

            override fun onError(code: Int, error: String?) {
                // The unzip-failed text has its applet placeholders replaced by the configured
                // applet text before being shown.
                val text = activity.getString(R.string.fin_applet_unzip_failed).replaceAppletText(finAppConfig.getAppletText())
                loader.showFailureDialog(Error("", text), false)
            }

            // Two progress codes are turned into unzip start and done events; removed = true also
            // lets the loader change state on them.
            override fun onProgress(status: Int, info: String?) {
                when (status) {
                    103 -> onFinAppletEvent("unzip_applet_start", removed = true)
                    104 -> onFinAppletEvent("unzip_applet_done", removed = true)
                }
            }
        })
    }

    /**
     * Skipped for local and asset applets; a remote applet is queried only when its privacy
     * setting type equals 2 and no request was made before.
     */
    private fun requestPrivacySetting() {
        if (!AppConfigManager.isLocalApplet(finAppInfo) && !AppConfigManager.isFromAssets(finAppInfo)) {
            if (finAppInfo.getPrivacySettingType() == 2
                    && !privacyRequested) {
                val call = AppletApiProvider.getApi().getAppletPrivacy(gSon.toJson(finAppInfo.getFinStoreConfig()), finAppInfo.getAppId())
                call.enqueue(object : Callback<ApiResponse<PrivacySetting>> {
                    override fun onFailure(call: Call<ApiResponse<PrivacySetting>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        Log.e(TAG, "getAppletPrivacySetting fail", t)
                    }

                    override fun onResponse(call: Call<ApiResponse<PrivacySetting>>, response: Response<ApiResponse<PrivacySetting>>) {
                        if (response.isSuccessful) {
                            // A successful response with null data saves nothing; either way only
                            // a log line marks success.
                            val result = response.body() as ApiResponse<PrivacySetting>
                            if (result.data != null) {
                                AppletManager.getOrCreate(activity.application).privacySettingStore
                                        .save(result.data)
                            }
                            Log.d(TAG, "getAppletPrivacySetting success")
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            // Uses the parsed error field when it is not blank, otherwise falls
                            // back to the raw error body text for the logged throwable.
                            val fail: String? = response.errorBody()?.string().let {
                                getResponseError(it)?.error?.takeIf { error -> error.isNotBlank() } ?: it
                            }
                            Log.e(TAG, "getAppletPrivacySetting fail", Throwable(fail))
                        }
                    }
                })
                privacyRequested = true
            }
        }
    }

    /**
     * Builds the params sent with onAppEnterForeground. With a current page at
     * "pages/index.html?id=3", path becomes "pages/index" (query cut, ".html" removed) and query
     * is the parsed, URL-decoded "id=3".
     */
    private fun buildTopPageParams(): Map<String, Any?> {
        val params = mutableMapOf<String, Any?>()
        finAppletContainer.pageManager?.currentPage()?.let {
            params["path"] = it.getPagePath()?.substringBefore("?")?.removeSuffix(".html")
            params["query"] = it.getPagePath()?.takeIf { pagePath ->
                pagePath.contains("?")
            }?.let { pagePath ->
                URLDecoder.decode(pagePath.substringAfter("?")).parseQuery()
            }
            finAppInfo.getStartParams()?.referrerInfo?.let { referrerInfo ->
                params["referrerInfo"] = referrerInfo
            }
            // The relaunch key is added only when the container reports a relaunch; it is never
            // written as false.
            if (finAppletContainer.isRelaunch()) {
                params["relaunch"] = true
            }
        } ?: run {
            finAppInfo.getStartParams()?.let { startParams ->
                params["path"] = startParams.pageURL
                params["query"] = startParams.launchParams?.parseQuery()
                params["referrerInfo"] = startParams.referrerInfo
            }
        }
        return params
    }

    /**
     * Order matters: AppConfig is set before prepare and before the managers read appConfig; the
     * API managers exist before ServiceView, which takes apisManager; appService is assigned
     * before setupPageManager reads engine.
     */
    private fun onCreateApplet() {
        FinAppTrace.d(TAG, "onCreate")

        finAppletContainer.setAppConfig(AppConfig(finAppInfo.getAppId(), appletPath, frameworkPath, finAppConfig))
        finAppletContainer.prepare()

        // Setup apis
        apisManager = ApisManager(activity, this, appConfig).apply {
            initialize()
        }
        webApisManager = WebApisManager(activity, this, appConfig).apply {
            initialize()
        }

        // Setup service view
        appService = ServiceView(activity, this, apisManager)
        registerLifecycleObserver()

        // Setup app config manager
        AppConfigManager.init(activity.application)

        //sync applet
        syncApplet()

        // Setup page manager
        finAppletContainer.setupPageManager(webApisManager, apisManager, engine)
    }

    /**
     * Sends the background event in "hang" mode to the current view; before the runtime exists
     * nothing is sent.
     */
    private fun notifyAppEnterBackground() {
        runIfInitialized({
            it.engine.subscribeHandler("onAppEnterBackground", "{\"mode\":\"hang\"}", requirePageManager().currentViewId())
        })
    }

    private fun notifyAppEnterForeground(params: String?) {
        runIfInitialized({
            it.engine.subscribeHandler("onAppEnterForeground", params, requirePageManager().currentViewId())
        })

        // Only the first foreground time is kept (while the stored value is 0); reset passes it to
        // the close report.
        if (AppConfigManager.getForegroundTime() == 0L) {
            AppConfigManager.setForegroundTime(System.currentTimeMillis())
        }
    }

    private fun unregisterLifecycleObserver() {
        lifecycleObserver?.let {
            activity.lifecycleRegistry.removeObserver(it)
        }
    }

    /**
     * The observer is created once and reused, but addObserver runs on each call.
     */
    private fun registerLifecycleObserver() {
        lifecycleObserver ?: let {
            lifecycleObserver = AppLifecycleObserver()
        }

        activity.lifecycleRegistry.addObserver(lifecycleObserver!!)
    }

    /**
     * True once onCreateApplet has assigned appService; this is not the engine's own
     * isServiceReady, which setLoading checks.
     */
    private fun isAppServiceReady(): Boolean {
        return ::appService.isInitialized
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        FinAppTrace.d(TAG, "notifyPageSubscribeHandler(${viewIds?.contentToString()}, $event, $params)")
        requirePageManager().subscribeHandler(event, params, viewIds)
    }

    override fun notifyServiceLoadPackageJs(packages: List<Package>) {
        engine.loadPackageJs(packages)
    }

    /**
     * Every event is forwarded to the engine first; two event names then get extra handling on the
     * host side.
     */
    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        runIfInitialized({
            FinAppTrace.d(TAG, "notifyServiceSubscribeHandler('$event', $params, $viewId)")
            it.engine.subscribeHandler(event, params, viewId)

            when (event) {
                "custom_event_PAGE_EVENT" -> {
                    if (!params.isNullOrBlank()) {
                        // Params must be JSON here, since JSONObject throws on other text; a
                        // data.eventName of "__DOMReady" tells the container which page path
                        // finished its DOM.
                        if ("__DOMReady" == JSONObject(params).optJSONObject("data")?.optString("eventName")) {
                            requirePageManager().findPageCore(viewId)?.let { page ->
                                finAppletContainer.onDomReady(page.path)
                            }
                        }
                    }
                }
                "DOMContentLoaded" -> {
                    FinAppTrace.d(TAG, "DOMContentLoaded")
                    // The cold start is recorded once. The launch page is the start pageURL, or
                    // appConfig.rootPath when it is missing or blank, with one leading "/"
                    // stripped: "/pages/home" becomes "pages/home" and matches a page path
                    // "pages/home.html" by containment.
                    if (!AppConfigManager.isColdStartRecorded()) {
                        requirePageManager().findPage(viewId)?.let { page ->
                            val startParamsPageUrl = AppConfigManager.getStartParams()?.let { startParams ->
                                startParams.pageURL?.takeIf { pageUrl -> pageUrl.isNotBlank() } ?: appConfig.rootPath
                            } ?: appConfig.rootPath

                            var realPagePath: String = startParamsPageUrl
                            if (startParamsPageUrl.startsWith("/")) {
                                realPagePath = startParamsPageUrl.substring(1)
                            }

                            if (page.getPagePath()?.contains(realPagePath) == true) {
                                // The launch page has loaded: record the cold start
                                loader.startLaunchPage("cold_start", page.getPagePath().orEmpty())
                            }
                        }
                    }
                }
            }
        })
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        FinAppTrace.d(TAG, "notifyWebSubscribeHandler(${viewIds?.contentToString()}, $event, $params)")
        requirePageManager().webSubscribeHandler(event, params, viewIds)
    }

    /**
     * Results go to the API managers and then the page manager; before the runtime exists the
     * result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        runIfInitialized({
            apisManager.onActivityResult(requestCode, resultCode, data)
            webApisManager.onActivityResult(requestCode, resultCode, data)
            requirePageManager().onActivityResult(requestCode, resultCode, data)
        })
    }

    override fun onApplyUpdate() {
        finAppletContainer.applyUpdate()
    }

    /**
     * Remote debugging is stopped for remoteDebug applets, the observer is removed, created
     * components are destroyed, and the loader state is always told last.
     */
    override fun onDestroy() {
        if (finAppInfo.getAppType() == "remoteDebug") {
            RemoteDebugManager.stopRemoteDebug()
        }

        unregisterLifecycleObserver()

        runIfInitialized({
            apisManager.onDestroy()
            webApisManager.onDestroy()
            requirePageManager().onDestroy()
        })

        loader.getState().onContainerDestroy()
    }

    override fun onGetPackageFailed(path: String?, pack: Package?) {
        FinAppTrace.d(TAG, "onGetPackageFailed $path, $pack")
        // A null package means the requested page was not found; a known package that failed to
        // load gets a different message.
        if (pack == null) {
            loader.showFailureDialog(Error("", activity.getString(R.string.fin_applet_page_not_found)), false)
        } else {
            loader.showFailureDialog(Error("", activity.getString(R.string.fin_applet_get_package_failed)), false)
        }
    }

    /**
     * Runs on the UI thread, like the other update manager calls in this class.
     */
    override fun onLaunchCalled() {
        FinAppTrace.d(TAG, "onLaunchCalled()")
        activity.runOnUiThread {
            appletUpdateManager.onLaunchCalled()
        }
    }

    override fun onNewIntent(intent: Intent) {
        runIfInitialized({
            apisManager.onNewIntent(intent)
            webApisManager.onNewIntent(intent)
        })
    }

    override fun onPageEvent(event: String?, data: String?, callback: ICallback?) {
        finAppletContainer.onPageEvent(event, data, false, callback)
    }

    override fun onPause() {
        runIfInitialized({
            apisManager.onPause()
            webApisManager.onPause()
        })
        loader.getState().onContainerPause()
    }

    /**
     * While the failure dialog state is active, neither the foreground event nor page and API
     * resume run; the loader state is told of the resume in every case.
     */
    override fun onResume() {
        // Nothing is sent to the applet while the failure state is shown
        if (loader.getState() !is FailureDialog) {
            notifyAppEnterForeground(gSon.toJson(buildTopPageParams()))
        }

        if (loader.getState() !is FailureDialog) {
            runIfInitialized({
                requirePageManager().currentPage()?.onPageShown()

                apisManager.onResume()
                webApisManager.onResume()
            })
        }

        loader.getState().onContainerResume()
    }

    override fun onServiceLoading() {
        FinAppTrace.d(TAG, "onServiceLoading()")
        requireFinAppInfo().onServiceLoading(engine)
    }

    /**
     * Sets the root view unless the config is in float mode, resets the state view when
     * onServiceStart has not, then flushes any pending onServiceReadyDone params before the page
     * manager is told.
     */
    override fun onServiceReady() {
        FinAppTrace.d(TAG, "onServiceReady()")
        if (!AppConfigManager.getFinAppConfig().isFloatModel()) {
            activity.setRootView()
        }
        if (!serviceLoadRequested) {
            resetStateView()
        }
        setLoading(pendingReadyParams, true)
        requirePageManager().onServiceReady()
    }

    /**
     * Starts remote debugging with the debug channel and URL for remoteDebug applets; when the
     * launch monitor does not wait for service ready, the state view is reset here and
     * onServiceReady skips it.
     */
    override fun onServiceStart() {
        FinAppTrace.d(TAG, "onServiceStart()")
        if (finAppInfo.getAppType() == "remoteDebug") {
            finAppInfo.getDebugInfo().let {
                RemoteDebugManager.startRemoteDebug(activity, it.getChannelId(), it.getUrl())
            }
        }
        if (!AppConfigManager.launchMonitor().shouldWaitServiceReady()) {
            serviceLoadRequested = true
            resetStateView()
        }
    }

    override fun onStart() {
        loader.getState().onContainerStart()
    }

    override fun onStop() {
        notifyAppEnterBackground()
        loader.getState().onContainerStop()
    }

    /**
     * Asset applets are reopened and local applets closed through the load entry; other applets
     * are routed by type, and an unlisted type only triggers onShowApplet.
     */
    override fun showApplet(finAppInfo: FinAppInfo) {
        loader.getState().onShowApplet()
        if (AppConfigManager.isFromAssets(finAppInfo)) {
            finAppletLoadEntry.reopen(finAppInfo)
        } else if (AppConfigManager.isLocalApplet(finAppInfo)) {
            finAppletLoadEntry.close(finAppInfo)
        } else {
            when (finAppInfo.getAppType()) {
                "temporary", "remoteDebug" -> {
                    finAppletLoadEntry.launch(finAppInfo)
                }
                "release" -> {
                    finAppletLoadEntry.start(finAppInfo)
                }
                "trial" -> {
                    finAppletLoadEntry.open(finAppInfo)
                }
                "development" -> {
                    finAppletLoadEntry.preload(finAppInfo)
                }
                "review" -> {
                    finAppletLoadEntry.install(finAppInfo)
                }
            }
        }
    }

    /**
     * Asset and local applets are always reused: the container takes the new info and true is
     * returned. A remote applet is reused only when it is "release", matches the container's
     * current type and needs no update, and is then started; a "trial" applet, for example,
     * returns false and leaves the container untouched.
     */
    override fun isLoaded(finAppInfo: FinAppInfo): Boolean {
        val block: () -> Unit = {
            activity.finAppletContainer.updateFinAppInfo(finAppInfo)
        }
        return if (AppConfigManager.isFromAssets(finAppInfo) || AppConfigManager.isLocalApplet(finAppInfo)) {
            block()
            true
        } else {
            when {
                finAppInfo.getAppType() != "release" -> false
                finAppInfo.getAppType() != finAppletContainer.finAppInfo.getAppType() -> false
                store.isAppletUpdateRequired(finAppInfo) -> false
                else -> {
                    block()
                    finAppletLoadEntry.start(finAppInfo)
                    true
                }
            }
        }
    }

    /**
     * Reports the close event with the current time passed in two positions and the first
     * foreground time; missing strings are sent as "".
     */
    override fun reset() {
        val current = System.currentTimeMillis()
        eventRecorder.reportAppletClose(
            finAppInfo.getAppId() ?: "",
            finAppInfo.getAppVersion() ?: "",
            finAppInfo.getSequence(),
            finAppInfo.isGrayVersion(),
            finAppInfo.getFrameworkVersion() ?: "",
            finAppInfo.getGroupId() ?: "",
            storeConfig.getApiServer(),
            current,
            AppConfigManager.getForegroundTime(),
            current,
            finAppletContainer.pageManager?.currentPage()?.getPagePath() ?: ""
        )
    }

    /**
     * Counts a launch only for release applets with a non-blank id that already have a stored
     * record: numberUsed goes up by one, the last-used time is set, and usage is recorded under
     * the user id (empty when unset).
     */
    fun recordAppletUsage() {
        if (finAppInfo.getAppType() != "release") {
            return
        }
        finAppInfo.getAppId()?.let { id ->
            if (id.isBlank()) return
            val appletDao = appletDbManager.appletStore
            appletDao.get(id)?.let { record ->
                record.setNumberUsed(record.getNumberUsed() + 1)
                record.setTimeLastUsed(System.currentTimeMillis())
                appletDao.save(record)
                appletDbManager.usedAppletStore.recordUsage(record, finAppConfig.getUserId().orEmpty())
            }
        }
    }

    /**
     * A failed first download shows the failure (a blank message is replaced by the generic
     * download-failed text); a failed update keeps the running version. The update manager is
     * told the result either way.
     */
    override fun showDialog(isUpdate: Boolean, title: String, message: String) {
        // A blank message becomes the generic download-failed text; an update failure shows no
        // dialog.
        if (!isUpdate) {
            loader.showFailureDialog(Error(title, message.takeIf { it.isNotBlank() } ?: activity.getString(R.string.fin_applet_service_exception_download_failed)), false)
        }
        activity.runOnUiThread {
            appletUpdateManager.onDownloadResult(isUpdate, false)
        }
    }

    /**
     * Passes this host into the block when appService is assigned; otherwise only the optional
     * orElse runs.
     */
    override fun runIfInitialized(host: (AppletHost) -> Unit, orElse: (() -> Unit)?) {
        if (isAppServiceReady()) {
            host(this)
        } else {
            orElse?.invoke()
        }
    }

    /**
     * Sends e.g. {"isConnected":true,"networkType":"wifi"} to the engine as onNetworkStatusChange
     * for the current view.
     */
    override fun setStatus(isConnected: Boolean, networkType: String) {
        runIfInitialized({
            val extraData = JsonObject().apply {
                addProperty("isConnected", isConnected)
                addProperty("networkType", networkType)
            }
            it.engine.subscribeHandler("onNetworkStatusChange", extraData.toString(), requirePageManager().currentViewId())
        })
    }

    override fun evaluate(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {
        runIfInitialized({
            it.engine.subscribeHandlerWithCallback(event, params, viewId, valueCallback)
        })
    }

    /**
     * With serviceReady true (from onServiceReady) only pending params are flushed. With false,
     * params go out at once if the engine is ready, or wait in pendingReadyParams. Example:
     * setLoading(null, false) before ready stores "{}", and onServiceReady later sends
     * onServiceReadyDone with "{}" to view 0.
     */
    override fun setLoading(params: String?, serviceReady: Boolean) {
        if (serviceReady) {
            if (pendingReadyParams != null) {
                notifyServiceSubscribeHandler("onServiceReadyDone", pendingReadyParams, 0)
                pendingReadyParams = null
            }
        } else {
            if (engine.isServiceReady()) {
                notifyServiceSubscribeHandler("onServiceReadyDone", params ?: "{}", 0)
            } else {
                // Kept until the service reports ready
                pendingReadyParams = params ?: "{}"
            }
        }
    }

    /**
     * Applet info arrived: the privacy setting is fetched, then the update manager is told whether
     * a download exists and whether an update is needed.
     */
    override fun setFullScreen(hasDownloadedApplet: Boolean, needUpdate: Boolean) {
        requestPrivacySetting()
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoResult(hasDownloadedApplet, needUpdate)
        }
    }

    /**
     * Applet info failed: the failure dialog gets hasDownloadedApplet, and the update manager is
     * told that no update is needed.
     */
    override fun showStatus(hasDownloadedApplet: Boolean, title: String, message: String) {
        FinAppTrace.d(TAG, "onGetAppletInfoFailure title=$title message=$message hasDownloadedApplet=$hasDownloadedApplet")
        loader.showFailureDialog(Error(title, message), hasDownloadedApplet)
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoResult(hasDownloadedApplet, false)
        }
    }

    /**
     * After a successful download the runtime is built once; onStart and onResume are replayed
     * when the activity has already reached those states, because their real callbacks came before
     * the runtime existed.
     */
    override fun setVisible(isUpdate: Boolean) {
        activity.runOnUiThread {
            appletUpdateManager.onDownloadResult(isUpdate, true)
            if (!isAppServiceReady()) {
                onCreateApplet()
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    /**
     * Builds the runtime the same way as setVisible, but without telling the update manager of a
     * download result.
     */
    override fun release() {
        activity.runOnUiThread {
            if (!isAppServiceReady()) {
                onCreateApplet()
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }
                if (activity.lifecycleRegistry.currentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    override fun load(hotStart: Boolean) {
        loader.startHotStart(hotStart)
    }

    override fun loadDefault() {
        // Reads engine directly, so this needs onCreateApplet to have run.
        engine.injectLaunchParams(finAppInfo.getStartParams())
    }

    /**
     * Stores {"appId": appId, "extraData": parsed data or {}} as referrer info, creating start
     * params that carry only the referrer when none exist; buildTopPageParams later sends it.
     */
    override fun notifyEvent(appId: String, data: String?) {
        val extraData = JsonObject().apply {
            addProperty("appId", appId)
            add("extraData", gSon.fromJson(data ?: "{}", JsonObject::class.java))
        }
        if (finAppInfo.getStartParams() != null) {
            finAppInfo.getStartParams()?.referrerInfo = extraData
        } else {
            finAppInfo.setStartParams(FinAppInfo.StartParams(null, null, null, extraData))
        }
    }

    /**
     * Without a package name the event is reported for the applet, otherwise for that package;
     * removed = true also changes the loader state by event name.
     */
    override fun onFinAppletEvent(eventName: String, packName: String?, observerTime: Long, removed: Boolean) {
        if (packName == null) {
            finAppletEventManager.reportEvent(finAppInfo.getAppId(), eventName, observerTime)
        } else {
            finAppletEventManager.reportPackEvent(finAppInfo.getAppId(), packName, eventName, observerTime)
        }
        if (removed) {
            loader.changeStateByEvent(eventName)
        }
    }

    companion object {
        private const val TAG = "FinAppletLoader"
    }
}
