/*
 * Checks the consumer package first, and the business package only if the first doesn't report the
 * pack. For each installed package it queries that app's whitelist-check provider with this app's
 * authority and the pack identifier, then reads the "result" column of the first row.
 */
package com.renrolio.birthdaystickers.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.renrolio.birthdaystickers.StickerContentProvider;

/**
 * Asks WhatsApp, consumer or business, whether it has added a pack of this app.
 */
public class WhitelistChecker {
    private static final String CONSUMER_PACKAGE = "com.whatsapp";
    private static final String BUSINESS_PACKAGE = "com.whatsapp.w4b";

    /**
     * True when an installed WhatsApp reports the pack added; false when neither is installed or
     * neither answers.
     */
    public static boolean isWhitelisted(Context context, String identifier) {
        return isWhitelistedIn(context, CONSUMER_PACKAGE, identifier) || isWhitelistedIn(context, BUSINESS_PACKAGE, identifier);
    }

    private static boolean isWhitelistedIn(Context context, String whatsAppPackage, String identifier) {
        try {
            // The query is sent only to an installed app; a missing package means false.
            context.getPackageManager().getPackageInfo(whatsAppPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Uri uri = new Uri.Builder().scheme("content")
                .authority(whatsAppPackage + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null or empty cursor gives false; if the cursor has no "result" column,
            // getColumnIndexOrThrow throws IllegalArgumentException.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
