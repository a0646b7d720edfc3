/*
 * Answers "getNetworkType" with a JSON object {"networkType": value}, where the value is
 * NetworkUtils' type string lowercased, or "none" when that string is null.
 */
package com.syvonix.lib.applet.api.system;

import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.common.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTypeApi extends BaseApi {

    public NetworkTypeApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"getNetworkType"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // Any other event name is ignored, and the callback is never invoked for it.
        if ("getNetworkType".equals(event)) {
            String networkType = NetworkUtils.getNetworkType(getContext());
            if (networkType == null) {
                networkType = "none";
            } else {
                // Lowercasing means an upper-case type from NetworkUtils, such as "WIFI", is
                // reported as "wifi".
                networkType = networkType.toLowerCase();
            }
            try {
                JSONObject result = new JSONObject();
                result.put("networkType", networkType);
                callback.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException while building the result is printed and reported through
                // onFail.
                callback.onFail();
            }
        }
    }
}
