/*
 * Shows the splash layout for 2 seconds while the app starts loading ads and fetching its live
 * config, then opens the home screen and finishes.
 */
package com.renrolio.birthdaystickers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class ActivitySplash extends AppCompatActivity {
    private ActivitySplash activity;
    private Handler handler = new Handler(Looper.getMainLooper());
    Runnable openHomeTask = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(getApplicationContext(), ActivityHome.class));
            activity.finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activity = this;
        MyApp app = (MyApp) getApplication();
        app.ensureAdsLoaded();
        app.fetchLiveConfig();
        handler.postDelayed(openHomeTask, 2000);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the splash before the delay ends cancels the pending open and finishes, so the
        // home screen is not started from here.
        handler.removeCallbacks(openHomeTask);
        finish();
    }
}
