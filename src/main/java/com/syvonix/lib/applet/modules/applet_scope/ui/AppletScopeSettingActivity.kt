/*
 * Builds the whole screen once in onCreate. It applies night mode, sets the title, reads the
 * applet's stored decisions through AppletScopeManager and adds one row per decided scope. Each
 * switch writes to the same per-appId preferences that later scope requests read, so a changed
 * decision is used from then on without a dialog.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.ThemeUtils

/**
 * One applet's decided scopes (extras "appId" and "appTitle"), each with a switch that changes the
 * decision.
 */
internal class AppletScopeSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyNightMode(this.delegate, FinAppClient.finAppConfig?.uiConfig)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)

        // Without an appTitle extra, the generic setting title is shown.
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(
            intent.getStringExtra("appTitle") ?: getString(R.string.fin_applet_scope_setting)
        )

        // Built with the applet's appId, so it reads and writes the same preferences that the
        // applet's own requests use.
        val scopeManager = AppletScopeManager(this, intent.getStringExtra("appId"))
        val scopes = scopeManager.appletScopeList
        // Only scopes already asked for are listed. An applet with none shows the empty text and
        // no rows.
        if (scopes.isEmpty()) {
            findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
        }
        val container = findViewById<LinearLayout>(R.id.llScopes)
        scopes.forEach { bean ->
            val row = LayoutInflater.from(this).inflate(R.layout.fin_applet_item_scope_setting, container, false)
            row.findViewById<TextView>(R.id.tvName).text = bean.name
            // The checked state is set before the listener is attached, so filling a row does not
            // write a decision back.
            val switch = row.findViewById<Switch>(R.id.switchScope)
            switch.isChecked = bean.enable
            // Each toggle is saved at once with apply. Nothing is saved on leaving the screen.
            switch.setOnCheckedChangeListener { _, isChecked -> scopeManager.setScopeEnable(bean.scope, isChecked) }
            container.addView(row)
        }

        initStatusBar()
    }
}
