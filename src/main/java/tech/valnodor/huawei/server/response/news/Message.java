/*
 * Filled by Gson from a news entry's keys; a missing key leaves its field null. Getters only, so a
 * parsed entry is read-only, and image stays a URL string here.
 */
package tech.valnodor.huawei.server.response.news;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What a news entry shows: title, text and an image URL.
 */
public class Message {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("image")
    @Expose
    private String image;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }
}
