/*
 * Maps one course record from JSON through Gson's serialized names, with public fields that can be
 * read directly or through getters. Lessons arrive twice: as plain ids under lesson_ids and as
 * LessonId objects under lessons. getLocked can override the parsed lock state using a build flag
 * in BaseActivity and a set of free course ids held by BaseApplication.
 */
package tech.valnodor.huawei.server.response.course;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;

public class Course implements Serializable {
  @Expose
  @SerializedName("lesson_ids")
  public List<Integer> lessonIds = null;
  @Expose
  @SerializedName("lessons")
  public List<LessonId> lessonsIds = null;
  @Expose
  @SerializedName("created_at")
  public String createdAt;
  @Expose
  @SerializedName("description")
  public String description;
  @Expose
  @SerializedName("enable")
  public Boolean enable;
  @Expose
  @SerializedName("id")
  public Integer id;
  @Expose
  @SerializedName("image_url")
  public String imageUrl;
  @Expose
  @SerializedName("locked")
  public Boolean locked;
  @Expose
  @SerializedName("name")
  public String name;
  @Expose
  @SerializedName("position")
  public Integer position;
  @Expose
  @SerializedName("updated_at")
  public String updatedAt;

  public String getCreatedAt() {
    return createdAt;
  }

  public String getDescription() {
    return description;
  }

  public Boolean getEnable() {
    return enable;
  }

  public Integer getId() {
    return id;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  /**
   * Returns the list's toString form, e.g. "[3, 7]" for ids 3 and 7; lessonIds must have been
   * parsed first, since a null list makes this throw NullPointerException.
   */
  public String getLessonIds() {
    return lessonIds.toString();
  }

  public List<LessonId> getLessonsIds() {
    return lessonsIds;
  }

  public Boolean getLocked() {
    // Samsung builds unlock the courses listed as free
    if (BaseActivity.isSamsungVersion) {
      // With the flag set, a course whose id is in the free set reads as false even if the JSON
      // said locked true; other ids fall back to locked, which may be null.
      return BaseApplication.samsungFreeCourses.contains(id) ? false : locked;
    } else {
      return locked;
    }
  }

  public String getName() {
    return name;
  }

  public Integer getPosition() {
    return position;
  }

  public String getUpdatedAt() {
    return updatedAt;
  }
}
