/*
 * Holds the two top-level JSON keys of an auth reply, "data" and "error", which Gson fills into
 * AuthData and Error by their serialized names; either stays null when its key is absent.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthResponse implements Serializable {
  @Expose
  @SerializedName("data")
  private AuthData data;
  @Expose
  @SerializedName("error")
  private Error error;

  public AuthData getData() {
    return this.data;
  }

  public Error getError() {
    return this.error;
  }

  public void setData(AuthData data) {
    this.data = data;
  }

  public void setError(Error error) {
    this.error = error;
  }
}
