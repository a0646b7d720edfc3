package com.syvonix.lib.applet.core.licensekey

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SDKKeyTest {

    @Test
    fun everyKeyIsRefused() {
        val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val keyText = "1&com.syvonix.lib.applet&1&1&2"
        val keys = listOf(
            keyText,
            "c3lzdGVtLWtleQ==",
            service.encodeSMContent(keyText, keyText.length),
            service.encodeAESContent(keyText, keyText.length)
        )
        keys.forEach { assertNull(it, SDKKey.parseKey(it)) }
    }
}
