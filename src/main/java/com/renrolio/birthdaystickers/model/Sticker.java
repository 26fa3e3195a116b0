/*
 * Represents one sticker image with its emoji list, size and animated flag, and can be passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order: name, emoji list, size, then the animated flag as one byte.
 */
package com.renrolio.birthdaystickers.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Sticker implements Parcelable {

    /**
     * Used by Parcel.createTypedArrayList when a StickerPack rebuilds its sticker list.
     */
    public static final Parcelable.Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public List<String> emojis;
    private boolean isAnimated;
    public String imageFileName;
    private long size;
    private Uri uri;


    /**
     * Leaves every field null, false or 0; StickerPack fills non-default packs with these as
     * placeholder entries.
     */
    public Sticker() {
    }

    public Sticker(Parcel in) {
        this.imageFileName = in.readString();
        this.emojis = in.createStringArrayList();
        this.size = in.readLong();
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        this.isAnimated = in.readByte() != 0;
    }

    public Sticker(String imageFileName, Uri uri, List<String> emojis, boolean isAnimated) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
        this.uri = uri;
        this.isAnimated = isAnimated;
    }

    /**
     * Leaves uri null and isAnimated false.
     */
    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getImageFileName() {
        return this.imageFileName;
    }

    public Uri getUri() {
        return this.uri;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imageFileName);
        dest.writeStringList(this.emojis);
        dest.writeLong(this.size);
        dest.writeByte((byte) (this.isAnimated ? 1 : 0));
    }

}
