/*
 * Gson target for a search reply, holding the two hit counts and the hits array parsed into Image
 * objects.
 */
package com.belledex.yape.utils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImageSearchResponse {
    @SerializedName("totalHits")
    public long totalHits;
    @SerializedName("total")
    public long total;
    @SerializedName("hits")
    public List<Image> images;
}
