/*
 * Collapses concurrent requests sharing a key into one call and hands the outcome to the callers.
 * enqueue adds each request to a per-key list in finRequestCache and runs the request lambda only
 * for the first one. notifySuccess answers all listed requests and drops the key, while
 * notifyFailure errors only the finished request and passes the oldest waiter to a retry action.
 * Cache access is guarded by synchronized(this), and callbacks run outside the lock.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.client.FinAppTrace

class FinRequestManager<T> {

    companion object {
        private const val TAG = "FinRequestManager"
    }

    // 用于管理当前正在请求中的相同的请求数量
    private val finRequestCache by lazy { HashMap<String, MutableList<FinRequest<T>>>() }

    fun enqueue(finRequest: FinRequest<T>, request: () -> Unit) {
        val key = finRequest.key
        var hasRequest = false
        synchronized(this) {
            // 用于管理当前正在请求中的相同的请求数量
            val finRequests = finRequestCache.getOrPut(key) {
                mutableListOf()
            }
            // 获取对应相同id的请求
            hasRequest = finRequests.isNotEmpty()
            finRequests.add(finRequest)
        }
        // 若当前没有相同的请求则发起请求，否则不请求，复用结果
        if (!hasRequest) {
            // Run outside the lock so starting the request does not block other callers.
            request()
        }
    }

    fun notifySuccess(finRequest: FinRequest<T>, t: T, delayMillis: Long = 0) {
        FinAppTrace.d(
            TAG,
            "onRequestWithoutDuplicateSuccess finRequest : $finRequest"
        )
        val key = finRequest.key
        // 从缓存中获取到正在进行的请求的数量，若大于0说明用当前response即可
        val finRequests = synchronized(this) {
            val finRequests = finRequestCache[key]
            FinAppTrace.d(
                TAG,
                "onRequestWithoutDuplicateSuccess finRequests : $finRequests"
            )
            finRequests?.takeIf {
                it.isNotEmpty()
            }?.remove(finRequest)
            // Dropping the key under the lock makes any later enqueue start a fresh request
            // instead of joining the list being drained.
            finRequestCache.remove(key)
            FinAppTrace.d(
                TAG,
                "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache"
            )
            finRequests
        }
        // The finished request is answered first, then waiters in enqueue order; with delayMillis
        // 100 and three waiters the calling thread sleeps about 300 ms.
        finRequest.callback?.onSuccess(t)
        if (finRequests != null) {
            val iterator = finRequests.iterator()
            while (iterator.hasNext()) {
                val tFinRequest = iterator.next()
                tFinRequest.callback?.onSuccess(t)
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            finRequests.clear()
        }
    }

    fun notifyFailure(
        code: Int,
        error: String,
        finRequest: FinRequest<T>,
        action: (FinRequest<T>) -> Unit?
    ) {
        FinAppTrace.d(
            TAG,
            "onRequestWithoutDuplicateFailure finRequest : $finRequest"
        )
        val key = finRequest.key
        // Unlike success, the list stays cached while waiters remain: for [A,B,C] a failing A
        // yields B and leaves [B,C], so B's own notify later removes it; the key is dropped only
        // when nobody is left.
        val nextRequest = synchronized(this) {
            val finRequests = finRequestCache[key]
            FinAppTrace.d(
                TAG,
                "onRequestWithoutDuplicateFailure finRequests : $finRequests"
            )
            finRequests?.takeIf {
                it.isNotEmpty()
            }?.remove(finRequest)
            // 如果移除掉callback后没有其它请求了，就从当前管理的缓存列表中移除
            finRequests?.takeIf {
                it.isNotEmpty()
            }?.get(0).also {
                if (it != null) {
                    FinAppTrace.d(
                        TAG,
                        "onRequestWithoutDuplicateFailure nextFinRequest : $it"
                    )
                } else {
                    finRequestCache.remove(key)
                }
            }
        }
        // Waiters get no error here and stay listed until a later notify for this key.
        finRequest.callback?.onError(code, error)
        if (nextRequest != null) {
            action(nextRequest)
        }
    }
}
