package com.syvonix.lib.applet.modules.appletloadinglayout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The page shown over the applet while it loads, and on a load failure. The host may give its
 * own class (FinAppConfig.UIConfig.loadingLayoutCls, public constructor taking a Context).
 */
public abstract class IFinAppletLoadingPage extends FrameLayout {

    public IFinAppletLoadingPage(Context context) {
        super(context);
    }

    public abstract View getLoadingLayout();

    public abstract View getFailureLayout();

    /**
     * title and message may be null; the default page shows them as given.
     */
    public abstract void onLoadingFailure(String title, String message);

    /**
     * Shows the applet's name and icon (URL); both may be null.
     */
    public abstract void onUpdate(String appTitle, String appAvatar);
}
