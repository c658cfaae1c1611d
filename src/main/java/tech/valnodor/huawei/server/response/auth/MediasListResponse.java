/*
 * Wraps the JSON array under "data" as an ArrayList of MediaData; the list is null, not empty,
 * when the key is absent.
 */
package tech.valnodor.huawei.server.response.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MediasListResponse {
  @Expose
  @SerializedName("data")
  private ArrayList<MediaData> data;

  public ArrayList<MediaData> getData() {
    return this.data;
  }

  public void setData(ArrayList<MediaData> data) {
    this.data = data;
  }
}
