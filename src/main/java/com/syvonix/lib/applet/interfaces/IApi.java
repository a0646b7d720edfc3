package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A native API that applet JS calls by name: it lists the event names it serves and receives the
 * activity's lifecycle.
 */
public interface IApi {

    /**
     * The names listed here are the values invoke later receives as event.
     */
    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    void onNewIntent(Intent intent);

    /**
     * Receives the result of an activity started through the callback, together with that
     * callback.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);
}
