/*
 * Receives image-related bridge events, sends each to one ImageHandler and forwards activity
 * results to that same handler. Saving to the photo album is the only event that first needs the
 * writePhotosAlbum scope; the other events go straight to the handler, and unknown events fail.
 */
package com.syvonix.lib.applet.api.camera

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import org.json.JSONObject

/**
 * Routes image events to ImageHandler. This class only checks scopes and dispatches.
 */
class ImageApi(mActivity: Activity, private val mApiListener: ApiListener) : BaseApi(mActivity) {

    private val activity = mActivity

    /**
     * Each name here has a branch in invoke; a name listed here without a branch would reach the
     * else branch and fail.
     */
    override fun apis(): Array<String> {
        return arrayOf("chooseImage", "previewImage", "previewMedia", "compressImage", "saveImageToPhotosAlbum")
    }

    /**
     * Created on first use, and the same instance then serves every event and onActivityResult, so
     * results from screens the handler starts come back to the instance that started them.
     */
    private val imageModuleHandler: ImageHandler by lazy {
        ImageHandler(activity, mApiListener)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("ImageModule", "invoke event=$event param=$param callback=$callback")
        when (event) {
            "chooseImage" -> chooseImage(event, param, callback)
            "previewImage" -> previewImage(param, callback)
            "previewMedia" -> previewMedia(param, callback)
            "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(event, param, callback)
            "compressImage" -> compressImage(param, callback)
            else -> {
                // Fails with no message for any event outside the five handled names.
                callback.onFail()
            }
        }
    }

    /**
     * Every result is passed on without checking requestCode; the handler decides whether the
     * result belongs to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * 选择图片
     */
    private fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("ImageModule", "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    /**
     * 预览图片
     */
    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImages(param, callback)
    }

    /**
     * 预览图片、视频
     */
    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    /**
     * 保存图片到本地相册
     */
    private fun saveImageToPhotosAlbum(
            event: String,
            param: JSONObject,
            callback: ICallback
    ) {
        val appId = AppletManager.AppConfigManager.getAppId() ?: ""
        val scopeManager = AppletScopeManager(context, appId)
        // When no scope definition is found, the request fails as an invalid scope and the handler
        // is never called.
        val scopeBean = AppletScopeBean.getBean(context, "scope.writePhotosAlbum")
        if (scopeBean == null) {
            invalidScope(callback, event)
            return
        }
        // The handler's save runs only after the scope is allowed; a refusal ends the request with
        // authDeny, so each outcome completes the callback once.
        scopeManager.requestScope(scopeBean, object : AppletScopeRequestCallback {
            override fun allow(allow: Boolean) {
                if (allow) {
                    imageModuleHandler.saveImage(event, param, callback)
                } else {
                    authDeny(callback, event)
                }
            }
        })
    }

    /**
     * 压缩图片
     */
    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }
}
