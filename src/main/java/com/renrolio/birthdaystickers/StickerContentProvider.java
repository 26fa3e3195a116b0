/*
 * Answers content queries from StickerPackRegistry's in-memory list. The static UriMatcher turns
 * each URI into one of four codes. query builds MatrixCursors of pack metadata or of one pack's
 * stickers, openAssetFile returns a read-only descriptor for one image file, and getType names a
 * MIME type per code. Each query and file open reads the registry as it stands at that moment, so
 * packs added to it show up at the next call.
 */
package com.renrolio.birthdaystickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.renrolio.birthdaystickers.model.Sticker;
import com.renrolio.birthdaystickers.model.StickerPack;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

/**
 * Serves the packs of StickerPackRegistry to WhatsApp by its sticker provider contract:
 * metadata, metadata/<identifier>, stickers/<identifier> and
 * stickers_asset/<identifier>/<file name>.
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * WhitelistChecker sends this same value as its authority query parameter, and every URI the
     * matcher accepts must carry it.
     */
    public static final String AUTHORITY = "com.renrolio.birthdaystickers.stickercontentprovider";

    /**
     * Match codes for the URIs below; any other URI yields UriMatcher.NO_MATCH and reaches the
     * default branches, which throw.
     */
    private static final int METADATA_ALL = 1;
    private static final int METADATA_ONE = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each * matches exactly one path segment, so metadata/Cakes is METADATA_ONE while
        // metadata/a/b matches nothing, and an asset URI needs exactly an identifier and a file
        // name.
        MATCHER.addURI(AUTHORITY, "metadata", METADATA_ALL);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_ONE);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    /**
     * MatrixCursor pairs values with columns by position, so this order must match the order of
     * the values metadataCursor adds to each row.
     */
    private static final String[] METADATA_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case METADATA_ALL:
                return metadataCursor(StickerPackRegistry.getAllStickerPacks());
            case METADATA_ONE: {
                // The last segment is the identifier; an unknown identifier gives an empty cursor
                // rather than an error.
                StickerPack pack = StickerPackRegistry.getStickerPackById(uri.getLastPathSegment());
                return metadataCursor(pack == null ? Collections.<StickerPack>emptyList() : Collections.singletonList(pack));
            }
            case STICKERS: {
                MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
                StickerPack pack = StickerPackRegistry.getStickerPackById(uri.getLastPathSegment());
                if (pack != null) {
                    for (Sticker sticker : pack.getStickers()) {
                        // The emojis are joined with commas, so a sticker with emojis a and b gets
                        // "a,b".
                        cursor.addRow(new Object[]{sticker.getImageFileName(), TextUtils.join(",", sticker.emojis)});
                    }
                }
                return cursor;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Adds one row per pack, in list order; an empty list gives a cursor that has the columns but
     * no rows.
     */
    private Cursor metadataCursor(List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(METADATA_COLUMNS);
        for (StickerPack pack : packs) {
            // image_data_version is fixed at "1" and the no-cache flag at 0, and the animated
            // boolean becomes 1 or 0.
            cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                    pack.androidPlayStoreLink, pack.iosAppStoreLink, pack.publisherEmail, pack.publisherWebsite,
                    pack.privacyPolicyWebsite, pack.licenseAgreementWebsite, "1", 0, pack.animatedStickerPack ? 1 : 0});
        }
        return cursor;
    }

    /**
     * Opens a sticker, found by its file name, or the tray icon, read-only.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The match is checked first, so get(1) and get(2) are reached only for a URI known to
        // have three segments.
        StickerPack pack = MATCHER.match(uri) == STICKERS_ASSET ? StickerPackRegistry.getStickerPackById(segments.get(1)) : null;
        if (pack == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String fileName = segments.get(2);
        Uri fileUri = null;
        // The tray icon is checked before the stickers, so a sticker that shares the tray's file
        // name is never served.
        if (fileName.equals(pack.trayImageFile)) {
            fileUri = pack.getTrayImageUri();
        } else {
            for (Sticker sticker : pack.getStickers()) {
                if (fileName.equals(sticker.getImageFileName())) {
                    fileUri = sticker.getUri();
                }
            }
        }
        if (fileUri == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(fileUri.getPath());
        // The descriptor spans the whole file, from offset 0 to its length;
        // ParcelFileDescriptor.open throws FileNotFoundException if the file no longer exists.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    @Override
    public String getType(Uri uri) {
        // The dir types are for cursors that can hold many rows, the item type is for the
        // single-pack lookup, and asset files are reported as WebP.
        switch (MATCHER.match(uri)) {
            case METADATA_ALL:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_ONE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                return "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * The provider is read-only: inserts, deletes and updates all throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
