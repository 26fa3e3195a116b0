/*
 * Robolectric tests that open the pack details screen with a pack identifier in the "position"
 * extra. Each waits until the tap-to-preview hint shows before checking anything. They cover the
 * bundled pack's grid, tray image, subtitle and enlarged preview, and the pack's return from the
 * sticker book after the registry is emptied. They also cover the add button's flow without
 * WhatsApp and the already-added state when an installed WhatsApp reports the pack.
 */
package com.renrolio.birthdaystickers;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrolio.birthdaystickers.model.Sticker;
import com.renrolio.birthdaystickers.model.StickerPack;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static com.renrolio.birthdaystickers.TestSupport.idle;
import static com.renrolio.birthdaystickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsScreenTest {
    private ActivityStickerPackDetails details;

    private void openDetails(String identifier) {
        Intent intent = new Intent().putExtra("position", identifier);
        details = Robolectric.buildActivity(ActivityStickerPackDetails.class, intent).setup().get();
        // Until the hint shows, the pack may not yet be imported or bound, so the checks below
        // could see an empty screen.
        waitFor(() -> details.findViewById(R.id.sticker_pack_details_tap_to_preview).getVisibility() == View.VISIBLE);
    }

    private int visibility(int id) {
        return details.findViewById(id).getVisibility();
    }

    @Test
    public void bundledPackIsImportedAndShownWithItsPreview() {
        openDetails("PartyBalloons");
        // The pack is read from the registry right after the screen opens, so opening it is what
        // imported the bundled pack.
        StickerPack pack = StickerPackRegistry.getStickerPackById("PartyBalloons");
        assertEquals(3, pack.getStickers().size());
        RecyclerView grid = details.findViewById(R.id.sticker_list);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getAdapter().getItemCount());
        // Fresco loads images asynchronously, so the test waits until each of the three cells has
        // one.
        waitFor(() -> {
            for (int i = 0; i < 3; i++) {
                SimpleDraweeView cell = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.sticker_preview);
                if (!cell.getHierarchy().hasImage()) {
                    return false;
                }
            }
            return true;
        });
        assertNotNull(((ImageView) details.findViewById(R.id.tray_image)).getDrawable());
        // The expected subtitle is the publisher, a bullet (U+2022) and getTotalSize in
        // Formatter's short form.
        assertEquals("Renrolio \u2022 " + Formatter.formatShortFileSize(details, pack.getTotalSize()),
                details.getSupportActionBar().getSubtitle().toString());

        View preview = details.findViewById(R.id.sticker_details_expanded_sticker);
        // Tapping the second cell shows the enlarged preview, and tapping the preview hides it as
        // INVISIBLE, not GONE.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sticker_preview).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    @Test
    public void importedPackIsBackAfterRestart() {
        openDetails("PartyBalloons");
        // Emptying the live list leaves the sticker book file as init's only source, as after a
        // restart.
        StickerPackRegistry.getAllStickerPacks().clear();
        StickerPackRegistry.init(details);
        StickerPack pack = StickerPackRegistry.getStickerPackById("PartyBalloons");
        assertEquals("Party Balloons", pack.getName());
        assertEquals(3, pack.getStickers().size());
        Sticker sticker = pack.getStickers().get(2);
        // The emojis come back in order, and the URIs, which StickerBookWriter stores as strings,
        // still point at files that exist.
        assertEquals(Arrays.asList("\ud83c\udf82", "\ud83c\udf88"), sticker.emojis);
        assertTrue(new File(sticker.getUri().getPath()).exists());
        assertTrue(new File(pack.getTrayImageUri().getPath()).exists());
        assertTrue(pack.getTotalSize() > 0);
        // Fields that only appear in metadata, such as the store link, survive the round trip as
        // well.
        assertEquals("https://play.google.com/store/apps/details?id=com.renrolio.birthdaystickers", pack.androidPlayStoreLink);
    }

    @Test
    public void noWhatsAppShowsTheAddButtonThatSendsThePack() {
        openDetails("BirthdayCakes");
        // With no WhatsApp installed, isWhitelisted is false, so the add button shows.
        assertEquals(View.VISIBLE, visibility(R.id.add_to_whatsapp_button));
        assertEquals(View.GONE, visibility(R.id.already_added_text));
        details.findViewById(R.id.add_to_whatsapp_button).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(details).getNextStartedActivityForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.intent.getAction());
        // The add request carries the pack identifier in the "sticker_pack_id" extra.
        assertEquals("BirthdayCakes", sent.intent.getStringExtra("sticker_pack_id"));

        // Returning RESULT_OK swaps the add button for the already-added text once idle has run
        // the posted work.
        shadowOf(details).receiveResult(sent.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.GONE, visibility(R.id.add_to_whatsapp_button));
        assertEquals(View.VISIBLE, visibility(R.id.already_added_text));
    }

    @Test
    public void packAddedToWhatsAppShowsAlreadyAdded() {
        // The test then checks lastQuery on the returned object for the identifier and this app's
        // authority, the two parameters that WhitelistChecker builds.
        TestSupport.WhatsAppWhitelist whatsApp = TestSupport.installWhatsApp("com.whatsapp", true);
        openDetails("BirthdayCakes");
        assertEquals(View.GONE, visibility(R.id.add_to_whatsapp_button));
        assertEquals(View.VISIBLE, visibility(R.id.already_added_text));
        assertEquals("BirthdayCakes", whatsApp.lastQuery.getQueryParameter("identifier"));
        assertEquals(StickerContentProvider.AUTHORITY, whatsApp.lastQuery.getQueryParameter("authority"));
    }
}
