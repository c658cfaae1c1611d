package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The error key of an account reply. Within this package the name stands for this class, not
 * java.lang.Error.
 */
public class Error implements Serializable {
  @Expose
  @SerializedName("message")
  private String message;

  public String getMessage() {
    return this.message;
  }
}
