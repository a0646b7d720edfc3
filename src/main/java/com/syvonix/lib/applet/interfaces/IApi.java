package com.syvonix.lib.applet.interfaces;

/**
 * An API that applet JS can call.
 */
public interface IApi {
}
