package com.syvonix.lib.applet.api.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.bridge.AppPage;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AidlApiReceiver;
import com.syvonix.lib.applet.ipc.IpcRequestCallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.ui.util.ToastKt;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class ShareAppMessageApi extends BaseApi {

    private static final String TAG = "";

    /**
     * Must be a FinAppHomeActivity, because share casts it without checking.
     */
    private Context context;
    private ApiListener engine;

    public ShareAppMessageApi(Context context, ApiListener apiListener) {
        super(context);
        this.context = context;
        this.engine = apiListener;
    }

    @Override
    public String[] apis() {
        return new String[]{"shareAppMessage"};
    }

    @Override
    public void invoke(String event, JSONObject params, ICallback callback) {
        // Any other event is ignored and the callback is never invoked.
        if ("shareAppMessage".equals(event)) {
            share(event, params, callback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void share(final String event, final JSONObject params, final ICallback callback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s", event));
        // Null or empty params fail at once.
        if (params == null || params.length() == 0) {
            callback.onFail();
            return;
        }
        // When isCheck is true the call ends with onCancel, and no image is loaded or shared.
        if (params.optBoolean("isCheck")) {
            callback.onCancel();
            return;
        }

        final FinAppInfo appInfo = ((FinAppHomeActivity) context).getMFinAppInfo();
        final FinAppHomeActivity activity = (FinAppHomeActivity) context;

        String imageUrl = params.optString("imageUrl");
        loadShareImage(activity, imageUrl, new FinCallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // sendShareMessage runs on whatever thread the loader reports success on; only
                    // the error path switches to the UI thread.
                    sendShareMessage(activity, appInfo, params, bitmap, callback);
                }

                @Override
                public void onError(int code, final String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastKt.showToast(activity, "");
                            callback.onFail();
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String extraData) {

                }
            });
    }

    private void sendShareMessage(final FinAppHomeActivity activity, final FinAppInfo appInfo, final JSONObject params,
                                  final Bitmap bitmap, final ICallback callback) {
        // The payload is built inside the receiver function, so a JSONException fails the callback
        // before any IPC call is made.
        engine.invokeAidlApi("shareAppMessage", new Function1<AidlApiReceiver, Object>() {
            @Override
            public Object invoke(AidlApiReceiver aidlApiReceiver) {
                try {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("appTitle", appInfo.getAppTitle());
                        result.put("appAvatar", appInfo.getAppAvatar());
                        result.put("appId", appInfo.getAppId());
                        result.put("appType", appInfo.getAppType());
                        result.put("userId", appInfo.getUserId());
                        result.put("cryptInfo", appInfo.getCryptInfo());
                        // The caller's params are nested as a JSON object, not as a string.
                        result.put("params", params);
                        JSONObject wechatLoginInfo = new JSONObject();
                        // The login-info object is always present in the payload, and it is empty
                        // when appInfo has none.
                        if (appInfo.getWechatLoginInfo() != null) {
                            wechatLoginInfo.put("phoneUrl", appInfo.getWechatLoginInfo().getPhoneUrl());
                            wechatLoginInfo.put("profileUrl", appInfo.getWechatLoginInfo().getProfileUrl());
                            wechatLoginInfo.put("wechatOriginId", appInfo.getWechatLoginInfo().getWechatOriginId());
                        }
                        result.put("wechatLoginInfo", wechatLoginInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail();
                        return null;
                    }

                    aidlApiReceiver.shareAppMessage(result.toString(), bitmap, new ShareResultCallback());
                    // Success is reported as soon as the IPC call returns without RemoteException,
                    // before the host reports the share's outcome through ShareResultCallback.
                    callback.onSuccess(null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
                return null;
            }

            // Every outcome the host reports, whether success, cancel or failure, only moves the
            // activity's task to the front; none of them reaches the caller's callback.
            class ShareResultCallback extends IpcRequestCallback.Stub {

                private void bringActivityToFront() {
                    activity.moveTaskToFront();
                }

                @Override
                public void onSuccess(String result) {
                    bringActivityToFront();
                }

                @Override
                public void onCancel() {
                    bringActivityToFront();
                }

                @Override
                public void onFailure(int code, String message) {
                    bringActivityToFront();
                }

            }

        });
    }

    private void loadShareImage(final FinAppHomeActivity activity, String imageUrl, final FinCallback<Bitmap> callback) {
        // The screenshot is taken before any loading starts, so the fallback shows the page that
        // was current when share was called, even when a loaded image ends up being used.
        final Bitmap fallback = captureCurrentPage(activity.getCurrentPage());

        if (TextUtils.isEmpty(imageUrl)) {
            if (fallback == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(fallback);
            }
            return;
        }

        // Network images load asynchronously through ImageLoader; every other branch calls back
        // before this method returns.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            ImageLoader.Companion.get(activity).load(imageUrl, new BitmapCallback() {
                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    callback.onSuccess(bitmap);
                }

                @Override
                public void onLoadFailure() {
                    if (fallback == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(fallback);
                    }
                }

            });
        } else if (imageUrl.startsWith("finfile://")) {
            // decodeFile returns null for a missing or undecodable file, which falls through to
            // the screenshot.
            Bitmap bitmap = BitmapFactory.decodeFile(engine.getAppConfig().getFinFileAbsolutePath(activity, imageUrl));
            if (bitmap == null) {
                bitmap = fallback;
            }
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
        } else {
            // A leading slash is stripped so the URL is appended to the source path; for example,
            // /img/a.png becomes the source path plus img/a.png.
            if (imageUrl.startsWith("/")) {
                imageUrl = imageUrl.substring(1);
            }

            File sourceDir = new File(String.valueOf(engine.getAppConfig().getMiniAppSourcePath(activity)));
            String filePath = engine.getAppConfig().getMiniAppSourcePath(activity) + imageUrl;
            // A path that resolves outside the source directory, such as one with ../ segments, is
            // not decoded, and the screenshot is used instead.
            Bitmap bitmap = isInsideDir(sourceDir, new File(filePath)) ? BitmapFactory.decodeFile(filePath) : null;
            if (bitmap == null) {
                bitmap = fallback;
            }
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
        }
    }

    /**
     * Compares canonical paths; the separator-terminated prefix keeps a sibling such as /src2 from
     * matching /src, and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.equals(dirPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when there is no current page, which leaves the share without a fallback image.
     */
    private Bitmap captureCurrentPage(AppPage appPage) {
        if (appPage == null) {
            return null;
        }

        return appPage.captureScreenshot(false);
    }

}
