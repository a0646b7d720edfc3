package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.active.ActivePage
import com.syvonix.lib.applet.main.state.prepare.LaunchRecovery
import com.syvonix.lib.applet.main.state.prepare.PreparePage
import com.syvonix.lib.applet.main.state.prepare.PrepareStart
import com.syvonix.lib.applet.model.Error

/**
 * [AppletLoader] 负责加载小程序的控制类
 */
interface AppletLoader {
    /**
     * 当前加载的状态
     */
    val state: FinAppletState

    /**
     * 设置资源地址
     */
    fun setSource(value: String)

    /**
     * 更新需要使用的小程序版本
     *
     * @param version 版本号
     * @param pkg 包路径
     */
    fun updateVersion(version: String, pkg: String)

    /**
     * 小程序预加载方法
     */
    fun prepare(finAppInfo: FinAppInfo, callback: AppletEventCallback)

    /**
     * 小程序重启方法
     */
    fun resume(finAppInfo: FinAppInfo, callback: AppletEventCallback)

    /**
     * 小程序重载方法，传递最新的初始化参数，尝试进行小程序的恢复
     */
    fun restore(finAppInfo: FinAppInfo, callback: AppletEventCallback)

    /**
     * 小程序启动方法
     */
    fun launch(finAppInfo: FinAppInfo, finApplet: FinApplet, callback: AppletEventCallback)

    /**
     * 暂停
     */
    fun pause()

    /**
     * 小程序结束的方法
     */
    fun destroy()

    /**
     * 当页面加载失败时会调用该方法
     */
    fun onLoadFailed(errorView: PageView, error: Error)

    /**
     * 小程序错误处理方法
     */
    fun handleError(error: Error, isFatal: Boolean)

    /**
     * 添加事件监听者
     */
    fun addEventListener(listener: OnEventListener, event: String)

    /**
     * 移除事件监听者
     */
    fun removeEventListener(listener: OnEventListener, event: String)

    /**
     * 是否就绪
     */
    fun isReady(): Boolean

    /**
     * 是否已销毁
     */
    fun isDestroyed(): Boolean

    /**
     * 是否加载中
     */
    fun isLoading(): Boolean

    /**
     * 通知前后台状态
     */
    fun setForeground(value: Boolean)

    /**
     * 完整销毁
     */
    fun release()

    /**
     * Static helpers so Java callers can test the loader's current state class without calling
     * `instanceof` themselves.
     */
    object StateChecks {
        @JvmStatic
        fun isPreparing(loader: AppletLoader): Boolean {
            // Only PreparePage counts here, so while the state is PrepareStart or LaunchRecovery
            // this is false and isIdle is false too.
            return loader.state is PreparePage
        }

        @JvmStatic
        fun isActiveState(loader: AppletLoader): Boolean {
            // This can be true together with isIdle, because ActivePage is none of the three
            // preparation states.
            return loader.state is ActivePage
        }

        /**
         * 当前状态不属于任何准备阶段的状态
         */
        @JvmStatic
        fun isIdle(loader: AppletLoader): Boolean {
            // Any state other than these three, including ActivePage, counts as idle. The state
            // property is read once per check, so three times in all.
            return loader.state !is PrepareStart
                    && loader.state !is PreparePage
                    && loader.state !is LaunchRecovery
        }
    }
}
