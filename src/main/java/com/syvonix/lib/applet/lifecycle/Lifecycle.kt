package com.syvonix.lib.applet.lifecycle

/**
 * The applet activity's lifecycle as the SDK parts follow it.
 */
object Lifecycle {

    enum class State {
        /**
         * Kept in rising order, because isAtLeast compares by declaration order.
         */
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        fun isAtLeast(state: State): Boolean = compareTo(state) >= 0
    }
}
