/*
 * Gson model of a login response, exposing token, userSecret and agency through getters, with
 * regionSecretKey as a public field; Agency holds a code and an id plus named id strings.
 */
package co.evmetec.network2.v1.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for parsing the login response.
 */
public class DashLogin {

  /**
   * userSecret, token and agency have no SerializedName, so Gson reads them from JSON keys equal
   * to the field names.
   */
  String userSecret;
  @SerializedName("region_secret_key")
  public String regionSecretKey;
  String token;
  Agency agency;

  public String getToken() {
    return token;
  }

  public String getUserSecret() {
    return userSecret;
  }

  public Agency getAgency() {
    return agency;
  }

  public static class Agency {
    public static final String AGENCY_ID_BEER_SHEVA = "32";
    public static final String AGENCY_ID_VECTALIA = "VEC";
    public static final String AGENCY_ID_BVG = "BVG---";
    public static final String AGENCY_ID_LUBECK = "LBK";
    public static final String AGENCY_ID_DPHKM = "HKM";

    @SerializedName("agency_code")
    public String agencyCode;
    @SerializedName("agency_id")
    public String agencyID;
  }
}
