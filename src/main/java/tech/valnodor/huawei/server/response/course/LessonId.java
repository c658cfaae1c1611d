/*
 * Holds one lesson id, the only key read from each element of a course's "lessons" array.
 */
package tech.valnodor.huawei.server.response.course;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LessonId implements Serializable {
  @Expose
  @SerializedName("id")
  public Integer id;
}
