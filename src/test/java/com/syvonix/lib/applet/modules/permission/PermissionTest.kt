package com.syvonix.lib.applet.modules.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private val outcomes = mutableListOf<String>()

    private fun check(permission: String) = checkPermissions(
        activity,
        arrayOf(permission),
        onIfGranted = { outcomes += "granted" },
        onIfDenied = { outcomes += "denied " + it.joinToString() },
        onIfDisabledPermission = { outcomes += "disabled" }
    )

    @Test
    fun grantedPermissionIsNotAskedFor() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        check(Manifest.permission.CAMERA)
        assertEquals(listOf("granted"), outcomes)
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun userAnswerReachesTheCallback() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        check(Manifest.permission.CAMERA)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("denied " + Manifest.permission.CAMERA), outcomes)

        check(Manifest.permission.CAMERA)
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", outcomes.last())
    }

    @Test
    fun permissionTheAppDoesNotDeclareIsDisabled() {
        check(Manifest.permission.READ_CONTACTS)
        assertEquals(listOf("disabled"), outcomes)
    }
}
