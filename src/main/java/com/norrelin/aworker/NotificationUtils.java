/*
 * Helpers around the system's notification state. They check whether this app may post
 * notifications and send the user to the screen where that is changed. They also report the device
 * maker with model, and the Android release string.
 */
package com.norrelin.aworker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the system's notification settings of this app, or its details page before API 26.
     */
    public static void autoNavigateToSetting(Activity activity) {
        Intent intent;
        // The newer screen expects the package as an extra, while the app-details screen is
        // addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }

    public static String getDeviceName() {
        // Joined by one space, so the result can contain spaces and needs URL-encoding before it
        // goes into a query string.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
