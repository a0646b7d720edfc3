/*
 * Stand-in for the uni-app host's page instance (io.dcloud.feature.uniapp, shipped only in the
 * uni-app offline SDK, not served by a registry): what a module knows of the page that uses it.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /**
     * The activity of the uni-app page.
     */
    public Context getContext() {
        return context;
    }
}
