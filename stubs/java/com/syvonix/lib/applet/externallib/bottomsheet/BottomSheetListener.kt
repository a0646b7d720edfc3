// Stand-in for the vendored bottom-sheet library, which is not served: only the members the SDK calls.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, tag: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, tag: Any?)

    /**
     * dismissEvent is the id of the chosen item, or -1 when the sheet was closed without a choice.
     */
    fun onSheetDismissed(bottomSheet: BottomSheet, tag: Any?, dismissEvent: Int)
}
