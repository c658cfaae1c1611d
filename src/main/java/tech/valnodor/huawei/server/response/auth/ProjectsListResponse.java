/*
 * Wraps the "data" array as a List of ProjectsData; an absent key leaves the list null, while an
 * empty array gives an empty list.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProjectsListResponse {
  @Expose
  @SerializedName("data")
  private List<ProjectsData> data;

  public List<ProjectsData> getData() {
    return this.data;
  }

  public void setData(List<ProjectsData> data) {
    this.data = data;
  }
}
