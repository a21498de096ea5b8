/*
 * Immutable Gson request body for SMS verification: phone, country code, verification code and
 * client key.
 */
package co.evmetec.network2.v1.models;

import com.google.gson.annotations.SerializedName;

/** For sms authentication with verification code
  */

public class DashTokenParameters {

  /**
   * Argument order differs from field order: countryCode is the second argument, so callers must
   * pass it before verificationCode.
   */
  public DashTokenParameters(String phone, String countryCode, String verificationCode, String clientKey) {
    this.phone = phone;
    this.verificationCode = verificationCode;
    this.clientKey = clientKey;
    this.countryCode = countryCode;
  }

  @SerializedName("phone")
  private final String phone;
  @SerializedName("verificationCode")
  private final String verificationCode;
  @SerializedName("clientKey")
  private final String clientKey;
  @SerializedName("countryCode")
  private final String countryCode;

}
