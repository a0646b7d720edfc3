/*
 * Items, the start index and the positions folder come from the extras that start puts. Video
 * positions live in a Properties map keyed by url, read from the file once in onCreate and written
 * back whole on each save. A video page seeks to its entry when the pager creates it, and saves
 * when the pager destroys it or the activity pauses. Images load through ImageLoader as files,
 * whose callbacks run off the main thread, so every view or toast change is posted with
 * runOnUiThread.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.davemorrissey.labs.subscaleview.ImageSource
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.subscaleview.SubsamplingScaleGifImageView
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.ui.util.isWebUrl
import com.syvonix.lib.applet.ui.util.showToast
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File
import java.util.Properties

/**
 * Shows images (zoomable, GIFs animated) and videos full screen, one page each, starting at the
 * given index. A tap on an image closes the viewer; a long press offers to save the item to the
 * album when its showMenu is set. Videos resume where they were last left, kept in the store
 * folder.
 */
class MediaViewerActivity : Activity() {

    private lateinit var items: List<MediaViewerData>
    private lateinit var positionsFile: File
    private lateinit var pager: ViewPager
    private val positions = Properties()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrongly typed extra leaves an empty list, and the pager then shows no page.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        items = intent.getSerializableExtra(EXTRA_DATA) as? ArrayList<MediaViewerData> ?: arrayListOf()
        // Without a store path, the positions file sits in filesDir.
        positionsFile = File(intent.getStringExtra(EXTRA_STORE_PATH) ?: filesDir.absolutePath, POSITIONS_FILE)
        if (positionsFile.isFile) {
            positionsFile.inputStream().use { positions.load(it) }
        }
        pager = ViewPager(this).apply {
            setBackgroundColor(Color.BLACK)
            adapter = Adapter()
            // Set after the adapter, so the pager already has pages to select.
            currentItem = intent.getIntExtra(EXTRA_INDEX, 0)
        }
        setContentView(pager)
    }

    override fun onPause() {
        super.onPause()
        // Only pages the pager still holds as children are saved here; their tag, set in
        // videoPage, is the url.
        for (i in 0 until pager.childCount) {
            (pager.getChildAt(i) as? VideoView)?.let { savePosition(it.tag as String, it) }
        }
    }

    private inner class Adapter : PagerAdapter() {

        override fun getCount() = items.size

        /**
         * instantiateItem returns the page view itself as its key.
         */
        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val data = items[position]
            // Any type other than TYPE_VIDEO is shown as an image.
            val view = if (data.type == MediaViewerData.TYPE_VIDEO) videoPage(data) else imagePage(data)
            if (data.showMenu) {
                view.setOnLongClickListener {
                    askToSave(data)
                    true
                }
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            (item as? VideoView)?.let { savePosition(items[position].url, it) }
            container.removeView(item as View)
        }
    }

    private fun imagePage(data: MediaViewerData): View {
        val view = SubsamplingScaleGifImageView(this)
        view.setOnClickListener { finish() }
        ImageLoader.get(this).load(data.url, object : FileCallback {
            override fun onLoadSuccess(r: File) {
                // Read on the loader's thread: the bytes both decide whether it is a GIF and feed
                // setGif.
                val bytes = r.readBytes()
                runOnUiThread {
                    if (FileUtils.isGif(bytes)) {
                        view.setGif(bytes)
                        view.startGif()
                    } else {
                        view.setImage(ImageSource.uri(r.absolutePath))
                    }
                }
            }

            override fun onLoadFailure() {
                // On failure the page stays blank and only a toast tells the user.
                runOnUiThread { showToast(R.string.fin_applet_media_load_failed) }
            }
        })
        return view
    }

    private fun videoPage(data: MediaViewerData): View {
        return VideoView(this).apply {
            setMediaController(MediaController(this@MediaViewerActivity))
            tag = data.url
            setVideoPath(data.url)
            // Starts at 0 when the url has no entry or the entry is not a number.
            seekTo(positions.getProperty(data.url)?.toIntOrNull() ?: 0)
        }
    }

    private fun savePosition(url: String, view: VideoView) {
        // currentPosition is in milliseconds, so a stored 12000 resumes 12 seconds in.
        positions.setProperty(url, view.currentPosition.toString())
        positionsFile.parentFile?.mkdirs()
        // The whole map is rewritten, so the entry of every saved video persists in one file.
        positionsFile.outputStream().use { positions.store(it, null) }
    }

    private fun askToSave(data: MediaViewerData) {
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.fin_applet_save_to_album))) { _, _ -> save(data) }
            .show()
    }

    private fun save(data: MediaViewerData) {
        // Loads the item again through ImageLoader: a web url comes from its cache file if it was
        // already shown, and a local path is used as it is.
        ImageLoader.get(this).load(data.url, object : FileCallback {
            override fun onLoadSuccess(r: File) {
                // Saved under DCIM/Camera in shared storage; the folder is made if absent.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                dir.mkdirs()
                val suffix = FileUtils.getFileSuffix(if (data.url.isWebUrl()) android.net.Uri.parse(data.url).path else data.url)
                val name = "${System.currentTimeMillis()}$suffix"
                // The type is looked up from a Uri of the bare file name, which points at no
                // existing file.
                val mimeType = FileUtils.getMimeType(this@MediaViewerActivity, android.net.Uri.fromFile(File(name)))
                val saved = FileUtils.copyToPublicDirectory(this@MediaViewerActivity, r, dir, name, mimeType)
                runOnUiThread { showToast(if (saved) R.string.fin_applet_save_success else R.string.fin_applet_save_failed) }
            }

            override fun onLoadFailure() {
                runOnUiThread { showToast(R.string.fin_applet_save_failed) }
            }
        })
    }

    companion object {
        /**
         * These keys tie start to onCreate and must stay the same in both.
         */
        private const val EXTRA_DATA = "data"
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_STORE_PATH = "storePath"
        private const val POSITIONS_FILE = "media_viewer_positions"

        /**
         * options are the activity options of the start, if any.
         */
        @JvmStatic
        fun start(context: Context, data: ArrayList<MediaViewerData>, index: Int, options: Bundle?, storePath: String) {
            val intent = Intent(context, MediaViewerActivity::class.java)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_STORE_PATH, storePath)
            context.startActivity(intent, options)
        }
    }
}
