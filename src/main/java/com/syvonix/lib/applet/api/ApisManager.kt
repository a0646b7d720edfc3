/*
 * Builds the API table of one applet activity and is also the ApiListener that several APIs
 * receive as `this`. initialize() calls register once per line. The base class maps each listed
 * name to the last API registered for it and calls each API's onCreate as it is registered, so
 * APIs on earlier lines are created before later lines are constructed. The listener methods read
 * the activity's current fields on each call rather than values kept here.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.camera.CameraModule
import com.syvonix.lib.applet.api.camera.EmptyApiModule
import com.syvonix.lib.applet.api.camera.ImageApi
import com.syvonix.lib.applet.api.camera.ImageInfoApi
import com.syvonix.lib.applet.api.camera.InnerAudioModule
import com.syvonix.lib.applet.api.camera.InvokeNativeViewTaskModule
import com.syvonix.lib.applet.api.camera.MediaModule
import com.syvonix.lib.applet.api.camera.VideoApi
import com.syvonix.lib.applet.api.camera.VoiceApi
import com.syvonix.lib.applet.api.canvas.CanvasModule
import com.syvonix.lib.applet.api.console.VConsoleApi
import com.syvonix.lib.applet.api.debug.DebugModeApi
import com.syvonix.lib.applet.api.file.FileModule
import com.syvonix.lib.applet.api.handler.AppletManageApi
import com.syvonix.lib.applet.api.handler.AppletNavigateApi
import com.syvonix.lib.applet.api.handler.ReportApmMonitorApi
import com.syvonix.lib.applet.api.menu.MenuButtonRectModule
import com.syvonix.lib.applet.api.navigation.ButtonApi
import com.syvonix.lib.applet.api.navigation.AlertApi
import com.syvonix.lib.applet.api.navigation.KeyboardApi
import com.syvonix.lib.applet.api.navigation.NavigationApi
import com.syvonix.lib.applet.api.navigation.PageScrollApi
import com.syvonix.lib.applet.api.navigation.TabBarApi
import com.syvonix.lib.applet.api.scope.AuthorizationApi
import com.syvonix.lib.applet.api.share.ShareAppMessageApi
import com.syvonix.lib.applet.api.share2.ShareMenuApi
import com.syvonix.lib.applet.api.storagesync.StorageApi
import com.syvonix.lib.applet.api.supervise.SuperviseApi
import com.syvonix.lib.applet.api.system.AccelerometerApi
import com.syvonix.lib.applet.api.system.AccessibilityApi
import com.syvonix.lib.applet.api.system.MakePhoneCallApi
import com.syvonix.lib.applet.api.system.NetworkTypeApi
import com.syvonix.lib.applet.api.system.ScanCodeApi
import com.syvonix.lib.applet.api.system.SystemInfoApi
import com.syvonix.lib.applet.api.tcpsocket.TcpSocketApi
import com.syvonix.lib.applet.api.upload.DownloadFileApi
import com.syvonix.lib.applet.api.upload.FileUploadApi
import com.syvonix.lib.applet.api.upload.RequestApi
import com.syvonix.lib.applet.api.upload.TaskAbortApi
import com.syvonix.lib.applet.api.upload.websocket.WebSocketApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.ipc.AidlApiReceiver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.ExtensionApiManager

/**
 * The APIs the service invokes. initialize() registers the host's extension APIs for this applet
 * first and then the SDK's own, so a name that both list goes to the SDK's API.
 */
class ApisManager(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val appConfig: AppConfig
) : AppletApiHandler(activity), ApiListener {

    override fun initialize() {
        // getApis is reached through a cast to ExtensionApiManager. If the client holds another
        // type, the cast throws and no SDK API gets registered. The list is chosen by the appId in
        // the activity's mFinAppInfo, so that field must be set before initialize runs.
        register(*(FinAppClient.extensionApiManager as ExtensionApiManager).getApis(activity.mFinAppInfo.appId).toTypedArray())
        register(AuthorizationApi(activity))
        register(ScanCodeApi(activity))
        // Only NavigationApi is given the event listener. The other APIs on this line get just the
        // activity.
        register(NavigationApi(activity, eventListener), AlertApi(activity), PageScrollApi(activity), TabBarApi(activity), KeyboardApi(activity))
        register(ShareMenuApi(activity), MenuButtonRectModule(activity))
        // The request, download and upload APIs are created once and kept in locals, so
        // TaskAbortApi receives the same objects that serve their own events.
        val requestApi = RequestApi(activity)
        val downloadFileApi = DownloadFileApi(activity, this)
        val fileUploadApi = FileUploadApi(activity, this)
        // StorageApi, like the other APIs given `this`, reaches the app config, app info and host
        // receiver through the three overrides below.
        register(StorageApi(activity, this), requestApi, downloadFileApi, fileUploadApi)
        register(TaskAbortApi(activity, requestApi, downloadFileApi, fileUploadApi), WebSocketApi(activity), TcpSocketApi(activity))
        register(FileModule(activity, this))
        register(SystemInfoApi(activity), NetworkTypeApi(activity), MakePhoneCallApi(activity), AccelerometerApi(activity))
        register(AccessibilityApi(activity), SuperviseApi(activity))
        register(DebugModeApi(activity), VConsoleApi(activity), ReportApmMonitorApi(activity))
        register(ShareAppMessageApi(activity, this), ButtonApi(activity, this), AppletNavigateApi(activity, this), AppletManageApi(activity))
        register(ImageApi(activity, this), ImageInfoApi(activity, this), VideoApi(activity, this), MediaModule(activity, this))
        register(InnerAudioModule(activity), VoiceApi(activity), CameraModule(activity, this), CanvasModule(activity, this))
        // These are registered last, so any name they list wins over the same name listed on an
        // earlier line.
        register(EmptyApiModule(activity), InvokeNativeViewTaskModule(activity))
    }

    override fun getAppConfig(): AppConfig = appConfig

    override fun getAppInfo(): FinAppInfo = activity.mFinAppInfo

    /**
     * Delegates to the activity, which runs the block on the host side's receiver.
     */
    override fun invokeAidlApi(name: String, block: AidlApiReceiver.() -> Any?) {
        activity.invokeAidlServerApi(name, block)
    }
}
