package com.syvonix.lib.applet.ui.util

import android.webkit.URLUtil

/**
 * Puts the host's own word for applets in place of the default ones ("小程序" in Chinese texts,
 * "applet" in English ones); a blank word keeps the text.
 */
fun String.replaceAppletText(appletText: String?): String {
    // Both replacements are case-sensitive, so "Applet" is kept as it is.
    return if (appletText.isNullOrBlank()) this else replace("小程序", appletText).replace("applet", appletText)
}

fun ifEmpty(value: String?, defaultValue: String): String {
    return if (value.isNullOrEmpty()) defaultValue else value
}

fun String?.getPathWithoutHtmlSuffix(): String = this?.removeSuffix(".html").orEmpty()

/**
 * "a=1&b=2" gives {a=1, b=2}; a pair without "=" maps its name to "".
 */
fun String.parseQuery(): Map<String, String> {
    val query = LinkedHashMap<String, String>()
    split("&").filter { it.isNotEmpty() }.forEach { pair ->
        query[pair.substringBefore("=")] = pair.substringAfter("=", "")
    }
    return query
}

fun String?.isWebUrl(): Boolean = URLUtil.isHttpUrl(this) || URLUtil.isHttpsUrl(this)

fun String?.isWebSocketUrl(): Boolean {
    val url = this?.lowercase() ?: return false
    return url.startsWith("ws://") || url.startsWith("wss://")
}

/**
 * The extension of the last path segment without the dot, or null when it has none.
 */
fun String.getFileExtension(): String? {
    val name = substringAfterLast('/')
    val index = name.lastIndexOf('.')
    // e.g. "dir.v2/file" gives null, "a.tar.gz" gives "gz", and "file." gives "".
    return if (index < 0) null else name.substring(index + 1)
}
