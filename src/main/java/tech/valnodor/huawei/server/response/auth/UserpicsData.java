package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a picture upload: the id under which the server keeps the picture.
 */
public class UserpicsData {
  @Expose
  @SerializedName("id")
  private String id;

  public String getId() {
    return this.id;
  }
}
