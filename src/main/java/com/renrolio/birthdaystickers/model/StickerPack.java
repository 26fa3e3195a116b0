/*
 * Models a sticker pack built on the device: the constructor turns a tray file into a stored
 * image, and addSticker appends one Sticker per file, naming each by a running counter. The
 * sticker list is the shared state; getStickers hands out the live list, deleteSticker removes
 * from it, and getStickerById searches it by the counter-based name. The pack is Parcelable so it
 * can move between Android components, and the Parcel constructor reads fields in exactly the
 * order writeToParcel writes them.
 */
package com.renrolio.birthdaystickers.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrolio.birthdaystickers.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerPack implements Parcelable {

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };
    /**
     * These four are final, so both constructors must assign each of them exactly once.
     */
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    public String iosAppStoreLink;
    public String androidPlayStoreLink;
    public boolean animatedStickerPack = false;
    public Uri trayImageUri;
    private List<Sticker> stickers;
    private long totalSize;
    private boolean isWhitelisted;
    private boolean isDefaultPack = false;
    /**
     * Counter for sticker file names; it only grows, so a name is not reused after deleteSticker
     * during the life of this object, and it is parcelled so the count carries over.
     */
    private int stickersAddedIndex = 0;

    protected StickerPack(Parcel in) {
        this.identifier = in.readString();
        this.name = in.readString();
        this.publisher = in.readString();
        this.trayImageFile = in.readString();
        this.publisherEmail = in.readString();
        this.publisherWebsite = in.readString();
        this.privacyPolicyWebsite = in.readString();
        this.licenseAgreementWebsite = in.readString();
        this.iosAppStoreLink = in.readString();
        // Rebuilds each Sticker through Sticker.CREATOR, the counterpart of writeTypedList in
        // writeToParcel.
        this.stickers = in.createTypedArrayList(Sticker.CREATOR);
        this.totalSize = in.readLong();
        this.androidPlayStoreLink = in.readString();
        this.isWhitelisted = in.readByte() != 0;
        this.stickersAddedIndex = in.readInt();
        this.isDefaultPack = in.readByte() != 0;
    }

    public StickerPack(String identifier, String name, String publisher, File trayFile, String publisherEmail, String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite, Context context, boolean isDefaultPack, boolean animatedPack) {
        // identifier must be set before the tray conversion below, which reads this.identifier.
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = "trayimage";
        this.trayImageUri = ImageUtils.convertIconTrayToWebP(Uri.fromFile(trayFile), this.identifier, "trayImage", context);
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.isDefaultPack = isDefaultPack;
        this.animatedStickerPack = animatedPack;

        // Non-default packs start with 30 empty placeholder stickers
        if (isDefaultPack) {
            // A default pack starts empty, so its first added sticker sits at list index 0.
            this.stickers = new ArrayList<>();
        } else {
            this.stickers = returnDefault30SizeArray();
        }

        addPlayStoreAndAppStoreLinks();

    }

    /**
     * Public, so calling it again resets both links to these fixed values and discards anything
     * set through setIosAppStoreLink or setAndroidPlayStoreLink.
     */
    public void addPlayStoreAndAppStoreLinks() {
        this.iosAppStoreLink = "";
        this.androidPlayStoreLink = "https://play.google.com/store/apps/details?id=com.renrolio.birthdaystickers";


    }

    public void addSticker(File file, Context context) {
        // Each call builds a new array, so every Sticker gets its own fixed-size list from
        // Arrays.asList holding the same two emoji strings.
        String[] emojis = {"\ud83c\udf82", "\ud83c\udf88"};
        // The name is the counter in decimal: the first call yields "0", the next "1". In a
        // non-default pack the 30 placeholders come first, so the sticker named "0" sits at list
        // index 30 and getSticker(0) returns a placeholder.
        String fileName = String.valueOf(this.stickersAddedIndex);
        // Animated packs hand the file to ImageUtils.saveFile, others to
        // ImageUtils.convertImageToWebP; either way the returned Uri is stored in the Sticker.
        if (this.animatedStickerPack) {

            this.stickers.add(new Sticker(fileName, ImageUtils.saveFile(Uri.fromFile(file), this.identifier, fileName, context), Arrays.asList(emojis), this.animatedStickerPack));
        } else {
            this.stickers.add(new Sticker(fileName, ImageUtils.convertImageToWebP(Uri.fromFile(file), this.identifier, fileName, context), Arrays.asList(emojis), this.animatedStickerPack));

        }

        this.stickersAddedIndex++;

    }


    /**
     * Precondition: the sticker must have a uri. Placeholders from returnDefault30SizeArray have
     * none, so getPath() would fail. Removal from the list is by object reference, since Sticker
     * does not override equals.
     */
    public void deleteSticker(Sticker sticker) {
        File file = new File(sticker.getUri().getPath());
        file.delete();
        this.stickers.remove(sticker);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public boolean getIsWhitelisted() {
        return this.isWhitelisted;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Uses the list position, not the sticker name; an index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public Sticker getSticker(int index) {
        return this.stickers.get(index);
    }

    public Sticker getStickerById(int id) {
        for (Sticker sticker : stickers) {
            // Compares against the decimal form of id; placeholders have a null name, which never
            // equals a string, so they are skipped. Returns the first match, or null when none
            // exists.
            if (String.valueOf(id).equals(sticker.getImageFileName())) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy; changes made through it change this pack.
     */
    public List<Sticker> getStickers() {
        return this.stickers;
    }

    /**
     * Changed only through setTotalSize or the Parcel; nothing here sums sticker sizes.
     */
    public long getTotalSize() {
        return this.totalSize;
    }

    public Uri getTrayImageUri() {
        return this.trayImageUri;
    }

    public List<Sticker> returnDefault30SizeArray() {
        ArrayList<Sticker> list = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            list.add(new Sticker());
        }
        return list;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    public void setIsWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly; inserting or moving a write
        // without the same change there shifts every later read.
        dest.writeString(this.identifier);
        dest.writeString(this.name);
        dest.writeString(this.publisher);
        dest.writeString(this.trayImageFile);
        dest.writeString(this.publisherEmail);
        dest.writeString(this.publisherWebsite);
        dest.writeString(this.privacyPolicyWebsite);
        dest.writeString(this.licenseAgreementWebsite);
        dest.writeString(this.iosAppStoreLink);
        dest.writeTypedList(this.stickers);
        dest.writeLong(this.totalSize);
        dest.writeString(this.androidPlayStoreLink);
        dest.writeByte((byte) (this.isWhitelisted ? 1 : 0));
        dest.writeInt(this.stickersAddedIndex);
        dest.writeByte((byte) (this.isDefaultPack ? 1 : 0));

    }
}
