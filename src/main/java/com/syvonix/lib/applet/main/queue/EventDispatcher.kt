/*
 * Empty internal marker interface implemented by EventQueueManager; it declares no members.
 */
package com.syvonix.lib.applet.main.queue

internal interface EventDispatcher {
}
