/*
 * Backs a delegated property with shared preferences: each read and write goes straight to the
 * preferences, with no cache in between. The type of default, not of the stored value, picks the
 * accessor, so a key written elsewhere with another type makes the typed getter throw
 * ClassCastException.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under key. Strings and numbers are stored as
 * they are, anything else (such as a list of strings) as JSON.
 */
class PreferenceProperty<T>(
    context: Context,
    private val key: String,
    private val default: T
) : ReadWriteProperty<Any?, T> {

    private val preferences = context.applicationContext
        .getSharedPreferences("applet_preferences", Context.MODE_PRIVATE)

    /**
     * Lists are decoded as a raw List, so Gson picks the element types itself; a null default
     * makes the !! throw here for JSON-stored types.
     */
    private val type: Type
        get() = if (default is List<*>) List::class.java else default!!::class.java

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return when (default) {
            is String -> preferences.getString(key, default)
            is Int -> preferences.getInt(key, default)
            is Long -> preferences.getLong(key, default)
            is Float -> preferences.getFloat(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            else -> preferences.getString(key, null)?.let { gSon.fromJson<T>(it, type) } ?: default
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = preferences.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, gSon.toJson(value))
        }
        // apply writes to disk in the background, while reads in this process see the new value at
        // once.
        editor.apply()
    }
}
