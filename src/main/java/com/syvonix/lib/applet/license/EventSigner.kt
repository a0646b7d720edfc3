/*
 * Builds a comma-joined string that starts with the event name and adds parameter data, then
 * returns the license service's digest of it; the overloads differ only in what follows the name.
 */
package com.syvonix.lib.applet.license

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import org.json.JSONObject

object EventSigner {

    /**
     * Fetched on the first signing call, not when EventSigner loads.
     */
    private val service by lazy {
        FinoChatSDKCoreClient.getInstance().finoLicenseService()
    }

    private fun digestContent(content: String): String {
        return service.messageDigest(content)
    }

    fun signEvent(event: String, paramsJson: String?, extra: String?): String {
        return StringBuilder().apply {
            append(event)
            paramsJson?.let {
                // Only top-level key names are appended, never values, in the order
                // JSONObject.keys() yields them: event open, params {a:1,b:2}, extra x gives
                // open,a,b,x. Malformed JSON throws JSONException here.
                JSONObject(it).keys().forEach { key ->
                    append(",")
                    append(key)
                }
            }
            extra?.let {
                append(",")
                append(it)
            }
        }.toString().let {
            digestContent(it)
        }
    }

    fun signEvent(event: String, extra: Any?): String {
        return StringBuilder().apply {
            append(event)
            extra?.let {
                append(",")
                // Only the hashCode is used, so the string x appends 120.
                append(it.hashCode())
            }
        }.toString().let {
            digestContent(it)
        }
    }

    fun signEvent(event: String, paramsJson: String?, code: Int): String {
        return signEvent(event, paramsJson, intArrayOf(code))
    }

    fun signEvent(event: String, paramsJson: String?, codes: IntArray?): String {
        return StringBuilder().apply {
            append(event)
            paramsJson?.let {
                JSONObject(it).keys().forEach { key ->
                    append(",")
                    append(key)
                }
            }
            codes?.forEach { code ->
                append(",")
                // Codes are narrowed to Short, so 70000 appends 4464.
                append(code.toShort())
            }
        }.toString().let {
            digestContent(it)
        }
    }

}
