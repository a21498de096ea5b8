/*
 * Immutable Gson request body carrying a phone number, client key and country code.
 */
package co.evmetec.network2.v1.models;

import com.google.gson.annotations.SerializedName;

/* SMS */
public class DashPhone {
  public DashPhone(String phone, String clientKey, String countryCode) {
    this.phone = phone;
    this.clientKey = clientKey;
    this.countryCode = countryCode;
  }

  @SerializedName("phone")
  private final String phone;
  @SerializedName("clientKey")
  private final String clientKey;
  @SerializedName("countryCode")
  private final String countryCode;


  @Override
  public String toString() {
    // Gives the three values in the order phone, countryCode, clientKey, for example "phone 5
    // countryCode 1 clientKey k".
    return "phone " + phone + " countryCode " + countryCode + " clientKey " + clientKey;
  }
}
