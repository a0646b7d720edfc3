package com.syvonix.lib.applet.rest.model

/**
 * Answer of runtime/privacy/doc/get; no field is read yet.
 */
class PrivacyDoc
