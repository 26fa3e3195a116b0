package com.renrolio.birthdaystickers.utils;

import com.renrolio.birthdaystickers.model.AdConfig;
import com.renrolio.birthdaystickers.model.PackInfo;
import com.renrolio.birthdaystickers.model.ScreenAdConfig;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The data server's files, relative to the base URL that MyApp.fetchLiveConfig sets.
 */
public interface AdsApi {
    @GET("AppLiveData.json")
    Call<AdConfig> getAppLiveData();

    @GET("AdsData.json")
    Call<List<ScreenAdConfig>> getAdsData();

    @GET("Category.json")
    Call<List<PackInfo>> getCategory();
}
