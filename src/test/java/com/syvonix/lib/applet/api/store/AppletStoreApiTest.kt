package com.syvonix.lib.applet.api.store

import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.security.SignUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppletStoreApiTest {

    @get:Rule
    val server = MockWebServer()

    private val initCallback = object : FinCallback<Any?> {
        override fun onSuccess(result: Any?) {}
        override fun onError(code: Int, error: String?) {}
        override fun onProgress(status: Int, info: String?) {}
    }

    @Test
    fun searchReachesTheStoreSignedAndComesBackParsed() {
        server.enqueue(MockResponse().setBody("""{"data":{"total":1,"list":[]},"error":""}"""))
        val apiServer = server.url("/").toString().removeSuffix("/")
        val storeConfig = FinStoreConfig("key", "secret", apiServer, apiServer, "", "fingerprint", "MD5")
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build()
        FinAppClient.init(RuntimeEnvironment.getApplication(), config, initCallback)

        val configJson = Gson().toJson(storeConfig)
        val response = AppletApiProvider.getApi().searchApplets(configJson, "demo").execute()

        val request = server.takeRequest()
        val url = request.requestUrl
        assertEquals("/api/v1/mop/runtime/search/app", url.encodedPath())
        assertEquals(configJson, request.getHeader("fin-applet-store-config-json"))
        assertEquals("demo", url.queryParameter("searchText"))
        assertNotNull(url.queryParameter("timestamp")!!.toLong())
        assertNotNull(url.queryParameter("uuid"))
        assertEquals(SignUtils.generateSign(configJson), url.queryParameter("sign"))
        assertEquals(1, response.body()!!.data!!.total)
    }
}
