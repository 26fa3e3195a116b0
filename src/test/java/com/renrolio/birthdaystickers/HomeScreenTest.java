/*
 * Drives the splash and home screens under Robolectric and checks how they respond to user
 * actions: the splash's timed hand-off, the list layout, search, drawer links, the exit dialog and
 * adding a pack to WhatsApp. Each home test starts with openHome, which sets the shared home and
 * list fields and waits until rows exist. The test then reaches rows through row and clicks them.
 * It steps the main looper with the TestSupport helpers before asserting on started intents,
 * dialogs, written files or the pack registry.
 */
package com.renrolio.birthdaystickers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.renrolio.birthdaystickers.model.StickerPack;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;
import com.renrolio.birthdaystickers.viewholder.StickerPackViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static com.renrolio.birthdaystickers.TestSupport.idle;
import static com.renrolio.birthdaystickers.TestSupport.settle;
import static com.renrolio.birthdaystickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Set by openHome and null until it runs, so row and the assertions on list depend on openHome
     * being called first in each test.
     */
    private ActivityHome home;
    private RecyclerView list;

    /**
     * setup takes the activity through create, start and resume; the poll then waits until the
     * RecyclerView has at least one child, so no assertion reads an empty list.
     */
    private void openHome() {
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        list = home.findViewById(R.id.sticker_pack_list);
        waitFor(() -> list.getChildCount() > 0);
    }

    /**
     * Returns null for a position with no bound holder, such as one scrolled off screen, so
     * callers ask only for visible rows. The cast assumes that row is a StickerPackViewHolder.
     */
    private StickerPackViewHolder row(int position) {
        return (StickerPackViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Compares icons by the resource id Robolectric recorded when the drawable was loaded, not by
     * pixels; the drawable must come from a resource.
     */
    private static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashOpensHomeAfterTwoSeconds() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // 1900 ms is just short of the 2-second wait, so nothing has started yet. The next 100 ms
        // reaches exactly 2000 ms, when the home activity must be started and the splash must be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ActivityHome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingSplashEarlyCancelsHome() {
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        // Pausing before the 2 seconds pass must cancel the hand-off: after 3 seconds of looper
        // time nothing has started, yet the splash still finishes.
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "w140dp")
    public void narrowScreenShowsOnePreviewPerRow() {
        openHome();
        // Lets the preview strip lay out after the list first shows.
        idle();
        assertEquals(1, row(0).imageList.getChildCount());
    }

    @Test
    public void searchFiltersListByNameAndKeepsItWhenNothingMatches() {
        openHome();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.actionSearch).getActionView();
        // The uppercase query still finds "Party Balloons", so matching ignores case; submit is
        // false, so filtering must follow the text change alone.
        search.setQuery("BALLOON", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Party Balloons", row(0).title.getText().toString());
        // A query matching nothing leaves the previous filtered result, count 1, in place instead
        // of emptying the list.
        search.setQuery("no such pack", false);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void drawerItemsSendTheirIntentsAndCloseTheDrawer() {
        openHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        NavigationView navigation = home.findViewById(R.id.nav_view);
        ShadowActivity shadow = shadowOf(home);
        // Each entry pairs a drawer item id, held as a string and parsed back with
        // Integer.parseInt, with the data string its ACTION_VIEW intent must carry.
        String[][] expected = {
                {String.valueOf(R.id.more_apps), "https://play.google.com/store/apps/developer?id=ExampleStudio"},
                {String.valueOf(R.id.rate_this_app), "https://play.google.com/store/apps/details?id=com.renrolio.birthdaystickers"},
                {String.valueOf(R.id.follow_us_on_instagram), "https://www.instagram.com/example_studio"},
        };
        for (String[] item : expected) {
            // Opened without animation so each item starts from an open drawer; settle then runs
            // the closing slide frame by frame, so isDrawerOpen reports the final state.
            drawer.openDrawer(Gravity.START, false);
            navigation.getMenu().performIdentifierAction(Integer.parseInt(item[0]), 0);
            settle(drawer);
            // getNextStartedActivity removes what it returns, so each pass sees only the intent
            // sent for its own item.
            Intent sent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(item[1], sent.getDataString());
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
        drawer.openDrawer(Gravity.START, false);
        navigation.getMenu().performIdentifierAction(R.id.share_this_app, 0);
        settle(drawer);
        // Sharing starts a wrapper intent, so the ACTION_SEND intent is read from its EXTRA_INTENT
        // rather than from the started intent itself.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.renrolio.birthdaystickers", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void exitDialogCancelsRatesAndExits() {
        openHome();
        // Back shows a three-button dialog instead of leaving. Negative dismisses it and stays,
        // neutral opens the store page and stays, and positive finishes the activity.
        home.onBackPressed();
        // The latest dialog is fetched again after each back press because each press is expected
        // to show a new one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.renrolio.birthdaystickers", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void addButtonImportsBundledPackThenSendsTheRegisteredOne() {
        openHome();
        assertEquals(R.drawable.sticker_3rdparty_add, iconOf(row(0).addButton));
        // The click should copy the bundled pack into internal storage, register it and then start
        // the enable activity for result. Polling covers the intent arriving after the click
        // returns.
        row(0).addButton.performClick();
        ShadowActivity shadow = shadowOf(home);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);

        StickerPack pack = StickerPackRegistry.getStickerPackById("BirthdayCakes");
        assertEquals(3, pack.getStickers().size());
        // The pack is expected as three numbered webp stickers plus trayImage.webp under
        // files/stickers/BirthdayCakes, with sticker_book.json at the files root.
        File folder = new File(home.getFilesDir(), "stickers/BirthdayCakes");
        for (String name : new String[]{"0.webp", "1.webp", "2.webp", "trayImage.webp"}) {
            assertTrue(name, new File(folder, name).exists());
        }
        assertTrue(new File(home.getFilesDir(), "sticker_book.json").exists());
        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        // Request code 200 and the id, authority and name extras are what the enable intent must
        // carry. The authority must equal StickerContentProvider's, so the pack is read from this
        // app.
        assertEquals(200, sent.requestCode);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.intent.getAction());
        assertEquals("BirthdayCakes", sent.intent.getStringExtra("sticker_pack_id"));
        assertEquals(StickerContentProvider.AUTHORITY, sent.intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Birthday Cakes", sent.intent.getStringExtra("sticker_pack_name"));

        // A second click sends the intent again, and the registry still returns the same object,
        // so the pack is not imported a second time.
        row(0).addButton.performClick();
        idle();
        assertEquals("BirthdayCakes", shadow.getNextStartedActivityForResult().intent.getStringExtra("sticker_pack_id"));
        assertSame(pack, StickerPackRegistry.getStickerPackById("BirthdayCakes"));
    }

    @Test
    public void whitelistedPackShowsAddedIconThatDoesNothing() {
        TestSupport.installWhatsApp("com.whatsapp", true);
        openHome();
        assertEquals(R.drawable.sticker_3rdparty_added, iconOf(row(0).addButton));
        row(0).addButton.performClick();
        idle();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertNull(StickerPackRegistry.getStickerPackById("BirthdayCakes"));
    }

    @Test
    public void enableResultRefreshesTheList() {
        // Starts as not added: after the click the icon stays "add". Setting added to true and
        // delivering RESULT_OK must make the list refresh to "added".
        TestSupport.WhatsAppWhitelist whatsApp = TestSupport.installWhatsApp("com.whatsapp", false);
        openHome();
        row(0).addButton.performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        assertEquals(R.drawable.sticker_3rdparty_add, iconOf(row(0).addButton));
        whatsApp.added = true;
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> iconOf(row(0).addButton) == R.drawable.sticker_3rdparty_added);
    }
}
