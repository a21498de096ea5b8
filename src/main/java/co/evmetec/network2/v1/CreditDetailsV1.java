/*
 * Immutable request body for card and cardholder details. All fields are private and final, set
 * only by the constructor, and written by Gson under the JSON names on each annotation. Nothing
 * here reads the values back, so the class only carries data out to the server.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class CreditDetailsV1 {

    @SerializedName("creditCardLastDigits") private final String creditCardLastDigits;
    @SerializedName("creditCardExpDate") private final String creditCardExpDate;
    @SerializedName("creditCardToken") private final String creditCardToken;
    @SerializedName("creditCardTokenTelofun") private final String creditCardTokenTelofun;
    @SerializedName("creditCompany") private final String creditCompany;
    @SerializedName("firstName") private final String firstName;
    @SerializedName("lastName") private final String lastName;
    @SerializedName("email") private final String email;

    /**
     * Arguments are stored in the order given; two of them are card token strings, so swapping
     * those arguments silently swaps the token fields.
     */
    public CreditDetailsV1(String creditCardLastDigits, String creditCardExpDate, String creditCardToken,
                           String creditCardTokenTelofun, String creditCompany, String firstName, String lastName,
                           String email) {

        this.creditCardLastDigits = creditCardLastDigits;
        this.creditCardExpDate = creditCardExpDate;
        this.creditCardToken = creditCardToken;
        this.creditCardTokenTelofun = creditCardTokenTelofun;
        this.creditCompany = creditCompany;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }
}
