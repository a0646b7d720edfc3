/*
 * Routes bridge calls from a page to native code. An "invokeMiniProgramAPI" event carries a name
 * and an arg: handleInvoke sends the name either to a private method of this class or to the
 * delegate plugin that registered it. A "jssdkConfig" event is forwarded through apiListener, and
 * its answer is posted back on the main thread. Lifecycle hooks are passed on to every delegate
 * plugin. The module handlers are built lazily on first use. Plugin results pass through
 * InvokeCallbackWrapper, which rewrites their errMsg so the page sees the "invokeMiniProgramAPI"
 * prefix.
 */
package com.syvonix.lib.applet.api.appinfo

import android.content.Intent
import android.net.Uri

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.AppletApiHandler.BridgeCallback
import com.syvonix.lib.applet.api.camera.ImageHandler
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.handler.NavigateModuleHandler
import com.syvonix.lib.applet.api.storagesync.StorageModuleHandler
import com.syvonix.lib.applet.api.upload.DownloadModuleHandler
import com.syvonix.lib.applet.api.upload.RequestModuleHandler
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcRequestCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.ui.util.MainHandler

import org.json.JSONException
import org.json.JSONObject

/**
 * 将接口路由到各个具体的Module, 并完成一部分私有接口
 */
internal class ApiRouter(
    private val activity: FinAppHomeActivity,
    private val delegatePlugins: List<IApi>,
    private val apiListener: ApiListener
) :
    SyncApi(activity) {

    /**
     * This hook and the ones below it, through onNewIntent, only forward to the delegate plugins
     * in list order. The lazily built module handlers never receive them.
     */
    override fun onCreate() {
        delegatePlugins.forEach {
            it.onCreate()
        }
    }

    override fun onResume() {
        delegatePlugins.forEach {
            it.onResume()
        }
    }

    override fun onPause() {
        delegatePlugins.forEach {
            it.onPause()
        }
    }

    override fun onDestroy() {
        delegatePlugins.forEach {
            it.onDestroy()
        }
    }

    override fun onNewIntent(intent: Intent) {
        delegatePlugins.forEach {
            it.onNewIntent(intent)
        }
    }

    /**
     * Request codes 1017 and 1018 go to the image module first. Every code, those two included, is
     * then offered to all delegate plugins, so a plugin has to ignore codes it did not start.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: ICallback
    ) {
        // 这两个请求码的结果交给图片模块处理
        if (requestCode == 1017 || requestCode == 1018) {
            // Reading imageModuleHandler creates the ImageHandler here if no image call has
            // happened yet.
            imageModuleHandler.onActivityResult(requestCode, resultCode, intent, callback)
        }
        delegatePlugins.forEach {
            it.onActivityResult(requestCode, resultCode, intent, callback)
        }
    }

    /**
     * Nothing is answered synchronously; both events in apis() are handled only by the callback
     * overload below.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return null
    }

    /**
     * Only the two events from apis() are matched. Any other event returns without calling the
     * callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_INVOKE_MINIPROGRAM_API -> {
                handleInvoke(event, param, callback)
            }
            API_JSSDK_CONFIG -> {
                // The whole param is sent as a string to the "getJSSDKConfig" call. Every listener
                // result is posted to the main thread through MainHandler before the callback is
                // touched.
                apiListener.invokeAidlApi("getJSSDKConfig") {
                    execute(param.toString(), object : IpcRequestCallback.Listener {

                        // A failure still goes through onSuccess, carrying a fail errMsg. For
                        // example, code 3 with message "x" gives "jssdkConfig:fail, code=3,
                        // message=x".
                        override fun onFailure(code: Int, message: String) {
                            MainHandler.getHandler().post {
                                callback.onSuccess(
                                    JSONObject()
                                        .put(
                                            "errMsg",
                                            "jssdkConfig:fail, code=$code, message=$message"
                                        )
                                )
                            }
                        }

                        override fun onSuccess(data: String?) {
                            MainHandler.getHandler().post {
                                // Null data yields an empty "data" object. Data that is not a JSON
                                // object, such as "abc", throws JSONException and turns into a
                                // fail errMsg, which is still delivered through onSuccess.
                                val result = try {
                                    JSONObject()
                                        .put("errMsg", "jssdkConfig:ok")
                                        .put("data", if (data != null) JSONObject(data) else JSONObject())
                                } catch (e: JSONException) {
                                    JSONObject()
                                        .put("errMsg", "jssdkConfig:fail, message=${e.message}")
                                }
                                callback.onSuccess(result)
                            }
                        }

                        override fun onCancel() {
                            MainHandler.getHandler().post {
                                callback.onCancel()
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * An empty param, or a name that is missing or blank, fails at once. optString returns an
     * empty string for a missing key, so the blank check also covers that case. The built-in names
     * are tested before apiMap, so a plugin that registers one of them, such as "request", is
     * never reached from here.
     */
    private fun handleInvoke(event: String, param: JSONObject, callback: ICallback) {
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val name = param.optString(KEY_NAME)
        if (name.isNullOrBlank()) {
            callback.onFail()
            return
        }
        when {
            name == API_NAVIGATE_TO -> {
                navigateTo(param, callback)
            }
            name == API_NAVIGATE_BACK -> {
                navigateBack(param, callback)
            }
            name == API_REDIRECT_TO -> {
                redirectTo(param, callback)
            }
            name == API_SWITCH_TAB -> {
                switchTab(param, callback)
            }
            name == API_RE_LAUNCH -> {
                reLaunch(param, callback)
            }
            name == API_GET_ENV -> {
                getEnv(callback)
            }
            name == API_POST_MESSAGE -> {
                postMessage(param, callback)
            }
            name == API_GET_APPLET_INFO -> {
                getAppletInfo(callback)
            }
            name == API_DOWNLOAD_FILE -> {
                downloadFile(event, param, callback)
            }
            name == API_OPEN_DOCUMENT -> {
                openDocument(param, callback)
            }
            name == API_CHOOSE_IMAGE -> {
                chooseImage(param, callback)
            }
            name == API_GET_LOCAL_IMAGE_DATA -> {
                getLocalImgData(param, callback)
            }
            name == API_CLOSE || name == API_EXIT_MINIPROGRAM -> {
                closeApplet(callback)
            }
            name == API_NAVIGATE_TO_MINIPROGRAM -> {
                navigateToMiniProgram(param, callback)
            }
            name == API_NAVIGATE_BACK_MINIPROGRAM -> {
                navigateBackMiniProgram(param, callback)
            }
            name == API_CAN_GO_BACK -> {
                canGoBack(param, callback)
            }
            name == API_CAN_NAVIGATE_BACK -> {
                canNavigateBack(param, callback)
            }
            name == API_SET_NAVIGATION_BAR_TITLE -> {
                setNavigationBarTitle(param, callback)
            }
            name == API_SET_STORAGE -> {
                setStorage(param, callback)
            }
            name == API_GET_STORAGE_INFO -> {
                getStorageInfo(callback)
            }
            name == API_GET_STORAGE -> {
                getStorage(param, callback)
            }
            name == API_REMOVE_STORAGE -> {
                removeStorage(param, callback)
            }
            name == API_CLEAR_STORAGE -> {
                clearStorage(callback)
            }
            name == API_REQUEST -> {
                request(param, callback)
            }
            // The plugin gets the inner name as its event, not "invokeMiniProgramAPI". Only this
            // path wraps the callback; the built-in methods above receive the raw callback.
            apiMap.keys.contains(name) -> {
                apiMap[name]?.invoke(name, param,
                    InvokeCallbackWrapper(
                        callback, name
                    )
                )
            }
            else -> {
                // The name matched no built-in API and no plugin registration.
                callback.onFail()
            }
        }
    }

    /**
     * Each handler is created on first access of its delegated property below, with the default
     * synchronized lazy. The file and storage handlers also receive this router.
     */
    private val fileModuleLazy = lazy {
        FileModuleHandler(activity, this, apiListener)
    }
    private val downloadModuleLazy = lazy {
        DownloadModuleHandler(activity, apiListener)
    }
    private val imageModuleLazy = lazy {
        ImageHandler(activity, apiListener)
    }
    private val navigateModuleLazy = lazy {
        NavigateModuleHandler(activity, apiListener)
    }
    private val storageModuleLazy = lazy {
        StorageModuleHandler(activity, this, apiListener)
    }
    private val requestModuleLazy = lazy {
        RequestModuleHandler(activity)
    }

    /**
     * None of these handlers exists until a matching API is called, apart from imageModuleHandler,
     * which is also created by onActivityResult for codes 1017 and 1018.
     */
    private val navigateModuleHandler by navigateModuleLazy
    private val imageModuleHandler by imageModuleLazy
    private val downloadModuleHandler by downloadModuleLazy
    private val fileModuleHandler by fileModuleLazy
    private val requestModuleHandler by requestModuleLazy
    private val storageModuleHandler by storageModuleLazy

    /**
     * Maps an API name to the plugin that declared it. It must stay above the init block, because
     * Kotlin runs initializers in textual order and the block would otherwise see a null map.
     */
    private val apiMap = LinkedHashMap<String, IApi>()

    /**
     * These are the only two outer events this router accepts. All other API names arrive inside
     * "invokeMiniProgramAPI".
     */
    override fun apis(): Array<String> {
        return arrayOf(API_INVOKE_MINIPROGRAM_API, API_JSSDK_CONFIG)
    }

    /**
     * If two plugins list the same API name, the one later in delegatePlugins overwrites the
     * earlier one.
     */
    init {
        delegatePlugins.forEach {
            it.apis().forEach { api ->
                apiMap[api] = it
            }
        }
    }

    /**
     * Sits between a delegate plugin and the page callback. Results are rewritten by
     * assembleResult, while activity starts pass through unchanged.
     */
    class InvokeCallbackWrapper(private val callback: ICallback, private val apiName: String) :
        ICallback {
        override fun onSuccess(data: JSONObject?) {
            callback.onSuccess(assembleResult(data, apiName, APIResult_Ok))
        }

        /**
         * The no-argument forms delegate to the data forms, so every outcome gets an errMsg even
         * when the plugin sends no data.
         */
        override fun onFail() {
            onFail(null)
        }

        override fun onFail(data: JSONObject?) {
            callback.onFail(assembleResult(data, apiName, APIResult_Fail))
        }

        override fun onCancel() {
            onCancel(null)
        }

        override fun onCancel(data: JSONObject?) {
            callback.onCancel(assembleResult(data, apiName, APIResult_Cancel))
        }

        override fun startActivity(intent: Intent) {
            callback.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            callback.startActivityForResult(intent, requestCode)
        }

        /**
         * Changes the plugin's own JSONObject in place, or a new one when data is null. For
         * example, a "scanCode" success with no errMsg gets "invokeMiniProgramAPI:ok". An errMsg
         * of "scanCode:fail denied" becomes "invokeMiniProgramAPI:fail denied". replace swaps
         * every occurrence of apiName in the text, not only the prefix.
         */
        private fun assembleResult(
            data: JSONObject?,
            apiName: String,
            apiResult: String
        ): JSONObject {
            val result = data ?: JSONObject()
            try {
                if (result.has("errMsg").not()) {
                    val errMsg = String.format("%s:%s", API_INVOKE_MINIPROGRAM_API, apiResult)
                    result.put("errMsg", errMsg)
                } else {
                    val errMsg = result.getString("errMsg")
                    result.put("errMsg", errMsg.replace(apiName, API_INVOKE_MINIPROGRAM_API))
                }
            } catch (ignore: JSONException) {
                // On a JSON error the result is returned as it stands, with no rewritten errMsg.
                FinAppTrace.e("Api", "assemble result exception!")
            }
            return result
        }
    }

    /**
     * 前端invoke接口导航类接口独立拆分
     */
    private fun navigatePage(name: String, param: JSONObject, callback: ICallback) {
        // Every navigation API needs an arg object. navigateBack sends that arg on untouched,
        // while the others must carry a url.
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        if (name != API_NAVIGATE_BACK) {
            val url = mArg.optString(KEY_URL)
            FinAppTrace.d(TAG, "onPageEvent url : $url")
            if (url.isNullOrBlank()) {
                callback.onFail()
                return
            }

            // 去掉开头的'/'后再解析
            val urlWithoutPrefix = url.removePrefix("/")
            // For example, url "/pages/index?id=1" becomes "pages/index?id=1". The parsed path is
            // "pages/index", the rest is "?id=1", and the final url is "pages/index.html?id=1".
            // The leading slash is not put back.
            val parseUri = Uri.parse(urlWithoutPrefix)
            val path = parseUri.path
            FinAppTrace.d(TAG, "onPageEvent path : $path")
            // When Uri finds no path in the url, the call fails before anything is sent to the
            // container.
            if (path.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // Whatever follows the path, such as a query or fragment, is kept so it can be
            // appended after ".html".
            val rest = urlWithoutPrefix.removePrefix(path)
            FinAppTrace.d(TAG, "onPageEvent rest : $rest")

            // path 没有 .html 后缀时补上
            val fixedPath = if (!path.endsWith(".html")) {
                "$path.html"
            } else {
                path
            }
            val modifiedPath = fixedPath + rest

            try {
                mArg.put(KEY_URL, modifiedPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // All five navigation names arrive here, and the container gets the name with the arg,
        // rewritten or not, as a string.
        activity.finAppletContainer.onPageEvent(callback, name, mArg.toString())
    }

    private fun switchTab(param: JSONObject, callback: ICallback) {
        navigatePage(API_SWITCH_TAB, param, callback)
    }

    private fun navigateTo(param: JSONObject, callback: ICallback) {
        navigatePage(API_NAVIGATE_TO, param, callback)
    }

    private fun reLaunch(param: JSONObject, callback: ICallback) {
        navigatePage(API_RE_LAUNCH, param, callback)
    }

    private fun redirectTo(param: JSONObject, callback: ICallback) {
        navigatePage(API_REDIRECT_TO, param, callback)
    }

    private fun navigateBack(param: JSONObject, callback: ICallback) {
        navigatePage(API_NAVIGATE_BACK, param, callback)
    }

    /**
     * The answer is always {"miniprogram": true}; the catch only covers a failing put or callback.
     */
    private fun getEnv(callback: ICallback) {
        try {
            callback.onSuccess(
                JSONObject().put(
                    "miniprogram", true
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun postMessage(param: JSONObject, callback: ICallback) {
        // Stays 0 unless the callback is a BridgeCallback whose bridge is an HtmlWebLayout.
        var viewId = 0
        (callback as? BridgeCallback)?.bridge?.let { bridge ->
            if (bridge is HtmlWebLayout) {
                viewId = bridge.viewId
            }
        }

        // optString turns a nested arg object into its JSON text, so an object arg parses back
        // successfully below.
        val arg = param.optString(KEY_ARG)
        var dataObject: JSONObject? = null
        try {
            dataObject = JSONObject(arg)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // arg 不能解析成 json，直接将 arg 包装成 json 字符串
        val data = if (dataObject == null) JSONObject.quote(arg) else arg
        // For example, arg "hello" is sent as "\"hello\"", while "{\"a\":1}" is sent unchanged. A
        // JSON array such as "[1,2]" is not a JSONObject, so it is quoted too.
        activity.notifyServiceSubscribeHandler(SUBSCRIBE_HANDLER_ON_BIND_MESSAGE, data, viewId)
        // Success is reported as soon as the message has been handed on, without waiting for any
        // reply from the subscriber.
        callback.onSuccess(null)
    }

    private fun getAppletInfo(callback: ICallback) {
        // Null fields are replaced by an empty string, so the page always receives every key. The
        // path comes from the current page, or is empty when there is none.
        val info = activity.mFinAppInfo
        try {
            val data = JSONObject()
                .put("appId", info.appId ?: "")
                .put("appTitle", info.appTitle ?: "")
                .put("appAvatar", info.appAvatar ?: "")
                .put("appDescription", info.appDescription ?: "")
                .put("appThumbnail", info.appThumbnail ?: "")
                .put("userId", info.userId ?: "")
                .put("path", activity.currentPage?.pagePath ?: "")
            callback.onSuccess(data)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        // Only "url" and "header" are copied. The header is read as a string, so an object header
        // is passed on as its JSON text, and a missing one as an empty string.
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        try {
            val newParam = JSONObject()
            newParam.put("url", mArg.optString("url"))
            newParam.put("header", mArg.optString("header"))
            // The outer event ("invokeMiniProgramAPI") is handed to the download module, not
            // "downloadFile".
            downloadModuleHandler.downloadFile(event, newParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun openDocument(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        try {
            val newParam = JSONObject()
            // Both fields are copied as strings; a missing key becomes an empty string.
            newParam.put("filePath", mArg.optString("filePath"))
            newParam.put(
                "fileType", mArg.optString(
                    "fileType"
                )
            )
            fileModuleHandler.openDocument(newParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun chooseImage(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "chooseImage param=$param")
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        try {
            val newArg = JSONObject()
            // A missing count gives 0. A missing sizeType or sourceType array gives null, and put
            // with null leaves that key out of newArg.
            newArg.put("count", mArg.optInt("count"))
            newArg.put("sizeType", mArg.optJSONArray("sizeType"))
            newArg.put(
                "sourceType", mArg.optJSONArray(
                    "sourceType"
                )
            )
            // "invokeMiniProgramAPI" is passed as the event name, the same as for the storage and
            // request calls below.
            imageModuleHandler.chooseImage(API_INVOKE_MINIPROGRAM_API, newArg, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun getLocalImgData(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        try {
            val newParam = JSONObject()
            // Only "path" is forwarded to the image module, which reads it and answers the
            // callback.
            newParam.put("path", mArg.optString("path"))
            imageModuleHandler.getImageBase64(newParam, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun closeApplet(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        // The close is started before success is reported, so the callback still fires while the
        // activity is closing.
        activity.closeApplet()
        callback.onSuccess(null)
    }

    private fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        try {
            // Unlike the download, document and image calls, the arg object is passed whole, with
            // no fields picked out.
            navigateModuleHandler.navigateToMiniProgram(mArg, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        try {
            navigateModuleHandler.navigateBackMiniProgram(mArg, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun canGoBack(param: JSONObject, callback: ICallback) {
        // With no current page the answer is false rather than a failure.
        val canGoBack = (activity.currentPage)?.canGoBack() ?: false
        val newResult = JSONObject()
        newResult.put("canGoBack", canGoBack)
        callback.onSuccess(newResult)
    }

    private fun canNavigateBack(param: JSONObject, callback: ICallback) {
        // Asks the applet container rather than the current page, unlike canGoBack above.
        val canGoBack = activity.finAppletContainer.canNavigateBack()
        val newResult = JSONObject()
        newResult.put("canNavigateBack", canGoBack)
        callback.onSuccess(newResult)
    }

    private fun setNavigationBarTitle(param: JSONObject, callback: ICallback) {
        // The whole param, name included, is forwarded as a string, not only its arg.
        activity.finAppletContainer.invokePageApi(API_SET_NAVIGATION_BAR_TITLE, param.toString(), false, callback)
    }

    private fun getStorageInfo(callback: ICallback) {
        // getStorageInfo and clearStorage do not read param, so they need no arg object.
        storageModuleHandler.getStorageInfo(API_INVOKE_MINIPROGRAM_API, callback)
    }

    /**
     * These storage calls and request are not wrapped in try/catch, so an exception from the
     * handler reaches the caller of invoke.
     */
    private fun setStorage(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        // Only the arg object is forwarded; the storage module reads its fields.
        storageModuleHandler.setStorage(API_INVOKE_MINIPROGRAM_API, mArg, callback)
    }

    private fun getStorage(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        storageModuleHandler.getStorage(API_INVOKE_MINIPROGRAM_API, mArg, callback)
    }

    private fun removeStorage(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        storageModuleHandler.removeStorage(API_INVOKE_MINIPROGRAM_API, mArg, callback)
    }

    private fun clearStorage(callback: ICallback) {
        storageModuleHandler.clearStorage(API_INVOKE_MINIPROGRAM_API, callback)
    }

    /**
     * Needs an arg object, which is passed whole to RequestModuleHandler together with the outer
     * event name.
     */
    private fun request(param: JSONObject, callback: ICallback) {
        val mArg = param.optJSONObject(KEY_ARG)
        if (mArg == null) {
            callback.onFail()
            return
        }
        requestModuleHandler.request(API_INVOKE_MINIPROGRAM_API, mArg, callback)
    }

    companion object {
        private const val TAG = "WebModule"

        /**
         * An "invokeMiniProgramAPI" param holds the inner API name under "name" and its arguments
         * under "arg". Navigation args carry their target under "url".
         */
        private const val KEY_NAME = "name"
        private const val KEY_ARG = "arg"
        private const val KEY_URL = "url"

        /**
         * The two outer events listed by apis(). The first also serves as the errMsg prefix that
         * InvokeCallbackWrapper writes.
         */
        private const val API_INVOKE_MINIPROGRAM_API = "invokeMiniProgramAPI"
        private const val API_JSSDK_CONFIG = "jssdkConfig"

        /**
         * Inner API names compared in handleInvoke. "close" and "exitMiniProgram" both close the
         * applet.
         */
        private const val API_NAVIGATE_TO = "navigateTo"
        private const val API_NAVIGATE_BACK = "navigateBack"
        private const val API_REDIRECT_TO = "redirectTo"
        private const val API_SWITCH_TAB = "switchTab"
        private const val API_RE_LAUNCH = "reLaunch"
        private const val API_GET_ENV = "getEnv"
        private const val API_POST_MESSAGE = "postMessage"
        private const val API_GET_APPLET_INFO = "getAppletInfo"
        private const val API_DOWNLOAD_FILE = "downloadFile"
        private const val API_OPEN_DOCUMENT = "openDocument"
        private const val API_CHOOSE_IMAGE = "chooseImage"
        private const val API_GET_LOCAL_IMAGE_DATA = "getLocalImgData"
        private const val API_CLOSE = "close"
        private const val API_EXIT_MINIPROGRAM = "exitMiniProgram"
        private const val API_NAVIGATE_TO_MINIPROGRAM = "navigateToMiniProgram"
        private const val API_NAVIGATE_BACK_MINIPROGRAM = "navigateBackMiniProgram"
        private const val API_CAN_GO_BACK = "canGoBack"
        private const val API_CAN_NAVIGATE_BACK = "canNavigateBack"
        private const val API_SET_NAVIGATION_BAR_TITLE = "setNavigationBarTitle"
        private const val API_SET_STORAGE = "setStorage"
        private const val API_GET_STORAGE_INFO = "getStorageInfo"
        private const val API_GET_STORAGE = "getStorage"
        private const val API_REMOVE_STORAGE = "removeStorage"
        private const val API_CLEAR_STORAGE = "clearStorage"
        private const val API_REQUEST = "request"

        /**
         * Subscriber name that postMessage notifies on the activity, along with the data and
         * viewId.
         */
        private const val SUBSCRIBE_HANDLER_ON_BIND_MESSAGE = "onBindMessage"

        /**
         * Result words appended after "invokeMiniProgramAPI:" when a plugin result has no errMsg
         * of its own.
         */
        private const val APIResult_Ok = "ok"
        private const val APIResult_Fail = "fail"
        private const val APIResult_Cancel = "cancel"
    }
}
