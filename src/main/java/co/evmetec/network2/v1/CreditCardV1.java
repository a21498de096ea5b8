/*
 * Saved credit card as returned in JSON, with every value kept as a string.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class CreditCardV1 {

    @SerializedName("creditCardLastDigits")
    public String creditCardLastDigits;
    @SerializedName("creditCardEmail")
    public String creditCardEmail;
    @SerializedName("creditCardExpDate")
    public String creditCardExpDate;
    /**
     * The server sends a string flag here; isDefault() turns it into a boolean.
     */
    @SerializedName("isDefault")
    public String isDefault = null;
    @SerializedName("passengersCreditCardId")
    public String passengersCreditCardId;
    @SerializedName("creditCompany")
    public String creditCompany;

    private static final String DEFAULT_TRUE = "t";

    /**
     * True only for the exact string "t"; null or any other value means not default.
     */
    public boolean isDefault()  {
        return DEFAULT_TRUE.equals(isDefault);
    }
}
