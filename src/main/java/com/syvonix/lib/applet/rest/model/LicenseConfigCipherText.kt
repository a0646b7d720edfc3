package com.syvonix.lib.applet.rest.model

/**
 * Answer of runtime/control/config-info: the licence config, encrypted for the licence service.
 */
class LicenseConfigCipherText(val cipherText: String?)
