/*
 * Holds a close code and reason as a value; equality and hash use both fields, so two instances
 * with matching code and reason are equal.
 */
package com.syvonix.lib.applet.api.upload.websocket

class CloseInfo(val code: Int, val reason: String) {

    override fun equals(other: Any?): Boolean {
        return this === other
                || other is CloseInfo
                && code == other.code
                && reason == other.reason
    }

    override fun hashCode(): Int = 31 * code + reason.hashCode()

    override fun toString(): String = "ClosedBean(code=$code, reason=$reason)"

}
