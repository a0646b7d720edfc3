package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy settings, kept per appId.
 */
class PrivacySetting(val appId: String)
