package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;

/**
 * Base of the native APIs: subclasses list their event names in apis() and answer invoke through
 * the callback; the lifecycle methods do nothing unless overridden.
 */
public abstract class BaseApi implements IApi {

    /**
     * Posts answers of calls that finish on other threads to the main thread.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The managers pass the FinAppHomeActivity here, so this context lives as long as that
     * activity.
     */
    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * register calls this right after mapping the API's names, before the next API is registered.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * Does nothing by default. An API that starts an activity for a result overrides this to
     * answer the callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
