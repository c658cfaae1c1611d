/*
 * Maps one entry of a sections reply: its id, position, enable flag, timestamps, a uri string, a
 * nested Section and a separate section_id int. Gson binds each field to its key, and the
 * accessors pass the values straight through.
 */
package tech.valnodor.huawei.server.response.sections;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Datum {

    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("enable")
    @Expose
    private boolean enable;
    @SerializedName("id")
    @Expose
    private int id;
    /**
     * Holds the number exactly as sent; this class does not order entries by it.
     */
    @SerializedName("position")
    @Expose
    private int position;
    /**
     * section holds the nested object and sectionId holds a bare int. Gson fills them
     * independently, so section may be null while sectionId is set, or sectionId may be 0 while
     * section is filled, whenever one of the keys is missing.
     */
    @SerializedName("section")
    @Expose
    private Section section;
    @SerializedName("section_id")
    @Expose
    private int sectionId;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * Kept as an unparsed string; nothing here checks that it forms a valid URI.
     */
    @SerializedName("uri")
    @Expose
    private String uri;

    public String getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public Section getSection() {
        return section;
    }

    public int getSectionId() {
        return sectionId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUri() {
        return uri;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
