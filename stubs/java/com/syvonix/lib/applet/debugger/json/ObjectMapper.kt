// Stand-in for the vendored DevTools engine (see debugger/DebugSetup.kt): turns a message object
// into JSON from its fields.
package com.syvonix.lib.applet.debugger.json

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

class ObjectMapper {

    /**
     * Only JSONObject is supported as target type; null fields are left out.
     */
    fun <T> convertValue(value: Any, type: Class<T>): T {
        require(type == JSONObject::class.java) { "unsupported type $type" }
        return type.cast(toJson(value))
    }

    private fun toJson(value: Any?): Any? {
        return when (value) {
            null -> null
            is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
            is Collection<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
            else -> {
                val json = JSONObject()
                var cls: Class<*>? = value.javaClass
                while (cls != null && cls != Any::class.java) {
                    cls.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach {
                        it.isAccessible = true
                        toJson(it.get(value))?.let { v -> json.put(it.name, v) }
                    }
                    cls = cls.superclass
                }
                json
            }
        }
    }
}
