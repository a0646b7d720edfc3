/*
 * Receives JavaScript bridge calls from one PageWebView, logs each one, and hands publish and
 * callback-style invoke calls to an optional Listener. publish also sets the web view's DOM-loaded
 * and view-ready flags for two custom events before forwarding. The synchronous invoke only logs
 * and returns null, and the web-prefixed methods do nothing. callback sends a result back into the
 * page by running a script that calls FinChatJSBridge.invokeCallbackHandler.
 */
package com.syvonix.lib.applet.bridge;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.main.AppletManager;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.xlog.XLogger;

public class WebViewBridge implements IBridge {

    private static final String TAG = "i";

    /**
     * The single page view this bridge serves; every event forwarded or callback sent refers to
     * it.
     */
    private PageWebView webView;

    private Listener listener;

    public WebViewBridge(PageWebView webView) {
        this.webView = webView;
    }

    @Override
    public void webPublish(String event, String params, String viewIds) {
    }

    @Override
    public void publish(String event, String params, String viewIds) {
        FinAppTrace.d(TAG, "publish event=" + event + " params=" + params + " viewIds=" + viewIds);
        XLogger.logBridgeCall(AppletManager.AppConfigManager.getAppId(), "publish", event, params);
        // The flags are set before the listener runs, so a listener already sees the page as
        // loaded or ready.
        if ("custom_event_DOMContentLoaded".equals(event)) {
            webView.setDomContentLoaded(true);
        } else if ("custom_event_viewReady".equals(event)) {
            webView.setViewReady(true);
        }

        // Without a listener, publish and invoke calls are only logged.
        if (listener != null) {
            listener.onPublish(webView, event, params, viewIds);
        }
    }

    @Override
    public void webInvoke(String event, String params, String callbackId) {

    }

    @Override
    public void invoke(String event, String params, String callbackId) {
        FinAppTrace.d(TAG, "invoke event=" + event + " params=" + params + " callbackId=" + callbackId);
        XLogger.logBridgeCall(AppletManager.AppConfigManager.getAppId(), "invoke", event, params);
        if (listener != null) {
            listener.onInvoke(webView, event, params, callbackId);
        }
    }

    @Override
    public String invoke(String event, String params) {
        FinAppTrace.d(TAG, "invoke event=" + event + " params=" + params);
        XLogger.logBridgeCall(AppletManager.AppConfigManager.getAppId(), "invoke", event, params);

        return null;
    }

    @Override
    public void webCallback(String event, String params) {

    }

    @Override
    public void callback(String callbackId, String result) {
        XLogger.logBridgeCall(AppletManager.AppConfigManager.getAppId(), "callback", null, result);
        // callbackId and result are inserted unquoted, so each must already be a valid JavaScript
        // expression; callbackId 3 and result {"ok":true} give
        // javascript:FinChatJSBridge.invokeCallbackHandler(3,{"ok":true}).
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so only classes in this package can implement it and receive forwarded
     * events.
     */
    interface Listener {

        void onPublish(PageWebView webView, String event, String params, String viewIds);

        void onInvoke(PageWebView webView, String event, String params, String callbackId);

    }

}
