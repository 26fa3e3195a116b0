/*
 * Describes one sticker pack as read from JSON by Gson, with each field bound to the key in its
 * @SerializedName annotation. It carries display data such as a name map, publisher and
 * background, ad fields, flags for animation, caching and newness, and the list of sticker
 * strings. Identity rests on identifier alone: equals and hashCode both read only that field, so
 * two packs with the same identifier count as one in sets and maps whatever their other fields
 * hold.
 */
package com.renrolio.birthdaystickers.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class PackInfo {

    @SerializedName(value = "adImage")
    private String adImage;

    /**
     * List of integers taken as given from the JSON array; its length and contents are not checked
     * here.
     */
    @SerializedName(value = "adSize")
    private List<Integer> adSize;

    @SerializedName(value = "animatedStickerPack")
    private boolean animatedStickerPack;

    @SerializedName(value = "avoidCache")
    private boolean avoidCache;

    @SerializedName(value = "identifier")
    private String identifier;

    @SerializedName(value = "imageDataVersion")
    private String imageDataVersion;

    /**
     * Map built from a JSON object, one entry per key; null when the key is absent.
     */
    @SerializedName(value = "name")
    private HashMap<String, String> name;

    @SerializedName(value = "packAd")
    private String packAd;

    @SerializedName(value = "packBackground")
    private String packBackground;

    @SerializedName(value = "packNew")
    private boolean packNew;

    @SerializedName(value = "packurl")
    private String packurl;

    @SerializedName(value = "publisher")
    private String publisher;

    /**
     * Null if the JSON has no "stickers" key; getStickers returns this same list, so edits made
     * through it change the pack.
     */
    @SerializedName(value = "stickers")
    private List<String> stickers;

    public String getAdImage() {
        return this.adImage;
    }

    public List<Integer> getAdSize() {
        return this.adSize;
    }

    public boolean isAnimatedStickerPack() {
        return this.animatedStickerPack;
    }

    public boolean isAvoidCache() {
        return this.avoidCache;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getImageDataVersion() {
        return this.imageDataVersion;
    }

    public HashMap<String, String> getName() {
        return this.name;
    }

    public String getPackAd() {
        return this.packAd;
    }

    public String getPackBackground() {
        return this.packBackground;
    }

    public boolean isPackNew() {
        return this.packNew;
    }

    public String getPackurl() {
        return this.packurl;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public List<String> getStickers() {
        return this.stickers;
    }

    public void setAdImage(String adImage) {
        this.adImage = adImage;
    }

    /**
     * When called with an ArrayList, Java picks this overload as the more specific one; both
     * setAdSize overloads store the argument in the same field.
     */
    public void setAdSize(ArrayList<Integer> adSize) {
        this.adSize = adSize;
    }

    public void setAnimatedStickerPack(boolean animatedStickerPack) {
        this.animatedStickerPack = animatedStickerPack;
    }

    public void setAvoidCache(boolean avoidCache) {
        this.avoidCache = avoidCache;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setImageDataVersion(String imageDataVersion) {
        this.imageDataVersion = imageDataVersion;
    }

    public void setName(HashMap<String, String> name) {
        this.name = name;
    }

    public void setPackAd(String packAd) {
        this.packAd = packAd;
    }

    public void setPackBackground(String packBackground) {
        this.packBackground = packBackground;
    }

    public void setPackNew(boolean packNew) {
        this.packNew = packNew;
    }

    public void setPackurl(String packurl) {
        this.packurl = packurl;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * Same pattern as setAdSize: ArrayList arguments reach this overload, other List types reach
     * the List overload further down.
     */
    public void setStickers(ArrayList<String> stickers) {
        this.stickers = stickers;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PackInfo) {
            // Only identifier is compared; a null obj fails instanceof and returns false, as does
            // any object that is not a PackInfo.
            return ((PackInfo) obj).identifier.equals(this.identifier);
        }
        return false;
    }

    /**
     * Follows equals, so packs with the same identifier meet in hash-based sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.identifier);
    }

    public void setAdSize(List<Integer> adSize) {
        this.adSize = adSize;
    }

    public void setStickers(List<String> stickers) {
        this.stickers = stickers;
    }
}
