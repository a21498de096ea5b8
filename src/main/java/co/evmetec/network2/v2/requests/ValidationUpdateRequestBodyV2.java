/*
 * Reports an update for an earlier detection, sending the detection code, the detection method and
 * a time stamp taken when the body is built.
 */
package co.evmetec.network2.v2.requests;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.OffsetDateTime;

public class ValidationUpdateRequestBodyV2 {
    @SerializedName(value = "detection_code")
    public long detectionCode;

    @SerializedName(value = "detection_method")
    public int detectionMethod;

    @SerializedName(value = "bout_time")
    public OffsetDateTime bOutTime;

    public ValidationUpdateRequestBodyV2(long barcode, final int detectionMethod) {
        this.detectionCode = barcode;
        this.detectionMethod = detectionMethod;
        // Takes the time from the system clock with the default zone offset at construction. A
        // body built early and sent later carries the earlier time.
        this.bOutTime = OffsetDateTime.now();
    }
}
