/*
 * Handles the single "setEnableDebug" call from an applet. It first switches WebView remote
 * debugging on the UI thread, then stores a per-applet debug flag. When that flag actually
 * changes, it shows a toast and closes the running applet 1.5 seconds later. The call fails when
 * no applet id is known, or when the host config already turns on applet debugging globally. If
 * the stored flag already matches the request, it reports success with no toast and no restart.
 */
package com.syvonix.lib.applet.api.debug;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.ApiResultsKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlApiReceiver;
import com.syvonix.lib.applet.main.AppletManager;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.debug.AppletDebugSettings;
import com.syvonix.lib.applet.ui.util.ContextUtils;
import com.syvonix.lib.applet.ui.util.MainHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * @description 调试模式接口相关
 */
public class DebugModeApi extends BaseApi {

    public DebugModeApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{
                "setEnableDebug"
        };
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // optBoolean yields false when the key is absent, so a call without "enableDebug" turns
        // debugging off.
        boolean enableDebug = param.optBoolean("enableDebug");
        // The WebView switch is posted before applyDebugMode runs, so it is applied whatever that
        // method decides, including on the fail paths.
        ContextUtils.runOnUiThread(getContext(), new Function1<Context, Unit>() {
            @Override
            public Unit invoke(Context context) {
                WebView.setWebContentsDebuggingEnabled(enableDebug);
                return null;
            }
        });
        applyDebugMode(event, enableDebug, callback);
    }

    /**
     * 根据小程序debug标记
     */
    private void applyDebugMode(final String event, boolean debug, final ICallback callback) {
        final String appId = AppletManager.AppConfigManager.getAppId();
        if (appId == null) {
            callback.onFail();
            return;
        }

        if (AppletManager.Companion.getConfig().getEnableAppletDebug() == Boolean.TRUE) {
            // 如果启用了全局的小程序调试，调用此接口无效
            callback.onFail(ApiResultsKt.apiFail(event, "App has enabled global debug, setEnableDebug is invalid"));
            return;
        }

        AppletDebugSettings settings = new AppletDebugSettings(getContext(), appId);
        // An unchanged flag succeeds at once, with no toast and no restart. For example,
        // requesting true when the settings already hold true ends here.
        if (debug == settings.isEnabled()) {
            callback.onSuccess(ApiResultsKt.apiOk(event));
            return;
        }

        // The new flag is persisted before the delayed close, so the value is already stored when
        // the applet is shut down.
        settings.setEnabled(debug);
        // 显示调试模式提示
        if (debug) {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode,
                    "启用"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode,
                    "关闭"), Toast.LENGTH_SHORT).show();
        }

        // 延迟退出小程序
        MainHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast needs the context given to the constructor to be a FinAppHomeActivity;
                // any other context throws ClassCastException when the delayed task runs.
                final FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
                activity.invokeAidlServerApi("finishRunningApplet", new Function1<AidlApiReceiver, Object>() {
                    @Override
                    public Object invoke(AidlApiReceiver aidlApiReceiver) {
                        // The applet is closed locally first, then the AIDL server is asked to
                        // finish it by the current app id. A RemoteException is only printed, and
                        // no callback fires on this path.
                        activity.closeApplet();
                        try {
                            aidlApiReceiver.finishRunningApplet(AppletManager.AppConfigManager.getAppId());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            }
        }, 1500L);
    }
}
