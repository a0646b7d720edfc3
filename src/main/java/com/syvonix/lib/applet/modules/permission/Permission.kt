package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun isPermissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Asks for the runtime permissions not granted yet. onIfDenied gets the ones the user refused;
 * onIfDisabledPermission is called when the host app does not declare one of them in its manifest,
 * so it can never be granted. With onIfShowRationale given, permissions the system wants explained
 * go to it instead of being asked for.
 */
fun checkPermissions(
    activity: Activity,
    permissions: Array<String>,
    onIfGranted: () -> Unit,
    onIfShowRationale: ((Array<String>) -> Unit)? = null,
    onIfDenied: (Array<String>) -> Unit,
    onIfDisabledPermission: () -> Unit
) {
    val notGranted = permissions.filter { !isPermissionGranted(activity, it) }
    if (notGranted.isEmpty()) {
        onIfGranted()
        return
    }
    if (!notGranted.all { isPermissionDeclared(activity, it) }) {
        onIfDisabledPermission()
        return
    }
    if (onIfShowRationale != null) {
        val rationale = notGranted.filter { activity.shouldShowRequestPermissionRationale(it) }
        if (rationale.isNotEmpty()) {
            onIfShowRationale(rationale.toTypedArray())
            return
        }
    }
    val fragmentActivity = activity as? FragmentActivity
    if (fragmentActivity == null) {
        onIfDenied(notGranted.toTypedArray())
        return
    }
    PermissionFragment.request(fragmentActivity, notGranted.toTypedArray()) { denied ->
        if (denied.isEmpty()) onIfGranted() else onIfDenied(denied)
    }
}

fun Activity.checkPermissions(
    permissions: Array<String>,
    onIfGranted: () -> Unit,
    onIfDenied: (Array<String>) -> Unit,
    onIfDisabledPermission: () -> Unit
) = checkPermissions(this, permissions, onIfGranted, null, onIfDenied, onIfDisabledPermission)

fun Activity.askForPermissions(vararg permissions: String): PermissionRequest =
    PermissionRequest(this, arrayOf(*permissions))

/**
 * The chained form of [checkPermissions]; nothing is asked before [go].
 */
class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {

    private var onGranted: () -> Unit = {}
    private var onDenied: (Array<String>) -> Unit = {}
    private var onDisallowByApplet: () -> Unit = {}

    fun onGranted(block: () -> Unit) = apply { onGranted = block }

    fun onDenied(block: (Array<String>) -> Unit) = apply { onDenied = block }

    fun onDisallowByApplet(block: () -> Unit) = apply { onDisallowByApplet = block }

    fun go() = checkPermissions(activity, permissions, onGranted, null, onDenied, onDisallowByApplet)
}

private fun isPermissionDeclared(context: Context, permission: String): Boolean {
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
    return info.requestedPermissions?.contains(permission) == true
}

/**
 * Added to the activity without a view to ask for permissions and receive the answer, then
 * removed again.
 */
class PermissionFragment : Fragment() {

    private var onResult: ((Array<String>) -> Unit)? = null

    private var requested: Array<String> = emptyArray()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An interrupted request answers with empty arrays: all that was asked for counts as denied.
        val denied = (if (permissions.isEmpty()) requested else permissions).filterIndexed { index, _ ->
            grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED
        }
        val callback = onResult
        onResult = null
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        callback?.invoke(denied.toTypedArray())
    }

    companion object {
        private const val TAG = "fin_applet_permission"
        private const val REQUEST_CODE = 1

        fun request(activity: FragmentActivity, permissions: Array<String>, onResult: (Array<String>) -> Unit) {
            val fragment = PermissionFragment()
            fragment.onResult = onResult
            fragment.requested = permissions
            activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss()
            fragment.requestPermissions(permissions, REQUEST_CODE)
        }
    }
}
