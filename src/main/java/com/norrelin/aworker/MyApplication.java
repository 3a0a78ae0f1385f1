package com.norrelin.aworker;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.hihonor.push.sdk.HonorPushClient;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class MyApplication extends Application {
    public static final String TAG = "aworker";
    /**
     * The backend's domain: the web app is at mworker.Domain, the API at api.Domain.
     */
    public static String Domain = "example.com";
    /**
     * Set by initSDKs to huawei, honor or umeng.
     */
    public static String pushChannel;
    /**
     * Empty until a push token arrives; the Umeng callback below sets it.
     */
    public static String channelToken = "";
    /**
     * Stays 0 unless registration fails; Umeng's failure sets -1 and the reason below.
     */
    public static int deviceTokenRegisterResult = 0;
    public static String deviceTokenRegisterFailReason = "";

    /**
     * Picks the push channel from the device maker and starts its SDK. The huawei token is
     * fetched by MainActivity itself.
     */
    public void initSDKs() {
        String manufacturer = Build.MANUFACTURER;
        // Case-insensitive, as makers report names such as HUAWEI or Honor.
        if ("huawei".equalsIgnoreCase(manufacturer)) {
            pushChannel = "huawei";
        } else if ("honor".equalsIgnoreCase(manufacturer)) {
            pushChannel = "honor";
            // The token isn't returned here; it reaches the app later through its push service.
            HonorPushClient.getInstance().init(this, true);
        } else {
            pushChannel = "umeng";
            PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    Log.i(TAG, "umeng token: " + deviceToken);
                    channelToken = deviceToken;
                }

                @Override
                public void onFailure(String code, String message) {
                    deviceTokenRegisterResult = -1;
                    deviceTokenRegisterFailReason = "Umeng register error " + code + " " + message;
                }
            });
        }
    }
}
