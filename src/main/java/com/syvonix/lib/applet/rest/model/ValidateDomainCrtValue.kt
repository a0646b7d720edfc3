package com.syvonix.lib.applet.rest.model

/**
 * A certificate the SDK already holds for a domain, sent so the server answers only changes.
 */
class ValidateDomainCrtValue(val crt: String, val expired: Boolean)
