/*
 * Carries the "data" array of an upload reply as FilesData entries; the field starts null and
 * stays null if the key is missing.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadFilesResponse {
  @Expose
  @SerializedName("data")
  private List<FilesData> data = null;

  public List<FilesData> getData() {
    return this.data;
  }

  public void setData(List<FilesData> data) {
    this.data = data;
  }
}
