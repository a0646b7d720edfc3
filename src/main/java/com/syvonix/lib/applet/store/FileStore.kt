/*
 * Maps each entity to one file under the app's files directory, at the root path plus the subclass
 * directory plus the entity key, and the file holds the encrypted serialized form. Reads decrypt
 * and then deserialize, and writes serialize and then encrypt, both through the SDK license
 * service. clearAll and loadAll walk the directory and go through remove and get, so any subclass
 * overrides of those run for every file. Most of these methods are @Synchronized on the instance.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.StorageUtil
import com.google.gson.Gson
import java.io.File

abstract class FileStore<T>(private val context: Context) {
    private val gson = gSon
    private val rootPath by lazy {
        "/${StorageUtil.getRootDirName()}/store"
    }

    /**
     * For AppletStorage with key abc this gives /applet/abc, which fileFor then places under the
     * root path in filesDir.
     */
    private fun resolvePath(path: String) = "${getDirectory()}/$path"

    @Synchronized
    open fun clearAll() {
        val dir = File(context.filesDir, "${getRoot()}${getDirectory()}")
        if (!dir.isDirectory) {
            return
        }
        dir.listFiles()?.forEach { file ->
            remove(file.name)
        }
    }

    /**
     * 解密
     */
    @Synchronized
    protected fun decrypt(data:String): String {
        FinoChatSDKCoreClient.getInstance().finoLicenseService().let {
            return it.decodeSMContent(data, data.length)
        }
    }

    /**
     * 加密
     */
    @Synchronized
    protected fun encrypt(data:String): String {
        FinoChatSDKCoreClient.getInstance().finoLicenseService().let {
            return it.encodeSMContent(data, data.length)
        }
    }

    abstract fun keyOf(entity: T): String

    abstract fun getDirectory(): String

    @Synchronized
    open fun loadAll(): List<T>? {
        val file = File(context.filesDir, "${getRoot()}${getDirectory()}")
        if (!file.isDirectory) {
            return null
        }

        return file.listFiles()?.mapNotNull { file ->
            get(file.name)
        }?.toList()
    }

    @Synchronized
    open fun get(id: String): T? {
        // An empty id returns null before any path is built, so the directory itself is never read
        // as a file.
        if (id.isEmpty()) {
            return null
        }
        val file = fileFor(id)
        if (!file.exists()) {
            return null
        }
        return deserialize(decrypt(file.readText()))
    }

    @Synchronized
    open fun save(entity: T) {
        val file = fileFor(keyOf(entity))
        ensureFile(file)
        file.writeText(encrypt(serialize(entity)))
    }

    @Synchronized
    open fun remove(id: String) {
        val file = fileFor(id)
        if (file.exists()) {
            file.delete()
        }
    }

    protected fun getGson(): Gson {
        return gson
    }

    protected fun getRoot(): String {
        return rootPath
    }

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    abstract fun deserialize(content: String): T

    protected fun ensureFile(file: File) {
        // Missing parent directories are created first, because createNewFile fails when the
        // parent does not exist.
        if (file.parentFile?.exists() != true) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    protected fun fileFor(id: String): File {
        val resolvePath = resolvePath(id)
        return File(context.filesDir, "${getRoot()}/$resolvePath")
    }
}
