/*
 * Wraps one ProjectsData under the JSON key "data"; the getter returns whatever Gson parsed, or
 * null if the key is absent.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProjectResponse {
  @Expose
  @SerializedName("data")
  private ProjectsData data;

  public ProjectsData getData() {
    return this.data;
  }

  public void setData(ProjectsData data) {
    this.data = data;
  }
}
