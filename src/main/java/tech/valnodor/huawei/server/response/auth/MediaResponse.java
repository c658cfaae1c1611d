/*
 * Wraps a single MediaData under the JSON key "data"; getData returns null when the reply has no
 * such key.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaResponse {
  @Expose
  @SerializedName("data")
  private MediaData data;

  public MediaData getData() {
    return this.data;
  }

  public void setData(MediaData data) {
    this.data = data;
  }
}
