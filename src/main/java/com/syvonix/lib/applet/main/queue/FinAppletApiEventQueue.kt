/*
 * Double-ended list used by EventQueueManager: push adds at the head for key events, enqueue at
 * the tail, and pop takes the head.
 */
package com.syvonix.lib.applet.main.queue

import java.util.LinkedList

internal class FinAppletApiEventQueue {

    val events by lazy {
        LinkedList<FinAppletApiEvent>()
    }

    fun push(finAppletApiEvent: FinAppletApiEvent) {
        events.addFirst(finAppletApiEvent)
    }

    fun enqueue(finAppletApiEvent: FinAppletApiEvent) {
        events.addLast(finAppletApiEvent)
    }

    /**
     * LinkedList.removeFirst throws NoSuchElementException when empty, so callers check isEmpty
     * first.
     */
    fun pop(): FinAppletApiEvent {
        return events.removeFirst()
    }

    fun isEmpty() = events.isEmpty()


}
