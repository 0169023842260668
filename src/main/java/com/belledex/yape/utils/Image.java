/*
 * Gson target for one image search hit: each field is filled from the JSON key given in its
 * annotation, so the Java names need not match the keys.
 */
package com.belledex.yape.utils;

import com.google.gson.annotations.SerializedName;

public class Image {
    @SerializedName("previewURL")
    public String previewUrl;
    @SerializedName("webformatURL")
    public String webformatUrl;
    @SerializedName("imageURL")
    public String imageURL;
    @SerializedName("largeImageURL")
    public String largeImageURL;
    @SerializedName("fullHDURL")
    public String fullHDURL;
    @SerializedName("user")
    public String userName;
    @SerializedName("userImageURL")
    public String userImageURL;
    @SerializedName("downloads")
    public long downloadsCount;
    /**
     * Read from the views key; like the other counts it stays 0 when the key is absent.
     */
    @SerializedName("views")
    public long favoritesCount;
    @SerializedName("comments")
    public long commentsCount;
}
