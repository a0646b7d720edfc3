/*
 * Registers one API name and accepts calls for it, but invoke does nothing with the event, the
 * parameters or the callback.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * 空实现的 API 模块：只注册一个空的 API 名称，调用时不做任何处理
 */
class EmptyApiModule(activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<String> {
        return apiNames
    }

    /**
     * No callback is ever fired here, so a caller waiting on it gets neither success nor failure.
     */
    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
    }

    companion object {
        private val apiNames = arrayOf<String>("")
    }
}
