package com.syvonix.lib.applet.db.entity

/**
 * The initial rendering data a page saved for its next start, keyed by a digest of app and path.
 */
class RenderingCache(val id: String, val data: String?)
