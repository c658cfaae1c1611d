/*
 * Maps one media record from JSON onto fields through Gson's serialized names and exposes them
 * through getters and setters; MediaResponse wraps one record and MediasListResponse a list of
 * them. Ids and timestamps are boxed, so an absent key leaves them null. The timestamp getters
 * turn that null into 0, while the other numeric fields are primitives that simply keep 0.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaData {
  /**
   * id and authorId start null and, unlike the timestamps, are returned as they are, so a caller
   * that unboxes them must handle null.
   */
  @Expose
  @SerializedName("id")
  private Integer id = null;

  public Integer getAuthorId() {
    return this.authorId;
  }

  @Expose
  @SerializedName("author_id")
  private Integer authorId = null;
  @Expose
  @SerializedName("created_at")
  private String createdAt;
  /**
   * Boxed Long rather than long, so a record without this key stays null inside the class; the
   * getter hides that by returning 0.
   */
  @Expose
  @SerializedName("created_timestamp")
  private Long createdTimestamp;
  @Expose
  @SerializedName("duration")
  private float duration;
  @Expose
  @SerializedName("image_url")
  private String imageUrl;
  /**
   * A missing lesson_id, project_id or sketch_id leaves 0, which cannot be told apart from a real
   * 0.
   */
  @Expose
  @SerializedName("lesson_id")
  private int lessonId;
  @Expose
  @SerializedName("project_id")
  private int projectId;
  @Expose
  @SerializedName("sketch_id")
  private int sketchId;
  @Expose
  @SerializedName("type")
  private String type;
  @Expose
  @SerializedName("updated_at")
  private String updatedAt;
  @Expose
  @SerializedName("updated_timestamp")
  private Long updatedTimestamp;
  @Expose
  @SerializedName("url")
  private String url;

  public String getCreatedAt() {
    return this.createdAt;
  }

  // Missing timestamps read as 0
  public long getCreatedTimestamp() {
    // The field is read into a local once and null-checked before unboxing; returning the field
    // directly as long would throw NullPointerException when it is null.
    Long createdTimestamp = this.createdTimestamp;
    return createdTimestamp != null ? createdTimestamp : 0L;
  }

  public float getDuration() {
    return this.duration;
  }

  public Integer getId() {
    return this.id;
  }

  public String getImageUrl() {
    return this.imageUrl;
  }

  public int getLessonId() {
    return this.lessonId;
  }

  public int getProjectId() {
    return this.projectId;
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
    Long updatedTimestamp = this.updatedTimestamp;
    return updatedTimestamp != null ? updatedTimestamp : 0L;
  }

  public String getUrl() {
    return this.url;
  }

  public void setAuthorId(Integer authorId) {
    this.authorId = authorId;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  public void setCreatedTimestamp(long createdTimestamp) {
    // Boxing on set means the field can no longer be null after this call, so the getter's 0
    // fallback then never applies.
    this.createdTimestamp = Long.valueOf(createdTimestamp);
  }

  public void setDuration(float duration) {
    this.duration = duration;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setLessonId(int lessonId) {
    this.lessonId = lessonId;
  }

  public void setProjectId(int projectId) {
    this.projectId = projectId;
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
    this.updatedTimestamp = Long.valueOf(updatedTimestamp);
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
