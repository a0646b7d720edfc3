/*
 * Keeps the domain certificates of one organId in their own directory, as a cached list whose
 * entries are matched by domain for replace and remove.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(context: Context, private val organId: String) :
    CachedListStore<DomainCrt>(context) {
    override fun getDirectory(): String = "/domaincrt/${organId}"

    override fun idOf(entity: DomainCrt) = entity.domain

    override fun resolvePath(content: String): DomainCrt? {
        return getGson().fromJson(content, DomainCrt::class.java)
    }
}
