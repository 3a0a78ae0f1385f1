package com.norrelin.aworker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android starts it from the manifest, and runs it for
 * ten seconds of its time (see the README); not part of the test run. Settings: aworker.maker
 * (the device maker), aworker.agree (tap the terms page's accept link), aworker.api (HttpUtils.APIUrl).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Read when each welcome message is sent, so setting it here is enough.
        HttpUtils.APIUrl = System.getProperty("aworker.api", HttpUtils.APIUrl);
        // Set before the activity is built, so the push channel follows this maker.
        ShadowBuild.setManufacturer(System.getProperty("aworker.maker", Build.MANUFACTURER));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (Boolean.getBoolean("aworker.agree")) {
            WebView web = activity.yunqueWebview;
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mworker." + MyApplication.Domain + "/yunque_accept_tos");
        }
        // 20 rounds of 500 ms of looper time make the ten seconds.
        for (int i = 0; i < 20; i++) {
            // Robolectric doesn't run started services; at most one is run per round.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Class<?> type = Class.forName(service.getComponent().getClassName());
                Robolectric.buildService((Class<? extends Service>) type, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Real time for background threads, such as the welcome request.
            Thread.sleep(50);
        }
    }
}
