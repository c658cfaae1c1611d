/*
 * One entry of an upload reply, pairing the JSON keys "form_name" and "storage_name" as two
 * strings; UploadFilesResponse carries a list of these.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FilesData {
  /**
   * Either string stays null when its key is missing from the entry.
   */
  @Expose
  @SerializedName("form_name")
  private String formName;
  @Expose
  @SerializedName("storage_name")
  private String storageName;

  public String getFormName() {
    return this.formName;
  }

  public String getStorageName() {
    return this.storageName;
  }

  public void setFormName(String formName) {
    this.formName = formName;
  }

  public void setStorageName(String storageName) {
    this.storageName = storageName;
  }
}
