// Stand-in for Honor push's HonorPushClient, which isn't served: init hands a fresh token from this
// machine, instead of Honor's push servers, to the app's HonorMessageService.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public class HonorPushClient {
    static final String ACTION = "com.hihonor.push.action.MESSAGING_EVENT";
    static final String EXTRA_TOKEN = "token";
    private static final HonorPushClient instance = new HonorPushClient();

    public static HonorPushClient getInstance() {
        return instance;
    }

    /**
     * With autoInit, starts the service that the app's manifest declares for ACTION with a new
     * token.
     */
    public void init(Context context, boolean autoInit) {
        if (!autoInit) {
            return;
        }
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            intent.setClassName(context, info.serviceInfo.name);
            intent.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""));
            context.startService(intent);
        }
    }
}
