/*
 * Caches and persists one PrivacySetting per appId, each as an encrypted JSON file in the
 * privacysetting directory, with the memory map on by default.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

/**
 * 隐私政策
 */
class PrivacySettingStore(context: Context) : CachedStore<PrivacySetting>(context) {
    override fun getDirectory(): String {
        return "/privacysetting"
    }

    override fun keyOf(entity: PrivacySetting): String {
        return entity.appId
    }

    override fun deserialize(content: String): PrivacySetting {
        return getGson().fromJson(content, PrivacySetting::class.java)
    }
}
