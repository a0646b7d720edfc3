// Stand-in for the vendored DevTools engine (see debugger/DebugSetup.kt): a message to the remote
// debug server, {type: 0, data: {target, data}}, the same shape the server forwards.
package com.syvonix.lib.applet.debugger.remotedebug.message

class DebugMessage(val data: DebugPayload) {
    val type: Int = 0
}
