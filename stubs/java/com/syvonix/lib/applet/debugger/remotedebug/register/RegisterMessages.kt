// Stand-in for the vendored DevTools engine (see debugger/DebugSetup.kt): the first message on the
// server connection, joining the debug channel.
package com.syvonix.lib.applet.debugger.remotedebug.register

import org.json.JSONObject

object RegisterMessages {

    fun toRegisterMessage(channelId: String): String {
        return JSONObject()
            .put("type", 1)
            .put("data", JSONObject().put("channelId", channelId))
            .toString()
    }
}
