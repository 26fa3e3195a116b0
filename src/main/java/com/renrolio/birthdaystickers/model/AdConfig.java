/*
 * Holds ad settings read from JSON by Gson, with each field filled from the key named in its
 * @SerializedName annotation, so the annotation strings must match the JSON while the Java names
 * may change. The top level carries the banner and interstitial ID strings, two integer refresh
 * values, and two lists whose entries share the same Name, URL and Version shape. Keys absent from
 * the JSON leave strings and lists null and ints at 0, so callers should check before use.
 */
package com.renrolio.birthdaystickers.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdConfig {

    @SerializedName("ADMOB_ID_BANNER")
    private String ADMOB_ID_BANNER;
    @SerializedName("ADMOB_ID_INTERSTITIAL")
    private String ADMOB_ID_INTERSTITIAL;
    @SerializedName("Ads")
    private List<AdEntry> Ads;
    @SerializedName("Images")
    private List<ImageEntry> Images;
    @SerializedName("RefreshBanner")
    private int RefreshBanner;
    @SerializedName("RefreshInterstitial")
    private int RefreshInterstitial;

    public String getADMOB_ID_BANNER() {
        return ADMOB_ID_BANNER;
    }

    public String getADMOB_ID_INTERSTITIAL() {
        return ADMOB_ID_INTERSTITIAL;
    }

    public List<AdEntry> getAds() {
        return Ads;
    }

    public List<ImageEntry> getImages() {
        return Images;
    }

    public int getRefreshBanner() {
        return RefreshBanner;
    }

    public int getRefreshInterstitial() {
        return RefreshInterstitial;
    }

    public void setADMOB_ID_BANNER(String ADMOB_ID_BANNER) {
        this.ADMOB_ID_BANNER = ADMOB_ID_BANNER;
    }

    public void setADMOB_ID_INTERSTITIAL(String ADMOB_ID_INTERSTITIAL) {
        this.ADMOB_ID_INTERSTITIAL = ADMOB_ID_INTERSTITIAL;
    }

    public void setAds(List<AdEntry> ads) {
        this.Ads = ads;
    }

    public void setImages(List<ImageEntry> images) {
        this.Images = images;
    }

    public void setRefreshBanner(int refreshBanner) {
        this.RefreshBanner = refreshBanner;
    }

    public void setRefreshInterstitial(int refreshInterstitial) {
        this.RefreshInterstitial = refreshInterstitial;
    }

    /**
     * One element of the "Ads" array; it has the same three keys as ImageEntry but is a separate
     * type, so a change to one does not reach the other.
     */
    public static class AdEntry {
        @SerializedName("Name")
        private String Name;
        @SerializedName("URL")
        private String URL;
        @SerializedName("Version")
        private int Version;

        public String getName() {
            return Name;
        }

        public String getURL() {
            return URL;
        }

        public int getVersion() {
            return Version;
        }

        public void setName(String name) {
            this.Name = name;
        }

        public void setURL(String url) {
            this.URL = url;
        }

        public void setVersion(int version) {
            this.Version = version;
        }

    }

    /**
     * One element of the "Images" array, read through the same Name, URL and Version keys as
     * AdEntry.
     */
    public static class ImageEntry {
        @SerializedName("Name")
        private String Name;
        @SerializedName("URL")
        private String URL;
        @SerializedName("Version")
        private int Version;

        public String getName() {
            return Name;
        }

        public String getURL() {
            return URL;
        }

        public int getVersion() {
            return Version;
        }

        public void setName(String name) {
            this.Name = name;
        }

        public void setURL(String url) {
            this.URL = url;
        }

        public void setVersion(int version) {
            this.Version = version;
        }

    }
}
