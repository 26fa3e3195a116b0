/*
 * Robolectric tests of MyApp's ad handling and of AppRater, run against the application object;
 * the ads' fields are read through TestSupport.field. They check that a loaded banner goes into
 * the home screen's ad layout but not into another screen's, and that the drawer and the options
 * menu hide the banner. They also check that only some screens replace the interstitial and that
 * destroyAds drops both ads, then trace the rate prompt's launch and day thresholds.
 */
package com.renrolio.birthdaystickers;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.renrolio.birthdaystickers.utils.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.renrolio.birthdaystickers.TestSupport.field;
import static com.renrolio.birthdaystickers.TestSupport.idle;
import static com.renrolio.birthdaystickers.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Test
    public void loadedBannerIsShownOnlyForAdmobScreens() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        LinearLayout adLayout = home.findViewById(R.id.adLayout);
        AdView banner = (AdView) field(app, "bannerAd");
        assertEquals(0, adLayout.getChildCount());
        // Calling the listener directly stands for a finished load; before it the layout is empty,
        // and after it the banner is its first child.
        banner.getAdListener().onAdLoaded();
        assertSame(banner, adLayout.getChildAt(0));

        LinearLayout noAdsLayout = new LinearLayout(home);
        // For "addpack" the banner is not added, so this empty layout stays empty.
        app.showBanner(home, noAdsLayout, "addpack");
        assertEquals(0, noAdsLayout.getChildCount());
    }

    @Test
    public void drawerAndOptionsMenuHideTheBanner() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        View adLayout = home.findViewById(R.id.adLayout);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // settle lets the drawer finish sliding, so its open and close callbacks run before
        // visibility is checked.
        settle(drawer);
        assertEquals(View.GONE, adLayout.getVisibility());
        drawer.closeDrawer(Gravity.START);
        settle(drawer);
        assertEquals(View.VISIBLE, adLayout.getVisibility());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Opening and closing the action bar menu hides and restores the ad layout, just as the
        // drawer does.
        home.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, toolbar.getMenu());
        assertEquals(View.GONE, adLayout.getVisibility());
        home.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, toolbar.getMenu());
        assertEquals(View.VISIBLE, adLayout.getVisibility());
    }

    @Test
    public void interstitialIsRequestedOnlyForAdmobScreens() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        app.ensureAdsLoaded();
        // idle runs the work posted to the main looper, so the first interstitial exists before it
        // is captured.
        idle();
        Object first = field(app, "interstitialAd");
        app.showInterstitialForScreen(home, "home");
        idle();
        // Showing for "home" keeps the same interstitial object, while showing for "stickers"
        // replaces it with a new one.
        assertSame(first, field(app, "interstitialAd"));
        app.showInterstitialForScreen(home, "stickers");
        idle();
        assertNotSame(first, field(app, "interstitialAd"));
    }

    @Test
    public void destroyAdsDropsBothAndEnsureLoadsThemAgain() throws Exception {
        app.ensureAdsLoaded();
        app.destroyAds();
        assertNull(field(app, "bannerAd"));
        assertNull(field(app, "interstitialAd"));
        // After destroyAds has cleared both fields, ensureAdsLoaded creates them again.
        app.ensureAdsLoaded();
        assertNotNull(field(app, "bannerAd"));
        assertNotNull(field(app, "interstitialAd"));
    }

    @Test
    public void rateListenerIsHandedTheEditorOnlyAfterEnoughLaunchesAndDays() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        List<SharedPreferences.Editor> handed = new ArrayList<>();
        // The listener field is static, so a listener set on a throwaway instance still reaches
        // the static app_launched.
        new AppRater().setOnShowRateListener(handed::add);
        long fourDaysAgo = System.currentTimeMillis() - Duration.ofDays(4).toMillis();
        rater.edit().putLong("date_firstlaunch", fourDaysAgo).apply();
        // The first launch was four days ago, so only the count is missing: launches 1 to 4 stay
        // below 5.
        for (int launch = 1; launch <= 4; launch++) {
            AppRater.app_launched(app);
        }
        assertEquals(0, handed.size());

        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis()).apply();
        // Launch 5 reaches the count, but a first launch of now fails the three-day rule.
        AppRater.app_launched(app);
        assertEquals(0, handed.size());

        rater.edit().putLong("date_firstlaunch", fourDaysAgo).apply();
        // Launch 6 passes both thresholds, so the listener gets the editor once.
        AppRater.app_launched(app);
        assertEquals(1, handed.size());

        rater.edit().putBoolean("dontshowagain", true).apply();
        AppRater.app_launched(app);
        assertEquals(1, handed.size());
        // dontshowagain returns before counting, so the count stays at 6.
        assertEquals(6, rater.getLong("launch_count", 0));
    }
}
