/*
 * Gson model of a credentials response: a status with an error code and message, and a data object
 * holding a token and userSecret.
 */
package co.evmetec.network2.v1.models;

import com.google.gson.annotations.SerializedName;

// Json model class for user credentials
public class DashCredentials
{
  @SerializedName("status")
  public Status status;
  @SerializedName("data")
  public Credentials data;

  public static class Credentials
  {
    /**
     * These initial values remain when the JSON lacks the key, because Gson creates Credentials
     * through its implicit no-argument constructor.
     */
    @SerializedName("token")
    public String token = "";
    @SerializedName("userSecret")
    public String userSecret = "1234567";
  }   // Credentials

  public static class Status
  {
    @SerializedName("errorCode")
    public int errorCode;
    @SerializedName("errorMsg")
    public String errorMsg;
  }   // Status
}   // class DashCredentials
