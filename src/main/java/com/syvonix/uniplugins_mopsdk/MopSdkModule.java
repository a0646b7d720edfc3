/*
 * Bridges uni-app JavaScript calls to the applet SDK client. initialize turns the JS options into
 * an SDK config, starts the client and installs a host handler; the other JS methods start,
 * search, close and message applets through the SDK's applet API manager. The handler reads this
 * module's fields when the SDK asks, so the setter methods can change user info, menu items,
 * gray-release configs and listeners after initialization. When the SDK gives the host a callback
 * that JS must complete, the callback is stored in the static callbackMap under a random key and
 * the key goes to JS. JS later calls onSuccess or onFail with that key to finish it.
 */
package com.syvonix.uniplugins_mopsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.sdk.api.IAppletApiManager;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback;
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager;
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest;
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest;
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each JS-facing method is marked with UniJSMethod; uiThread chooses whether uni-app runs it on
 * the UI thread. Most are false; currentApplet and seachApplets are true.
 */
public class MopSdkModule extends UniModule {

    /**
     * Returned as-is to the SDK for every applet id through the handler's
     * getGrayAppletVersionConfigs; stays null until setGrayAppletVersionConfigs runs.
     */
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs = null;
    /**
     * Returned to the SDK for every applet id as the host's extra more-menu entries; null until
     * setRegisteredMoreMenuItems runs.
     */
    private List<MoreMenuItem> registeredMoreMenuItems = null;
    /**
     * Map of string values handed to the SDK by the handler's getUserInfo; replaced as a whole by
     * setUserInfo.
     */
    private Map<String, String> useInfo = null;
    /**
     * When null, the handler's getPhoneNumber never calls back the SDK's callback.
     */
    private String phoneNumber = null;
    /**
     * When null, the handler's chooseAvatar never calls back the SDK's callback.
     */
    private String chooseAvatar = null;
    /**
     * Kept-alive JS listener for taps on an applet's navigation-bar close button; it receives only
     * the applet id.
     */
    private UniJSCallback onCloseButtonClicked = null;
    /**
     * Kept-alive JS listener for taps on registered more-menu items; without it a tap is dropped
     * and no callback key is created.
     */
    private UniJSCallback onRegisteredMoreMenuItemClicked = null;

    /**
     * Flow: parse and normalise options, build the config, start the client, then install the
     * handler. A parsing error reports code "fail" and stops before init; any later exception
     * reports code "error".
     */
    @UniJSMethod(uiThread = false)
    public void initialize(JSONObject options, UniJSCallback onSuccess, UniJSCallback onFail) {
        JSONObject object;
        try {
            // In the applet's own process this returns at once, and neither onSuccess nor onFail
            // fires.
            if (FinAppClient.INSTANCE.isFinAppProcess(getApplication())) {
                return;
            }
            FinAppConfig config = null;
            try {
                String apiServer = options.getString("apiServer");
                String apmServer = options.getString("apmServer");
                if (apiServer == null || "".equals(apiServer)) {
                    apiServer = apmServer;
                }
                JSONObject uiConfig = options.getJSONObject("uiConfig");
                if (uiConfig != null) {
                    JSONObject capsuleConfig = uiConfig.getJSONObject("capsuleConfig");
                    if (capsuleConfig != null) {
                        String capsuleBgLightColor = capsuleConfig.getString("capsuleBgLightColor");
                        // The key is removed first, so an empty or null value leaves the key
                        // absent rather than passing the string on.
                        capsuleConfig.remove("capsuleBgLightColor");
                        if (capsuleBgLightColor != null && !"".equals(capsuleBgLightColor)) {
                            // Parsed as long so eight hex digits fit, then cast to int, which
                            // keeps the low 32 bits: "FF000000" gives 4278190080L, then -16777216.
                            // Non-hex text throws NumberFormatException, which the inner catch
                            // reports as code "fail".
                            capsuleConfig.put("capsuleBgLightColor", (int) Long.parseLong(capsuleBgLightColor, 16));
                        }
                        String capsuleBgDarkColor = capsuleConfig.getString("capsuleBgDarkColor");
                        capsuleConfig.remove("capsuleBgDarkColor");
                        if (capsuleBgDarkColor != null && !"".equals(capsuleBgDarkColor)) {
                            capsuleConfig.put("capsuleBgDarkColor", (int) Long.parseLong(capsuleBgDarkColor, 16));
                        }
                        String capsuleBorderLightColor = capsuleConfig.getString("capsuleBorderLightColor");
                        capsuleConfig.remove("capsuleBorderLightColor");
                        if (capsuleBorderLightColor != null && !"".equals(capsuleBorderLightColor)) {
                            capsuleConfig.put("capsuleBorderLightColor", (int) Long.parseLong(capsuleBorderLightColor, 16));
                        }
                        String capsuleBorderDarkColor = capsuleConfig.getString("capsuleBorderDarkColor");
                        capsuleConfig.remove("capsuleBorderDarkColor");
                        if (capsuleBorderDarkColor != null && !"".equals(capsuleBorderDarkColor)) {
                            capsuleConfig.put("capsuleBorderDarkColor", (int) Long.parseLong(capsuleBorderDarkColor, 16));
                        }
                        String capsuleDividerLightColor = capsuleConfig.getString("capsuleDividerLightColor");
                        capsuleConfig.remove("capsuleDividerLightColor");
                        if (capsuleDividerLightColor != null && !"".equals(capsuleDividerLightColor)) {
                            capsuleConfig.put("capsuleDividerLightColor", (int) Long.parseLong(capsuleDividerLightColor, 16));
                        }
                        String capsuleDividerDarkColor = capsuleConfig.getString("capsuleDividerDarkColor");
                        capsuleConfig.remove("capsuleDividerDarkColor");
                        if (capsuleDividerDarkColor != null && !"".equals(capsuleDividerDarkColor)) {
                            capsuleConfig.put("capsuleDividerDarkColor", (int) Long.parseLong(capsuleDividerDarkColor, 16));
                        }
                    }
                    // The four nav-home colors follow the same remove, parse and cast steps as the
                    // capsule colors.
                    JSONObject navHomeConfig = uiConfig.getJSONObject("navHomeConfig");
                    if (navHomeConfig != null) {
                        String borderLightColor = navHomeConfig.getString("borderLightColor");
                        navHomeConfig.remove("borderLightColor");
                        if (borderLightColor != null && !"".equals(borderLightColor)) {
                            navHomeConfig.put("borderLightColor", (int) Long.parseLong(borderLightColor, 16));
                        }
                        String borderDarkColor = navHomeConfig.getString("borderDarkColor");
                        navHomeConfig.remove("borderDarkColor");
                        if (borderDarkColor != null && !"".equals(borderDarkColor)) {
                            navHomeConfig.put("borderDarkColor", (int) Long.parseLong(borderDarkColor, 16));
                        }
                        String bgLightColor = navHomeConfig.getString("bgLightColor");
                        navHomeConfig.remove("bgLightColor");
                        if (bgLightColor != null && !"".equals(bgLightColor)) {
                            navHomeConfig.put("bgLightColor", (int) Long.parseLong(bgLightColor, 16));
                        }
                        String bgDarkColor = navHomeConfig.getString("bgDarkColor");
                        navHomeConfig.remove("bgDarkColor");
                        if (bgDarkColor != null && !"".equals(bgDarkColor)) {
                            navHomeConfig.put("bgDarkColor", (int) Long.parseLong(bgDarkColor, 16));
                        }
                    }
                }

                // Round-trips the already-mutated options through JSON, so fastjson fills the
                // builder from the matching option names, including the int colors set above.
                FinAppConfig.Builder builder = JSONObject.parseObject(options.toJSONString(), FinAppConfig.Builder.class);
                // Only an apiServer beginning with "http" overrides the parsed value; anything
                // else keeps whatever the builder read from options.
                if (apiServer != null && (apiServer.startsWith("https") || apiServer.startsWith("http"))) {
                    builder.setApiUrl(apiServer);
                }
                config = builder.build();
                // When hideTechSupport is true, the loading screen class is swapped for
                // CustomLoadingPage; a missing flag reads as false.
                if (uiConfig != null && Boolean.valueOf(uiConfig.getBooleanValue("hideTechSupport"))) {
                    config.getUiConfig().setLoadingLayoutCls(CustomLoadingPage.class.getName());
                }
                // With no store list given, one store is built from the top-level key, secret,
                // URLs, prefix, fingerprint and encryption type. The builder is then rebuilt so
                // the new list reaches config.
                if (config.getFinStoreConfigs() == null || config.getFinStoreConfigs().isEmpty()) {
                    Boolean encryptServerData = options.getBooleanValue("encryptServerData");
                    List<FinStoreConfig> configs = new ArrayList<>();
                    configs.add(new FinStoreConfig(config.getSdkKey(), config.getSdkSecret(), config.getApiUrl(), config.getApmServer(), config.getApiPrefix(), config.getSdkFingerprint(), config.getEncryptionType(), encryptServerData == null ? false : encryptServerData));
                    builder.setFinStoreConfigs(configs);
                    config = builder.build();
                }
            } catch (Exception e) {
                // The payload uses "code" and "msg", unlike the openApplet payloads, which use
                // "message".
                object = new JSONObject();
                object.put("code", "fail");
                object.put("msg", "初始化参数错误");
                if (onFail != null) {
                    onFail.invoke(object);
                }
                return;
            }
            // The SDK's onSuccess value passes to JS unchanged; onError passes the SDK's numeric
            // code; progress reports are ignored.
            FinAppClient.INSTANCE.init(getApplication(), config, new FinCallback<Object>() {
                @Override
                public void onSuccess(Object p) {
                    if (onSuccess != null) {
                        onSuccess.invoke(p);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    JSONObject object = new JSONObject();
                    object.put("code", code);
                    object.put("msg", message);
                    if (onFail != null) {
                        onFail.invoke(object);
                    }
                }

                @Override
                public void onProgress(int p0, String p1) {
                }
            });

            // Installed right after init is called, whatever init reports; each method reads the
            // module fields at call time, so later setter calls take effect without calling
            // initialize again.
            FinAppClient.INSTANCE.getAppletApiManager().setAppletHandler(new IAppletHandler(){

                @Override
                public List<MoreMenuItem> getRegisteredMoreMenuItems(String appId) {
                    return registeredMoreMenuItems;
                }


                @Override
                public void onRegisteredMoreMenuItemClicked(String appId, String path, String menuItemId, String appInfo, Bitmap bitmap, IAppletCallback callback) {
                    if (onRegisteredMoreMenuItemClicked != null) {
                        // The SDK callback is stored under a fresh UUID; JS must call onSuccess or
                        // onFail with this key to answer the tap, or the callback stays in the
                        // map.
                        String key = MopSdkModule.addExtensionCallBack(callback);
                        JSONObject object = new JSONObject();
                        object.put("key", key);
                        object.put("appId", appId);
                        object.put("path", path);
                        object.put("menuItemId", menuItemId);
                        object.put("appInfo", appInfo);
                        // Kept alive so the same JS listener receives every later tap.
                        onRegisteredMoreMenuItemClicked.invokeAndKeepAlive(object);
                    }

                }


                @Override
                public boolean contact(org.json.JSONObject jsonObject) {
                    return false;
                }

                @Override
                public boolean feedback(Bundle bundle) {
                    return false;
                }

                @Override
                public boolean launchApp(String appId) {
                    return false;
                }

                @Override
                public void getPhoneNumber(IAppletCallback callback) {
                    // The phone number goes into a JSON object under "phoneNumber"; any exception
                    // while building or delivering it is swallowed, so the SDK then gets no reply.
                    if (phoneNumber != null) {
                        try {
                            org.json.JSONObject object = new org.json.JSONObject();
                            object.put("phoneNumber", phoneNumber);
                            callback.onSuccess(object);
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void chooseAvatar(IAppletCallback callback) {
                    // Same pattern as getPhoneNumber, with the stored value under "chooseAvatar".
                    if (chooseAvatar != null) {
                        try {
                            org.json.JSONObject object = new org.json.JSONObject();
                            object.put("chooseAvatar", chooseAvatar);
                            callback.onSuccess(object);
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public Map<String, String> getUserInfo() {
                    return useInfo;
                }

                @Override
                public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String s) {
                    return grayAppletVersionConfigs;
                }

                @Override
                public Map<String, String> getWebViewCookie(String s) {
                    return null;
                }

                @Override
                public void onNavigationBarCloseButtonClicked(String appId) {
                    // Only the applet id string is passed, not a JSON object, and the listener is
                    // kept alive for repeat taps.
                    if (onCloseButtonClicked != null) {
                        onCloseButtonClicked.invokeAndKeepAlive(appId);
                    }
                }

                @Override
                public void getJSSDKConfig(org.json.JSONObject jsonObject, IAppletCallback iAppletCallback) {

                }

                @Override
                public void shareAppMessage(String s, Bitmap bitmap, IAppletCallback iAppletCallback) {

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            object = new JSONObject();
            object.put("code", "error");
            object.put("msg", "初始化异常");
            if (onFail != null) {
                onFail.invoke(object);
            }
        }
    }


    /**
     * Replaces the whole user-info map with the options parsed as string-to-string. On a parse
     * error the earlier map stays and onFail gets code "fail".
     */
    @UniJSMethod(uiThread = false)
    public void setUserInfo(JSONObject options, UniJSCallback onSuccess, UniJSCallback onFail) {
        JSONObject object;
        try {
            // This map is what the handler's getUserInfo returns from then on.
            useInfo = JSONObject.parseObject(options.toJSONString(), new TypeReference<Map<String, String>>() {});
            if (onSuccess != null) {
                object = new JSONObject();
                object.put("code", "success");
                if (onSuccess != null) {
                    onSuccess.invoke(object);
                }
            }
        } catch (Exception e) {
            if (onFail != null) {
                object = new JSONObject();
                object.put("code", "fail");
                if (onFail != null) {
                    onFail.invoke(object);
                }
            }
        }
    }

    /**
     * Wraps the SDK's current applet id under "currentAppletId"; the id is fetched even when
     * callback is null.
     */
    @UniJSMethod(uiThread = false)
    public void currentAppletId(UniJSCallback callback) {
        JSONObject object = new JSONObject();
        object.put("currentAppletId", getApi().getCurrentAppletId());
        if (callback != null) {
            callback.invoke(object);
        }
    }

    /**
     * Converts the FinAppInfo into a plain JSONObject by serialising and re-parsing it, so JS gets
     * a map. JS gets null when the SDK has no info for the current id.
     */
    @UniJSMethod(uiThread = true)
    public void currentApplet(UniJSCallback callback) {
        String appletId = getApi().getCurrentAppletId();
        FinAppInfo info = getApi().getAppletInfo(appletId);
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.invoke(JSONObject.parseObject(JSONObject.toJSONString(info)));
        } else {
            callback.invoke(null);
        }
    }

    /**
     * Reads the applet id, server, optional sequence, singleton flag and start params. It builds a
     * remote request and starts it with the module's context, mapping each SDK callback to JS.
     */
    @UniJSMethod(uiThread = false)
    public void openApplet(JSONObject options, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
    JSONObject object;
    try {
        String apiServer = options.getString("apiServer");
        String appId = options.getString("appId");
        // Only set on the request when present; a missing sequence leaves the request's own value.
        Integer sequence = options.getInteger("sequence");
        // A primitive read, so a missing flag gives false and setSingleTask(false) is always
        // applied.
        Boolean isSingleTask = options.getBooleanValue("isSingleton");
        JSONObject startParams = options.getJSONObject("startParams");
        Map<String, String> startParamsMap = null;
        // Missing startParams throws a NullPointerException here, which is swallowed, so the map
        // stays null and the request gets no start params. When startParams exists without path or
        // query, those entries are null.
        try {
            String path = startParams.getString("path");
            String query = startParams.getString("query");
            startParamsMap = new HashMap<>();
            startParamsMap.put("path", path);
            startParamsMap.put("query", query);
        } catch (Exception e) {
        }
        RemoteFinAppletRequest request = IFinAppletRequest.Companion.fromAppId(apiServer, appId);
        if (sequence != null) {
            request.setSequence(sequence);
        }
        if (startParamsMap != null) {
            request.setStartParams(startParamsMap);
        }
        if (isSingleTask != null) {
            request.setSingleTask(isSingleTask);
        }
        getApi().startApplet(getContext(), request, new FinCallback<String>() {
            @Override
            public void onSuccess(String p) {
                JSONObject object = new JSONObject();
                // The SDK's success string is reported under "code", not under an id key.
                object.put("code", p);
                if (onSuccess != null) {
                    onSuccess.invoke(object);
                }
            }

            @Override
            public void onError(int code, String message) {
                JSONObject object = new JSONObject();
                object.put("code", code);
                object.put("message", message);
                if (onFail != null) {
                    onFail.invoke(object);
                }
            }

            @Override
            public void onProgress(int code, String message) {
                JSONObject object = new JSONObject();
                object.put("code", code);
                object.put("message", message);
                if (onProgress != null) {
                    onProgress.invoke(object);
                }
            }
        });
    } catch (Exception e) {
        // Reached when options is null or the request cannot be built; onFail gets code "-1".
        object = new JSONObject();
        object.put("code", "-1");
        object.put("message", "参数错误");
        if (onFail != null) {
            onFail.invoke(object);
        }
    }
    }

    /**
     * Same callback mapping as openApplet, but the request comes from the QR code string and is
     * started with the Application rather than the module's context.
     */
    @UniJSMethod(uiThread = false)
    public void openAppletByQrcode(JSONObject options, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
        JSONObject object;
        try {
            String qrPath = options.getString("qrCode");
            // As in openApplet, a missing flag becomes false and is always applied.
            Boolean isSingleTask = options.getBooleanValue("isSingleton");
            QrCodeFinAppletRequest request = IFinAppletRequest.Companion.fromQrCode(qrPath);
            if (isSingleTask != null) {
                request.setSingleTask(isSingleTask);
            }
            getApi().startApplet(getApplication(), request, new FinCallback<String>() {
                @Override
                public void onSuccess(String appId) {
                    JSONObject object = new JSONObject();
                    object.put("code", appId);
                    if (onSuccess != null) {
                        onSuccess.invoke(object);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    JSONObject object = new JSONObject();
                    object.put("code", code);
                    object.put("message", message);
                    if (onFail != null) {
                        onFail.invoke(object);
                    }
                }

                @Override
                public void onProgress(int code, String message) {
                    JSONObject object = new JSONObject();
                    object.put("code", code);
                    object.put("message", message);
                    if (onProgress != null) {
                        onProgress.invoke(object);
                    }
                }
            });
        } catch (Exception e) {
            object = new JSONObject();
            object.put("code", "-1");
            object.put("message", "参数错误");
            if (onFail != null) {
                onFail.invoke(object);
            }
        }
    }

    /**
     * Every JS callback is kept alive, so the same listeners can be reused for later searches. An
     * exception before the search starts is only printed, and no JS callback fires.
     */
    @UniJSMethod(uiThread = true)
    public void seachApplets(JSONObject options, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
        try {
            String apiServer = options.getString("apiServer");
            String text = options.getString("text");
            SearchAppletRequest request = new SearchAppletRequest(apiServer, text);
            getApi().searchApplet(request, new FinCallback<SearchAppletResponse>() {
                @Override
                public void onSuccess(SearchAppletResponse p) {
                    if (onSuccess != null) {
                        // The SDK response object is passed to JS directly, without conversion to
                        // JSON.
                        onSuccess.invokeAndKeepAlive(p);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (onFail != null) {
                        JSONObject object = new JSONObject();
                        object.put("code", code);
                        object.put("message", message);
                        onFail.invokeAndKeepAlive(object);
                    }
                }

                @Override
                public void onProgress(int code, String message) {
                    if (onProgress != null) {
                        JSONObject object = new JSONObject();
                        object.put("code", code);
                        object.put("message", message);
                        onProgress.invokeAndKeepAlive(object);
                    }
                }
            });
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * The five methods that follow pass their call straight to the SDK's applet API manager with
     * no callback, so JS gets no result or error.
     */
    @UniJSMethod(uiThread = false)
    public void closeApplet(String appId) {
        getApi().closeApplet(appId);
    }

    @UniJSMethod(uiThread = false)
    public void closeApplets(){
        getApi().closeApplets();
    }

    @UniJSMethod(uiThread = false)
    public void finishRunningApplet(String appId){
        getApi().finishRunningApplet(appId);
    }

    @UniJSMethod(uiThread = false)
    public void finishAllRunningApplets(){
        getApi().finishAllRunningApplets();
    }

    @UniJSMethod(uiThread = false)
    public void clearApplets(){
        getApi().clearApplets();
    }

    /**
     * Replaces the SDK's lifecycle listener with one that wraps each event's appId, plus the code
     * on failure, in a JSON object. Each JS listener is kept alive, so every later event reaches
     * it; a null listener skips that event.
     */
    @UniJSMethod(uiThread = false)
    public void setAppletLifecycleCallback(
            UniJSCallback onInitComplete,
            UniJSCallback onFailure,
            UniJSCallback onCreate,
            UniJSCallback onStart,
            UniJSCallback onResume,
            UniJSCallback onPause,
            UniJSCallback onStop,
            UniJSCallback onDestroy
    ) {
        getApi().setAppletLifecycleCallback(new IAppletLifecycleCallback() {
            @Override
            public void onInitComplete(String appId) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                if (onInitComplete != null) {
                    onInitComplete.invokeAndKeepAlive(object);
                }
            }

            @Override
            public void onFailure(String appId, String code) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                object.put("code", code);
                if (onFailure != null) {
                    onFailure.invokeAndKeepAlive(object);
                }
            }

            @Override
            public void onCreate(String appId) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                if (onCreate != null) {
                    onCreate.invokeAndKeepAlive(object);
                }
            }

            @Override
            public void onStart(String appId) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                if (onStart != null) {
                    onStart.invokeAndKeepAlive(object);
                }
            }

            @Override
            public void onResume(String appId) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                if (onResume != null) {
                    onResume.invokeAndKeepAlive(object);
                }

            }

            @Override
            public void onPause(String appId) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                if (onPause != null) {
                    onPause.invokeAndKeepAlive(object);
                }
            }

            @Override
            public void onStop(String appId) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                if (onStop != null) {
                    onStop.invokeAndKeepAlive(object);
                }
            }

            @Override
            public void onDestroy(String appId) {
                JSONObject object = new JSONObject();
                object.put("appId", appId);
                if (onDestroy != null) {
                    onDestroy.invokeAndKeepAlive(object);
                }
            }
        });
    }

    /**
     * The event is sent as its JSON string; a null event is passed on as null.
     */
    @UniJSMethod(uiThread = false)
    public void sendCustomEvent(String appId, JSONObject event){
        getApi().sendCustomEvent(appId, event == null ? null : event.toJSONString());
    }

    /**
     * Sends the same event to each applet id the SDK lists as used, one call per applet.
     */
    @UniJSMethod(uiThread = false)
    public void sendCustomEventToAll(JSONObject event){
       for (FinApplet applet : getApi().getUsedApplets()) {
            sendCustomEvent(applet.getId(), event);
       }
    }

    /**
     * Registers the function name and JS callback, wrapped in MopSdkExtensionApi, with the applet
     * extension manager. registerWebExtentionApi does the same with the web extension manager.
     */
    @UniJSMethod(uiThread = false)
    public void registerExtensionApi(String functionName, UniJSCallback callback){
        getExtensionApi().registerApi(new MopSdkExtensionApi(getApplication(), functionName, callback));
    }

    @UniJSMethod(uiThread = false)
    public void registerWebExtentionApi(String functionName, UniJSCallback callback){
        getWebExtensionApi().registerApi(new MopSdkExtensionApi(getApplication(), functionName, callback));
    }

    /**
     * Completes a parked callback. An unknown key does nothing; null data delivers nothing but
     * still clears the key. ICallback and IAppletCallback both receive the data as an org.json
     * object.
     */
    @UniJSMethod(uiThread = false)
    public void onSuccess(String key, JSONObject data){
        Object callback = callbackMap.get(key);
        if (callback != null) {
            try {
                if (data != null) {
                    if (callback instanceof ICallback) {
                        ICallback callback1 = (ICallback) callback;
                        // fastjson data becomes org.json by string round-trip, because the SDK
                        // callbacks take org.json objects; a conversion error is swallowed.
                        callback1.onSuccess(new org.json.JSONObject(data.toJSONString()));
                    } else {
                        if (callback instanceof IAppletHandler.IAppletCallback) {
                            IAppletHandler.IAppletCallback callback1 = (IAppletHandler.IAppletCallback) callback;
                            callback1.onSuccess(new org.json.JSONObject(data.toJSONString()));
                        }
                    }
                }
            } catch (Exception e) {

            }
            // The entry is set to null rather than removed, so a second call with the same key
            // finds null and does nothing.
            callbackMap.put(key, null);
        }

    }

    /**
     * With data, an ICallback receives it while an IAppletCallback gets a plain onFailure. Without
     * data, both get their no-argument failure call, and exceptions there are not caught.
     */
    @UniJSMethod(uiThread = false)
    public void onFail(String key, JSONObject data){
        Object callback = callbackMap.get(key);
        if (callback != null) {
            if (data != null) {
                try {
                    if (callback instanceof ICallback) {
                        ICallback callback1 = (ICallback) callback;
                        callback1.onFail(new org.json.JSONObject(data.toJSONString()));
                    } else {
                        if (callback instanceof IAppletHandler.IAppletCallback) {
                            IAppletHandler.IAppletCallback callback1 = (IAppletHandler.IAppletCallback) callback;
                            callback1.onFailure();
                        }
                    }
                } catch (Exception e) {

                }
            } else {
                if (callback instanceof ICallback) {
                    ICallback callback1 = (ICallback) callback;
                    callback1.onFail();
                } else {
                    if (callback instanceof IAppletHandler.IAppletCallback) {
                        IAppletHandler.IAppletCallback callback1 = (IAppletHandler.IAppletCallback) callback;
                        callback1.onFailure();
                    }
                }
            }
            // As in onSuccess, the key is set to null so a later call with it is ignored.
            callbackMap.put(key, null);
        }

    }

    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    private Application getApplication() {
        // Assumes the uni-app instance's context is an Activity; any other context throws
        // ClassCastException at this cast.
        return ((Activity)getContext()).getApplication();
    }

    private IAppletApiManager getApi() {
        return FinAppClient.INSTANCE.getAppletApiManager();
    }

    private IExtensionApiManager getExtensionApi(){
        return FinAppClient.INSTANCE.getExtensionApiManager();
    }

    private IExtensionWebApiManager getWebExtensionApi(){
        return FinAppClient.INSTANCE.getExtensionWebApiManager();
    }

    // Pending native callbacks, keyed by the id handed to JS for onSuccess/onFail
    private static Map<String, Object> callbackMap = new HashMap<>();

    /**
     * Static and public, so it can be called without a module instance. Each call stores the
     * callback under a new random UUID and returns that key for JS to echo back.
     */
    public static String addExtensionCallBack(Object callback) {
        String key = UUID.randomUUID().toString();
        MopSdkModule.callbackMap.put(key, callback);
        return key;
    }

    @UniJSMethod(uiThread = false)
    public void setChooseAvatar(String path){
        // Stored as given; the handler later returns it to the SDK under "chooseAvatar".
        chooseAvatar = path;
    }

    @UniJSMethod(uiThread = false)
    public void setGetPhoneNumber(String path){
        // Stored as given; the handler later returns it to the SDK under "phoneNumber".
        phoneNumber = path;
    }

    @UniJSMethod(uiThread = false)
    public void setNavigationBarCloseButtonClicked(UniJSCallback callback){
        // Replaces any earlier listener; null stops delivery of close-button taps.
        onCloseButtonClicked = callback;
    }

    /**
     * Replaces the host's more-menu items with the JS list of {id, title}.
     */
    @UniJSMethod(uiThread = false)
    public void setRegisteredMoreMenuItems(JSONArray items){
        List<MoreMenuItem> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Each entry needs an object with "id" and "title"; a missing field becomes a null
            // string.
            list.add(new MoreMenuItem(item.getString("id"), item.getString("title")));
        }
        // Assigned only after the loop finishes, so the handler never sees a half-built list.
        registeredMoreMenuItems = list;
    }

    /**
     * Replaces any earlier listener of taps on the host's more-menu items. Null stops their delivery.
     */
    @UniJSMethod(uiThread = false)
    public void setRegisteredMoreMenuItemClicked(UniJSCallback callback){
        onRegisteredMoreMenuItemClicked = callback;
    }

    /**
     * Replaces the gray-release values with the JS list of {key, value}.
     */
    @UniJSMethod(uiThread = false)
    public void setGrayAppletVersionConfigs(JSONArray configs){
        List<GrayAppletVersionConfig> list = new ArrayList<>();
        for (int i = 0; i < configs.size(); i++) {
            JSONObject config = configs.getJSONObject(i);
            // The value keeps its parsed JSON type, while the key is read as a string.
            list.add(new GrayAppletVersionConfig(config.getString("key"), config.get("value")));
        }
        grayAppletVersionConfigs = list;
    }

}
