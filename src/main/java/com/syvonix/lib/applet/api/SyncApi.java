package com.syvonix.lib.applet.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * An API that also answers synchronous calls: invoke(event, param) returns the result string, or
 * null for an event it does not serve synchronously.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    /**
     * Runs on the caller's thread and returns at once. AppletApiHandler.invokeSync answers null as
     * "<event>:fail".
     */
    public abstract String invoke(String event, JSONObject param);

    public JSONObject getSuccessRes(String event) {
        return ApiResultsKt.apiOk(event);
    }

    /**
     * A null or empty message gives "<event>:fail".
     */
    public String getFailureRes(String event, String message) {
        return ApiResultsKt.apiFailString(event, message);
    }
}
