package com.syvonix.lib.applet.rest.model

/**
 * Body of a successful store-server answer. hashcode tags the applet record's version.
 */
class ApiResponse<T>(val data: T?, val hashcode: String?)
