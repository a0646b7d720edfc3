package com.syvonix.lib.applet.canvas

/**
 * Declares no members and serves only as a common type.
 */
interface ICanvasContext
