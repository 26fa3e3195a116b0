/*
 * Holds one static list for the whole process. init refills it from the sticker book,
 * addStickerPackExisting updates it, and StickerContentProvider reads it. Lookups scan the list in
 * order and compare identifiers with equals. getAllStickerPacks returns the live list itself, so a
 * caller that clears or adds to it changes the registry, as the restart test does.
 */
package com.renrolio.birthdaystickers.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.renrolio.birthdaystickers.model.StickerPack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The packs imported into the app, kept in memory and restored from the sticker book.
 */
public class StickerPackRegistry {
    private static final List<StickerPack> stickerPacks = new ArrayList<>();

    /**
     * Restores the packs that StickerBookWriter saved; none on a first start.
     */
    public static void init(Context context) {
        // Clearing first means that calling init twice doesn't duplicate packs.
        stickerPacks.clear();
        if (!StickerBookWriter.bookFile(context).exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(StickerBookWriter.bookFile(context)), StandardCharsets.UTF_8)) {
            List<StickerPack> saved = StickerBookWriter.GSON.fromJson(reader, new TypeToken<List<StickerPack>>() {}.getType());
            // Gson returns null for an empty file, which leaves the list empty.
            if (saved != null) {
                stickerPacks.addAll(saved);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the pack, replacing one of the same identifier.
     */
    public static void addStickerPackExisting(StickerPack pack) {
        // Keeps at most one pack per identifier; the new pack goes to the end of the list.
        StickerPack existing = getStickerPackById(pack.getIdentifier());
        if (existing != null) {
            stickerPacks.remove(existing);
        }
        stickerPacks.add(pack);
    }

    public static List<StickerPack> getAllStickerPacks() {
        return stickerPacks;
    }

    public static StickerPack getStickerPackById(String identifier) {
        for (StickerPack pack : stickerPacks) {
            // The comparison is case-sensitive, and a null identifier matches no pack.
            if (pack.getIdentifier().equals(identifier)) {
                return pack;
            }
        }
        return null;
    }
}
