/*
 * Declares no members; here it serves only as a type that AppletEventReporter implements.
 */
package com.syvonix.lib.applet.main.event

interface AppletEventSink
