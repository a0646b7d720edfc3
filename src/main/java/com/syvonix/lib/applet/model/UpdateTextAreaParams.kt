/*
 * Textarea changes: UpdateParams plus nullable showConfirmBar and autoHeight, matching
 * ShowTextAreaParams.
 */
package com.syvonix.lib.applet.model

class UpdateTextAreaParams : UpdateParams() {
    val showConfirmBar: Boolean? = null
    val autoHeight: Boolean? = null
}
