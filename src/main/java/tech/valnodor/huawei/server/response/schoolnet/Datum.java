/*
 * Plain holder filled by Gson reflection from one lesson's JSON, read through getters only. Being
 * Serializable, a Datum with steps or courses serializes only if Step and Course are Serializable
 * too.
 */
package tech.valnodor.huawei.server.response.schoolnet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tech.valnodor.huawei.server.response.course.Course;

/**
 * Gson model of one lesson with its steps and the courses it belongs to. Missing keys leave the
 * defaults: numbers 0, locked and enable false, strings and lists null.
 */
public class Datum implements Serializable {

    @SerializedName("id")
    @Expose
    private int id;
    /**
     * Kept as a string, unlike the numeric id.
     */
    @SerializedName("product_id")
    @Expose
    private String productId;
    @SerializedName("position")
    @Expose
    private int position;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("subtitle")
    @Expose
    private String subtitle;
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    /**
     * Two separate flags; each is read on its own through isLocked() and isEnable().
     */
    @SerializedName("locked")
    @Expose
    private boolean locked;
    @SerializedName("enable")
    @Expose
    private boolean enable;
    /**
     * The explicit null matches the default; Gson replaces it only when the key is present, so
     * callers must check for null before iterating either list.
     */
    @SerializedName("steps")
    @Expose
    private List<Step> steps = null;
    @SerializedName("courses")
    @Expose
    private List<Course> courses = null;

    public int getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEnable() {
        return enable;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public List<Course> getCourses() {
        return courses;
    }
}
