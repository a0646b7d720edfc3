/*
 * Handles "scanCode". It asks for the camera permission, launches ScanCaptureActivity with request
 * code 32, and turns the returned text into a JSON payload with the raw text, its Base64 UTF-8
 * bytes, the scan type and an applet path. When the text is a network URL, a
 * FinAppletInfoDecryptor tries to resolve it to applet info, and the path is filled only if the
 * resolved app id matches the running applet. The decryptor is created on first use, reused for
 * later scans and released in onDestroy. A cancelled scan maps to onCancel, an OK result without
 * data to onFail, and a decrypt error still succeeds with no path.
 */
package com.syvonix.lib.applet.api.system;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.AppletManager;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor;
import com.syvonix.lib.applet.model.StartAppletDecryptInfo;
import com.syvonix.lib.applet.model.StartParams;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity;
import com.syvonix.xlog.FLog;

import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 扫一扫接口相关
 */
public class ScanCodeApi extends BaseApi {

    /**
     * Kept with its concrete type so the result handling can reach finAppletContainer and pass an
     * activity to loadApplet.
     */
    private final FinAppHomeActivity activity;
    /**
     * Null until the first URL scan result; from then on the same instance serves every later scan
     * until onDestroy releases it.
     */
    private FinAppletInfoDecryptor appletLoader;

    public ScanCodeApi(FinAppHomeActivity context) {
        super(context);
        this.activity = context;
    }

    @Override
    public String[] apis() {
        return new String[]{"scanCode"};
    }

    @Override
    public void invoke(final String event, JSONObject param, final ICallback callback) {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // On grant, the capture screen is launched. The fourth argument is null. The third lambda
        // reports the denied permissions through unauthorized, and the last one reports
        // disableAuthorized.
        PermissionKt.checkPermissions(activity, permissions, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                final Intent intent = new Intent();
                intent.setComponent(new ComponentName(getContext(), ScanCaptureActivity.class));
                // Request code 32 must match the case in onActivityResult, or the scan result is
                // never handled.
                callback.startActivityForResult(intent, 32);
                return null;
            }
        }, null, new Function1<String[], Unit>() {
            @Override
            public Unit invoke(String[] strings) {
                CallbackHandlerKt.unauthorized(callback, event, strings);
                return null;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                CallbackHandlerKt.disableAuthorized(callback, event);
                return null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // Results with any other request code are ignored, and no callback fires for them.
        switch (requestCode) {
            case 32:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        final String result = data.getStringExtra("result");
                        final String scanType = data.getStringExtra("scanType");
                        // URLUtil.isNetworkUrl accepts only http and https text. Plain text such
                        // as "ABC123" skips decryption and succeeds at once with no path.
                        if (result != null && URLUtil.isNetworkUrl(result)) {
                            FinAppConfig finAppConfig = activity.finAppletContainer.getFinAppConfig();
                            if (appletLoader == null) {
                                appletLoader = new FinAppletInfoDecryptor(finAppConfig);
                            }
                            appletLoader.loadApplet(activity, finAppConfig, result, new FinSimpleCallback<StartAppletDecryptInfo>() {
                                @Override
                                public void onSuccess(StartAppletDecryptInfo appletInfo) {
                                    JSONObject jsonObject;
                                    final String appId = appletInfo.getAppId();
                                    String currAppId = AppletManager.AppConfigManager.INSTANCE.getAppId();
                                    // The path is filled only when the code belongs to the running
                                    // applet; a code for a different applet, or a null id, yields
                                    // a null path.
                                    if (appId != null && appId.equals(currAppId)) {
                                        String path = null;
                                        StartParams startParams = appletInfo.startParams;
                                        if (startParams != null) {
                                            path = startParams.getPath();
                                            String query = startParams.getQuery();
                                            // For example, path "pages/index" with query "a=1"
                                            // gives "pages/index?a=1", and a null query gives
                                            // "pages/index?". An empty path stays empty and the
                                            // query is dropped.
                                            if (path != null && !path.isEmpty()) {
                                                path += "?";
                                                if (query != null) {
                                                    path += query;
                                                }
                                            }
                                        }
                                        // For the running applet the path is never null: missing
                                        // start params or a null path become "".
                                        if (path != null) {
                                            jsonObject = buildResult(result, scanType, path);
                                        } else {
                                            jsonObject = buildResult(result, scanType, "");
                                        }
                                    } else {
                                        jsonObject = buildResult(result, scanType, null);
                                    }
                                    callback.onSuccess(jsonObject);
                                }

                                @Override
                                public void onError(int code, String message) {
                                    FLog.w("ScanCodeModule", "decrypt applet info fail:" + message);
                                    // A decrypt failure is only logged and still delivers success,
                                    // so the scanned text reaches the applet.
                                    callback.onSuccess(buildResult(result, scanType, null));
                                }
                            });
                        } else {
                            callback.onSuccess(buildResult(result, scanType, null));
                        }
                    } else {
                        callback.onFail();
                    }
                } else {
                    callback.onCancel();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (appletLoader != null) {
            appletLoader.release();
        }
    }

    /**
     * Builds the scan result JSON. org.json drops a key when put receives null, so a null path
     * omits "path", and a null result omits both "result" and "rawData". rawData is the NO_WRAP
     * Base64 of the UTF-8 bytes; for example, "hi" becomes "aGk=". A JSONException is only
     * printed, and the object built so far is returned.
     */
    public static JSONObject buildResult(String result, String scanType, String path) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("charSet", "utf-8");
            jsonObject.put("rawData", result != null ? Base64.encodeToString(result.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) : null);
            jsonObject.put("result", result);
            jsonObject.put("scanType", scanType);
            jsonObject.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
