/*
 * Declares an empty internal interface that has no members.
 */
package com.syvonix.lib.applet.keyboard

internal interface KeyboardEventListener
