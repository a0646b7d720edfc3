/*
 * Stand-in for the uni-app host's module base class (io.dcloud.feature.uniapp, shipped only in
 * the uni-app offline SDK, not served by a registry): the host creates the module, sets its
 * instance and calls its @UniJSMethod methods from JS.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
