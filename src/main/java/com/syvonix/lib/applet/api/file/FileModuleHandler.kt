package com.syvonix.lib.applet.api.file

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Base64
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.http.CertificateUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.media.MediaPicker
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.ui.util.runOnUiThread
import com.syvonix.lib.applet.ui.util.FileUtil
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.syvonix.lib.applet.ui.util.ifEmpty
import com.syvonix.lib.applet.utils.ChooseRequest
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MediaFileResolver
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.math.max

/**
 * Holds no per-call state apart from the executor, so calls share nothing but the directories on
 * disk. context must be an Activity for chooseMessageFile, which otherwise returns without calling
 * back, and a BaseActivity for readFile, which casts it.
 */
class FileModuleHandler(
    private val context: Context,
    fileModule: SyncApi,
    private val apiListener: ApiListener
) {

    /**
     * Runs the copying of picked files off the UI thread; because it has a single thread, batches
     * from successive picks are handled one after another in arrival order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Creates the user-data root if it is missing, so the path joins and canonical containment
     * checks in doSaveFile work against a real directory.
     */
    private fun getUserDataPath(): String {
        return File(apiListener.getAppConfig().getMiniAppUserDataPath(context)).let {
            if (!it.exists()) {
                it.mkdirs()
            }
            it.absolutePath
        }
    }

    /**
     * Store root, created on demand; doSaveFile writes here when no filePath is given, and
     * getSavedFileList lists it.
     */
    private fun getStorePath(): String {
        return File(apiListener.getAppConfig().getMiniAppStorePath(context)).let {
            if (!it.exists()) {
                it.mkdirs()
            }
            it.absolutePath
        }
    }

    private fun toFinFileUrl(file: File): String {
        return "finfile://${file.name}"
    }

    private fun isUserPath(path: String) = path.startsWith("finfile://usr/")

    /**
     * Temp area in two forms: nested under temp/, or flat names starting with tmp_ such as the
     * ones handleChosenFiles creates.
     */
    private fun isTempPath(path: String) = path.startsWith("finfile://temp/") || path.startsWith("finfile://tmp_")

    /**
     * Store area in two forms: nested under store/, or flat store_ names such as the ones
     * doSaveFile creates.
     */
    private fun isStorePath(path: String) = path.startsWith("finfile://store/") || path.startsWith("finfile://store_")

    /**
     * Resolution is left to the app config; callers treat an empty result as a path that cannot be
     * resolved.
     */
    private fun getLocalPath(path: String): String {
        return apiListener.getAppConfig().getLocalFileAbsolutePath(context, path)
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The added separator
     * stops a sibling from matching by prefix: with base "/data/u", "/data/user2" fails while
     * "/data/u/x" passes.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalPath
        val target = file.canonicalPath
        return target == base || target.startsWith(base + File.separator)
    }

    /**
     * Checks one zip entry before it is offered for reading and writes an errMsg into result when
     * a check fails. A length of -1 means the whole entry. Example: position 100 with length 200
     * on a 250-byte entry sums to 300 > 250 and fails; the whole-entry default of position 0 and
     * length -1 sums to -1 and passes the range check.
     */
    private fun checkZipEntry(
        apiName: String,
        result: JSONObject,
        entry: ZipEntry?,
        path: String,
        position: Int,
        length: Int
    ): Boolean {
        // A null entry means the name was not found in the archive.
        if (entry == null) {
            result.put("errMsg", "$apiName:fail no such file or directory, open $path")
            return false
        }
        // The limit is 50 MiB (52,428,800 bytes). It rejects an explicit length above the limit,
        // or a whole-entry read of an entry larger than the limit.
        if (length > 1024 * 1024 * 50 || (length == -1 && entry.size > 1024 * 1024 * 50)) {
            result.put("errMsg", "$apiName:fail the data read is greater than 50M, open $path")
            return false
        }
        if (position + length > entry.size) {
            result.put("errMsg", "$apiName:fail the value of \"length\" is out of range, open $path")
            return false
        }
        return true
    }

    /**
     * Moves a temp file into the store, or to a caller-chosen usr path, and reports the new
     * virtual path as savedFilePath. The source is deleted only after the copy succeeds.
     */
    private fun doSaveFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val tempFilePathFromParams = param.optString("tempFilePath")
        // The source must be a temp path; anything else fails here before any disk access.
        val tempFilePath = when {
            tempFilePathFromParams.isNullOrBlank() -> {
                return Pair(false, apiFail(event, "tempFilePath is empty"))
            }
            !isTempPath(tempFilePathFromParams) -> {
                return Pair(false, apiFail(event, "it is not a tempFilePath"))
            }
            else -> {
                if (tempFilePathFromParams.startsWith("finfile://")) {
                    File(apiListener.getAppConfig().getFinFileAbsolutePath(context, tempFilePathFromParams)).absolutePath
                } else if (tempFilePathFromParams.startsWith("file:")) {
                    tempFilePathFromParams.substring(5)
                } else {
                    tempFilePathFromParams
                }
            }
        }

        val tempFile = File(tempFilePath)
        // Also rejects a resolved path that exists but is a directory.
        if (TextUtils.isEmpty(tempFilePath) || !tempFile.exists() || !tempFile.isFile) {
            return Pair(false, apiFail(event, "tempFilePath file not exist"))
        }

        val saveFilePath = param.optString("filePath")
        var userFilePath = saveFilePath
        val filename: String
        val savePath: String
        // Without filePath the name is "store_" + the content MD5 + the current milliseconds + the
        // source suffix, so two saves of identical content still get different names.
        if (saveFilePath.isNullOrEmpty()) {
            val storePath = getStorePath()
            filename = "store_" + FileUtils.getFileMd5(tempFile) + System.currentTimeMillis() +
                    FileUtils.getFileSuffix(tempFilePath)
            savePath = storePath + File.separator + filename
        } else {
            // An explicit target must lie under usr/; store and temp targets are refused.
            if (!saveFilePath.startsWith("finfile://usr/")) {
                return Pair(false, apiFail(event, "permission denied, open $saveFilePath"))
            }

            // 14 为 "finfile://usr/" 的长度
            if (userFilePath.endsWith("/") && userFilePath.length > 14) {
                userFilePath = userFilePath.substringBeforeLast("/")
            }

            val tmpSavePath = userFilePath.substring(14, max(userFilePath.lastIndexOf("/"), 14))
            val userDataPath = getUserDataPath()
            val tmpStorePath = "$userDataPath/$tmpSavePath"
            val dirFile = File(tmpStorePath)

            // The name keeps its leading slash, e.g. "/c.txt"; java.io.File collapses the doubled
            // separator this creates in savePath.
            filename = userFilePath.substring(userFilePath.lastIndexOf("/"))
            savePath = tmpStorePath + File.separator + filename

            // Both the target directory and the final file must resolve inside user data, so ".."
            // segments in filePath cannot escape it.
            if (!isInsideDir(File(userDataPath), dirFile) || !isInsideDir(File(userDataPath), File(savePath))) {
                return Pair(false, apiFail(event, "permission denied, open $saveFilePath"))
            }
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }
        }

        // The temp file is removed only when the copy reports success and the target exists; on
        // any failure the source stays in place.
        val isSuccess = FileUtils.copyFile(tempFilePath, savePath)
        if (isSuccess && File(savePath).exists()) {
            tempFile.delete()
            try {
                val result = apiOk(event)
                result.put(
                    "savedFilePath",
                    if (saveFilePath.isNullOrEmpty()) "finfile://$filename" else userFilePath
                )
                return Pair(true, result)
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "saveFile assemble result exception!")
            }
        }
        // Reached when the copy fails or the result JSON cannot be built.
        return Pair(false, apiFail(event))
    }

    /**
     * Callback form of doSaveFile; the same JSON goes to onSuccess or onFail depending on the
     * flag.
     */
    fun saveFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doSaveFile(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Returns the serialized JSON for both outcomes; callers tell success from failure by its
     * content.
     */
    fun saveFileSync(event: String, param: JSONObject): String {
        return doSaveFile(event, param).second.toString()
    }

    /**
     * Accepts only store paths. A file that is already gone still gets a success result, so
     * repeated removal does not fail.
     */
    fun removeSavedFile(event: String, params: JSONObject, callback: ICallback) {
        val path = params.optString("filePath")
        if (!isStorePath(path)) {
            callback.onFail(apiFail(event, "not a store filePath"))
            return
        }

        val localPath = getLocalPath(path)
        val file = File(localPath)
        if (file.exists()) {
            file.delete()
        }
        callback.onSuccess(apiOk(event))
    }

    /**
     * Synchronous form of doAppendFile, returning the result JSON as text.
     */
    fun appendFileSync(event: String, param: JSONObject): String {
        return doAppendFile(event, param).second.toString()
    }

    /**
     * Callback form of doReadDir.
     */
    fun readdir(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doReadDir(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Synchronous form of doReadDir.
     */
    fun readdirSync(event: String, param: JSONObject): String {
        return doReadDir(event, param).second.toString()
    }

    /**
     * Callback form of doReadZipEntries, which succeeds whenever the archive opens, even if some
     * entries carry their own errMsg.
     */
    fun readZipEntry(event: String, params: JSONObject, callback: ICallback) {
        val (success, result) = doReadZipEntries(event, params)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Callback form of doUnlink.
     */
    fun unlink(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doUnlink(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Renames within usr only: both paths must be usr paths, the source must exist and the
     * destination's parent directory must already exist.
     */
    private fun doRename(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val oldPath = param.optString("oldPath")
        val newPath = param.optString("newPath")

        if (!isUserPath(oldPath)) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        if (!isUserPath(newPath)) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        val oldLocalPath = getLocalPath(oldPath)
        if (oldLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        val oldFile = File(oldLocalPath)
        val newLocalPath = getLocalPath(newPath)
        if (newLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, rename $oldPath -> $newPath"))
        }
        val newFile = File(newLocalPath)
        if (!oldFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, rename $oldPath -> $newPath"))
        }

        val tmpFile = newFile.parentFile
        if (tmpFile == null || !tmpFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, rename $oldPath -> $newPath"))
        }
        // An existing destination is deleted first, so the rename goes to a free name.
        if (newFile.exists()) {
            FileUtils.deleteFile(newFile.absolutePath)
        }

        return try {
            oldFile.renameTo(newFile)
            Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    /**
     * Synchronous form of doRename.
     */
    fun renameSync(event: String, param: JSONObject): String {
        return doRename(event, param).second.toString()
    }

    /**
     * Callback form of doRename.
     */
    fun rename(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doRename(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    fun readFileByUrl(param: JSONObject, callback: ICallback) {
        val path = param.optString("url")
        if (path.isNullOrEmpty() || (!path.startsWith("finfile://usr/") && !path.startsWith("finfile://") && !path.startsWith("file:"))) {
            val result = JSONObject()
            result.put("errMsg", "url is empty or invalid")
            return callback.onFail(result)
        }

        val localPath = if (path.startsWith("finfile://usr/")) {
            apiListener.getAppConfig().getUserDataFileAbsolutePath(context, path)
        } else if (path.startsWith("finfile://")) {
            apiListener.getAppConfig().getFinFileAbsolutePath(context, path)
        } else {
            path.substring(5)
        }
        // The app config decides which host files count as private; these are refused before any
        // read.
        if (apiListener.getAppConfig().isHostPrivateFile(context, File(localPath))) {
            return callback.onFail(apiFail("readFileByUrl", "permission denied, open $path"))
        }
        val data = FileUtils.readFileData(File(localPath))
        // Null or empty data counts as failure, so an empty file yields errMsg "fail".
        if (data.isNullOrEmpty()) {
            val failResult = JSONObject()
            failResult.put("errMsg", "fail")
            return callback.onFail(failResult)
        }
        val result = JSONObject()
        result.put("data", data)
        callback.onSuccess(result)
    }

    /**
     * Lists the direct children of a directory by name, accepting paths inside the three areas and
     * the three bare roots in dirs.
     */
    private fun doReadDir(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("dirPath")
        var dirs = arrayOf("finfile://usr", "finfile://temp", "finfile://store")
        if (!isUserPath(path) && !isTempPath(path) && !isStorePath(path) && !dirs.contains(path)) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }

        // Resolution happens only after the prefix check, so unresolvable paths fail with a
        // generic message.
        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file = File(localPath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        if (!file.isDirectory) {
            return Pair(false, apiFail(event, "not a directory $path"))
        }

        return try {
            val array = JSONArray()
            // Lists names only, without recursing; a null from listFiles, which signals an I/O
            // problem, yields an empty array.
            file.listFiles()?.forEach { child -> array.put(child.name) }
            val result = apiOk(event)
            result.put("data", array)
            Pair(true, result)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    /**
     * Extracts an archive from any of the three areas into a directory inside usr, which may be
     * the usr root in either spelling.
     */
    private fun doUnzip(event: String, params: JSONObject): Pair<Boolean, JSONObject> {
        val zipFilePath = params.optString("zipFilePath")
        val targetPath = params.optString("targetPath")
        if (!isUserPath(zipFilePath) && !isTempPath(zipFilePath) && !isStorePath(zipFilePath)) {
            return Pair(false, apiFail(event, "permission denied, unzip $zipFilePath -> $targetPath"))
        }
        if (!isUserPath(targetPath) && targetPath != "finfile://usr/" && targetPath != "finfile://usr") {
            return Pair(false, apiFail(event, "permission denied, unzip $zipFilePath -> $targetPath"))
        }

        val zipLocalPath = getLocalPath(zipFilePath)
        val targetLocalPath = getLocalPath(targetPath)
        if (zipLocalPath.isEmpty() || targetLocalPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val zipFile = File(zipLocalPath)
        val targetFile = File(targetLocalPath)
        if (!zipFile.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, unzip $zipFilePath -> $targetPath"))
        }

        // The target's parent must already exist; the target itself is created by mkdirs below.
        val tmpFile = targetFile.parentFile
        if (tmpFile == null || !tmpFile.exists() || !tmpFile.isDirectory) {
            return Pair(false, apiFail(event, "no such file or directory, unzip $zipFilePath -> $targetPath"))
        }

        try {
            targetFile.mkdirs()
            // ZipFile.use closes the archive even when an entry fails.
            ZipFile(zipFile).use { zip ->
                zip.entries().iterator().forEach {
                    // 跳过指向目标目录之外的条目
                    val entryFile = File(targetFile, it.name)
                    // Entries whose names resolve outside the target, through ".." or absolute
                    // names, are skipped silently and extraction goes on.
                    if (!isInsideDir(targetFile, entryFile)) {
                        return@forEach
                    }
                    // Directory entries only create folders; they carry no data.
                    if (it.isDirectory) {
                        entryFile.mkdirs()
                        return@forEach
                    }
                    // Each entry is read fully into memory and then written; FileOutputStream
                    // truncates an existing file, so earlier contents are replaced.
                    zip.getInputStream(it).use { input ->
                        val outFile = entryFile.also { f -> f.parentFile?.mkdirs(); f.createNewFile() }
                        FileOutputStream(outFile).use { output ->
                            output.write(input.readBytes())
                            output.flush()
                        }
                    }
                }
            }
            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // Only ZipException gets the format message; other errors fail generically. Files
            // extracted before the failure stay on disk.
            return if (e is ZipException) {
                Pair(false, apiFail(event, "Invalid or unsupported zip format"))
            } else {
                Pair(false, apiFail(event))
            }
        }
    }

    fun unzip(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doUnzip(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Reads no entry data; for each entry it returns an encoding and a URL describing the read,
     * for a later loader to serve. Results are keyed by entry path.
     */
    private fun doReadZipEntries(event: String, params: JSONObject): Pair<Boolean, JSONObject> {
        val path = params.optString("filePath")
        if (!isUserPath(path) && !isTempPath(path) && !isStorePath(path)) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }

        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $path"))
        }

        val zipFile = File(localPath)

        // Any failure to open, including a missing file, is reported as an unsupported format.
        val zip = try {
            ZipFile(zipFile)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event, "Invalid or unsupported zip format"))
        }
        val entriesResult = JSONObject()
        try {
            val entries = params.opt("entries")
            // With an entries array only the listed entries are processed, each with its own
            // encoding and range; without one, every non-directory entry is listed with the single
            // top-level encoding and the whole-entry range.
            if (entries is JSONArray) {
                for (i in 0 until entries.length()) {
                    val entryResult = JSONObject()
                    // A non-object element makes getJSONObject throw; the exception leaves this
                    // method after the finally block closes the archive.
                    val entry = entries.getJSONObject(i)
                    val entryPath = entry.optString("path")
                    val encoding = entry.optString("encoding", "binary")
                    val position = entry.optInt("position", 0)
                    val length = entry.optInt("length", -1)
                    // An entry whose lookup throws is skipped with no result of its own.
                    val zipEntry = try {
                        zip.getEntry(entryPath)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    // Directory entries are dropped silently, while missing (null) entries
                    // continue to checkZipEntry, which records "no such file".
                    if (zipEntry != null && zipEntry.isDirectory) {
                        continue
                    }
                    // A failed check stores an object holding only errMsg under the entry's path,
                    // without a url.
                    if (!checkZipEntry(event, entryResult, zipEntry, entryPath, position, length)) {
                        entriesResult.put(entryPath, entryResult)
                        continue
                    }
                    entryResult.put("encoding", encoding)
                    entryResult.put(
                        "url",
                        "${path.replace("finfile://", "https://")}?_type=finfile&event=$event&path=$entryPath&encoding=$encoding&position=$position&length=$length"
                    )
                    entriesResult.put(entryPath, entryResult)
                }
            } else {
                val encoding = params.optString("encoding", "binary")
                zip.entries().iterator().forEach {
                    val entryResult = JSONObject()
                    if (it.isDirectory) {
                        return@forEach
                    }
                    if (!checkZipEntry(event, entryResult, it, it.name, 0, -1)) {
                        entriesResult.put(it.name, entryResult)
                        return@forEach
                    }
                    entryResult.put("encoding", encoding)
                    entryResult.put(
                        "url",
                        "${path.replace("finfile://", "https://")}?_type=finfile&event=$event&path=${it.name}&encoding=$encoding&position=0&length=-1"
                    )
                    entriesResult.put(it.name, entryResult)
                }
            }
        } finally {
            zip.close()
        }
        // Overall success is reported even when individual entries failed; each entry's own object
        // shows whether it did.
        val result = apiOk(event)
        result.put("entries", entriesResult)
        return Pair(true, result)
    }

    /**
     * Deletes a virtual path. For directories it rebuilds each child's virtual path and resolves
     * it again, so every level passes through getLocalPath.
     */
    private fun deleteRecursive(event: String, path: String, recursive: Boolean): Pair<Boolean, JSONObject> {
        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        val file = File(localPath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }

        if (file.isFile) {
            try {
                if (file.delete()) {
                    return Pair(true, apiOk(event))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Pair(false, apiFail(event))
        } else if (file.isDirectory) {
            val files = file.listFiles()
            // A non-empty directory without recursive fails before anything is deleted.
            if (!recursive && !files.isNullOrEmpty()) {
                return Pair(false, apiFail(event, "directory not empty"))
            }
            files?.forEach { deleteRecursive(event, "${path.removeSuffix("/")}/${it.name}", recursive) }
            try {
                if (file.delete()) {
                    return Pair(true, apiOk(event))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Pair(false, apiFail(event))
        }

        // Reached for a path that exists but is neither a regular file nor a directory.
        return Pair(false, apiFail(event))
    }

    /**
     * Creates a directory inside usr; an existing file or directory at the path fails.
     */
    private fun doMkdir(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("dirPath")
        // Any non-empty value except "false" and "null" counts as true; optString turns a JSON
        // boolean true into "true".
        val recursive = param.optString("recursive", "").let { it != "false" && it != "null" && it.isNotEmpty() }
        if (!isUserPath(path)) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }

        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file = File(localPath)
        if (file.exists()) {
            return Pair(false, apiFail(event, "file already exists $path"))
        }
        return try {
            if (recursive) {
                if (file.mkdirs()) {
                    Pair(true, apiOk(event))
                } else {
                    Pair(false, apiFail(event))
                }
            } else {
                // Without recursive only the last level is created, so the parent must already
                // exist.
                val tmpFile = file.parentFile
                if (tmpFile == null || !tmpFile.exists()) {
                    Pair(false, apiFail(event, "no such file or directory $path"))
                } else if (file.mkdir()) {
                    Pair(true, apiOk(event))
                } else {
                    Pair(false, apiFail(event))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, apiFail(event))
        }
    }

    /**
     * Synchronous form of doMkdir.
     */
    fun mkdirSync(event: String, param: JSONObject): String {
        return doMkdir(event, param).second.toString()
    }

    /**
     * Callback form of doMkdir.
     */
    fun mkdir(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doMkdir(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Synchronous form of doAccess.
     */
    fun accessSync(event: String, param: JSONObject): String {
        return doAccess(event, param).second.toString()
    }

    /**
     * Callback form of doAccess.
     */
    fun access(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doAccess(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Checks only that the path exists, whether file or directory; paths outside the three areas
     * are reported as missing rather than as a permission error.
     */
    private fun doAccess(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val dirs = arrayOf("finfile://usr", "finfile://temp", "finfile://store")
        if (!isUserPath(path) && !isTempPath(path) && !isStorePath(path) && !dirs.contains(path)) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        val file = File(localPath)
        if (file.exists()) {
            return Pair(true, apiOk(event))
        }
        return Pair(false, apiFail(event, "no such file or directory $path"))
    }

    /**
     * Callback form of doWriteFile.
     */
    fun writeFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doWriteFile(event, param)

        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Synchronous form of doWriteFile.
     */
    fun writeFileSync(event: String, param: JSONObject): String {
        return doWriteFile(event, param).second.toString()
    }

    /**
     * Creates or replaces a file in usr with data decoded by encoding, which defaults to utf8.
     * Missing parent directories are created.
     */
    private fun doWriteFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        val encoding = param.optString("encoding", "utf8")
        if (!isUserPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        try {
            val file = File(localPath)
            val parentFile = file.parentFile
            if (parentFile != null) {
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                // Fails when the parent path is taken by a regular file, or when mkdirs could not
                // create it.
                if (!parentFile.isDirectory) {
                    return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
                }
                if (file.isDirectory) {
                    return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
                }
                if (!file.exists()) {
                    file.createNewFile()
                }
                // Text encodings pass their own name to Charset.forName, and the UCS-2 aliases map
                // to UTF-16LE. base64, hex and binary write raw bytes and return early; binary
                // stores the UTF-8 bytes of the string.
                val charset = when (encoding) {
                    "utf8", "utf-8", "ascii", "latin1" -> Charset.forName(encoding)
                    "base64" -> {
                        file.writeBytes(Base64.decode(data, Base64.NO_WRAP))
                        return Pair(true, apiOk(event))
                    }
                    "hex" -> {
                        file.writeBytes(CertificateUtils.hexToBytes(data))
                        return Pair(true, apiOk(event))
                    }
                    "binary" -> {
                        file.writeBytes(data.toByteArray())
                        return Pair(true, apiOk(event))
                    }
                    "ucs2", "utf16le", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
                    else -> {
                        return Pair(false, apiFail(event, "invalid coding $encoding"))
                    }
                }
                // writeText replaces the whole file rather than appending.
                file.writeText(data, charset)
                return Pair(true, apiOk(event))
            } else {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A full disk is recognized only by the exception message text and mapped to a
            // storage-limit message.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
            }
            return Pair(false, apiFail(event, e.message ?: "Unknown error"))
        }
    }

    /**
     * Copies a single file from any of the three areas to a usr path; directories are refused.
     */
    private fun doCopyFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val srcPath = param.optString("srcPath")
        val destPath = param.optString("destPath")
        if (!isUserPath(srcPath) && !isTempPath(srcPath) && !isStorePath(srcPath)) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        if (!isUserPath(destPath)) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        // Identical virtual paths succeed at once, before resolution, so this holds even when the
        // file does not exist.
        if (srcPath == destPath) {
            return Pair(true, apiOk(event))
        }

        val srcLocalPath = getLocalPath(srcPath)
        if (srcLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        val src = File(srcLocalPath)
        val destLocalPath = getLocalPath(destPath)
        if (destLocalPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, copyFile $srcPath -> $destPath"))
        }
        val dest = File(destLocalPath)
        if (!src.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, copyFile $srcPath -> $destPath"))
        }
        if (src.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open $srcPath"))
        }
        val tmpFile = dest.parentFile
        if (tmpFile == null || !tmpFile.exists() || !tmpFile.isDirectory) {
            return Pair(false, apiFail(event, "no such file or directory, copyFile $srcPath -> $destPath"))
        }
        // Kotlin's File.copyTo without overwrite throws FileAlreadyExistsException for an existing
        // target, so the target is removed first.
        if (dest.exists()) {
            FileUtils.deleteFile(dest.absolutePath)
        }

        try {
            src.copyTo(dest)
            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
            }
            return Pair(false, apiFail(event))
        }
    }

    /**
     * Synchronous form of doCopyFile.
     */
    fun copyFileSync(event: String, param: JSONObject): String {
        return doCopyFile(event, param).second.toString()
    }

    /**
     * Callback form of doCopyFile.
     */
    fun copyFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doCopyFile(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Lists the regular files directly in the store root with their size and, as createTime, their
     * modification time in seconds; nested folders are skipped.
     */
    fun getSavedFileList(callback: ICallback) {
        val store = File(getStorePath())
        val result = JSONObject()
        val fileList = JSONArray()
        store.listFiles()?.filter { it.isFile }?.forEach { file ->
            val filePath = toFinFileUrl(file)
            val fileSize = FileUtils.getFileSize(file.absolutePath)
            val createTime = file.lastModified() / 1000

            fileList.put(
                JSONObject()
                    .put("filePath", filePath)
                    .put("size", fileSize)
                    .put("createTime", createTime)
            )
        }

        try {
            result.put("fileList", fileList)
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FinAppTrace.e(TAG, "getSavedFileList assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Opens a file in an external viewer app. When the resolved path does not exist, every "store"
     * in it is replaced with "temp" and tried again, e.g. "/x/store/a.pdf" becomes
     * "/x/temp/a.pdf".
     */
    fun openDocument(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val fileType = param.optString("fileType")
        var localPath = getLocalPath(filePath)
        if (!File(localPath).exists()) {
            localPath = localPath.replace("store", "temp")
            if (!File(localPath).exists()) {
                callback.onFail()
                return
            }
        }
        // The MIME type comes from the fileType parameter; openFile falls back to detection from
        // the file when that lookup gives null.
        openFile(File(localPath), FileUtil.getMimeTypeForFileType(fileType))
        callback.onSuccess(null)
    }

    /**
     * Sends a view intent for the file with read permission on its URI. FLAG_ACTIVITY_NEW_TASK is
     * what lets startActivity work when context is not an Activity.
     */
    private fun openFile(file: File, fileType: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = FileUtils.getUriForFile(context, file)

        // 授予目标应用读取该文件的权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // 在新的 Task 中启动 Intent 对应的 Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        intent.setDataAndType(uri, fileType ?: FileUtil.getMimeTypeForFile(file))

        // The chooser lets the user pick the viewer app every time instead of a stored default.
        context.startActivity(Intent.createChooser(intent, "打开文件"))
    }

    /**
     * Starts the system content picker after storage permissions are granted. The picked files
     * come back through onActivityResult with its own callback; the callback given here is used
     * only for denied or disabled permissions.
     */
    fun chooseMessageFile(event: String, param: JSONObject, callback: ICallback) {
        val activity = context as? Activity ?: return
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            onIfGranted = {
                if (!JsonArrayConverter.isEmpty(param)) {
                    // A count above 1 turns on multi-select.
                    val count = param.optInt("count")
                    val ext = param.optString("type")
                    param.optJSONArray("extension")
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
                    val type = when (ext) {
                        "image" -> "image/*"
                        "video" -> "video/*"
                        "file" -> "application/*"
                        else -> "*/*"
                    }
                    intent.type = type
                    // REQUEST_CODE is what onActivityResult matches to recognize this pick.
                    activity.startActivityForResult(intent, REQUEST_CODE)
                }
            },
            onIfDenied = { unauthorized(callback, event, it) },
            onIfDisabledPermission = { disableAuthorized(callback, event) }
        )
    }

    /**
     * Reads a file through a ChooseRequest that runs parseResult on its input and maps its Result2
     * to apiOk or apiFail. context must be a BaseActivity, or the cast throws.
     */
    fun readFile(event: String, param: JSONObject, callback: ICallback) {
        val chooseRequest = ChooseRequest.create(param) { _, input -> parseResult(input) }
            .onResult {
                if (it.success) {
                    val response = apiOk(event)
                    response.put("data", it.data)
                    callback.onSuccess(response)
                } else {
                    callback.onFail(apiFail(event, it.data))
                }
            }
        (context as BaseActivity).let { activity -> chooseRequest.bindTo(activity) }.start()
    }

    private fun parseResult(param: JSONObject): Result2 {
        val filePath = param.getString("filePath")
        if (!filePath.startsWith("finfile://")) {
            return Result2("permission denied, open $filePath", false)
        }

        val file = apiListener.getAppConfig().getLocalFile(context, filePath)
        if (!file.exists()) {
            return Result2("no such file or directory, open $filePath", false)
        }

        val fileSize = file.length().toInt()
        FinAppTrace.d(TAG, "doReadFile fileSize=$fileSize")
        val encoding = param.optString("encoding").ifEmpty {
            FinAppTrace.d(TAG, "doReadFile empty encoding")
            "binary"
        }
        val position = param.optDouble("position", 0.0)
        // An empty file always fails here, since position 0 is not below a size of 0.
        if (position < 0 || position >= fileSize || position % 1.0 != 0.0) {
            return Result2("the value of \"position\" is out of range", false)
        }
        // length defaults to the whole file size, so any position above 0 needs an explicit
        // length: on a 10-byte file, position 4 with the default length 10 sums to 14 > 10 and
        // fails.
        val length = param.optDouble("length", fileSize.toDouble())
        if (length <= 0 || position + length > fileSize || length % 1.0 != 0.0) {
            return Result2("the value of \"length\" is out of range", false)
        }
        // Skips to position and reads into a buffer sized to length.
        val data = try {
            val fis = FileInputStream(file)
            val bytes = ByteArray(length.toInt())
            if (position > 0) {
                fis.skip(position.toLong())
            }
            fis.read(bytes)
            fis.close()
            bytes
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            return Result2("${throwable::class.java.name}(${throwable.localizedMessage})", false)
        }
        // Text encodings decode with the named charset, binary decodes as UTF-8 and hex uses
        // CertificateUtils. An unknown encoding throws IllegalCharsetNameException out of this
        // method rather than returning a failed Result2.
        return Result2(
            when (encoding) {
                "utf8", "utf-8", "ascii", "latin1" -> {
                    String(data, charset = Charset.forName(encoding))
                }
                "base64" -> {
                    Base64.encodeToString(data, Base64.NO_WRAP)
                }
                "hex" -> {
                    CertificateUtils.bytesToHex(data)
                }
                "binary" -> {
                    String(data, charset = Charsets.UTF_8)
                }
                "ucs2", "utf16le", "ucs-2", "utf-16le" -> {
                    String(data, charset = Charsets.UTF_16LE)
                }
                else -> {
                    throw IllegalCharsetNameException("Unknown charset for encoding($encoding)")
                }
            }, true
        )
    }

    /**
     * Synchronous read that uses parseResult directly, without a ChooseRequest; an unknown
     * encoding's exception passes through to the caller.
     */
    fun readFileSync(event: String, param: JSONObject): String {
        val result = parseResult(param)
        val response = if (result.success) {
            apiOk(event).apply {
                put("data", result.data)
            }
        } else {
            apiFail(event, result.data)
        }
        return response.toString()
    }

    /**
     * data holds the decoded content on success and the error message on failure.
     */
    internal class Result2(val data: String, val success: Boolean)

    /**
     * Callback form of doAppendFile.
     */
    fun appendFile(event: String, param: JSONObject, callback: ICallback) {
        val (success, result) = doAppendFile(event, param)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Appends to a file in usr. Unlike doWriteFile it requires the file to exist and creates no
     * parent directories; the encoding dispatch matches doWriteFile.
     */
    private fun doAppendFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val data = param.optString("data")
        val encoding = param.optString("encoding", "utf8")
        if (!isUserPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }
        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }
        try {
            val file = File(localPath)
            if (!file.exists()) {
                return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
            }
            if (file.isDirectory) {
                return Pair(false, apiFail(event, "illegal operation on a directory, open $filePath"))
            }
            val charset = when (encoding) {
                "utf8", "utf-8", "ascii", "latin1" -> Charset.forName(encoding)
                "base64" -> {
                    file.appendBytes(Base64.decode(data, Base64.NO_WRAP))
                    return Pair(true, apiOk(event))
                }
                "hex" -> {
                    file.appendBytes(CertificateUtils.hexToBytes(data))
                    return Pair(true, apiOk(event))
                }
                "binary" -> {
                    file.appendBytes(data.toByteArray())
                    return Pair(true, apiOk(event))
                }
                "ucs2", "utf16le", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
                else -> {
                    return Pair(false, apiFail(event, "invalid coding $encoding"))
                }
            }
            // appendText encodes data with the chosen charset and adds it to the end of the file.
            file.appendText(data, charset)
            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // A full disk is recognized by message text; other errors fail without detail.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event, "the maximum size of the file storage limit is exceeded"))
            }
            return Pair(false, apiFail(event))
        }
    }

    /**
     * Ignores other request codes without calling back. Items come from the intent and, when that
     * yields none, from its extras. They are copied on the executor so large files do not block
     * the UI thread.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val files = MediaPicker.parseIntent(data)
                val filtered = when {
                    files.isNullOrEmpty() -> MediaPicker.parseExtras(data?.extras)
                    else -> files
                }
                val items = MediaPicker.resolveItems(context, filtered)
                executor.execute { handleChosenFiles(items, callback) }
            } else {
                callback.onFail()
            }
        }
    }

    /**
     * Copies each picked item into the temp area under a new tmp_ name and reports them as
     * tempFiles. One item that fails to save ends the whole batch with onFail, even if earlier
     * items were copied.
     */
    private fun handleChosenFiles(files: List<MediaPicker>, callback: ICallback) {
        try {
            val resultJson = JSONObject()
            val fileList = JSONArray()

            files.forEach {
                val mimeType = it.getMimeType(context)
                // Classifies by MIME prefix; a null or other type counts as a plain file.
                val type = if (mimeType != null && mimeType.startsWith("image")) {
                    FILE_ITEM_TYPE_IMAGE
                } else if (mimeType != null && mimeType.startsWith("video")) {
                    FILE_ITEM_TYPE_VIDEO
                } else {
                    FILE_ITEM_TYPE_FILE
                }
                val uri = it.getUri()
                val fileLoader = MediaFileResolver.resolve(context, uri, mimeType)
                // The extension comes from MimeTypeMap, or else from the subtype after the slash,
                // e.g. an unknown "application/x-foo" gives ".x-foo". A blank result adds no
                // extension.
                val filename = "tmp_${System.currentTimeMillis()}" + with(
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                ) {
                    if (isNullOrBlank() && mimeType.lastIndexOf("/") >= 0) {
                        mimeType.substring(mimeType.lastIndexOf("/") + 1)
                    } else {
                        this
                    }
                }.run {
                    if (isNullOrBlank()) "" else ".$this"
                }
                val path = FileUtils.saveToFile(
                    fileLoader?.source,
                    apiListener.getAppConfig().getMiniAppTempPathWithUserId(context),
                    filename,
                    mimeType
                )
                val file = File(path)
                val result = file.exists()
                FinAppTrace.e(TAG, "handleChooseMessageFileResult savedFile exists : $result")

                if (result) {
                    val fileObj = JSONObject()
                    fileObj.put("path", "finfile://$filename")
                    fileObj.put("size", FileUtils.getFileSize(path))
                    fileObj.put("name", it.getName(context))
                    fileObj.put("type", type)
                    fileObj.put("time", file.lastModified())
                    fileList.put(fileObj)
                    // The same array is stored again on every pass, so the object always holds
                    // every file saved so far.
                    resultJson.put("tempFiles", fileList)

                    FinAppTrace.d(TAG, "handleChooseMessageFileResult : $fileList")
                } else {
                    context.runOnUiThread { callback.onFail() }
                    return
                }
            }
            // Callbacks are posted to the UI thread because this method runs on the executor.
            context.runOnUiThread { callback.onSuccess(resultJson) }
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "handleChooseMessageFileResult : ${e.localizedMessage}")
            context.runOnUiThread { callback.onFail() }
        }
    }

    /**
     * Synchronous directory removal inside usr; recursive is parsed as in doMkdir. deleteRecursive
     * also removes a regular file found at the path.
     */
    fun rmdirSync(event: String, param: JSONObject): String {
        val path = param.optString("dirPath")
        val recursiveStr = param.optString("recursive", "")
        val recursive = recursiveStr != "false" && recursiveStr != "null" && recursiveStr.isNotEmpty()
        if (!isUserPath(path)) {
            return apiFailString(event, "permission denied, open $path")
        }
        return deleteRecursive(event, path, recursive).second.toString()
    }

    /**
     * Callback form of directory removal, with the same usr-only check and recursive parsing as
     * rmdirSync.
     */
    fun rmdir(event: String, param: JSONObject, callback: ICallback) {
        val path = param.optString("dirPath")
        val recursiveStr = param.optString("recursive", "")
        val recursive = recursiveStr != "false" && recursiveStr != "null" && recursiveStr.isNotEmpty()
        if (!isUserPath(path)) {
            callback.onFail(apiFail(event, "permission denied, open $path"))
            return
        }
        val (success, result) = deleteRecursive(event, path, recursive)
        if (success) {
            callback.onSuccess(result)
        } else {
            callback.onFail(result)
        }
    }

    /**
     * Synchronous form of doUnlink.
     */
    fun unlinkSync(event: String, param: JSONObject): String {
        return doUnlink(event, param).second.toString()
    }

    /**
     * Deletes one regular file in usr or the store; directories fail with "operation not
     * permitted".
     */
    private fun doUnlink(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("filePath")
        if (!isUserPath(path) && !isStorePath(path)) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }
        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event))
        }

        val file = File(localPath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory $path"))
        }
        if (file.isDirectory) {
            return Pair(false, apiFail(event, "operation not permitted, unlink $path"))
        }
        return if (file.delete()) {
            Pair(true, apiOk(event))
        } else {
            Pair(false, apiFail(event))
        }
    }

    /**
     * Reports size and a digest for any path the app config resolves, with no area check. md5, the
     * default, goes under "digest"; any other algorithm value computes SHA-1 under "sha1". Every
     * failure calls onFail without a payload.
     */
    fun getFileInfo(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        val algorithm = param.optString("digestAlgorithm").let {
            if (it.isNullOrBlank()) "md5" else it
        }
        if (!TextUtils.isEmpty(filePath)) {
            val actualFilePath: String = getLocalPath(filePath)
            val file = File(actualFilePath)
            if (file.exists()) {
                try {
                    val size = FileUtils.getFileSize(file.absolutePath)
                    val obj = JSONObject()
                    obj.put("size", size)
                    if ("md5" == algorithm) {
                        val digest = FileUtils.getFileMd5(file)
                        obj.put("digest", digest)
                    } else {
                        val digest = FileUtils.getFileSha1(actualFilePath)
                        obj.put("sha1", digest)
                    }
                    callback.onSuccess(obj)
                    return
                } catch (e: Exception) {
                    FinAppTrace.e(TAG, "getFileInfo assemble result exception!")
                }
            }
        }
        callback.onFail()
    }

    /**
     * Has no existence check; File.lastModified returns 0 for a missing file, so createTime is 0
     * there unless getFileSize throws first.
     */
    fun getSavedFileInfo(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (!TextUtils.isEmpty(filePath)) {
            val actualFilePath: String = getLocalPath(filePath)
            try {
                val size = FileUtils.getFileSize(actualFilePath)
                val updateTime = File(actualFilePath).lastModified() / 1000
                val obj = JSONObject()
                obj.put("size", size)
                obj.put("createTime", updateTime)
                callback.onSuccess(obj)
                return
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "getSavedFileInfo assemble result exception!")
            }
        }
        callback.onFail()
    }

    /**
     * REQUEST_CODE links chooseMessageFile to onActivityResult; the three type strings are the
     * values reported in each tempFiles item.
     */
    companion object {
        private const val TAG = "FileModuleHandler"
        private const val REQUEST_CODE = 1
        private const val FILE_ITEM_TYPE_IMAGE = "image"
        private const val FILE_ITEM_TYPE_VIDEO = "video"
        private const val FILE_ITEM_TYPE_FILE = "file"
    }

}
