package com.renrolio.birthdaystickers.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts launches in the "apprater" preferences and, once enough launches and days have passed
 * since the first one, hands that file's editor to the rate listener. Nothing happens once
 * "dontshowagain" is set.
 */
public class AppRater {
    private static final String PREFS_NAME = "apprater";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    // Static, so the listener set on one instance is still there at the next launch.
    private static OnShowRateListener onShowRateListener;

    public interface OnShowRateListener {
        void onShowRate(SharedPreferences.Editor editor);
    }

    public void setOnShowRateListener(OnShowRateListener listener) {
        onShowRateListener = listener;
    }

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }
        editor.apply();
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS
                && onShowRateListener != null) {
            onShowRateListener.onShowRate(editor);
        }
    }
}
