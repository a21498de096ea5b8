package co.evmetec.network2.v1.models;

import com.google.gson.annotations.SerializedName;

/**
 * just a status and statuscode without any data
 */

public class DashHEmptyResponse {


  @SerializedName("status")
  public Status status;

  /**
   * Same shape as DashCredentials.Status, but a separate type.
   */
  public static class Status {
    @SerializedName("errorCode")
    public int errorCode;
    @SerializedName("errorMsg")
    public String errorMsg;
  }

}
