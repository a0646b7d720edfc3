package com.syvonix.lib.applet.rest.model

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An encrypted answer of the store server. encryptData is Base64 of a 16-byte IV followed by
 * AES/CBC/PKCS5Padding ciphertext, keyed with the MD5 digest of the SDK secret, of the JSON
 * {uuid, data}; the uuid echoes the request's.
 */
class EncryptInfo<T>(val encryptData: String?) {

    /**
     * Gives uuid and data null when the text cannot be decrypted or parsed.
     */
    fun <R : T> decryptInfo(secret: String, clazz: Class<R>): Body<R> {
        return try {
            // A null or malformed encryptData throws here and ends in the empty Body.
            val bytes = Base64.decode(encryptData, Base64.DEFAULT)
            // MD5 always gives 16 bytes, so the key is AES-128.
            val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.toByteArray()), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
            // Input of fewer than 16 bytes throws, giving the empty Body.
            val json = String(cipher.doFinal(bytes, 16, bytes.size - 16))
            // getParameterized keeps R in the type, so data is built as clazz and not as a map.
            Gson().fromJson(json, TypeToken.getParameterized(Body::class.java, clazz).type)
                ?: Body(null, null)
        } catch (e: Exception) {
            Body(null, null)
        }
    }

    class Body<R>(val uuid: String?, val data: R?)
}
