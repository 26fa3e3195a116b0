/*
 * Imports the bundled PartyBalloons pack by opening its details screen, then reads
 * StickerContentProvider through a ContentResolver as WhatsApp would: the pack list, one pack's
 * metadata, its sticker rows, and the tray and sticker files. Unknown pack ids must return empty
 * cursors.
 */
package com.renrolio.birthdaystickers;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.renrolio.birthdaystickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reads the sticker provider as WhatsApp does. */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    private static final String BASE = "content://" + StickerContentProvider.AUTHORITY + "/";

    @Test
    public void importedPackIsServedWithItsStickersAndFiles() throws Exception {
        ActivityStickerPackDetails details = Robolectric.buildActivity(ActivityStickerPackDetails.class,
                new Intent().putExtra("position", "PartyBalloons")).setup().get();
        // The sticker grid shows only after the import, so the provider has the pack to serve from
        // this point on.
        waitFor(() -> details.findViewById(R.id.sticker_list).isShown());
        ContentResolver resolver = details.getContentResolver();

        try (Cursor all = resolver.query(Uri.parse(BASE + "metadata"), null, null, null, null)) {
            // Only this pack is registered here, so the full metadata list has exactly one row.
            assertEquals(1, all.getCount());
        }
        String icon;
        try (Cursor pack = resolver.query(Uri.parse(BASE + "metadata/PartyBalloons"), null, null, null, null)) {
            assertTrue(pack.moveToFirst());
            assertEquals("Party Balloons", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("Renrolio", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals(0, pack.getInt(pack.getColumnIndexOrThrow("animated_sticker_pack")));
            // The tray file name is taken from the metadata rather than assumed, then opened
            // through stickers_asset.
            icon = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon"));
        }
        try (AssetFileDescriptor tray = resolver.openAssetFileDescriptor(Uri.parse(BASE + "stickers_asset/PartyBalloons/" + icon), "r")) {
            assertTrue(tray.getLength() > 0);
        }
        try (Cursor stickers = resolver.query(Uri.parse(BASE + "stickers/PartyBalloons"), null, null, null, null)) {
            // Three stickers, each with the same emoji list as one comma-separated string and a
            // file that opens with nonzero length.
            assertEquals(3, stickers.getCount());
            while (stickers.moveToNext()) {
                assertEquals("\ud83c\udf82,\ud83c\udf88", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
                String file = stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name"));
                try (AssetFileDescriptor sticker = resolver.openAssetFileDescriptor(Uri.parse(BASE + "stickers_asset/PartyBalloons/" + file), "r")) {
                    assertTrue(sticker.getLength() > 0);
                }
            }
        }
        try (Cursor unknown = resolver.query(Uri.parse(BASE + "metadata/NoSuchPack"), null, null, null, null)) {
            assertEquals(0, unknown.getCount());
        }
        try (Cursor unknown = resolver.query(Uri.parse(BASE + "stickers/NoSuchPack"), null, null, null, null)) {
            assertEquals(0, unknown.getCount());
        }
    }
}
