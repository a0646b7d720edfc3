/*
 * Part of the STAND-IN applet store server (see StoreServer.kt): reads the data folder on every
 * request and builds the password-protected archives it serves.
 */
package com.syvonix.stubs.store

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

/**
 * The data folder:
 * - `framework/framework.json` ({version, sequence}) and `framework/files/`: the framework archive;
 * - `applets/<appId>/applet.json`: the applet's store record (FinStoreApp keys, `id` for appId,
 *   `packages` without the file fields), `applets/<appId>/source/`: the whole-applet archive,
 *   `applets/<appId>/packages/<name>/`: one archive per package;
 * - `qrcodes.json`: QR code text -> {appId, path, query};
 * - `report-config.json`, `domain-crts/<organId>` (optional): report config, encoded certificates.
 */
internal class StoreData(val dir: File, private val baseUrl: () -> String) {

    class Archive(val key: String, val bytes: ByteArray, val md5: String)

    private val archives = HashMap<File, Archive>()

    private val appletsDir get() = File(dir, "applets")

    fun appletIds(): List<String> =
        appletsDir.listFiles { f -> File(f, "applet.json").isFile }?.map { it.name }?.sorted().orEmpty()

    /**
     * The FinStoreApp answer for the applet, or null when the data has no such applet.
     */
    fun applet(appId: String): JsonObject? {
        val meta = readJson(childOf(appletsDir, appId)?.let { File(it, "applet.json") }) as? JsonObject ?: return null
        val appDir = File(appletsDir, appId)
        val version = meta.get("version")?.asString.orEmpty()
        val password = hash("miniprogram$appId")
        val app = meta.deepCopy()
        app.remove("id")
        app.addProperty("appId", appId)
        if (!app.has("frameworkVersion")) {
            app.addProperty("frameworkVersion", framework()?.get("version")?.asString)
        }
        val packages = meta.getAsJsonArray("packages")
        if (packages == null || File(appDir, "source").exists()) {
            app.addProperty("url", "${baseUrl()}/files/applets/$appId/$version/$appId.zip")
            app.addProperty("fileMd5", archive(File(appDir, "source"), password)?.md5)
        }
        if (packages != null) {
            val list = JsonArray()
            packages.map { it.asJsonObject.deepCopy() }.forEach { p ->
                val name = p.get("name").asString
                p.addProperty("fileUrl", "${baseUrl()}/files/applets/$appId/$version/$name.zip")
                p.addProperty("filename", "$name.zip")
                p.addProperty("fileMd5", archive(File(appDir, "packages/$name"), password)?.md5)
                list.add(p)
            }
            app.add("packages", list)
            if (!app.has("fileMd5")) {
                app.addProperty("fileMd5", hash(list.joinToString { (it as JsonObject).get("fileMd5")?.toString().orEmpty() }))
            }
        }
        return app
    }

    /**
     * The archive of the applet version's package name (appId for the whole applet).
     */
    fun appletArchive(appId: String, version: String, name: String): Archive? {
        val appDir = childOf(appletsDir, appId) ?: return null
        val meta = readJson(File(appDir, "applet.json")) as? JsonObject ?: return null
        if (meta.get("version")?.asString != version) {
            return null
        }
        val folder = if (name == appId) File(appDir, "source") else childOf(File(appDir, "packages"), name) ?: return null
        return archive(folder, hash("miniprogram$appId"))
    }

    /**
     * The FrameworkInfo answer, or null without framework.json.
     */
    fun framework(): JsonObject? {
        val meta = readJson(File(dir, "framework/framework.json")) as? JsonObject ?: return null
        val version = meta.get("version").asString
        return JsonObject().apply {
            addProperty("version", version)
            addProperty("downUrl", "${baseUrl()}/files/framework/$version.zip")
            addProperty("downMd5", archive(File(dir, "framework/files"), hash("miniprogram$version"))?.md5)
            add("sequence", meta.get("sequence"))
        }
    }

    fun frameworkArchive(version: String): Archive? {
        val meta = readJson(File(dir, "framework/framework.json")) as? JsonObject ?: return null
        if (meta.get("version").asString != version) {
            return null
        }
        return archive(File(dir, "framework/files"), hash("miniprogram$version"))
    }

    fun qrCode(qrCode: String): JsonElement? = (readJson(File(dir, "qrcodes.json")) as? JsonObject)?.get(qrCode)

    fun reportConfig(): JsonElement? = readJson(File(dir, "report-config.json"))

    fun domainCrts(organId: String): String =
        childOf(File(dir, "domain-crts"), organId)?.takeIf { it.isFile }?.readText()?.trim().orEmpty()

    /**
     * The folder zipped with the password (zip4j, ZipCrypto). Encryption salts every build, so an
     * archive is rebuilt only when the folder's content changed; its md5 then stays what was
     * announced.
     */
    @Synchronized
    private fun archive(folder: File, password: String): Archive? {
        if (!folder.isDirectory) {
            return null
        }
        val files = folder.walkTopDown().filter { it.isFile }.map { it.relativeTo(folder).invariantSeparatorsPath to it }
            .sortedBy { it.first }.toList()
        val key = hash(password + files.joinToString("\n") { (path, file) -> path + ":" + md5(file.readBytes()) })
        archives[folder]?.takeIf { it.key == key }?.let { return it }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out, password.toCharArray()).use { zip ->
            for ((path, file) in files) {
                zip.putNextEntry(ZipParameters().apply {
                    fileNameInZip = path
                    isEncryptFiles = true
                    encryptionMethod = EncryptionMethod.ZIP_STANDARD
                })
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        val bytes = out.toByteArray()
        return Archive(key, bytes, md5(bytes)).also { archives[folder] = it }
    }

    private fun childOf(parent: File, name: String): File? =
        File(parent, name).takeIf { name.isNotEmpty() && name != ".." && '/' !in name && '\\' !in name && it.exists() }

    private fun readJson(file: File?): JsonElement? =
        file?.takeIf { it.isFile }?.let { JsonParser.parseString(it.readText()) }

    companion object {
        /**
         * As the SDK's HashUtils.hash: lower-case hex MD5 of the UTF-8 text.
         */
        fun hash(text: String): String = md5(text.toByteArray(Charsets.UTF_8))

        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
