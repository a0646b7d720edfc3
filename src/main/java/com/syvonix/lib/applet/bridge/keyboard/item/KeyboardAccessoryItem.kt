package com.syvonix.lib.applet.bridge.keyboard.item

/**
 * A view shown above the keyboard for one input.
 */
interface KeyboardAccessoryItem
