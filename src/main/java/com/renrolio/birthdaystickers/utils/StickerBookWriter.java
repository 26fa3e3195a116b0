package com.renrolio.birthdaystickers.utils;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.renrolio.birthdaystickers.model.StickerPack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Keeps the imported packs in the app's sticker book, a JSON file that StickerPackRegistry.init
 * reads back after a restart.
 */
public class StickerBookWriter {
    static final String FILE_NAME = "sticker_book.json";

    /**
     * android.net.Uri has no fields Gson could write, so a uri goes as its string form.
     */
    static final Gson GSON = new GsonBuilder().registerTypeHierarchyAdapter(Uri.class, new TypeAdapter<Uri>() {
        @Override
        public void write(JsonWriter out, Uri uri) throws IOException {
            out.value(uri.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            return Uri.parse(in.nextString());
        }
    }.nullSafe()).create();

    static File bookFile(Context context) {
        return new File(AppUtils.getInternalPath(context), FILE_NAME);
    }

    public static void writeStickerBookJSON(List<StickerPack> packs, Context context) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(bookFile(context)), StandardCharsets.UTF_8)) {
            GSON.toJson(packs, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
