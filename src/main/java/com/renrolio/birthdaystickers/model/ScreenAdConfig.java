/*
 * Holds the ad settings for one screen, read from JSON by Gson through the keys named in
 * @SerializedName: two type strings, an integer Loading value, the screen name and SrNo. Missing
 * keys leave the strings null and the ints 0.
 */
package com.renrolio.birthdaystickers.model;

import com.google.gson.annotations.SerializedName;

public class ScreenAdConfig {

    @SerializedName("BannerType")
    private String BannerType;
    @SerializedName("InterstitialType")
    private String InterstitialType;
    /**
     * Integer copied as given; no range is enforced here.
     */
    @SerializedName("Loading")
    private int Loading;
    @SerializedName("ScreenName")
    private String ScreenName;
    @SerializedName("SrNo")
    private int SrNo;

    public String getBannerType() {
        return BannerType;
    }

    public String getInterstitialType() {
        return InterstitialType;
    }

    public int getLoading() {
        return Loading;
    }

    public String getScreenName() {
        return ScreenName;
    }

    public int getSrNo() {
        return SrNo;
    }

    public void setBannerType(String bannerType) {
        this.BannerType = bannerType;
    }

    public void setInterstitialType(String interstitialType) {
        this.InterstitialType = interstitialType;
    }

    public void setLoading(int loading) {
        this.Loading = loading;
    }

    public void setScreenName(String screenName) {
        this.ScreenName = screenName;
    }

    public void setSrNo(int srNo) {
        this.SrNo = srNo;
    }
}
