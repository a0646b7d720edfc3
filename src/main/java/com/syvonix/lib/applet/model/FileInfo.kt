package com.syvonix.lib.applet.model

import android.net.Uri

/**
 * A file the user picked or captured: its Uri and, when it has one, its path.
 */
class FileInfo(val uri: Uri?, val path: String?)
