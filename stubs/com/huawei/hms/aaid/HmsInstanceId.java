// Stand-in for Huawei HMS's HmsInstanceId, which isn't served: a fresh token from this machine
// instead of Huawei's push servers.
package com.huawei.hms.aaid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Fails, as the SDK does, when there is no network to reach the push server.
     */
    public String getToken(String appId, String scope) throws ApiException {
        // appId and scope are ignored here, unlike the HMS SDK.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new ApiException("no network");
        }
        return UUID.randomUUID().toString();
    }
}
