/*
 * Read-only Gson model of one section: Gson fills the fields by reflection and callers only read
 * them through getters, since there are no setters. Every field carries @Expose because the
 * ServiceGenerator Gson skips fields without it. Missing keys leave ints at 0, booleans at false
 * and strings at null.
 */
package tech.valnodor.huawei.server.response.sections;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the section a feed file belongs to. parent_id names the feed page (26 themes, 27
 * artists). locked is boxed and stays null when the key is absent.
 */
public class Section {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("position")
    @Expose
    private int position;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * With no images_count key this reads 0, the same as an empty section.
     */
    @SerializedName("images_count")
    @Expose
    private int imagesCount;
    /**
     * A primitive boolean, so an absent enable key reads as false, unlike locked.
     */
    @SerializedName("enable")
    @Expose
    private boolean enable;
    @SerializedName("is_node")
    @Expose
    private boolean isNode;
    /**
     * Kept as the raw string from the reply; nothing here parses it into a date.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("parent_id")
    @Expose
    private int parentId;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("locked")
    @Expose
    private Boolean locked;

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Named isIsNode because the field itself is called isNode.
     */
    public boolean isIsNode() {
        return isNode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getParentId() {
        return parentId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Boolean getLocked() {
        return locked;
    }
}
