/*
 * Carries a user's personal and address data for creating a payment, with each field mapped to an
 * explicit snake_case JSON key.
 */
package co.evmetec.network2.v2.requests;

import com.google.gson.annotations.SerializedName;

public class CreatePaymentRequestBodyV2 {
    @SerializedName("email")
    public String email;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("birth_date")
    public String birthDate;

    @SerializedName("gender")
    public String gender;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("place")
    public String place;

    /**
     * This is a boxed Long rather than a primitive, so a post code that was never set can stay
     * null instead of becoming 0.
     */
    @SerializedName("post_code")
    public Long postCode;

    @SerializedName("street")
    public String street;
}
