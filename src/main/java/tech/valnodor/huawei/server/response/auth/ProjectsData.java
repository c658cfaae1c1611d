/*
 * Maps one project record from JSON onto fields through Gson's serialized names; ProjectResponse
 * wraps one record and ProjectsListResponse a list. Unlike MediaData, every number here is a
 * primitive, including the id and both timestamps, so an absent key cannot be told apart from 0.
 * The strings are the only fields that stay null when missing. Each getter and setter reads or
 * writes its field unchanged.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProjectsData {
  @Expose
  @SerializedName("dark_image_url")
  private String darkImageUrl;
  @Expose
  @SerializedName("drawing_url")
  private String drawingUrl;
  /**
   * The project id is an int, so a reply lacking "id" yields 0 rather than null, unlike
   * MediaData's Integer id.
   */
  @Expose
  @SerializedName("id")
  private int id;
  @Expose
  @SerializedName("outline_layer_url")
  private String outlineLayerUrl;
  @Expose
  @SerializedName("paint_layer_url")
  private String paintLayerUrl;
  /**
   * alpha, rotation, scale, shift_x and shift_y are floats taken straight from JSON with no range
   * check; each is 0.0f when absent, so for example a record without "scale" reports getScale() as
   * 0.0f, not 1.
   */
  @Expose
  @SerializedName("alpha")
  private float alpha;
  @Expose
  @SerializedName("author_id")
  private int authorId;
  @Expose
  @SerializedName("created_at")
  private String createdAt;
  /**
   * A primitive long, so getCreatedTimestamp needs no null guard, in contrast with MediaData's
   * boxed timestamps.
   */
  @Expose
  @SerializedName("created_timestamp")
  private long createdTimestamp;
  @Expose
  @SerializedName("image_url")
  private String imageUrl;
  @Expose
  @SerializedName("lesson_id")
  private int lessonId;
  /**
   * lesson_step_index is stored as given, with no bounds check against any lesson.
   */
  @Expose
  @SerializedName("lesson_step_index")
  private int lessonStepIndex;
  @Expose
  @SerializedName("rotation")
  private float rotation;
  @Expose
  @SerializedName("scale")
  private float scale;
  @Expose
  @SerializedName("shift_x")
  private float shiftX;
  @Expose
  @SerializedName("shift_y")
  private float shiftY;
  @Expose
  @SerializedName("sketch_id")
  private int sketchId;
  @Expose
  @SerializedName("type")
  private String type;
  @Expose
  @SerializedName("updated_at")
  private String updatedAt;
  /**
   * As with created_timestamp, a missing key leaves 0.
   */
  @Expose
  @SerializedName("updated_timestamp")
  private long updatedTimestamp;

  /**
   * Getters return the raw parsed values; no field is derived from another.
   */
  public float getAlpha() {
    return this.alpha;
  }

  public int getAuthorId() {
    return this.authorId;
  }

  public String getCreatedAt() {
    return this.createdAt;
  }

  /**
   * Created and updated timestamps are two separate longs; nothing here checks that the updated
   * one is not earlier than the created one.
   */
  public long getCreatedTimestamp() {
    return this.createdTimestamp;
  }

  public String getDarkImageUrl() {
    return this.darkImageUrl;
  }

  public String getDrawingUrl() {
    return this.drawingUrl;
  }

  public int getId() {
    return this.id;
  }

  public String getImageUrl() {
    return this.imageUrl;
  }

  public int getLessonId() {
    return this.lessonId;
  }

  public int getLessonStepIndex() {
    return this.lessonStepIndex;
  }

  public String getOutlineLayerUrl() {
    return this.outlineLayerUrl;
  }

  public String getPaintLayerUrl() {
    return this.paintLayerUrl;
  }

  public float getRotation() {
    return this.rotation;
  }

  public float getScale() {
    return this.scale;
  }

  public float getShiftX() {
    return this.shiftX;
  }

  public float getShiftY() {
    return this.shiftY;
  }

  public int getSketchId() {
    return this.sketchId;
  }

  public String getType() {
    return this.type;
  }

  public String getUpdatedAt() {
    return this.updatedAt;
  }

  public long getUpdatedTimestamp() {
    return this.updatedTimestamp;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public void setAuthorId(int authorId) {
    this.authorId = authorId;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  /**
   * Setters assign without validation, so any value, including a negative one, is accepted.
   */
  public void setCreatedTimestamp(long createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public void setDarkImageUrl(String darkImageUrl) {
    this.darkImageUrl = darkImageUrl;
  }

  public void setDrawingUrl(String drawingUrl) {
    this.drawingUrl = drawingUrl;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setLessonId(int lessonId) {
    this.lessonId = lessonId;
  }

  public void setLessonStepIndex(int lessonStepIndex) {
    this.lessonStepIndex = lessonStepIndex;
  }

  public void setOutlineLayerUrl(String outlineLayerUrl) {
    this.outlineLayerUrl = outlineLayerUrl;
  }

  public void setPaintLayerUrl(String paintLayerUrl) {
    this.paintLayerUrl = paintLayerUrl;
  }

  public void setRotation(float rotation) {
    this.rotation = rotation;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public void setShiftX(float shiftX) {
    this.shiftX = shiftX;
  }

  public void setShiftY(float shiftY) {
    this.shiftY = shiftY;
  }

  public void setSketchId(int sketchId) {
    this.sketchId = sketchId;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setUpdatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
  }

  public void setUpdatedTimestamp(long updatedTimestamp) {
    this.updatedTimestamp = updatedTimestamp;
  }
}
