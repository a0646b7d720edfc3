/*
 * An empty interface with no members, implemented by CoversManager.
 */
package com.syvonix.lib.applet.bridge.components.cover

interface CoverOperations
