/*
 * Tests the app's remote data against a MockWebServer that serves files from stubs/data. It covers
 * the live config fetch, fetching the ad and category lists only when the config names newer
 * versions, server categories with ad rows on the home list, and downloading a remote pack for the
 * details screen. startServer starts a fresh server before each test and publishes its address in
 * the stickers.data.url property; stopServer clears the property and shuts the server down.
 * Results are read back through AppUtils preferences, the pack registry and the views.
 */
package com.renrolio.birthdaystickers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrolio.birthdaystickers.adapter.StickerPackListAdapter;
import com.renrolio.birthdaystickers.model.PackInfo;
import com.renrolio.birthdaystickers.utils.AppUtils;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;
import com.renrolio.birthdaystickers.viewholder.StickerPackViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.renrolio.birthdaystickers.TestSupport.idle;
import static com.renrolio.birthdaystickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest {
    private MockWebServer server;
    private MyApp app;
    private AppUtils prefs;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.dataServer();
        app = (MyApp) RuntimeEnvironment.getApplication();
        prefs = new AppUtils(app);
    }

    @After
    public void stopServer() throws Exception {
        // Clearing the property keeps later tests from pointing at a server that is already shut
        // down.
        System.clearProperty("stickers.data.url");
        server.shutdown();
    }

    /**
     * Polls until CategoryData6 is non-empty, because the category list is stored after
     * fetchLiveConfig has returned.
     */
    private void fetchCategories() {
        app.fetchLiveConfig();
        waitFor(() -> !prefs.readPrefString("CategoryData6").isEmpty());
    }

    @Test
    public void liveConfigStoresSettingsAndFetchesNewerLists() throws Exception {
        fetchCategories();
        waitFor(() -> !prefs.readPrefString("AdsData6").isEmpty());
        // The stub config sets the interstitial timer to 45 and the two ad unit ids, which are
        // read from MyApp's private fields by reflection.
        assertEquals(45, prefs.readPrefInt("showInterstitalTimer"));
        assertEquals("ca-app-pub-3940256099942544/6300978111", TestSupport.field(app, "bannerId"));
        assertEquals("ca-app-pub-3940256099942544/1033173712", TestSupport.field(app, "interstitialId"));
        assertEquals(2, prefs.readPrefInt("AdsVersion6"));
        assertEquals(2, prefs.readPrefInt("CategoryVersion6"));
        assertTrue(prefs.readPrefString("CategoryData6").contains("Confetti Party"));
        // Three requests: the config, then the ad list and the category list. Each list is fetched
        // because the config names version 2 and the stored versions start at 0.
        assertEquals(3, server.getRequestCount());
        Type packList = new TypeToken<List<PackInfo>>() {}.getType();
        List<PackInfo> cached = new Gson().fromJson(prefs.readPrefString("CategoryData6"), packList);
        assertTrue(new HashSet<>(cached).containsAll(new Gson().fromJson(prefs.readPrefString("CategoryData6"), packList)));
    }

    @Test
    public void failedListFetchesLeaveTheirVersionsToFetchAgain() {
        // Wraps the stub dispatcher so only AppLiveData.json is served and both list requests get
        // HTTP 500.
        Dispatcher data = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getPath().endsWith("AppLiveData.json") ? data.dispatch(request) : new MockResponse().setResponseCode(500);
            }
        });
        app.fetchLiveConfig();
        // Waits for all three requests, then idles so the app can finish handling the failures
        // before the check.
        waitFor(() -> server.getRequestCount() == 3);
        idle();
        // Both versions stay 0, so a later fetch still sees the server versions as newer and tries
        // again.
        assertEquals(0, prefs.readPrefInt("AdsVersion6"));
        assertEquals(0, prefs.readPrefInt("CategoryVersion6"));
    }

    @Test
    public void listsAreNotFetchedWhenTheirVersionIsNotNewer() {
        // The stored ads version 2 equals the config's, and category version 3 is above the
        // config's 2, so only the config is requested and both list caches stay empty.
        prefs.storePrefInt("AdsVersion6", 2);
        prefs.storePrefInt("CategoryVersion6", 3);
        app.fetchLiveConfig();
        // The timer is written from the config, so reaching 45 shows the config has been handled.
        waitFor(() -> prefs.readPrefInt("showInterstitalTimer") == 45);
        idle();
        assertEquals(1, server.getRequestCount());
        assertEquals("", prefs.readPrefString("CategoryData6"));
        assertEquals("", prefs.readPrefString("AdsData6"));
    }

    @Test
    public void homeShowsServerCategoriesWithAdRows() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        RecyclerView list = home.findViewById(R.id.sticker_pack_list);
        fetchCategories();
        // Five items built from the stub categories with ad rows mixed in: position 2 is an image
        // ad and position 4 advertises another app.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Scrolling first gives the position a bound holder; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        list.scrollToPosition(2);
        idle();
        StickerPackViewHolder adRow = (StickerPackViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals(View.VISIBLE, adRow.adBadge.getVisibility());
        assertEquals(View.GONE, adRow.stickersLayout.getVisibility());
        // adImage is a Fresco drawee, and hasImage becomes true once the ad image has loaded from
        // the server.
        waitFor(() -> adRow.adImage.getHierarchy().hasImage());
        assertTrue(adRow.adImage.getHeight() > 0);
        // A holder created, bound and measured by hand at the list's width with unbounded height
        // shows that binding alone gives the ad image a height, without a layout pass from the
        // list.
        StickerPackViewHolder fresh = (StickerPackViewHolder) list.getAdapter().createViewHolder(list, 0);
        ((StickerPackListAdapter) list.getAdapter()).onBindViewHolder(fresh, 2);
        fresh.itemView.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(fresh.adImage.getMeasuredHeight() > 0);

        list.scrollToPosition(4);
        idle();
        StickerPackViewHolder packAdRow = (StickerPackViewHolder) list.findViewHolderForAdapterPosition(4);
        assertEquals("Birthday Frames", packAdRow.title.getText().toString());
        // On a row that advertises an app, the add button opens that app's store page with
        // ACTION_VIEW instead of adding stickers.
        packAdRow.addButton.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.birthdayframes", opened.getDataString());
    }

    /**
     * The details screen takes the pack identifier in the extra named "position"; here the
     * identifier is a pack name such as "Confetti Party".
     */
    private ActivityStickerPackDetails openDetails(String identifier) {
        Intent intent = new Intent().putExtra("position", identifier);
        return Robolectric.buildActivity(ActivityStickerPackDetails.class, intent).setup().get();
    }

    @Test
    public void remotePackIsDownloadedUnpackedAndShown() {
        fetchCategories();
        ActivityStickerPackDetails details = openDetails("Confetti Party");
        RecyclerView grid = details.findViewById(R.id.sticker_list);
        // The grid becomes visible after the pack is downloaded and unpacked; its three items
        // match the stickers the registry then holds.
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(3, StickerPackRegistry.getStickerPackById("Confetti Party").getStickers().size());
    }

    @Test
    public void offlineRemotePackShowsTheMessage() {
        fetchCategories();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the details screen must show the no-internet text and register
        // no pack.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityStickerPackDetails details = openDetails("Confetti Party");
        idle();
        assertEquals(app.getString(R.string.internetnotavailablemessage), ((TextView) details.findViewById(R.id.cTextViewLoading)).getText().toString());
        assertNull(StickerPackRegistry.getStickerPackById("Confetti Party"));
    }

    @Test
    public void failedDownloadRegistersNoPack() {
        fetchCategories();
        // Rewrites the cached list so the pack link names a file the stub server lacks, which it
        // answers with 404.
        prefs.storePrefString("CategoryData6", prefs.readPrefString("CategoryData6").replace("confettiparty.zip", "missing.zip"));
        int before = server.getRequestCount();
        openDetails("Confetti Party");
        // Waits for the download request, then runs 20 one-second looper steps so failure handling
        // can finish before the check.
        waitFor(() -> server.getRequestCount() > before);
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertNull(StickerPackRegistry.getStickerPackById("Confetti Party"));
    }
}
