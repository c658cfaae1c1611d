/*
 * Gson model of one text entry of a lesson step, with four keys mapped by name and each field
 * marked @Expose so that the ServiceGenerator Gson, which skips fields without it, reads and
 * writes them.
 */
package tech.valnodor.huawei.server.response.schoolnet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The text of a lesson step. Its id shares the lesson_steps_data table with the image ids.
 */
public class Description implements Serializable {

    /**
     * When a key is missing from the reply, the int fields keep 0 and the String fields keep null.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("position")
    @Expose
    private int position;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("type")
    @Expose
    private String type;

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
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

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }
}
