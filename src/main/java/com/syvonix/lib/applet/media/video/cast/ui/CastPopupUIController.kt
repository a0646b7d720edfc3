/*
 * Shows a bottom or right-side sheet listing DLNA media renderers, casts the current video to the
 * one the user picks, and passes cast results to castBBarUIController. init must run first: it
 * registers this object as a lifecycle observer and as the handler's device listener, installs the
 * cast, pause, play, seek and stop callbacks, and binds the cast service. createDevicesPopup then
 * stores the video and builds the sheet, whose list initListData fills. showPopup displays the
 * sheet and starts one device search a second later. Device add and remove events rebuild the list
 * through prepareData, which groups devices by whether their ids are in the persisted history of
 * successful casts.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.view.adapter.ItemTypeAdapter
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.lifecycle.Paint2
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.ui.util.isWebUrl
import com.syvonix.lib.applet.ui.util.orZero
import com.syvonix.lib.applet.utils.FinTimer
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.utils.PreferenceProperty

/**
 * context must be a FinAppHomeActivity for appConfig and lifecycle observation to be set up; with
 * any other context appConfig stays null, so a video src that is not a web URL resolves to an
 * empty path.
 */
class CastPopupUIController(
    val context: Context,
    val castBBarUIController: CastingBottomBarUIController
) : Paint2(), OnCastMediaDeviceRegistryListener {

    val TAG = "CastPopupUIController"

    /**
     * Local asset page that the tips title opens in a WebViewActivity.
     */
    private val CAST_TIPS_PATH = "file:///android_asset/web/cast/cast_tips.html"

    /**
     * Set by createDevicesPopup; its src and name go into the cast request, and its position is
     * used for the seek after play.
     */
    private var videoData: VideoData? = null

    private var appConfig: AppConfig? = null

    /**
     * Set when the sheet view is inflated; isPopupShowing uses whether it is attached to a window
     * to decide if prepareData may rebuild.
     */
    private var rv_fin_cast_devices: RecyclerView? = null

    private val mAdapter: ItemTypeAdapter =
        ItemTypeAdapter()

    /**
     * Flat mix of CastTitleItem headers and CastDeviceItem rows handed to mAdapter; initListData
     * and prepareData clear and refill it, then call notifyDataSetChanged.
     */
    private val devicesUIItems = mutableListOf<Any>()

    /**
     * Discovered renderers in arrival order; onDeviceAdded uses contains, and so equals, to reject
     * duplicates.
     */
    private val devices = mutableListOf<CastMediaDevice>()

    /**
     * Optional; while it is unset, showing and hiding the sheet is not reported.
     */
    private var actionListener: CastingUIActionListener? = null

    private var bottomVSheet: BottomSheet? = null

    /**
     * onDeviceAdded keeps only devices whose deviceType equals this string exactly.
     */
    private val DEVICE_TYPE = "MediaRenderer"

    /**
     * False means the right-side sheet; in that mode the tips link closes the sheet before it
     * opens the help page.
     */
    private var isBottom = true

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance; set when the user picks a
         * device, cleared by quitCast, and used to flag that device's row and to gate timer
         * logging.
         */
        internal var castingDev: CastMediaDevice? = null
    }

    /**
     * The three callbacks lock on this instance, the same monitor that startTimer uses.
     */
    @Synchronized
    internal fun stopCallBack() {
        castBBarUIController.onCastStop()
    }

    @Synchronized
    internal fun pauseCallBack() {
        castBBarUIController.onCastPause()
    }

    @Synchronized
    internal fun playCallBack() {

        // A pending position sync is sent before the bar is switched to its playing state.
        startSynchronizePosition()
        castBBarUIController.onCastPlay()
    }

    /**
     * Persisted ids of devices that have had a successful cast; reads and writes go through the
     * preference delegate, so the success callback stores a change by assigning a new list.
     */
    private var historyConnectedDeviceIds: List<String> by PreferenceProperty(
        context,
        "cast-historyConnectedDeviceIds",
        emptyList()
    )

    /**
     * Posted 10 s after createDevicesPopup and cancelled when a device arrives; it clears the
     * loading flag on each title item and then calls prepareData, which only rebuilds while the
     * sheet is attached.
     */
    private var endRunnable: Runnable = object : Runnable {
        override fun run() {
            FinAppTrace.d(TAG, "endRunnable")
            devicesUIItems.forEach {
                if (it is CastTitleItem) {
                    it.isLoading = false
                }
            }
            prepareData()
        }
    }

    internal val finTimer = FinTimer()

    private val repeatListener = object : FinTimer.OnTimerListener {
        // Ticks are only traced while castingDev is set. quitCast clears it and stops the timer,
        // so later ticks do nothing. The renderer keeps its own playback position.
        override fun onEverySecond(counter: Int) {
            if (castingDev != null) {
                FinAppTrace.d(TAG, "casting tick:$counter")
            }
        }

        override fun onTimerFinished(counter: Int) {
            if (castingDev != null) {
                FinAppTrace.d(TAG, "casting timer finished:$counter")
            }
        }
    }

    /**
     * Map keys separating devices found in the cast history from all others.
     */
    private val IS_CONNECTED_KEY = "is_connected"
    private val CAN_CONNECT_KEY = "can_connect"

    fun init() {
        FinAppTrace.d(TAG, "init  ${hashCode()}")
        (context as? FinAppHomeActivity)?.let {
            appConfig = it.mAppConfig
            it.lifecycleRegistry.addObserver(this)
        }
        DLNACastHandlerHelper.getDLNACastHandler().apply {
            init(context)
            registerDeviceListener(this@CastPopupUIController)
            registerActionCallbacks(
                object : DLNACastEventListener {
                    override fun onFailed(errMsg: String?) {
                        // Cast failure is the only outcome shown in the bar UI; the other four
                        // listeners only log.
                        castBBarUIController.castFailedUIShow()
                        FinAppTrace.d(TAG, "DLNACastEventListener  src:${videoData?.src}.u onFailed : ${errMsg}")
                    }

                    override fun onSuccess(result: String?) {
                        FinAppTrace.d(TAG, "DLNACastEventListener onSuccess : $result")

                        // play is posted 300 ms later on the main handler, while the history
                        // update, the UI change and the timer start below run at once.
                        MainHandler.getHandler().postDelayed({
                            DLNACastHandlerHelper.getDLNACastHandler().play()
                        }, 300)
                        castingDev?.also {
                            // The id is appended only if absent, so repeated casts to the same
                            // device leave the stored list unchanged; with castingDev null nothing
                            // is stored.
                            val ids = historyConnectedDeviceIds.toMutableList()
                            if (!ids.contains(it.id)) {
                                ids.add(it.id)
                                historyConnectedDeviceIds = ids
                            }
                        }
                        castBBarUIController.castingUIShow()
                        // After a successful cast the timer starts with a 1000 ms period. The
                        // repeat listener does not seek the renderer on its ticks.
                        startTimer()
                    }
                },
                object : DLNAPauseEventListener {
                    override fun onFailed(errMsg: String?) {
                        FinAppTrace.d(TAG, "DLNAPauseEventListener onFailed : $errMsg")
                    }

                    override fun onSuccess(result: Void?) {
                        FinAppTrace.d(TAG, "DLNAPauseEventListener onSuccess : $result")

                    }
                },
                object : DLNAPlayEventListener {
                    override fun onFailed(errMsg: String?) {
                        FinAppTrace.d(TAG, "DLNAPlayEventListener onFailed : $errMsg")

                    }

                    override fun onSuccess(result: Void?) {
                        FinAppTrace.d(TAG, "DLNAPlayEventListener onSuccess : $result")

                    }
                },
                object : DLNASeekToEventListener {
                    override fun onFailed(errMsg: String?) {
                        FinAppTrace.d(TAG, "DLNASeekToEventListener onFailed : $errMsg")

                    }

                    override fun onSuccess(result: Long?) {
                        FinAppTrace.d(TAG, "DLNASeekToEventListener onSuccess : $result")

                    }
                },
                object : DLNAStopEventListener {
                    override fun onFailed(errMsg: String?) {
                        FinAppTrace.d(TAG, "DLNAStopEventListener onFailed : $errMsg")

                    }

                    override fun onSuccess(result: Void?) {
                        FinAppTrace.d(TAG, "DLNAStopEventListener onSuccess : $result")

                    }
                }
            )
            bindCastService(context)
        }
    }

    override fun onDestroy() {
        FinAppTrace.d(TAG, "onDestroy")
        // Releases the cast handler when the observed lifecycle ends.
        DLNACastHandlerHelper.getDLNACastHandler().release()
        super.onDestroy()

    }

    override fun onDeviceRemoved(device: CastMediaDevice) {
        FinAppTrace.d(TAG, "onDeviceRemoved:${device.name}")
        // With no known devices there is nothing to remove, and the list is not redrawn.
        if (devices.isEmpty()) {
            return
        }
        // remove matches by equals; an unknown device leaves the list unchanged, but the list is
        // still rebuilt.
        devices.remove(device)
        prepareData()
    }

    @Synchronized
    private fun startTimer() {
        finTimer.start(
            1000L,
            -1,
            repeatListener
        )
    }

    override fun onDeviceAdded(device: CastMediaDevice) {
        FinAppTrace.d(
            TAG,
            "  ${hashCode()}  onDeviceAdded  : ${device.name}  {}  ${device.id}  {}  ${device.deviceType} "
        )
        // A device already present by equals, or of another type, is ignored without a redraw.
        if (!devices.contains(device) && device.deviceType == DEVICE_TYPE) {
            devices.add(device)
            // Cancelling endRunnable drops the pending 10 s refresh once a device appears;
            // prepareData already builds its titles with false as the second argument.
            MainHandler.getHandler().removeCallbacks(endRunnable)
            prepareData()
        }
    }

    override fun onDeviceUpdated(device: CastMediaDevice) {
        FinAppTrace.d(TAG, "onDeviceUpdated:${device.name}")
    }

    override fun onPause() {
        super.onPause()
        FinAppTrace.d(TAG, "onPause")
    }

    override fun onResume() {
        super.onResume()
        // The timer restarts on every resume, whether or not a cast is active; its listener only
        // logs while castingDev is set.
        startTimer()
        FinAppTrace.d(TAG, "onResume")
        // Rebinds the service that onStop unbinds.
        DLNACastHandlerHelper.getDLNACastHandler().bindCastService(context)
    }

    override fun onStart() {
        super.onStart()
        FinAppTrace.d(TAG, "onStart")
    }

    override fun onStop() {
        super.onStop()
        // Unbinding errors are logged and swallowed, so the timer stop and the search reset below
        // still run.
        try {
            DLNACastHandlerHelper.getDLNACastHandler().unbindCastService(context)
        } catch (ex: Exception) {
            ex.printStackTrace()
            FinAppTrace.d(TAG, "onStop:${ex.message} ")
        }
        FinAppTrace.d(TAG, "onStop")
        finTimer.stop()
        FinAppTrace.d(TAG, "stopTimer 2")
        // Reset so the next showPopup starts a new search.
        isSearching = false
    }

    fun showPopup() {
        showBottomSheet()
        MainHandler.getHandler().postDelayed({
            // The search is posted 1 s after the sheet shows; this flag makes repeated showPopup
            // calls start only one search until onStop clears it.
            if(!isSearching) {
                DLNACastHandlerHelper.getDLNACastHandler().searchDevice()
                FinAppTrace.d(TAG, "searchDevice")
                isSearching = true
            }
        }, 1000)
    }

    private fun dismissPopup() {
        dismissBottomSheet()
    }

    /**
     * The parameter shadows the field, and createDevicesPopup sets both to the same value. The two
     * variants differ in style, layout and isRight(true); both disable drag and run iniView on the
     * inflated view.
     */
    private fun createVerticalBottomSheet(isBottom: Boolean = true) {
        bottomVSheet = if (isBottom) {
            BottomSheet.Builder(context, R.style.FinAppletTheme_BottomSheet_Cast).apply {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.fin_applet_cast_v_bottom_popup_window, null)
                iniView(view)
                setView(view)
                enableDrag(false)
            }.create()
        } else {
            BottomSheet.Builder(context, R.style.FinAppletTheme_RightSheet_Cast).apply {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.fin_applet_cast_v_right_popup_window, null)
                iniView(view)
                isRight(true)
                enableDrag(false)
                setView(view)
            }.create()
        }
    }

    /**
     * A src that isWebUrl accepts is cast as given; any other src is resolved to a local file
     * through appConfig, taking its absolute path. The result is an empty string when appConfig is
     * null or getLocalFile returns null.
     */
    private fun getVideoPath(): String {

        var videoPath: String? = ""
        if (videoData?.src?.isWebUrl() == true) {
            videoPath = videoData?.src
        } else {
            appConfig?.let {
                val localFile = it.getLocalFile(context, videoData!!.src)
                if (localFile != null) {
                    videoPath = localFile.absolutePath
                }
            }
        }
        return videoPath ?: ""
    }

    /**
     * With a null view no click listeners are set and rv_fin_cast_devices becomes null, so
     * configView does nothing.
     */
    private fun iniView(view: View?) {
        rv_fin_cast_devices = view?.findViewById(R.id.rv_fin_cast_devices)
        view?.findViewById<View>(R.id.iv_fin_cast_close)?.setOnClickListener {
            dismissPopup()
        }
        view?.findViewById<View>(R.id.tv_fin_cast_title_tips)?.setOnClickListener {
            if (!isBottom) {
                dismissPopup()
            }
            WebViewActivity.start(
                context,
                CAST_TIPS_PATH,
                context.getString(R.string.fin_applet_cast_pop_control_tips)
            )
        }
        // configView needs rv_fin_cast_devices, so it runs after the lookup above.
        configView()
    }

    /**
     * Set when the delayed searchDevice call runs, cleared only in onStop.
     */
    private var isSearching = false

    private fun configView() {

        rv_fin_cast_devices?.apply {
            layoutManager = LinearLayoutManager(context)
            mAdapter.register(
                CastDeviceItem::class.java,
                CastDeviceItemViewBinder { itt ->
                    castBBarUIController.castConnectingUIShow()
                    castBBarUIController.setCastingStatusViewHide(false, true)
                    FinAppTrace.d(TAG, "cast:videoSrc :${videoData?.src}")
                    itt.isSelected = true

                    // Set before casting, so the next playCallBack can seek to the saved position.
                    isNeedSynchronized = true
                    val videoPath = getVideoPath()
                    DLNACastHandlerHelper.getDLNACastHandler().cast(
                        itt.device, CastVideo(
                            videoPath,
                            videoData?.name ?: "Video"
                        )
                    )
                    castingDev = itt.device
                    dismissPopup()

                }
            )
            mAdapter.register(
                CastTitleItem::class.java,
                CastTitleItemViewBinder()
            )

            // Items are set before the adapter is attached; initListData then fills the list and
            // notifies the adapter.
            mAdapter.setItems(devicesUIItems)
            adapter = mAdapter
            initListData()

        }
    }

    /**
     * Builds the list when the sheet is created, without checking attachment. Every title it adds
     * passes true as the second argument except the near-connected header, and an empty device
     * list shows the can-connect title rather than the no-device one.
     */
    private fun initListData() {
        devicesUIItems.clear()
        if (devices.isEmpty()) {
            devicesUIItems.add(
                CastTitleItem(
                    context.getString(R.string.fin_applet_cast_pop_item_title_can_connect),
                    true
                )
            )
        } else {
            // Example: devices A and B, with only A's id in the history, give the near-connected
            // header, A, the other-devices header, then B.
            val group = groupDevice()
            val isConnected = group[IS_CONNECTED_KEY] ?: emptyList()
            val canConnect = group[CAN_CONNECT_KEY] ?: emptyList()

            // Exactly one of the three branches runs, since devices is non-empty and groupDevice
            // puts each device in exactly one group.
            if (isConnected.isEmpty() && canConnect.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_can_connect),
                        true
                    )
                )
                canConnect.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it
                        )
                    )
                }
            }

            if (isConnected.isNotEmpty() && canConnect.isEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        false
                    )
                )
                isConnected.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it,
                            castingDev?.id == it.id
                        )
                    )
                }

                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                        true
                    )
                )
            }

            if (isConnected.isNotEmpty() && canConnect.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        false
                    )
                )
                isConnected.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it,
                            castingDev?.id == it.id
                        )
                    )
                }
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                        true
                    )
                )
                canConnect.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it
                        )
                    )
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    private fun isPopupShowing(): Boolean {
        return rv_fin_cast_devices?.isAttachedToWindow ?: false
    }

    /**
     * Rebuilds after discovery changes or the 10 s timeout, but only while the list is attached,
     * so calls made while the sheet is hidden are dropped. Every title passes false here. An empty
     * device list shows the no-device title, and a list holding only history devices ends with the
     * no-other-device title.
     */
    private fun prepareData() {
        if (!isPopupShowing())
            return
        devicesUIItems.clear()
        if (devices.isEmpty()) {
            devicesUIItems.add(
                CastTitleItem(
                    context.getString(R.string.fin_applet_cast_pop_item_title_no_dev_to_con),
                    false
                )
            )
        } else {
            val group = groupDevice()
            val isConnected = group[IS_CONNECTED_KEY] ?: emptyList()
            val canConnect = group[CAN_CONNECT_KEY] ?: emptyList()

            if (isConnected.isEmpty() && canConnect.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_can_connect),
                        false
                    )
                )
                canConnect.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it
                        )
                    )
                }
            }

            if (isConnected.isNotEmpty() && canConnect.isEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        false
                    )
                )
                isConnected.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it,
                            castingDev?.id == it.id
                        )
                    )
                }
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_no_other_dev),
                        false
                    )
                )
            }

            if (isConnected.isNotEmpty() && canConnect.isNotEmpty()) {
                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                        false
                    )
                )
                isConnected.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it,
                            castingDev?.id == it.id
                        )
                    )
                }

                devicesUIItems.add(
                    CastTitleItem(
                        context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                        false
                    )
                )
                canConnect.forEach {
                    devicesUIItems.add(
                        CastDeviceItem(
                            it.name,
                            it
                        )
                    )
                }
            }

        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * A key is present only when at least one device falls under it, so callers fall back to
     * emptyList. Order inside each group follows devices, and the history is read once per device.
     */
    private fun groupDevice(): Map<String, List<CastMediaDevice>> {
        val group = mutableMapOf<String, MutableList<CastMediaDevice>>()
        devices.forEach {
            val key = if (historyConnectedDeviceIds.contains(it.id)) {
                IS_CONNECTED_KEY
            } else {
                CAN_CONNECT_KEY
            }
            group.getOrPut(key) { mutableListOf<CastMediaDevice>() }.add(it)
        }

        return group
    }

    /**
     * Clears the shared target and stops the timer; isNeedSynchronized keeps its value.
     */
    fun quitCast() {
        castingDev = null
        finTimer.stop()
    }

    /**
     * Must run before showPopup, since showBottomSheet does nothing while bottomVSheet is null.
     * Each call builds a new sheet and restarts the 10 s timeout.
     */
    fun createDevicesPopup(isBottom: Boolean = true, videoData: VideoData) {
        this.isBottom = isBottom
        this.videoData = videoData
        createVerticalBottomSheet(isBottom)
        // 10 秒后结束标题的加载状态
        MainHandler.getHandler().removeCallbacks(endRunnable)
        MainHandler.getHandler().postDelayed(endRunnable, 10 * 1000)

    }

    /**
     * The sheet is closed through onBackPressed, and onPopupHide fires whenever a sheet exists,
     * even if it was not showing.
     */
    private fun dismissBottomSheet() {
        bottomVSheet?.let {
            it.onBackPressed()
            actionListener?.onPopupHide()
        }
    }

    /**
     * onPopupShow is sent before show, and only when the sheet is not already showing.
     */
    private fun showBottomSheet() {
        bottomVSheet?.let {
            if (!it.isShowing) {
                actionListener?.onPopupShow()
                it.show()
            }
        }
    }

    /**
     * 未连接成功时，执行同步进度的操作
     */
    @Volatile
    private var isNeedSynchronized: Boolean = false

    /**
     * Seeks once after play, only while a sync is pending and the position is above 1000. Example:
     * 45000 seeks to 45000 and clears the flag; 800 sends nothing and leaves the flag set for the
     * next play callback.
     */
    private fun startSynchronizePosition() {
        if (isNeedSynchronized) {
            val position = videoData?.position.orZero()
            if (position > 1000) {
                DLNACastHandlerHelper.getDLNACastHandler().seekTo(position)
                isNeedSynchronized = false
            }
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnCastingUIActionListener(actionListener: CastingUIActionListener) {
        this.actionListener = actionListener
    }
}
