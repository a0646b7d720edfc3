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
import com.syvonix.lib.applet.api.menu.MenuButtonRectModule
import com.syvonix.lib.applet.api.navigation.AlertApi
import com.syvonix.lib.applet.api.navigation.KeyboardApi
import com.syvonix.lib.applet.api.navigation.NavigationApi
import com.syvonix.lib.applet.api.navigation.PageScrollApi
import com.syvonix.lib.applet.api.navigation.TabBarApi
import com.syvonix.lib.applet.api.scope.AuthorizationApi
import com.syvonix.lib.applet.api.share2.ShareMenuApi
import com.syvonix.lib.applet.api.system.ScanCodeApi
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.ipc.AidlApiReceiver
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The APIs the service invokes. Each API issue registers its classes in initialize().
 */
class ApisManager(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val appConfig: AppConfig
) : AppletApiHandler(activity), ApiListener {

    override fun initialize() {
        register()
        register(AuthorizationApi(activity))
        register(ScanCodeApi(activity))
        register(NavigationApi(activity, eventListener), AlertApi(activity), PageScrollApi(activity), TabBarApi(activity), KeyboardApi(activity))
        register(ShareMenuApi(activity), MenuButtonRectModule(activity))
        register(ImageApi(activity, this), ImageInfoApi(activity, this), VideoApi(activity, this), MediaModule(activity, this))
        register(InnerAudioModule(activity), VoiceApi(activity), CameraModule(activity, this), CanvasModule(activity, this))
        register(EmptyApiModule(activity), InvokeNativeViewTaskModule(activity))
    }

    override fun getAppConfig(): AppConfig = appConfig

    override fun getAppInfo(): FinAppInfo = activity.mFinAppInfo

    override fun invokeAidlApi(name: String, block: AidlApiReceiver.() -> Any?) {
        activity.invokeAidlServerApi(name, block)
    }
}
