/*
 * Stand-in for the uni-app host's JS callback (io.dcloud.feature.uniapp, shipped only in the
 * uni-app offline SDK, not served by a registry): a JS function handed to a module method.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    /**
     * Calls the JS function once; the host then lets it go.
     */
    void invoke(Object data);

    /**
     * Calls the JS function and keeps it for later calls.
     */
    void invokeAndKeepAlive(Object data);
}
