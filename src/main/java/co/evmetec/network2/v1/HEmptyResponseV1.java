/*
 * Response whose only content is a status holding an error code and message.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class HEmptyResponseV1 {

    @SerializedName("status")
    public Status status;

    public static class Status {

        @SerializedName("errorCode")
        public int errorCode;
        @SerializedName("errorMsg")
        public String errorMsg;
    }
}
