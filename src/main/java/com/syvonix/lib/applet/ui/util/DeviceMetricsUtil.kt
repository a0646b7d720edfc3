/*
 * Activity extensions that change the window and system-UI flags for the status bar, navigation
 * bar, fullscreen and display cutout, and that read the app's usable width and height. Flag
 * changes made through setSystemUiFlags rewrite only the masked bits of the decor view's
 * systemUiVisibility. showStatusBar, hideStatusBar and the status-bar colouring functions
 * overwrite the whole value. Sizes come from the content view once it is laid out, fall back to
 * display metrics, and in float mode come from the AppletManager float-window config.
 */
@file:JvmName("DeviceMetricsUtil")

package com.syvonix.lib.applet.ui.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * Each direct ViewGroup child of the content frame is set to fit system windows and clip to its
 * padding, so its content is padded clear of the system bars; children that are not ViewGroups are
 * left alone.
 */
fun Activity.setRootView() {
  findViewById<ViewGroup>(android.R.id.content)?.let { parent ->
    val childCount = parent.childCount
    if (childCount < 1) {
      return
    }
    for (i in 0 until childCount) {
      val childView = parent.getChildAt(i)
      if (childView is ViewGroup) {
        childView.fitsSystemWindows = true
        childView.clipToPadding = true
      }
    }
  }
}

/**
 * 关闭全屏
 */
fun Activity.fullScreenOff() {
  // Both flags are cleared, because isFullScreenOn reports true while either one is set.
  clearWindowFullScreenFlag()
  clearSystemUiFullScreenFlag()
}

/**
 * 展示状态栏
 */
fun Activity.showStatusBar() {
  val window: Window = this.window
  val decorView: View = window.decorView
  // Writing 0 clears every system-UI flag, not only fullscreen; hidden-navigation and layout flags
  // are dropped too.
  decorView.systemUiVisibility = 0
}

fun Activity.fullScreenOnBySystemUiFlags() {
  // Fullscreen is moved from the window flag to the system-UI flag, and other system-UI bits are
  // kept.
  clearWindowFullScreenFlag()
  addSystemUiFullScreenFlag()
}

fun Activity.hideStatusBar() {
  val window: Window = this.window
  val decorView: View = window.decorView
  val uiOptions: Int = View.SYSTEM_UI_FLAG_FULLSCREEN
  // This replaces the whole value, so any flags set earlier, such as hidden navigation, are
  // cleared.
  decorView.systemUiVisibility = uiOptions
}

/**
 * 清除窗户全屏Flag
 */
fun Activity.clearWindowFullScreenFlag() {
  window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

/**
 * JELLY_BEAN
 * 添加系统UI全屏Flag
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
fun Activity.addSystemUiFullScreenFlag() {
  addSystemUiFlags(View.SYSTEM_UI_FLAG_FULLSCREEN)
}

/**
 * JELLY_BEAN
 * 清除系统UI全屏Flag
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
fun Activity.clearSystemUiFullScreenFlag() {
  clearSystemUiFlags(View.SYSTEM_UI_FLAG_FULLSCREEN)
}

/**
 * JELLY_BEAN
 * 清除系统UI Flag
 *
 * @param flags SYSTEM_UI_FLAG_VISIBLE
 * , SYSTEM_UI_FLAG_LOW_PROFILE
 * , SYSTEM_UI_FLAG_HIDE_NAVIGATION
 * , SYSTEM_UI_FLAG_FULLSCREEN
 * , SYSTEM_UI_FLAG_LAYOUT_STABLE
 * , SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
 * , SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
 * , SYSTEM_UI_FLAG_IMMERSIVE
 * , SYSTEM_UI_FLAG_IMMERSIVE_STICKY
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
fun Activity.clearSystemUiFlags(flags: Int) {
  // A value of 0 with flags as the mask zeroes just those bits.
  setSystemUiFlags(0, flags)
}

/**
 * JELLY_BEAN
 * 添加系统UI Flag
 *
 * @param flags SYSTEM_UI_FLAG_VISIBLE
 * , SYSTEM_UI_FLAG_LOW_PROFILE
 * , SYSTEM_UI_FLAG_HIDE_NAVIGATION
 * , SYSTEM_UI_FLAG_FULLSCREEN
 * , SYSTEM_UI_FLAG_LAYOUT_STABLE
 * , SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
 * , SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
 * , SYSTEM_UI_FLAG_IMMERSIVE
 * , SYSTEM_UI_FLAG_IMMERSIVE_STICKY
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
fun Activity.addSystemUiFlags(flags: Int) {
  // Using flags as both the value and the mask sets just those bits.
  setSystemUiFlags(flags, flags)
}

/**
 * JELLY_BEAN
 * 设置系统UI Flags
 *
 * @param flags     要设置的值
 * @param booleans  要修改的flag掩码
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
fun Activity.setSystemUiFlags(flags: Int, booleans: Int) {
  window?.decorView?.let { view: View ->
    val newVis = view.systemUiVisibility
    // Masked bits take their value from flags and the rest keep the current state, e.g. current
    // 0110, flags 0001, mask 0011 gives 0001 or (0110 and 1100) = 0101.
    view.systemUiVisibility = (flags and booleans) or (newVis and booleans.inv())
  }
}

fun Activity.enableDisplayCutout() {
  // The cutout mode exists only from Android P; on older versions nothing changes.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    window?.attributes?.layoutInDisplayCutoutMode =
      WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
  }
}

/**
 * 沉浸状态栏
 *
 * 状态栏透明，根据背景色决定状态栏图标颜色
 *
 * @param backgroundColor 背景色
 */
@SuppressLint("InlinedApi")
fun Activity.setStatusBarTransparent(backgroundColor: Int) {
  val window = this.window
  if (window != null) {
    val decorView = window.decorView
    // statusBarColor only takes effect with DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucency off,
    // so the translucent and fullscreen flags are cleared first.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        or WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // StatusBar为透明
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    window.statusBarColor = Color.TRANSPARENT
    // 设置底部导航栏颜色，去除比较丑陋的黑色或半透明黑色底框
    window.navigationBarColor = Color.WHITE
    // A light background gets dark icons through LIGHT_STATUS_BAR on Android M and later; before
    // M, and for dark backgrounds, the icons stay light. Every branch keeps LAYOUT_FULLSCREEN so
    // content draws under the transparent bar.
    if (ColorUtils.isLightColor(backgroundColor)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        decorView.systemUiVisibility =
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      } else {
        decorView.systemUiVisibility =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      }
    } else {
      decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

  }
}

/**
 * 状态栏 着色
 */
fun Activity.setStatusBarColor(textColor: Int, statusColor: Int) {
  // Alpha is always 0 here and is passed on to ColorUtils.getColor with the status colour.
  applyStatusBar(this, textColor, statusColor, 0)
}

@SuppressLint("InlinedApi")
private fun applyStatusBar(
  activity: Activity,
  textColor: Int,
  statusBarColor: Int,
  statusBarAlpha: Int
) {

  val window = activity.window
  if (window != null) {
    val decorView = window.decorView as ViewGroup

    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        or WindowManager.LayoutParams.FLAG_FULLSCREEN)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = ColorUtils.getColor(statusBarColor, statusBarAlpha)

    // Unlike setStatusBarTransparent, this tests the text colour. Light text keeps light icons,
    // and dark text selects LIGHT_STATUS_BAR for dark icons from Android M. Before M only light
    // icons are available.
    if (ColorUtils.isLightColor(textColor)) {
      decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    } else {
      decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

  }

}

fun Activity.setWindowBackgroundTransparent() {
  val win = this.window
  // Both the window background and the decor view's own background are removed, so neither one
  // paints behind the content.
  win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
  win.decorView.background = null
}

/**
 * 创建假的状态栏View
 */
fun Activity.createStatusBarView(backgroundColor: Int, alpha: Int): View {
  // A plain view as wide as its parent and as tall as the status bar, coloured from
  // backgroundColor and alpha; the fixed id lets callers find it again in the hierarchy.
  val statusBarView = View(this)
  val params = LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    getStatusBarHeight()
  )
  statusBarView.layoutParams = params
  statusBarView.setBackgroundColor(ColorUtils.getColor(backgroundColor, alpha))
  statusBarView.id = R.id.fake_status_bar_view
  return statusBarView
}

/**
 * 是否是全屏
 */
fun Activity.isFullScreenOn(): Boolean {
  /**
   * 判断mask中是否包含expectedFlags
   *
   * @param mask                  掩码
   * @param expectedFlags         预期flag
   */
  fun hasFlags(mask: Int, expectedFlags: Int): Boolean {
    // True only when every bit of expectedFlags is set in mask, e.g. mask 0110 and expected 0100
    // give 0100 or 0010 = 0110, which equals the mask; expected 1000 gives 1110, which does not.
    return (expectedFlags or (expectedFlags.inv() and mask)) == mask
  }

  val window = this.window
  if (window != null) {
    val flags = window.attributes.flags
    val systemUiVisibility = window.decorView.systemUiVisibility

    // Fullscreen counts as on if either the window flag or the system-UI flag is set.
    return hasFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        || hasFlags(systemUiVisibility, View.SYSTEM_UI_FLAG_FULLSCREEN)
  }
  return false
}

val Activity.appScreenHeight: Int
  get() {
    var height = findViewById<View>(android.R.id.content)?.height ?: 0
    if (height == 0) {
      // 内容视图尚未完成布局时高度为0，改用屏幕高度
      height = resources.displayMetrics.heightPixels
    }
    return height
  }

val Activity.appScreenWidth: Int
  get() {
    // Same fallback as appScreenHeight: a missing or not-yet-laid-out content view yields the
    // display width.
    var width = findViewById<View>(android.R.id.content)?.width ?: 0
    if (width == 0) {
      width = resources.displayMetrics.widthPixels
    }
    return width
  }

/**
 * 获取浮窗模式下的屏幕高度，未开启浮窗模式时返回应用屏幕高度
 */
val Activity.floatAppScreenHeight: Int
  get() {
    val floatWindowConfig = AppletManager.getConfig().uiConfig?.floatWindowConfig
    // A null uiConfig or floatWindowConfig makes the test false and falls back to appScreenHeight;
    // in the true branch the smart cast makes floatWindowConfig non-null.
    return if (floatWindowConfig?.floatMode == true) floatWindowConfig.height else appScreenHeight
  }

/**
 * 获取浮窗模式下的屏幕宽度，未开启浮窗模式时返回应用屏幕宽度
 */
val Activity.floatAppScreenWidth: Int
  get() {
    val floatWindowConfig = AppletManager.getConfig().uiConfig?.floatWindowConfig
    return if (floatWindowConfig?.floatMode == true) {
      floatWindowConfig.width
    } else {
      appScreenWidth
    }
  }

/**
 * A navigation bar takes its room from the real display, so the usable size is smaller on one side.
 */
fun Activity.hasNavigationBar(): Boolean {
  val usable = resources.displayMetrics
  // A bar on either side is found, since width and height are each compared against the display
  // metrics.
  return windowHeight > usable.heightPixels || windowWidth > usable.widthPixels
}

/**
 * Sticky immersive: a swipe shows the bar for a moment and it hides again by itself.
 */
fun Activity.hideNavigationBar() {
  // These flags are added through the masked setter, so other system-UI flags such as fullscreen
  // stay as they are.
  addSystemUiFlags(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}
