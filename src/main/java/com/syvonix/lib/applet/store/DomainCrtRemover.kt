/*
 * Stores a whole list of T in one file, named data by default, with each entity written as its own
 * encrypted JSON line. The list edits, such as replace and the remove helpers, read every entry
 * with readAll, change the list in memory and rewrite the file through saveAll, while appendEntity
 * adds one line without reading the file. Subclasses supply idOf for matching entries and
 * resolvePath for parsing one decrypted line.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import android.util.Log

abstract class DomainCrtRemover<T>(context: Context) : FileStore<Any>(context) {
    private val fileName = "data"


    /**
     * The store key is the list's file name, so every list maps to the same file unless
     * getFileName is overridden.
     */
    override fun keyOf(entity: Any): String = getFileName(entity as List<T>)

    open fun appendEntity(entity: T) {
        val file = fileFor("$fileName")
        ensureFile(file)
        getGson().toJson(entity).let {
            file.appendText("${encrypt(it)}\n")
        }
    }

    open fun toJson(entity: T) = getGson().toJson(entity)


    /**
     * Reads the file line by line, each non-blank line being one encrypted entity.
     */
    override fun get(id: String): List<T>? {
        val file = fileFor(id)
        if (!file.exists()) {
            return null
        }
        return file.readLines().filterNot { it.isBlank() }.mapNotNull { name->
            resolvePath(decrypt(name))
        }
    }

    open fun readAll() = get("$fileName")

    fun replace(entity: T) {
        readAll().orEmpty().toMutableList().apply {
            // Any entry with the same id is dropped before the add, so the entity ends up last and
            // appears only once; a missing file gives a one-entry list.
            removeAll { idOf(it) == idOf(entity) }
            add(entity)
        }.also {
            saveAll(it)
        }
    }

    fun removeWhere(predicate: (T) -> Boolean) {
        readAll().orEmpty().toMutableList().apply {
            removeAll(predicate)
        }.also {
            saveAll(it)
        }
    }

    fun removeById(id: String) {
        readAll().orEmpty().toMutableList().apply {
            removeAll { idOf(it) == id }
        }.also {
            saveAll(it)
        }
    }

    fun removeEntities(entity: List<T>) {
        readAll().orEmpty().toMutableList().apply {
            removeAll {
                entity.map { entity ->
                    idOf(entity)
                }.contains(idOf(it))
            }
        }.also {
            saveAll(it)
        }
    }

    abstract fun idOf(entity:T):String

    override fun serialize(entity: Any): String  = serializeAll(entity as List<T>)

    fun serializeAll(entity: List<T>): String {
        return entity.joinToString("\n") {
            getGson().toJson(it)
        }
    }

    /**
     * An empty list writes only a newline, which get skips as blank and reads back as an empty
     * list.
     */
    open fun saveAll(entity: List<T>) {
        val file = fileFor(getFileName(entity))
        ensureFile(file)
        val elementStr = entity.joinToString("\n") { encrypt(toJson(it))}
        file.writeText("${elementStr}\n")
        Log.d("FileStore", "save ${file.absolutePath} $elementStr")
    }

    open fun deleteFile() {
        remove(fileName)
    }


    open fun getFileName(entity: List<T>) = fileName

    abstract fun resolvePath(content: String): T?

    override fun deserialize(content: String): List<T> {
        return content.split("\n").filter { it.isNotEmpty() }.mapNotNull {
            resolvePath(it)
        }
    }
}
