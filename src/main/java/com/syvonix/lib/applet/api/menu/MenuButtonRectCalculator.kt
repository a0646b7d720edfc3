/*
 * Measures the menu capsule's button container and reports its rectangle in density-independent
 * units for both orientations, under "horizontal" and "vertical" in one JSON object.
 * getMenuButtonRect calls getLandscape and getPortrait with the current orientation. Each divides
 * pixel sizes by the display density. The one that does not match the current orientation works
 * out its left edge from the distance to the right edge, using appScreenWidth. Both take their top
 * from the nearest CapsuleView ancestor found by findButtonContainer.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.ui.util.appScreenWidth
import com.syvonix.lib.applet.ui.util.getScreenOrientation
import com.syvonix.lib.applet.ui.util.getStatusBarHeight
import com.syvonix.lib.applet.ui.util.windowWidth
import org.json.JSONObject

class MenuButtonRectCalculator(private val activity: Activity) {

    private val resourcesLazy = lazy { activity.resources }
    private val resources by resourcesLazy

    /**
     * Walks up the parents, starting from the view's parent and not the view itself, until it
     * finds a CapsuleView. The view must have such an ancestor, because a parent that is null or
     * not a View makes the cast throw.
     */
    private fun findButtonContainer(view: View): View {
        val parent = view.parent
        return if (parent is CapsuleView) {
            parent
        } else {
            findButtonContainer(parent as View)
        }
    }

    /**
     * Any exception from either half is caught and printed, so the caller may get an object
     * missing one or both keys.
     */
    fun getMenuButtonRect(buttonContainer: View): JSONObject {
        val screenOrientation = activity.getScreenOrientation()
        val metrics = resources.displayMetrics
        val rootObject = JSONObject()
        try {
            val horizontalObject = getLandscape(buttonContainer, screenOrientation, metrics)
            val verticalObject = getPortrait(buttonContainer, screenOrientation, metrics)
            rootObject.put("horizontal", horizontalObject)
            rootObject.put("vertical", verticalObject)
            FinAppTrace.d("MenuHandler", "getMenuButtonBoundingClientRect : $rootObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rootObject
    }


    private fun getPortrait(buttonContainer: View, screenOrientation: Int,
                            metrics: DisplayMetrics): JSONObject {
        val scale = metrics.density
        val width = buttonContainer.width
        val height = buttonContainer.height
        // Sizes are truncated after the division: at density 3.0 both 264 px and 265 px give 88.
        val wPx = (width / scale).toInt()
        val hPx = (height / scale).toInt()
        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)
        val locationX = location[0]
        val buttonContainerTop = findButtonContainer(buttonContainer).top
        val portraitObject = JSONObject()
        val statusBarHeight = activity.getStatusBarHeight()
        val left: Float
        // In landscape, the portrait left is rebuilt from the distance to the right edge. With
        // windowWidth 2400, x 2100 and width 264, the right margin is 36; with appScreenWidth
        // 2300, left becomes 2300 - 36 - 264 = 2000 px.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE /* 横向的时候需要特殊处理 */) {
            val realDisplayWidth = activity.windowWidth
            val usefulWidth = activity.appScreenWidth
            val rightMargin = realDisplayWidth - (locationX + buttonContainer.getWidth())
            left = (usefulWidth - rightMargin - buttonContainer.getWidth()).toFloat()
        } else {
            left = locationX.toFloat()
        }

        val leftPx = (left / scale).toInt()
        // The portrait top adds the status bar height to the capsule's top within its parent.
        // Right and bottom are built from the truncated values, so right minus left always equals
        // width.
        val top = ((statusBarHeight + buttonContainerTop) / scale).toInt()
        try {
            portraitObject.put("width", wPx)
                    .put("height", hPx)
                    .put("left", leftPx)
                    .put("top", top)
                    .put("right", leftPx + wPx)
                    .put("bottom", top + hPx)
            FinAppTrace.d("MenuHandler", "getPortrait : $portraitObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return portraitObject
    }

    private fun getLandscape(buttonContainer: View, screenOrientation: Int,
                             metrics: DisplayMetrics): JSONObject {
        val scale = metrics.density
        val width = buttonContainer.width
        val height = buttonContainer.height
        val wPx = (width / scale).toInt()
        val hPx = (height / scale).toInt()
        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)
        val locationX = location[0]
        val buttonContainerTop = findButtonContainer(buttonContainer).top
        val landscapeObject = JSONObject()
        val left: Float
        // Here the roles swap: in landscape the on-screen x is used directly, and in portrait left
        // is derived from the right margin in the same way as in getPortrait.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            left = locationX.toFloat()
        } else {
            val right = activity.windowWidth
            val usefulWidth = activity.appScreenWidth
            val rightMargin = right - (locationX + buttonContainer.width)
            left = (usefulWidth - rightMargin - buttonContainer.getWidth()).toFloat()
        }
        val leftPx = (left / scale).toInt()
        // Unlike getPortrait, the landscape top leaves out the status bar height.
        val top = (buttonContainerTop / scale).toInt()
        try {
            landscapeObject.put("width", wPx)
                    .put("height", hPx)
                    .put("left", leftPx)
                    .put("top", top)
                    .put("right", leftPx + wPx)
                    .put("bottom", top + hPx)
            FinAppTrace.d("MenuHandler", "getLandscape : $landscapeObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return landscapeObject
    }
}
