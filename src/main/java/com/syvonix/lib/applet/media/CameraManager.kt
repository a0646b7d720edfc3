/*
 * Keeps a stack of opened cameras, of which only the top one is live, and hands out one dynamic
 * proxy that forwards each call to whichever camera is on top when the call is made. getCamera
 * pushes a new camera when the stack is empty or the requested id differs from the top, stopping
 * the old top's preview first. removeCamera and a close through the proxy pop the top, and the
 * camera beneath then resumes. Listeners are kept per camera id and told about open, release and
 * close. The proxy throws if it is used before getCamera has pushed a camera.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import androidx.collection.SparseArrayCompat
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.LinkedList

internal object CameraManager {
    private val TAG = CameraManager::class.java.simpleName
    private val cameraStack = CameraStack()

    /**
     * Listener lists keyed by camera id, created on first need by obtainCallbacks.
     */
    private val callbacksByCameraId = SparseArrayCompat<LinkedList<CameraListener>>()

    private fun obtainCallbacks(cameraId: Int): LinkedList<CameraListener> {
        var callbacks = callbacksByCameraId[cameraId]
        if (null == callbacks) {
            callbacks = LinkedList()
            callbacksByCameraId.put(cameraId, callbacks)
        }
        return callbacks
    }

    private var cameraWrapper: CameraWrapper = Proxy.newProxyInstance(
        CameraWrapper::class.java.classLoader,
        arrayOf(CameraWrapper::class.java),
        CameraProxyHandler
    ) as CameraWrapper

    fun getCamera(cameraId: Int, context: Context): CameraWrapper {
        if (cameraStack.isEmpty()) {
            cameraStack.push(CameraWrapperImpl(cameraId, context))
        } else {
            // Asking again for the id already on top pushes nothing, so callers share the current
            // camera.
            cameraStack.peek()!!.let { origin ->
                if (origin.getCameraId() != cameraId) {
                    origin.stopPreview()
                    cameraStack.push(CameraWrapperImpl(cameraId, context))
                    // The listeners of the covered camera, not those of the new one, receive
                    // onOpen with the covered camera's id.
                    notifyCallbacks(origin.getCameraId()) {
                        it.onOpen(origin.getCameraId())
                    }
                }
            }
        }

        return cameraWrapper
    }

    fun hasWorkingCamera(): Boolean {
        return !cameraStack.isEmpty()
    }

    fun <T> withCurrentCamera(block: (CameraWrapper) -> T): T {
        block(currentCamera()).let {
            return it
        }
    }

    fun removeCamera(cameraId: Int): Boolean {
        var closed = false
        // Only the top camera can be removed, and only when its id matches and it reports ready;
        // in any other case the stack is left as it is and false is returned.
        cameraStack.peek()?.let { camera ->
            if (camera.getCameraId() == cameraId && camera.isCameraReady()) {
                camera.close()

                if (!cameraStack.isEmpty()) cameraStack.pop()

                notifyCallbacks(cameraId) {
                    it.onClose(cameraId)
                }
                // The emptied list stays in the map here, whereas a close through the proxy also
                // removes the entry.
                obtainCallbacks(cameraId).clear()
                resumeTopCamera()
                closed = true
            }
        }
        return closed
    }

    /**
     * The camera left on top after a close resumes its preview, and its listeners get onRelease.
     */
    private fun resumeTopCamera() {
        cameraStack.peek()?.let { camera ->
            camera.resumeCamera()
            notifyCallbacks(camera.getCameraId()) {
                it.onRelease(camera.getCameraId())
            }
        }
    }

    fun addCallback(cameraId: Int, callback: CameraListener) {
        val callbacks = obtainCallbacks(cameraId)
        if (callbacks.contains(callback)) return
        callbacks.add(callback)
    }

    private fun notifyCallbacks(cameraId: Int, notify: (CameraListener) -> Unit) {
        // Iterates over a copy, so a listener that adds callbacks for this id during notification
        // does not disturb the loop.
        ArrayList(obtainCallbacks(cameraId)).forEach {
            notify.invoke(it)
        }
    }

    private class CameraStack {
        private val cameras = LinkedList<CameraWrapper>()

        fun push(camera: CameraWrapper) {
            // Index 0 is the top, so push, peek and pop all work at the head of the list.
            cameras.add(0, camera)
        }

        fun peek(): CameraWrapper? {
            return if (cameras.isEmpty()) null else cameras.first
        }

        fun pop(): CameraWrapper? {
            return if (cameras.isEmpty()) null else cameras.removeAt(0)
        }

        fun isEmpty() = cameras.isEmpty()
    }

    interface CameraListener {
        fun onOpen(cameraId: Int)

        fun onRelease(cameraId: Int)

        fun onClose(cameraId: Int)
    }

    fun currentCamera(): CameraWrapper = cameraWrapper

    private object CameraProxyHandler : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
            FinAppTrace.d(TAG, "onProxy method(${method.name})")
            return if (method.name == "close") {
                // 直接关闭, 释放所有, 如果站内还有, 就恢复一下
                cameraStack.pop()?.let {
                    it.close()
                    obtainCallbacks(it.getCameraId()).clear()
                    callbacksByCameraId.remove(it.getCameraId())
                }
                resumeTopCamera()
            } else {
                val camera = cameraStack.peek()
                    ?: throw IllegalStateException("You must obtain a camera before use it.")
                // Methods with no arguments arrive with null args, so they are invoked without a
                // spread.
                if (args.isNullOrEmpty()) {
                    method.invoke(camera)
                } else {
                    method.invoke(camera, *args)
                }
            }
        }
    }
}
