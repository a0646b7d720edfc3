package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Answer channel of one API call made by applet JS. An API may start an activity through it; the
 * result then comes back to the same API's onActivityResult together with this callback.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    /**
     * The no-argument forms of onFail and onCancel answer without a result object.
     */
    void onFail();

    void onFail(JSONObject result);

    void onCancel();

    void onCancel(JSONObject result);

    void startActivity(Intent intent);

    /**
     * The result arrives in the same API's onActivityResult, with this requestCode.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
