/*
 * Opens the system dialer prefilled with the applet's "phoneNumber" through an ACTION_DIAL intent
 * with a tel: URI, reporting success with null data; an empty or missing number fails without
 * starting anything.
 */
package com.syvonix.lib.applet.api.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public class MakePhoneCallApi extends BaseApi {

    public MakePhoneCallApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"makePhoneCall"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String phoneNumber = param.optString("phoneNumber");
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.DIAL");
            // For example, "12345" becomes the URI "tel:12345". DIAL only fills in the dialer and
            // places no call itself.
            intent.setData(Uri.parse("tel:" + phoneNumber));
            getContext().startActivity(intent);
            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
    }
}
