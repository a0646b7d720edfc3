/*
 * Wraps a value in a WeakReference, so holding this wrapper does not keep the value reachable.
 */
package com.syvonix.lib.applet.ui.util

import java.lang.ref.WeakReference

class SubscribeCallbackReceiver<T>(private val weakRef: WeakReference<T>)
