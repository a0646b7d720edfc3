/*
 * Abstract base for DrawStep implementations; it adds no members of its own.
 */
package com.syvonix.lib.applet.canvas.action.step

abstract class BaseDrawStep<R> : DrawStep
