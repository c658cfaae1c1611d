/*
 * Wraps one UserpicsData object under the JSON key "data"; getData returns null when the reply
 * lacks it.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserpicResponse {
  @Expose
  @SerializedName("data")
  private UserpicsData data;

  public UserpicsData getData() {
    return this.data;
  }

  public void setData(UserpicsData data) {
    this.data = data;
  }
}
