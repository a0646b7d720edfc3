/*
 * Textarea show options: ShowParams plus autoHeight and showConfirmBar, both defaulted.
 */
package com.syvonix.lib.applet.model

class ShowTextAreaParams : ShowParams() {
    val autoHeight: Boolean = false
    val showConfirmBar: Boolean = true
}
