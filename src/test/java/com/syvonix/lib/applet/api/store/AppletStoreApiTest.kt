package com.syvonix.lib.applet.api.store

import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.security.SignUtils
import com.syvonix.stubs.store.StoreServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppletStoreApiTest {

    private val initCallback = object : FinCallback<Any?> {
        override fun onSuccess(result: Any?) {}
        override fun onError(code: Int, error: String?) {}
        override fun onProgress(status: Int, info: String?) {}
    }

    @Test
    fun searchReachesTheStoreSignedAndComesBackParsed() {
        val apiServer = StoreServer.shared.apiServer
        val storeConfig = FinStoreConfig("key", "secret", apiServer, apiServer, "", "fingerprint", "MD5")
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build()
        FinAppClient.init(RuntimeEnvironment.getApplication(), config, initCallback)

        val configJson = Gson().toJson(storeConfig)
        val call = AppletApiProvider.getApi().searchApplets(configJson, "demo")

        val url = call.request().url()
        assertEquals("/api/v1/mop/runtime/search/app", url.encodedPath())
        assertEquals(configJson, call.request().header("fin-applet-store-config-json"))
        assertEquals("demo", url.queryParameter("searchText"))
        assertNotNull(url.queryParameter("timestamp")!!.toLong())
        assertNotNull(url.queryParameter("uuid"))
        assertEquals(SignUtils.generateSign(configJson), url.queryParameter("sign"))
        // The stand-in answers only a call that carries the config header and its sign.
        val found = call.execute().body()!!.data!!
        assertEquals(listOf("demo-applet"), found.list!!.map { it.appId })
    }
}
