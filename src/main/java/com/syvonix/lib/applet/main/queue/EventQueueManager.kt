/*
 * Runs applet API events one at a time in main-thread order. dispatch drops events whose name is
 * blank or not listed by EventQueueApis, calling onFailure for them. Key events go to the queue
 * head and processing starts at once, while ordinary events go to the tail. handleEvents pops one
 * event into handlingEvent and runs its handler. A false result clears the slot so the next event
 * runs; a true result keeps the slot busy until cancelEvent is called with that event's key.
 */
package com.syvonix.lib.applet.main.queue

import android.os.Looper
import com.syvonix.lib.applet.client.FinAppTrace

internal class EventQueueManager : EventDispatcher {

    companion object {
        private const val TAG = "EventQueueManager"
    }

    private var hasPendingKeyEvent = false
    private var handlingEvent: FinAppletApiEvent? = null

    private val queue by lazy {
        FinAppletApiEventQueue()
    }

    fun dispatch(event: FinAppletApiEvent, onFailure: () -> Unit) {
        enqueueEvent(event, onFailure)
    }

    private fun enqueueEvent(event: FinAppletApiEvent, onFailure: () -> Unit) {
        FinAppTrace.d(TAG, "addEvent $event")
        if (!isSupportedEvent(event)) {
            onFailure.invoke()
            return
        }
        isMainThread()
        // Key events go to the head of the queue
        if (event.isKeyEvent) {
            queue.push(event)
            // Never reset to false, so after the first key event any ordinary event that arrives
            // at an empty queue starts processing straight away.
            hasPendingKeyEvent = true
            handleEvents()
        } else {
            if (queue.isEmpty()) {
                queue.enqueue(event)
                if (hasPendingKeyEvent) {
                    handleEvents()
                }
            } else {
                // Only appended; it runs later, when the in-flight event is cleared and
                // clearHandlingEvent calls handleEvents.
                queue.enqueue(event)
            }
        }
    }

    private fun isMainThread() = Thread.currentThread() == Looper.getMainLooper().thread

    private fun isSupportedEvent(event: FinAppletApiEvent): Boolean {
        if (event.name.isBlank()) {
            return false
        }
        val exemptCertificationApis = EventQueueApis.getApis()
        return exemptCertificationApis.contains(event.name)
    }

    private fun clearHandlingEvent() {
        handlingEvent = null
        handleEvents()
    }

    /**
     * A key that does not match the in-flight event is ignored, and queued events with that key
     * stay queued.
     */
    fun cancelEvent(key: String) {
        if (handlingEvent?.key == key) {
            clearHandlingEvent()
        }
    }

    private fun handleEvents() {
        isMainThread()
        if (queue.isEmpty()) {
            FinAppTrace.d(TAG, "handleEvents queue is empty")
            return
        }
        if (handlingEvent != null) {
            FinAppTrace.d(TAG, "handleEvents handlingEvent is $handlingEvent")
            return
        }
        handlingEvent = queue.pop()
        FinAppTrace.d(TAG, "handleEvents ${handlingEvent?.name}")
        val result = handlingEvent?.handle() ?: false
        FinAppTrace.d(TAG, "handleEvents handle result $result")
        if (!result) {
            clearHandlingEvent()
        }
    }

}
