/*
 * Both conversions decode the source path with BitmapFactory, scale it to a square of the given
 * side and compress it as quality-100 WebP; saveFile copies the bytes unchanged. Each method
 * returns a file URI for the written file, or null when decoding or writing fails. Each overwrites
 * any earlier file of the same name in that pack's folder.
 */
package com.renrolio.birthdaystickers.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a pack's images in its own folder, stickers/<identifier> in internal storage, in the
 * sizes WhatsApp takes: the tray icon 96×96 and each sticker 512×512, as WebP.
 */
public class ImageUtils {
    private static final int TRAY_SIZE = 96;
    private static final int STICKER_SIZE = 512;

    public static Uri convertIconTrayToWebP(Uri uri, String identifier, String name, Context context) {
        return convertToWebP(uri, identifier, name, context, TRAY_SIZE);
    }

    public static Uri convertImageToWebP(Uri uri, String identifier, String name, Context context) {
        return convertToWebP(uri, identifier, name, context, STICKER_SIZE);
    }

    /**
     * Copies the file unconverted, as animated stickers must keep their frames.
     */
    public static Uri saveFile(Uri uri, String identifier, String name, Context context) {
        // The name always gets ".webp", even though the bytes are copied as they are.
        File file = packFile(context, identifier, name);
        byte[] buffer = new byte[4096];
        try (InputStream in = new FileInputStream(uri.getPath()); OutputStream out = new FileOutputStream(file)) {
            for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }

    private static Uri convertToWebP(Uri uri, String identifier, String name, Context context, int size) {
        // The URI's path is read as a local file; null means the path isn't an image BitmapFactory
        // can decode.
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        if (bitmap == null) {
            return null;
        }
        File file = packFile(context, identifier, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Scaling ignores aspect ratio, so a 1024×512 image becomes a stretched 512×512.
            Bitmap.createScaledBitmap(bitmap, size, size, true).compress(Bitmap.CompressFormat.WEBP, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }

    private static File packFile(Context context, String identifier, String name) {
        // For identifier "Cakes" and name "1" this gives <files dir>/stickers/Cakes/1.webp.
        File folder = new File(AppUtils.getInternalPath(context), "stickers" + File.separator + identifier);
        // mkdirs returns false when the folder already exists, which changes nothing here.
        folder.mkdirs();
        return new File(folder, name + ".webp");
    }
}
