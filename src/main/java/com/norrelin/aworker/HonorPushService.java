/*
 * Handles tokens from the Honor push SDK. Each non-empty token goes into a shared static field.
 * Only when no "regID" is yet stored in the "data" preferences is the token saved and a welcome
 * message sent, tagged "android-honor".
 */
package com.norrelin.aworker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;

public class HonorPushService extends HonorMessageService {
    @Override
    public void onNewToken(String channelToken) {
        Log.i(MyApplication.TAG, "Honor received token: " + channelToken);
        if(!TextUtils.isEmpty(channelToken)){
            MyApplication.channelToken = channelToken; 
            Log.i(MyApplication.TAG, "Honor isNewRegid: " + isNewRegid(getApplicationContext()));
            // Once a regID is stored this stays false, so later refreshed tokens are neither saved
            // nor announced.
            if(isNewRegid(getApplicationContext())){
                saveRegid(getApplicationContext(), channelToken);
                HttpUtils.sendWelcomMessage(channelToken, "android-honor");
            }
        }
    }
    
    public boolean isNewRegid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("data", MODE_PRIVATE);
        String data = sp.getString("regID", "");
        return data.isEmpty();
    }
        
    private void saveRegid(Context context, String regid) {
        SharedPreferences sp = context.getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("regID", regid);
        // commit writes synchronously, so the regID is stored before the welcome message is sent.
        editor.commit();
    }
            

}
