/*
 * Request body that pairs a bus code with an integer method, written by Gson as
 * detection_source_code and detection_source_method.
 */
package co.evmetec.network2.v1.requests;

import com.google.gson.annotations.SerializedName;

public class InspectRequestBody {
    @SerializedName("detection_source_code")
    long detectionSourceCode;
    @SerializedName("detection_source_method")
    int detectionSourceMethod;

    public InspectRequestBody(long busCode, int method){
        this.detectionSourceCode = busCode;
        this.detectionSourceMethod = method;
    }
}
