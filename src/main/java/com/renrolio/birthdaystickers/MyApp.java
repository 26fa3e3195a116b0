/*
 * Application class that starts image loading, the sticker registry, the ad SDK and an in-app
 * review request, then restores per-screen ad settings from preferences or from a bundled asset.
 * fetchLiveConfig downloads a remote config that sets the ad unit ids and the interstitial
 * interval and loads both ads. It refetches the ad screen list and the sticker category list when
 * their versions are newer, caching each as JSON in preferences. Screens call showBanner and
 * showInterstitialForScreen with their name, and ads are shown only when that screen's entry has
 * the "admob" type. Interstitials are also gated by interstitialReady, which readyRunnable sets a
 * configured number of seconds after an ad closes.
 */
package com.renrolio.birthdaystickers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.renrolio.birthdaystickers.model.AdConfig;
import com.renrolio.birthdaystickers.model.PackInfo;
import com.renrolio.birthdaystickers.model.ScreenAdConfig;
import com.renrolio.birthdaystickers.utils.AdsApi;
import com.renrolio.birthdaystickers.utils.AppUtils;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyApp extends MultiDexApplication {
    /**
     * Type value in a ScreenAdConfig meaning the screen shows no banner or interstitial.
     */
    private final String noAds = "no_ads";
    /**
     * Only type value for which showBanner and showInterstitialForScreen actually display an ad.
     */
    private final String admobType = "admob";
    private final Gson gson = new Gson();
    /**
     * Main-thread handler: Retrofit posts its callbacks through it, and it schedules
     * readyRunnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Public flags updated by the ad listeners; showBanner attaches the banner only while
     * bannerLoaded is true.
     */
    public boolean interstitialLoaded = false;
    public boolean bannerLoaded = false;
    /**
     * Set in onCreate and replaced by whatever context attachBannerView receives; used for asset
     * reads and banner height.
     */
    private Context appContext;
    private Activity activity = null;
    private ViewGroup adContainer = null;
    private String screenName = null;
    /**
     * Per-screen ad settings, filled in onCreate and replaced in memory when fetchAds succeeds.
     */
    private ArrayList<ScreenAdConfig> adsList = null;
    private String bannerId = null;
    private String interstitialId = null;
    /**
     * Seconds from an interstitial closing until the next may show; it stays 0 until live config
     * arrives, so a readyRunnable posted before then fires at once.
     */
    private int interstitialInterval = 0;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    private int bannerRefresh = 10;
    /**
     * Starts false, so no interstitial shows until readyRunnable runs (posted by ensureAdsLoaded
     * or onAdClosed) or destroyAds sets it; each show clears it again.
     */
    private boolean interstitialReady = false;
    /**
     * Static so the review info fetched at startup is reused; requestAppReview does nothing while
     * it is null.
     */
    private static ReviewInfo reviewInfo;
    private static ReviewManager reviewManager;
    private CategoryListener categoryListener;
    private BannerListener bannerListener;
    private InterstitialListener interstitialListener;
    /**
     * Posted after interstitialInterval seconds to allow the next interstitial; destroyAds removes
     * any pending post.
     */
    private final Runnable readyRunnable = new Runnable() {
        @Override
        public void run() {
            interstitialReady = true;
        }
    };
    /**
     * Created in onCreate; the fetch callbacks read and write it, so fetchLiveConfig must run
     * after onCreate.
     */
    private AppUtils prefs;

    /**
     * Downloads the sticker category list and caches it as JSON with its version. The version is
     * saved only when a body arrives, so a failed or empty response leaves the old version and the
     * next fetchLiveConfig retries. The listener gets only freshly downloaded lists.
     */
    private void fetchCategories(AdsApi adsApi, int version) {
        adsApi.getCategory().enqueue(new Callback<List<PackInfo>>() {
            @Override
            public void onResponse(Call<List<PackInfo>> call, Response<List<PackInfo>> response) {
                List<PackInfo> categoryList = response.body();
                if (categoryList != null) {
                    // The TypeToken keeps the element type so Gson writes PackInfo fields rather
                    // than a raw list.
                    Type packType = new TypeToken<List<PackInfo>>() {}.getType();
                    String packListString = gson.toJson(categoryList, packType);
                    prefs.storePrefString("CategoryData6", packListString);
                    prefs.storePrefInt("CategoryVersion6", version);
                    if (categoryListener != null) {
                        categoryListener.onCategoriesLoaded(categoryList);
                    }
                }
            }
            // Failure only logs; stored data and version stay as they were.
            @Override
            public void onFailure(Call<List<PackInfo>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Like fetchCategories, but also swaps the in-memory adsList, so the new screen settings apply
     * to the very next showBanner or showInterstitialForScreen call.
     */
    private void fetchAds(AdsApi adsApi, int version) {
        adsApi.getAdsData().enqueue(new Callback<List<ScreenAdConfig>>() {
            @Override
            public void onResponse(Call<List<ScreenAdConfig>> call, Response<List<ScreenAdConfig>> response) {
                List<ScreenAdConfig> adList = response.body();
                if (adList != null) {
                    Type adsType = new TypeToken<List<ScreenAdConfig>>() {}.getType();
                    String adsListString = gson.toJson(adList, adsType);
                    prefs.storePrefString("AdsData6", adsListString);
                    prefs.storePrefInt("AdsVersion6", version);
                    // Gson's converter builds List values as ArrayList, which is why this cast
                    // holds.
                    adsList = (ArrayList<ScreenAdConfig>) adList;
                }
            }
            @Override
            public void onFailure(Call<List<ScreenAdConfig>> call, Throwable t) {
                t.printStackTrace();
            }
        });

    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; returns
     * null if opening or reading throws IOException.
     */
    public String readAsset(String assetFileName) {
        String input = null;
        try {
            InputStream is = appContext.getAssets().open(assetFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                input = new String(buffer, StandardCharsets.UTF_8);
            } else {
                input = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Builds a Retrofit client whose base URL can be overridden with the system property
     * "stickers.data.url", then requests the live ad config. The same client is passed to the
     * follow-up fetches.
     */
    public void fetchLiveConfig() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("stickers.data.url", "https://stickers-data.example/data/BSP/ALD/6/"))
                .addConverterFactory(GsonConverterFactory.create())
                // Responses are handled on the main thread, where the ad SDK must be called.
                .callbackExecutor(handler::post)
                .build();
        AdsApi adsApi = retrofit.create(AdsApi.class);
        adsApi.getAppLiveData().enqueue(new Callback<AdConfig>() {
            @Override
            public void onResponse(Call<AdConfig> call, Response<AdConfig> response) {
                AdConfig adConfig = response.body();
                if (adConfig != null) {
                    // The interval is also saved under "showInterstitalTimer" so it outlives this
                    // process.
                    interstitialInterval = adConfig.getRefreshInterstitial();
                    prefs.storePrefInt("showInterstitalTimer", interstitialInterval);
                    bannerRefresh = adConfig.getRefreshBanner();
                    bannerId = adConfig.getADMOB_ID_BANNER();
                    if (bannerId != null) {
                        // Passing reload true destroys any banner already loaded, so a new unit id
                        // takes effect.
                        loadBannerAd(MyApp.this, true);
                    }
                    interstitialId = adConfig.getADMOB_ID_INTERSTITIAL();
                    if (interstitialId != null) {
                        // This replaces any current interstitial but does not post readyRunnable,
                        // so readiness still depends on an earlier post or a later close.
                        loadInterstitialAd();
                    }
                    // The ad screen list is refetched only when the server's version is higher
                    // than the stored one, which is stored once that list has arrived. getAds()
                    // and getImages() must each hold at least one entry, since index 0 is read
                    // directly.
                    if (adConfig.getAds().get(0).getVersion() > prefs.readPrefInt("AdsVersion6")) {
                        fetchAds(adsApi, adConfig.getAds().get(0).getVersion());
                    }
                    if (adConfig.getImages().get(0).getVersion() > prefs.readPrefInt("CategoryVersion6")) {
                        fetchCategories(adsApi, adConfig.getImages().get(0).getVersion());
                    }
                }
            }

            @Override
            public void onFailure(Call<AdConfig> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Runs on the activity's UI thread and shows only when an interstitial exists, has loaded and
     * interstitialReady is set. Otherwise, if one exists and is ready but not loaded, a new load
     * starts. A positive delay shows a progress dialog first; for example, delaySeconds 3 keeps
     * the dialog up for 3000 ms before showing.
     */
    public void showInterstitialAd(Activity activity, int delaySeconds) {

        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (interstitialAd == null || !interstitialAd.isLoaded() || !interstitialReady) {
                        if (interstitialAd != null && !interstitialAd.isLoaded() && interstitialReady) {
                            loadInterstitialAd();
                        }
                    } else {
                        if (delaySeconds == 0) {
                            interstitialAd.show();
                            // Clearing the flag blocks further shows until readyRunnable runs
                            // again after this ad closes.
                            interstitialReady = false;
                        } else {
                            final ProgressDialog mProgressDialog = new ProgressDialog(activity);
                            mProgressDialog.setMessage(getString(R.string.showing_ad));
                            mProgressDialog.show();
                            // The dismiss and show happen together after the delay, so the dialog
                            // covers the wait.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    mProgressDialog.dismiss();
                                    interstitialAd.show();
                                    interstitialReady = false;
                                }
                            }, delaySeconds * 1000);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every entry in adsList, and for each one matching screenName with type "admob"
     * attaches the shared banner if it has loaded. A null or empty list, a "no_ads" entry, or a
     * banner still loading leaves the container unchanged. Because there is one AdView, showing it
     * here moves it out of the previous screen's container.
     */
    public void showBanner(Activity activity, ViewGroup viewGroup, String screenName) {
        this.activity = activity;
        this.adContainer = viewGroup;
        this.screenName = screenName;
        if (adsList != null) {
            for (int i = 0; i < adsList.size(); i++) {
                if (adsList.get(i).getScreenName().equals(screenName)) {
                    if (!adsList.get(i).getBannerType().equals(noAds)) {
                        if (adsList.get(i).getBannerType().equals(admobType)) {
                            if (bannerAd != null && bannerLoaded) {
                                attachBannerView(activity, viewGroup, bannerAd);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Same lookup as showBanner, but uses the entry's loading value as the delay in seconds passed
     * to showInterstitialAd, so 0 shows at once.
     */
    public void showInterstitialForScreen(Activity activity, String screenName) {
        this.activity = activity;
        this.screenName = screenName;
        if (adsList != null) {
            for (int i = 0; i < adsList.size(); i++) {
                if (adsList.get(i).getScreenName().equals(screenName)) {
                    if (!adsList.get(i).getInterstitialType().equals(noAds)) {
                        if (adsList.get(i).getInterstitialType().equals(admobType)) {
                            showInterstitialAd(activity, adsList.get(i).getLoading());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only on Lollipop and above; the review info arrives asynchronously and is stored in the
     * static field only if the request succeeds.
     */
    public void requestReviewInfo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            reviewManager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        reviewInfo = task.getResult();
                    }
                }
            });
        }
    }

    /**
     * The context must be an Activity, since it is cast for launching the flow. On success
     * "dontshowagain" is set true; on failure or cancel "launch_count" is reset to 0 through the
     * given editor. If no review info was fetched, the editor is left untouched.
     */
    public void requestAppReview(Context context, SharedPreferences.Editor editor) {
        if (reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow((Activity) context, reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        editor.putBoolean("dontshowagain", true);
                        editor.apply();
                    } else {
                        context.getSharedPreferences("apprater", 0);
                        editor.putLong("launch_count", 0);
                        editor.apply();
                    }
                }
            });
            flow.addOnCanceledListener(new OnCanceledListener() {
                public void onCanceled() {
                    context.getSharedPreferences("apprater", 0);
                    editor.putLong("launch_count", 0);
                    editor.apply();
                }
            });
        }

    }

    /**
     * viewGroup must be a LinearLayout or the cast throws. The banner is centred at the bottom,
     * and its old parent is emptied first because Android refuses to add a view that still has a
     * parent; that call also clears any other views in the old parent.
     */
    public void attachBannerView(Context context, ViewGroup viewGroup, View adView) {
        appContext = context;
        LinearLayout adContainer = (LinearLayout) viewGroup;
        adContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        if (adView != null) {
            // If the adView already has a parent, then remove it from the parent
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeAllViews();
            // remove all views from the place holder
            adContainer.removeAllViews();
            adContainer.setPadding(0, 10, 0, 10);
            adView.setBackgroundResource(R.drawable.wr_ad_bg);
            // Width fills the container and height is the standard banner height converted to
            // pixels for this context.
            adContainer.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdSize.BANNER.getHeightInPixels(appContext)));
            adContainer.invalidate();
        }
    }

    /**
     * With reload false, an existing banner is kept and nothing is requested; a new AdView is made
     * only when none exists. The unit id falls back to the string resource when no remote id has
     * arrived, and any exception is logged instead of propagated.
     */
    public void loadBannerAd(Context context, boolean reload) {
        try {

            if (reload) {
                if (bannerAd != null)
                    bannerAd.destroy();
                bannerAd = null;
                bannerLoaded = false;
            }
            if (bannerAd == null && !bannerLoaded) {
                bannerAd = new AdView(context);
                bannerAd.setAdSize(AdSize.BANNER);
                if (bannerId != null) {
                    bannerAd.setAdUnitId(bannerId);
                } else {
                    bannerAd.setAdUnitId(getString(R.string.ADMOB_ID_BANNER));
                }
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The listener receives the same flag value that was just stored.
                        bannerLoaded = true;
                        if (bannerListener != null) {
                            bannerListener.onBannerStateChanged(bannerLoaded);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        bannerLoaded = false;
                        if (bannerListener != null) {
                            bannerListener.onBannerStateChanged(bannerLoaded);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void setCategoryListener(CategoryListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    /**
     * Releases both ads and resets their flags. interstitialReady becomes true and the pending
     * readiness post is removed, so a recreated interstitial is not held back by the old timer.
     */
    public void destroyAds() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
            bannerLoaded = false;
        }
        if (interstitialAd != null) {
            interstitialAd = null;
            interstitialLoaded = false;
            handler.removeCallbacks(readyRunnable);
            interstitialReady = true;
        }
    }

    /**
     * Each call creates a fresh InterstitialAd, dropping the previous one. After an ad closes, the
     * listener loads the next one and schedules readiness.
     */
    public void loadInterstitialAd() {
        try {
            interstitialAd = new InterstitialAd(MyApp.this);
            if (interstitialId != null) {
                interstitialAd.setAdUnitId(interstitialId);
            } else {
                interstitialAd.setAdUnitId(getString(R.string.ADMOB_ID_INTERSTITIAL));
            }
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialLoaded = true;
                    if (interstitialListener != null) {
                        interstitialListener.onInterstitialStateChanged(interstitialLoaded);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    interstitialLoaded = false;
                    if (interstitialListener != null) {
                        interstitialListener.onInterstitialStateChanged(interstitialLoaded);
                    }
                }

                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                    // For example, an interval of 45 allows the next interstitial 45000 ms after
                    // this one closes.
                    handler.postDelayed(readyRunnable, interstitialInterval * 1000);
                }
            });
            requestInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs interstitialAd to be non-null; loadInterstitialAd sets it just before calling this.
     */
    public void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Recreates whichever ad is missing, for example after destroyAds; a recreated interstitial
     * also gets a new readiness post after interstitialInterval seconds.
     */
    public void ensureAdsLoaded() {
        if (interstitialAd == null) {
            loadInterstitialAd();
            handler.postDelayed(readyRunnable, interstitialInterval * 1000);
        }
        if (bannerAd == null) {
            loadBannerAd(MyApp.this, true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Java heap memory chunks: the default native ones need libimagepipeline, which only
        // Android devices have, so images would not load on other hosts.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // Runs before the ad SDK setup; the ad list below needs only preferences and assets.
        StickerPackRegistry.init(this);
        MobileAds.initialize(this);
        requestReviewInfo(this);
        // Requests from the listed device id are served as test ads by the ad SDK.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        // appContext and prefs must exist before the ad list is read below and before any fetch
        // callback runs.
        appContext = getApplicationContext();
        prefs = new AppUtils(appContext);
        try {
            // Prefers the JSON cached by fetchAds and falls back to the bundled AdsData.json when
            // nothing is stored. Any exception, such as malformed cached JSON, also falls back to
            // the asset.
            if (adsList == null) {
                adsList = new ArrayList<>();
                Type listType = new TypeToken<ArrayList<ScreenAdConfig>>() {}.getType();
                String adsListString = prefs.readPrefString("AdsData6");
                if (!adsListString.equals("")) {
                    adsList = gson.fromJson(adsListString, listType);
                } else {
                    adsList = gson.fromJson(readAsset("AdsData.json"), listType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Type listType = new TypeToken<ArrayList<ScreenAdConfig>>() {}.getType();
            adsList = gson.fromJson(readAsset("AdsData.json"), listType);
        }
    }

    /**
     * Notified with the new loaded flag each time a banner load succeeds or fails.
     */
    public interface BannerListener {
        void onBannerStateChanged(boolean isLoaded);
    }

    /**
     * Notified with the new loaded flag each time an interstitial load succeeds or fails.
     */
    public interface InterstitialListener {
        void onInterstitialStateChanged(boolean isLoaded);
    }

    /**
     * Receives categories only after a successful download, not the list cached in preferences.
     */
    public interface CategoryListener {
        void onCategoriesLoaded(List<PackInfo> categories);
    }
}
