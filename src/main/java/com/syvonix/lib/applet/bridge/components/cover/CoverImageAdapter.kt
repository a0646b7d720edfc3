/*
 * Shows an image cover: it resolves the cover's url, loads the file through ImageLoader, and shows
 * it in one lazily created GifImageView that fills the cover. The file's bytes decide whether it
 * plays as a GIF or is decoded to a bitmap. All view changes are posted to the UI thread, and each
 * branch ends by reporting the shown size to coverImage through notifySizeChanged. A failed load
 * collapses the view to 0×0. attachTo must add the view before a load finishes, because
 * setViewSize edits the layout params that adding creates.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.gif.view.GifImageView
import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.ui.util.decodeFile
import com.syvonix.lib.applet.ui.util.orZero
import com.syvonix.lib.applet.ui.util.runOnUiThread
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

class CoverImageAdapter(context: Context, private val coverImage: CoverImageView) :
    BaseCoverAdapter(context, coverImage, coverImage) {

    /**
     * Built on first use and then shared, so the view added in attachTo is the same one the load
     * callbacks update; FIT_XY stretches the picture to the view's bounds.
     */
    private val imageViewLazy = lazy {
        GifImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    /**
     * Looked up only the first time a local path has to be resolved.
     */
    private val appConfigLazy = lazy {
        AppConfigManager.getAppConfig()
    }

    companion object {
    }

    override fun attachTo(contentView: FrameLayout) {
        contentView.addView(
            getGifView(),
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    override fun bindCoverParams(coverParams: CoverParams) {
        // The url is read from getCover().coverParams, not from the parameter; a null url starts
        // no load.
        getCover().coverParams.url?.let { rawUrl ->
            val url = if (!URLUtil.isNetworkUrl(rawUrl) && !TextUtils.isEmpty(rawUrl)) {
                getAppConfig().getLocalFileAbsolutePath(context, rawUrl)
            } else {
                rawUrl
            }
            //加载图片
            ImageLoader.get(context).load(url, object : FileCallback {
                override fun onLoadSuccess(file: File) {
                    FinAppTrace.d("CoverImageAdapter", "onLoadSuccess $url")
                    //设置图片
                    val bs = FileUtils.readBytes(file)
                    if (FileUtils.isGif(bs)) {
                        context.runOnUiThread {
                            setViewSize(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                            // The bitmap is cleared before the GIF is set, so a still image from
                            // an earlier load is not left showing.
                            getGifView().setImageBitmap(null)
                            getGifView().setGif(bs!!)
                            // The GIF is loaded and started, and the cover is sized to the
                            // GIF's own pixel size.
                            getGifView().startGif()
                            coverImage.notifySizeChanged(getGifView().getGifWidth(), getGifView().getGifHeight())
                        }
                    } else {
                        // Decoding happens in the callback before anything is posted, and any
                        // error is only printed; no size is reported then, so the cover keeps
                        // whatever it showed before.
                        try {
                            val bitmap = decodeFile(file, null)
                            context.runOnUiThread {
                                setViewSize(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                                getGifView().startGif()
                                getGifView().setImageBitmap(bitmap)
                                // A null bitmap is reported as 0×0 through orZero.
                                coverImage.notifySizeChanged(
                                    bitmap?.width.orZero(), bitmap?.height.orZero()
                                )
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onLoadFailure() {
                    FinAppTrace.d("CoverImageAdapter", "onLoadFailure $url")
                    context.runOnUiThread {
                        // A zero width and height hide the cover area, and the 0×0 notice lets
                        // coverImage react to the empty result.
                        setViewSize(0, 0)
                        getGifView().setImageBitmap(null)
                        getGifView().startGif()
                        coverImage.notifySizeChanged(0, 0)
                    }
                }
            })
        }
    }

    /**
     * The existing params object is changed in place rather than replaced; it is null until the
     * view has been added to a parent.
     */
    private fun setViewSize(width: Int, height: Int) {
        val layoutParams = getGifView().layoutParams
        layoutParams.width = width
        layoutParams.height = height
    }

    private fun getAppConfig(): AppConfig {
        return appConfigLazy.value
    }

    private fun getGifView(): GifImageView {
        return imageViewLazy.value
    }

}
