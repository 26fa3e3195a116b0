/*
 * Each instance wraps the private "app_prefs" preferences for string and int values. Both store
 * methods save with apply, so they return at once and the write reaches disk later. The static
 * helpers give the absolute files directory, on which ImageUtils and StickerBookWriter build their
 * paths, a connectivity check, and an unzip that reports through a BooleanCallback on the calling
 * thread.
 */
package com.renrolio.birthdaystickers.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renrolio.birthdaystickers.callback.BooleanCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's stored settings, its internal folder, the network state and unzipping.
 */
public class AppUtils {
    private static final String PREFS_NAME = "app_prefs";
    private final SharedPreferences preferences;

    public AppUtils(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void storePrefString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Reads "" when the key was never stored.
     */
    public String readPrefString(String key) {
        return preferences.getString(key, "");
    }

    public void storePrefInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Reads 0 when the key was never stored.
     */
    public int readPrefInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static String getInternalPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline instead of throwing.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Unzips folder/zipName into folder, keeping the entries' paths, then calls back true, or
     * false when the zip can't be read or a file can't be written.
     */
    public static void unpackZip(String folder, String zipName, BooleanCallback callback) {
        // One 4 KB buffer is reused for every entry.
        byte[] buffer = new byte[4096];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, zipName)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entry names are kept as relative paths, so an entry "pics/a.webp" is written to
                // folder/pics/a.webp.
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here as well, because a zip can list a file without
                // listing its folder entry first.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, which ends this copy;
                    // getNextEntry then moves on to the next entry.
                    for (int len = zip.read(buffer); len > 0; len = zip.read(buffer)) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Files written before the failure stay on disk, and the callback is told false once.
            callback.onResult(false);
            return;
        }
        // Reached only after every entry has been written.
        callback.onResult(true);
    }
}
