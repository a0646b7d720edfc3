package com.syvonix.lib.applet.lifecycle

/**
 * The applet activity's current lifecycle state and the parts that follow it. The activity moves
 * the state; observers and callbacks hear each step. Destroying clears them.
 */
class LifecycleRegistry {

    private var state = Lifecycle.State.INITIALIZED

    private val observers = LinkedHashSet<LifecycleObserver>()

    private val callbacks = LinkedHashSet<LifecycleCallback>()

    fun currentState(): Lifecycle.State = state

    fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun register(callback: LifecycleCallback) {
        callbacks.add(callback)
    }

    fun unregister(callback: LifecycleCallback) {
        callbacks.remove(callback)
    }

    /**
     * Called by the activity on each lifecycle step: CREATED on create and stop, STARTED on start
     * and pause, RESUMED on resume, DESTROYED on destroy.
     */
    fun moveTo(newState: Lifecycle.State) {
        // The state is set before anyone is told, so a listener reading currentState sees the new
        // step.
        val oldState = state
        state = newState
        when (newState) {
            // Each loop walks a copy, so a listener may add or remove itself while it is being
            // told.
            Lifecycle.State.CREATED -> observers.toList().forEach {
                // Only the first move, from INITIALIZED, is a create; every later move to CREATED
                // is a stop.
                if (oldState == Lifecycle.State.INITIALIZED) it.onCreate() else it.onStop()
            }
            // STARTED after RESUMED is a pause, which callbacks hear too; otherwise it is a start,
            // which they do not.
            Lifecycle.State.STARTED -> if (oldState == Lifecycle.State.RESUMED) {
                observers.toList().forEach { it.onPause() }
                callbacks.toList().forEach { it.onPause() }
            } else {
                observers.toList().forEach { it.onStart() }
            }
            Lifecycle.State.RESUMED -> {
                observers.toList().forEach { it.onResume() }
                callbacks.toList().forEach { it.onResume() }
            }
            Lifecycle.State.DESTROYED -> {
                observers.toList().forEach { it.onDestroy() }
                // Cleared after onDestroy, so no part is told of a later step.
                observers.clear()
                callbacks.clear()
            }
            Lifecycle.State.INITIALIZED -> Unit
        }
    }
}
