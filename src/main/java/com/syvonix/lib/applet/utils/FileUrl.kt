package com.syvonix.lib.applet.utils

import java.io.File

/**
 * The file:// URL a WebView loads the file or folder from.
 */
fun File.toFileUrl(): String = "file://$absolutePath"
