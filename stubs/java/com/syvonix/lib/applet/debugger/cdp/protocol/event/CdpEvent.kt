// Stand-in for the vendored DevTools engine (see debugger/DebugSetup.kt): a DevTools protocol
// message, {id?, method, params?}.
package com.syvonix.lib.applet.debugger.cdp.protocol.event

import org.json.JSONObject

class CdpEvent(val id: Int?, val method: String, val params: JSONObject?)
