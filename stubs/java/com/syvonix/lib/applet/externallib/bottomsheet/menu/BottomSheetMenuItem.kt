// Stand-in for the vendored bottom-sheet library, which is not served: only the members the SDK calls.
package com.syvonix.lib.applet.externallib.bottomsheet.menu

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.ActionProvider
import android.view.ContextMenu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View

/**
 * One row of a bottom sheet: an id, a title and an optional icon. The other MenuItem features
 * (shortcuts, check marks, action views, ...) are not used by a sheet: their setters keep nothing.
 */
class BottomSheetMenuItem(
    private val context: Context,
    private val id: Int,
    private var title: CharSequence?,
    private var icon: Drawable?
) : MenuItem {

    override fun getItemId() = id

    override fun getGroupId() = 0

    override fun getOrder() = 0

    override fun setTitle(title: CharSequence?) = apply { this.title = title }

    override fun setTitle(title: Int) = apply { this.title = context.getString(title) }

    override fun getTitle() = title

    override fun setTitleCondensed(title: CharSequence?) = this

    override fun getTitleCondensed() = title

    override fun setIcon(icon: Drawable?) = apply { this.icon = icon }

    override fun setIcon(iconRes: Int) = apply { icon = context.getDrawable(iconRes) }

    override fun getIcon() = icon

    override fun setIntent(intent: Intent?) = this

    override fun getIntent(): Intent? = null

    override fun setShortcut(numericChar: Char, alphaChar: Char) = this

    override fun setNumericShortcut(numericChar: Char) = this

    override fun getNumericShortcut() = 0.toChar()

    override fun setAlphabeticShortcut(alphaChar: Char) = this

    override fun getAlphabeticShortcut() = 0.toChar()

    override fun setCheckable(checkable: Boolean) = this

    override fun isCheckable() = false

    override fun setChecked(checked: Boolean) = this

    override fun isChecked() = false

    override fun setVisible(visible: Boolean) = this

    override fun isVisible() = true

    override fun setEnabled(enabled: Boolean) = this

    override fun isEnabled() = true

    override fun hasSubMenu() = false

    override fun getSubMenu(): SubMenu? = null

    override fun setOnMenuItemClickListener(listener: MenuItem.OnMenuItemClickListener?) = this

    override fun getMenuInfo(): ContextMenu.ContextMenuInfo? = null

    override fun setShowAsAction(actionEnum: Int) {}

    override fun setShowAsActionFlags(actionEnum: Int) = this

    override fun setActionView(view: View?) = this

    override fun setActionView(resId: Int) = this

    override fun getActionView(): View? = null

    override fun setActionProvider(actionProvider: ActionProvider?) = this

    override fun getActionProvider(): ActionProvider? = null

    override fun expandActionView() = false

    override fun collapseActionView() = false

    override fun isActionViewExpanded() = false

    override fun setOnActionExpandListener(listener: MenuItem.OnActionExpandListener?) = this
}
