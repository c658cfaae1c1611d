package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The account as the server returns it, and the body of the profile update. All fields are
 * strings, so an update carries only the keys that were set (Gson leaves out nulls).
 */
public class AuthData implements Serializable {
  @Expose
  @SerializedName("token")
  private String token;
  @Expose
  @SerializedName("name")
  private String name;
  @Expose
  @SerializedName("username")
  private String username;
  /**
   * The picture's URL in replies ("" when the user has none), the uploaded picture's id in an
   * update.
   */
  @Expose
  @SerializedName("picture")
  private String picture;

  public String getToken() {
    return this.token;
  }

  public String getName() {
    return this.name;
  }

  public String getUsername() {
    return this.username;
  }

  public String getPicture() {
    return this.picture;
  }

  public void setPicture(String picture) {
    this.picture = picture;
  }
}
