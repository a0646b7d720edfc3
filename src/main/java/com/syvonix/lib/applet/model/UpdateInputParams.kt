/*
 * Input changes: UpdateParams plus nullable confirmHold, password, type and confirmType.
 */
package com.syvonix.lib.applet.model

class UpdateInputParams : UpdateParams() {
    val confirmHold: Boolean? = null
    val password: Boolean? = null
    val type: String? = null
    val confirmType: String? = null
}
