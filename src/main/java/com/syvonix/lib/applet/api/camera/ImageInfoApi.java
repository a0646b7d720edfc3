package com.syvonix.lib.applet.api.camera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.utils.IOUtils;
import com.syvonix.lib.applet.utils.OkHttpUtil;
import com.syvonix.lib.applet.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ImageInfoApi extends BaseApi {

    /**
     * Absolute path of the image cache directory, fixed at construction; downloads are written
     * here, and raw local paths are accepted only when they resolve inside it.
     */
    private final String cacheDir;
    private final ApiListener engine;

    public ImageInfoApi(Context context, ApiListener apiListener) {
        super(context);
        this.cacheDir = StorageUtil.getImageCacheDir(context).getAbsolutePath();
        this.engine = apiListener;
    }

    @Override
    public String[] apis() {
        return new String[]{"getImageInfo"};
    }

    @Override
    public void invoke(String event, JSONObject params, ICallback callback) {
        // optString returns an empty string when src is absent, so a missing key and an empty
        // value both fail here with no error message.
        String src = params.optString("src");
        if (TextUtils.isEmpty(src)) {
            callback.onFail();
            return;
        }
        // Network URLs are handled asynchronously: invoke returns at once and the callback fires
        // later.
        if (URLUtil.isNetworkUrl(src)) {
            downloadImageInfo(src, callback);
        } else {
            if (src.startsWith("finfile://")) {
                String realPath;
                if (src.startsWith("finfile://usr/")) {
                    realPath = engine.getAppConfig().getUserDataFileAbsolutePath(getContext(), src);
                } else {
                    realPath = engine.getAppConfig().getFinFileAbsolutePath(getContext(), src);
                }
                // A null resolution and a missing file give the same not-found message, so the
                // caller cannot tell them apart.
                if (realPath == null) {
                    try {
                        callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (!new File(realPath).exists()) {
                    try {
                        callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the header is decoded, so no pixel memory is allocated; if the file is not
                // a decodable image, outWidth and outHeight come back as -1 and outMimeType as
                // null, and success is still reported with width -1 and an empty type.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(realPath, opts);
                try {
                    JSONObject result = new JSONObject();
                    result.put("width", opts.outWidth);
                    result.put("height", opts.outHeight);
                    // path echoes the caller's src, not the resolved absolute path.
                    result.put("path", src);
                    result.put("orientation", getOrientationName(realPath));
                    result.put("type", parseMimeType(opts.outMimeType));
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    FinAppTrace.e("ImageInfoModule", "getImageInfo assemble result exception!");
                    callback.onFail();
                }
            } else {
                // src is first tried as a mini-app resource; only if that file is missing is it
                // taken as a raw file path.
                File targetFile = new File(engine.getAppConfig().getMiniAppResourcePath(getContext(), src));
                if (!targetFile.exists()) {
                    File localFile = new File(src);
                    // The raw path is accepted only when it resolves inside cacheDir, where
                    // downloadImageInfo writes, so a path returned by an earlier network call can
                    // be passed back in while any other absolute path is rejected.
                    if (isInsideDir(new File(cacheDir), localFile)) {
                        targetFile = localFile;
                    }
                }
                if (!targetFile.exists()) {
                    try {
                        callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(targetFile.getAbsolutePath(), opts);
                try {
                    JSONObject result = new JSONObject();
                    result.put("width", opts.outWidth);
                    result.put("height", opts.outHeight);
                    result.put("path", src);
                    result.put("orientation", getOrientationName(targetFile.getAbsolutePath()));
                    result.put("type", parseMimeType(opts.outMimeType));
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    FinAppTrace.e("ImageInfoModule", "getImageInfo assemble result exception!");
                    callback.onFail();
                }
            }
        }
    }

    /**
     * Compares canonical paths so symlinks and .. segments are resolved first; with dir /data/img,
     * /data/img/../x becomes /data/x and fails, while /data/img/a.jpg passes. The trailing
     * separator keeps a sibling like /data/imgx from matching, and an IOException counts as
     * outside.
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
     * Keeps the part after the first slash, so image/jpeg gives jpeg; null, empty or slash-free
     * input gives an empty string.
     */
    private String parseMimeType(String mimeType) {
        String type = "";
        if (mimeType != null && !mimeType.isEmpty()) {
            int subTypeIdx = mimeType.indexOf("/");
            if (subTypeIdx != -1) {
                type = mimeType.substring(subTypeIdx + 1);
            }
        }
        return type;
    }

    private void downloadImageInfo(String src, ICallback callback) {
        Request request = new Request.Builder().url(src).build();

        OkHttpUtil.enqueue(request, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Failure is reported through HANDLER rather than on the thread running this
                // OkHttp callback, the same as the success path.
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String path = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // Each download gets a new cache file named by the current time in
                    // milliseconds.
                    String filePath = new File(cacheDir, String.valueOf(System.currentTimeMillis())).getAbsolutePath();
                    is = response.body().byteStream();
                    // The body stream is taken before the status check so the finally block closes
                    // it; a non-2xx code is thrown as IOException and ends in failure like a
                    // network error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    fos = new FileOutputStream(filePath);
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) >= 0) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // path is set only after the whole body is written and flushed, so a partial
                    // download leaves it null.
                    path = filePath;
                } catch (IOException e) {
                    // path stays null, so the callback below reports failure; so does an error status
                } finally {
                    IOUtils.closeQuietly(is, fos);
                }

                final String targetPath = path;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(targetPath)) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(targetPath, opts);
                            JSONObject result = new JSONObject();
                            try {
                                result.put("width", opts.outWidth);
                                result.put("height", opts.outHeight);
                                // Unlike the local branches, path here is the cached file's
                                // absolute path, not the original URL.
                                result.put("path", targetPath);
                                result.put("orientation", getOrientationName(targetPath));
                                result.put("type", parseMimeType(opts.outMimeType));
                                callback.onSuccess(result);
                                return;
                            } catch (JSONException e) {
                                FinAppTrace.e("ImageInfoModule", "getImageInfo assemble result exception!");
                            }
                        }
                        // Reached when the download failed or the result could not be built;
                        // success returns before this.
                        callback.onFail();
                    }
                });
            }
        });
    }

    /**
     * Maps the EXIF orientation tag to a direction name; an unreadable file keeps
     * ORIENTATION_UNDEFINED, and that value, ORIENTATION_NORMAL and any unlisted value all give an
     * empty string.
     */
    private String getOrientationName(String path) {
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        } catch (IOException e) {
            e.printStackTrace();
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "right";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "down";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "left";
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return "down-mirrored";
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return "up-mirrored";
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return "left-mirrored";
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return "right-mirrored";
            default:
                return "";
        }
    }

}
