/*
 * Retrofit interface where each method sends a GET to /api/ with its arguments as query parameters
 * and hands the parsed ImageSearchResponse to the given Callback instead of returning it.
 */
package com.belledex.yape.utils;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ImageService {
    @GET("/api/")
    void search(@Query("username") String user, @Query("key") String key, @Query("image_type") String imageType,
                @Query("q") String searchquery, @Query("page") int pagenumber, @Query("per_page") int responseSize, Callback<ImageSearchResponse> cb);
    /**
     * Sends no page, per_page or image_type parameters; the response_group value comes straight
     * from the caller.
     */
    @GET("/api/")
    void searchHighRes(@Query("username") String user, @Query("key") String key, @Query("response_group") String highResolution,
                       @Query("q") String searchquery, Callback<ImageSearchResponse> cb);
}
