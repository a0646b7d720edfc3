/*
 * Abstract base for the startup loading states; it adds nothing to AbsFinAppletState.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal abstract class BaseLoadingState constructor(activity: FinAppHomeActivity) :
    AbsFinAppletState(activity) {
}
