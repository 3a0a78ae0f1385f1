// Stand-in for the Umeng push SDK's PushAgent, which can't run here: registration hands out a
// fresh token from this machine instead of the vendor's push servers.
package com.umeng.message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {
    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    /**
     * Empty here; the Umeng SDK records the app start.
     */
    public void onAppStart() {
    }

    /**
     * Answers on the main thread, later, as the SDK does: a new token, or a failure when there
     * is no network to reach the push server.
     */
    public void register(final IUmengRegisterCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm.getActiveNetworkInfo();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (network == null || !network.isConnected()) {
                    callback.onFailure("-1", "no network");
                } else {
                    callback.onSuccess(UUID.randomUUID().toString().replace("-", ""));
                }
            }
        });
    }
}
