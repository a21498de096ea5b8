/*
 * Error reply read by Gson, with public fields named after the JSON keys.
 */
package co.evmetec.network2.v2.responses;

import com.google.gson.annotations.SerializedName;

public class HOErrorResponse {

    Object data;

    public String[] errors;

    public String message;

    @SerializedName("resultCode")
    public int resultCode;

    /**
     * True only when resultCode is exactly 3.
     */
    public boolean isPaymentNoExistOrNoDefault() {
        return resultCode == 3;
    }
}
