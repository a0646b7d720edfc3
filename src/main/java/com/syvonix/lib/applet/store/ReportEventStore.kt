/*
 * Queues report events for one apiUrl as encrypted lines in a single file, and tracks how many are
 * stored in count.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventStore(context : Context, private val apiUrl: String) : DomainCrtRemover<ReportEvent>(context) {

    /**
     * Null means the size is unknown: get and saveAll set it, remove resets it, and recordEvent
     * adds one only when it is known, so 3 becomes 4.
     */
    private var count: Int? = null

    override fun getDirectory(): String = "/reportevent/$apiUrl"

    fun recordEvent(entity: ReportEvent) {
        count = count?.inc()
        appendEntity(entity)
    }

    override fun saveAll(entity: List<ReportEvent>) {
        count = entity.size
        super.saveAll(entity)
    }

    override fun idOf(entity: ReportEvent) = entity.id

    override fun remove(id: String) {
        count = null
        super.remove(id)
    }

    override fun resolvePath(content: String): ReportEvent? {
        return getGson().fromJson(content, ReportEvent::class.java)
    }

    override fun get(id: String): List<ReportEvent>? {
        return super.get(id).also {
            count = it?.size
        }
    }
}
