/*
 * Shows the applets returned by FinAppClient.appletApiManager.getUsedApplets() as a list in which
 * each row gives the applet's icon, its name and a summary of its scopes. The summary comes from
 * an AppletScopeManager built for that applet's id. Tapping a row opens AppletScopeSettingActivity
 * for that applet. When the list is empty, the tvEmpty label is made visible and the adapter shows
 * no rows.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.DrawableCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.ui.util.createIntent
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.ui.util.runOnUiThread
import com.syvonix.lib.applet.utils.ThemeUtils

/**
 * @suppress
 */
internal class AppletScopeManageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Night mode is applied before setContentView, so the layout is inflated under the chosen
        // mode.
        ThemeUtils.applyNightMode(this.delegate, FinAppClient.finAppConfig?.uiConfig)
        setContentView(R.layout.fin_applet_activity_applet_scope_manage)

        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_scope_manage))

        val appletList = FinAppClient.appletApiManager.getUsedApplets()
        if (appletList.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
        }

        val adapter = ScopeAdapter(appletList)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Each row gets a 1 dip gap below it, which lets the background show through as a
                // divider.
                outRect.set(0, 0, 0, dip(1))
            }
        })

        initStatusBar()
    }

    /**
     * Each row is built from the list passed in, and the row count is the size of that list.
     */
    class ScopeAdapter(val applets: List<FinApplet>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return applets.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val context = holder.itemView.context
            val applet = applets[position]
            // A new AppletScopeManager is created on every bind, so the scope text reflects the
            // scopes stored when the row is shown.
            val apiDomains = AppletScopeManager(context, applet.id).appletScopeList
            val root = holder.itemView
            ImageLoader.get(context).load(applet.icon, object : DrawableCallback {
                override fun onLoadSuccess(r: Drawable) {
                    // The drawable is applied through runOnUiThread rather than directly inside the
                    // loader callback.
                    context.runOnUiThread {
                        root.findViewById<RoundedImageView>(R.id.riv).setImageDrawable(r)
                    }
                }

                // On failure the image view is left unchanged.
                override fun onLoadFailure() {

                }
            })

            root.findViewById<TextView>(R.id.tvName).text = applet.name
            // Shows up to four scope names, followed by how many more there are
            root.findViewById<TextView>(R.id.tvScope).text = if (apiDomains.isEmpty()) {
                context.getString(R.string.fin_applet_applet_scope_unused)
            } else {
                // For example, six scopes A to F give "A、B、C、D" followed by the suffix carrying 6
                // - 4 = 2. Exactly four scopes give the four names with no suffix.
                apiDomains.take(4).map { it.name }
                        .joinToString("、") +
                        if (apiDomains.size > 4) "等其他${apiDomains.size - 4}个" else ""
            }

            root.setOnClickListener {
                // The applet's id and name are passed under the "appId" and "appTitle" extras.
                context.startActivity(createIntent(context, AppletScopeSettingActivity::class.java,
                        "appId" to applet.id, "appTitle" to applet.name))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fin_applet_item_scope_manage, parent, false)
            // The anonymous holder keeps no view references, so onBindViewHolder looks up each
            // child with findViewById on every bind.
            return object : RecyclerView.ViewHolder(view) {}
        }
    }
}
