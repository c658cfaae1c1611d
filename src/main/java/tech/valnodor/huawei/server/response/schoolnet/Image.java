/*
 * Gson model of one picture entry of a lesson step, with four keys mapped by name and each field
 * marked @Expose so that the ServiceGenerator Gson, which skips fields without it, reads and
 * writes them.
 */
package tech.valnodor.huawei.server.response.schoolnet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The picture of a lesson step. Its id shares the lesson_steps_data table with the description
 * ids.
 */
public class Image implements Serializable {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("position")
    @Expose
    private int position;
    /**
     * The only field whose name differs from its key: the JSON key image_url fills the camelCase
     * imageUrl.
     */
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    @SerializedName("type")
    @Expose
    private String type;

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setType(String type) {
        this.type = type;
    }
}
