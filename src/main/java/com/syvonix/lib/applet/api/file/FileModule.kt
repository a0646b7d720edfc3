/*
 * Serves the file events by handing each one to a FileModuleHandler built once with this module.
 * Events without the Sync suffix go through the callback form of invoke. Names ending in Sync go
 * through the string-returning form that AppletApiHandler.invokeSync calls after casting to
 * SyncApi. Activity results are passed to the same handler with the call they belong to.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The file system APIs: files saved, read and written under the applet's finfile:// folders.
 */
class FileModule(context: Context, apiListener: ApiListener) : SyncApi(context) {

    /**
     * Built during construction, so it exists before register calls onCreate. It receives this
     * module and the listener for config and app info.
     */
    private val handler = FileModuleHandler(context, this, apiListener)

    override fun apis(): Array<String> {
        // Only names in this array are mapped to this module by the registering handler. A name
        // missing here never reaches either invoke.
        return arrayOf(
            "saveFile", "saveFileSync", "removeSavedFile", "getSavedFileList", "getSavedFileInfo", "getFileInfo",
            "readdir", "readdirSync", "readZipEntry", "unzip", "unlink", "unlinkSync", "rename", "renameSync",
            "mkdir", "mkdirSync", "rmdir", "rmdirSync", "access", "accessSync", "writeFile", "writeFileSync",
            "appendFile", "appendFileSync", "copyFile", "copyFileSync", "readFile", "readFileSync",
            "readFileByUrl", "openDocument", "chooseMessageFile"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // A name with no branch, such as a Sync name arriving on this path, does nothing here and
        // leaves the callback unanswered. getSavedFileList, getSavedFileInfo, getFileInfo,
        // readFileByUrl and openDocument are called without the event name.
        when (event) {
            "saveFile" -> handler.saveFile(event, param, callback)
            "removeSavedFile" -> handler.removeSavedFile(event, param, callback)
            "getSavedFileList" -> handler.getSavedFileList(callback)
            "getSavedFileInfo" -> handler.getSavedFileInfo(param, callback)
            "getFileInfo" -> handler.getFileInfo(param, callback)
            "readdir" -> handler.readdir(event, param, callback)
            "readZipEntry" -> handler.readZipEntry(event, param, callback)
            "unzip" -> handler.unzip(event, param, callback)
            "unlink" -> handler.unlink(event, param, callback)
            "rename" -> handler.rename(event, param, callback)
            "mkdir" -> handler.mkdir(event, param, callback)
            "rmdir" -> handler.rmdir(event, param, callback)
            "access" -> handler.access(event, param, callback)
            "writeFile" -> handler.writeFile(event, param, callback)
            "appendFile" -> handler.appendFile(event, param, callback)
            "copyFile" -> handler.copyFile(event, param, callback)
            "readFile" -> handler.readFile(event, param, callback)
            "readFileByUrl" -> handler.readFileByUrl(param, callback)
            "openDocument" -> handler.openDocument(param, callback)
            "chooseMessageFile" -> handler.chooseMessageFile(event, param, callback)
        }
    }

    override fun invoke(event: String, param: JSONObject): String? {
        // Unknown names return null, which invokeSync turns into a fail answer. For example,
        // "readFile" on this path yields {"errMsg":"readFile:fail"}.
        return when (event) {
            "saveFileSync" -> handler.saveFileSync(event, param)
            "readdirSync" -> handler.readdirSync(event, param)
            "unlinkSync" -> handler.unlinkSync(event, param)
            "renameSync" -> handler.renameSync(event, param)
            "mkdirSync" -> handler.mkdirSync(event, param)
            "rmdirSync" -> handler.rmdirSync(event, param)
            "accessSync" -> handler.accessSync(event, param)
            "writeFileSync" -> handler.writeFileSync(event, param)
            "appendFileSync" -> handler.appendFileSync(event, param)
            "copyFileSync" -> handler.copyFileSync(event, param)
            "readFileSync" -> handler.readFileSync(event, param)
            else -> null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // A null callback drops the result. AppletApiHandler passes either the call that started
        // the activity or each still-open call.
        callback?.let { handler.onActivityResult(requestCode, resultCode, data, it) }
    }
}
