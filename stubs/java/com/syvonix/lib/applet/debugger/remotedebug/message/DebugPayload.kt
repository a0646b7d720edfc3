// Stand-in for the vendored DevTools engine (see debugger/DebugSetup.kt): the DevTools message for
// one target ("network", "dom" or "runtime").
package com.syvonix.lib.applet.debugger.remotedebug.message

class DebugPayload(val target: String, val data: Any)
