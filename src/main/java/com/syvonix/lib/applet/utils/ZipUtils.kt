package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile

object ZipUtils {

    /**
     * Unzips srcPath into destPath, with password when the archive is encrypted. [hints] renames
     * entries on the way out (entry name to new name). The listener hears the start and then
     * success or failure; the result is true on success.
     */
    @JvmStatic
    @JvmOverloads
    fun unzip(
        srcPath: String,
        destPath: String,
        password: String?,
        hints: Map<String, String>? = null,
        listener: UnzipListener? = null
    ): Boolean {
        listener?.onStarted()
        return try {
            val zipFile = ZipFile(srcPath)
            // An empty password is never set, so an encrypted archive then fails to extract and
            // ends in onFailure.
            if (zipFile.isEncrypted && !password.isNullOrEmpty()) {
                zipFile.setPassword(password.toCharArray())
            }
            if (hints.isNullOrEmpty()) {
                zipFile.extractAll(destPath)
            } else {
                // An entry missing from hints gets null as its new name and keeps its own name.
                zipFile.fileHeaders.forEach { header ->
                    zipFile.extractFile(header, destPath, hints[header.fileName])
                }
            }
            listener?.onSuccess()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            // The listener hears the failure before false is returned.
            listener?.onFailure(e.message)
            false
        }
    }
}
