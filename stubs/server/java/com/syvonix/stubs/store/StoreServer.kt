/*
 * STAND-IN for the applet store server (README "Stand-ins"): a small loopback HTTP server that
 * tests and the example host start on a free port in place of a real store. It serves the
 * endpoints the SDK calls (`{apiServer}/api/v1|v2/mop/runtime/...`, as AppletStoreApi declares
 * them) and the archive downloads from a data folder of sample applets and a stand-in framework
 * (StoreData.kt), reading the files on every request. Its licence-config endpoint always refuses.
 */
package com.syvonix.stubs.store

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class StoreServer(val dataDir: File) {

    private var server: HttpServer? = null

    /**
     * "http://127.0.0.1:<port>" once started.
     */
    var apiServer: String = ""
        private set

    internal val data = StoreData(dataDir) { apiServer }

    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                exchange.reply(500, error("SERVER_ERROR", e.toString()))
            } finally {
                exchange.close()
            }
        }
        httpServer.executor = Executors.newCachedThreadPool { Thread(it, "store-server").apply { isDaemon = true } }
        // Started from a daemon thread, its dispatcher thread is a daemon too: a running server
        // never keeps the JVM alive.
        Thread(httpServer::start).apply {
            isDaemon = true
            start()
            join()
        }
        server = httpServer
        apiServer = "http://127.0.0.1:${httpServer.address.port}"
        return apiServer
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Request(val exchange: HttpExchange, val route: String, val encrypted: Boolean) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        val configJson: String? = exchange.requestHeaders.getFirst("fin-applet-store-config-json")
        val config: JsonObject? = configJson?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        val secret get() = config?.get("sdkSecret")?.asString.orEmpty()
        val body: JsonObject by lazy {
            val input = exchange.requestBody.let {
                if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
            }
            val text = input.readBytes().toString(Charsets.UTF_8)
            runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
        }
        val isGet get() = exchange.requestMethod == "GET"
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/files/") && exchange.requestMethod == "GET") {
            return download(exchange, path.removePrefix("/files/").split("/"))
        }
        val api = Regex("/api/(v[12])/mop/(.+)").matchEntire(path)
            ?: return exchange.reply(404, error("NOT_FOUND", "No such route: $path"))
        val request = Request(exchange, api.groupValues[2], api.groupValues[1] == "v2")
        val route = request.route
        if (route == "runtime/control/config-info") {
            return exchange.reply(403, error("LICENSE_REFUSED", "The stand-in store server hands out no licence config"))
        }
        if (request.isGet && !signMatches(request)) {
            return exchange.reply(401, error("SIGN_ERROR", "The request sign does not match its store config"))
        }
        val appInfoRoute = Regex("runtime/app/([^/]+)/(-?\\d+)").matchEntire(route)
        when {
            request.isGet && route == "runtime/search/app" -> {
                val text = request.query["searchText"].orEmpty()
                val list = data.appletIds().mapNotNull { data.applet(it) }.filter {
                    it.get("appId").asString.contains(text, true) || it.get("name")?.asString.orEmpty().contains(text, true)
                }
                exchange.reply(200, answer(listResult(list)))
            }
            request.isGet && route == "runtime/qrcode/app" -> {
                val info = data.qrCode(request.query["qrcode"].orEmpty())
                    ?: return exchange.reply(400, error("QRCODE_NOT_FOUND", "The QR code names no applet of this store"))
                exchange.reply(200, answer(info))
            }
            request.isGet && appInfoRoute != null ->
                appletVersion(request, appInfoRoute.groupValues[1], appInfoRoute.groupValues[2].toInt())
            !request.isGet && route == "runtime/app/version/info" ->
                appletVersion(request, request.body.get("appId")?.asString.orEmpty(), request.body.get("sequence")?.asInt ?: -1)
            !request.isGet && route == "runtime/build/app-info" -> {
                val codeId = request.body.get("codeId")?.asString.orEmpty()
                val appId = data.appletIds().firstOrNull { data.applet(it)?.get("codeId")?.asString == codeId }
                    ?: codeId.takeIf { it in data.appletIds() }
                appletAnswer(request, appId?.let { data.applet(it) })
            }
            !request.isGet && route == "runtime/gray-release/app" ->
                appletAnswer(request, data.applet(request.body.get("appId")?.asString.orEmpty()))
            !request.isGet && route == "runtime/gray-release/batch/app" -> {
                val list = request.body.getAsJsonArray("appIds")?.mapNotNull { data.applet(it.asString) }.orEmpty()
                val result = JsonObject().apply { add("list", Gson().toJsonTree(list)) }
                exchange.reply(200, answer(if (request.encrypted) encrypt(request.secret, request.body.get("uuid")?.asString, result) else result))
            }
            request.isGet && route == "runtime/latest-basic-pack" -> {
                val framework = data.framework()
                    ?: return exchange.reply(400, error("FRAMEWORK_NOT_FOUND", "The store has no framework"))
                exchange.reply(200, answer(if (request.encrypted) encrypt(request.secret, request.query["uuid"], framework) else framework))
            }
            request.isGet && route.startsWith("runtime/privacy/setting/get/") -> privacy(request, "privacySetting")
            request.isGet && route.startsWith("runtime/privacy/doc/get/") -> privacy(request, "privacyDoc")
            !request.isGet && route == "runtime/domain/crt" ->
                exchange.reply(200, answer(Gson().toJsonTree(data.domainCrts(request.body.get("organId")?.asString.orEmpty()))))
            !request.isGet && route == "runtime/manage/app-list" ->
                exchange.reply(200, answer(listResult(managedApplets(request))))
            !request.isGet && route == "runtime/manage/ver-list" -> {
                val appId = request.body.get("appId")?.asString.orEmpty()
                // The store holds one version of each applet
                exchange.reply(200, answer(listResult(managedApplets(request).filter { it.get("appId").asString == appId })))
            }
            request.isGet && route == "runtime/data-report/config" -> exchange.reply(200, answer(data.reportConfig() ?: JsonNull.INSTANCE))
            !request.isGet && route.startsWith("runtime/data-report/apm/") -> exchange.reply(200, answer(JsonNull.INSTANCE))
            else -> exchange.reply(404, error("NOT_FOUND", "No such route: ${exchange.requestMethod} $path"))
        }
    }

    /**
     * One version (sequence) of an applet: the store holds only the one in its data.
     */
    private fun appletVersion(request: Request, appId: String, sequence: Int) {
        val applet = data.applet(appId)
        if (applet != null && applet.get("sequence")?.asInt != sequence) {
            return request.exchange.reply(400, error("VERSION_NOT_FOUND", "The store has no sequence $sequence of $appId"))
        }
        appletAnswer(request, applet)
    }

    /**
     * The applet with its hashcode; data is null when the client's hashcode shows it has this record.
     */
    private fun appletAnswer(request: Request, applet: JsonObject?) {
        applet ?: return request.exchange.reply(400, error("APPLET_NOT_FOUND", "The store has no such applet"))
        val hashcode = StoreData.hash(applet.toString())
        val unchanged = request.exchange.requestHeaders.getFirst("hashcode") == hashcode
        val data = when {
            unchanged -> JsonNull.INSTANCE
            request.encrypted -> encrypt(request.secret, request.body.get("uuid")?.asString, applet)
            else -> applet
        }
        request.exchange.reply(200, answer(data, hashcode))
    }

    /**
     * The applets the user of the manage request's exts ({key: "userId", value}) created.
     */
    private fun managedApplets(request: Request): List<JsonObject> {
        val userId = request.body.getAsJsonArray("exts")?.map { it.asJsonObject }
            ?.firstOrNull { it.get("key")?.asString == "userId" }?.get("value")?.asString ?: return emptyList()
        return data.appletIds().mapNotNull { data.applet(it) }.filter { it.get("createdBy")?.asString == userId }
    }

    private fun listResult(items: List<JsonObject>) = JsonObject().apply {
        addProperty("total", items.size)
        add("list", Gson().toJsonTree(items))
    }

    private fun privacy(request: Request, key: String) {
        val appId = request.route.substringAfterLast("/")
        val applet = data.applet(appId)
            ?: return request.exchange.reply(400, error("APPLET_NOT_FOUND", "The store has no such applet"))
        val result = applet.getAsJsonObject(key)?.deepCopy() ?: JsonObject()
        result.addProperty("appId", appId)
        request.exchange.reply(200, answer(result))
    }

    private fun download(exchange: HttpExchange, parts: List<String>) {
        val archive = when {
            parts.size == 2 && parts[0] == "framework" -> data.frameworkArchive(parts[1].removeSuffix(".zip"))
            parts.size == 4 && parts[0] == "applets" -> data.appletArchive(parts[1], parts[2], parts[3].removeSuffix(".zip"))
            else -> null
        } ?: return exchange.reply(404, error("FILE_NOT_FOUND", "No such file: ${exchange.requestURI.path}"))
        exchange.responseHeaders.add("Content-Type", "application/zip")
        exchange.sendResponseHeaders(200, archive.bytes.size.toLong())
        exchange.responseBody.write(archive.bytes)
    }

    /**
     * The sign of a GET call, which must carry the store config header: as SignUtils.generateSign,
     * MD5 (upper-case hex) of "config=<header>" plus the SDK secret. "SM" signs need the licence
     * library's digest and pass unchecked.
     */
    private fun signMatches(request: Request): Boolean {
        val sign = request.query["sign"] ?: return false
        val config = request.config ?: return false
        if (config.get("cryptType")?.asString == "SM") {
            return true
        }
        val digest = MessageDigest.getInstance("MD5").digest("config=${request.configJson}${request.secret}".toByteArray())
        return sign == digest.joinToString("") { "%02X".format(it) }
    }

    /**
     * An EncryptInfo: Base64 of a random IV and the AES/CBC/PKCS5 cipher text of {uuid, data},
     * keyed with the MD5 digest of the SDK secret.
     */
    private fun encrypt(secret: String, uuid: String?, data: JsonElement): JsonObject {
        val plain = JsonObject().apply {
            addProperty("uuid", uuid)
            add("data", data)
        }
        val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.toByteArray()), "AES")
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val encrypted = iv + cipher.doFinal(plain.toString().toByteArray())
        return JsonObject().apply { addProperty("encryptData", Base64.getEncoder().encodeToString(encrypted)) }
    }

    private fun answer(data: JsonElement, hashcode: String? = null) = JsonObject().apply {
        add("data", data)
        addProperty("hashcode", hashcode)
    }

    private fun error(code: String, message: String) = JsonObject().apply {
        addProperty("error", message)
        addProperty("errorMsg", message)
        addProperty("errorCode", code)
    }

    private fun HttpExchange.reply(status: Int, json: JsonObject) {
        val bytes = Gson().toJson(json).toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        /**
         * One server per JVM (per Robolectric sandbox), started on a private temporary copy of
         * stubs/server/data that tests may edit; never stop it.
         */
        val shared: StoreServer by lazy {
            val copy = Files.createTempDirectory("store-server-data").toFile()
            sourceDataDir().copyRecursively(copy, overwrite = true)
            Runtime.getRuntime().addShutdownHook(Thread { copy.deleteRecursively() })
            StoreServer(copy).also { it.start() }
        }

        private fun sourceDataDir(): File {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                File(dir, "stubs/server/data").takeIf { it.isDirectory }?.let { return it }
                dir = dir.parentFile
            }
            error("stubs/server/data not found above ${System.getProperty("user.dir")}")
        }
    }
}
