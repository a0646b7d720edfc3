package com.syvonix.lib.applet.ipc

/**
 * The answer of a request the applet side makes of its host (AidlApiReceiver): the host's
 * result, a failure with its code and message, or a cancel.
 */
interface IpcRequestCallback {

    fun onSuccess(result: String?)

    /**
     * message is never null here, unlike Callback.onFail, where it may be.
     */
    fun onFailure(code: Int, message: String)

    fun onCancel()

    /**
     * What the applet side passes along with a request, to hear its answer.
     */
    abstract class Stub : IpcRequestCallback

    interface Listener : IpcRequestCallback

    /**
     * The answer of starting another applet (callRemoteApi).
     */
    interface Callback {

        fun onSuccess(result: String?)

        fun onFail(code: Int, message: String?)

        fun onCancel()
    }
}
