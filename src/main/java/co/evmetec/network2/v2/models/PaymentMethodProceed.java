/*
 * Gson target that holds only the redirect_url value of a response.
 */
package co.evmetec.network2.v2.models;

import com.google.gson.annotations.SerializedName;

public class PaymentMethodProceed {
    @SerializedName("redirect_url")
    public String redirectUrl;
}
