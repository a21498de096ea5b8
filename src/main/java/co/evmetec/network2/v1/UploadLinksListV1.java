/*
 * Gson wrapper that reads the "urls" object into UploadLinksV1.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadLinksListV1 implements Serializable {
    @SerializedName("urls")
    public UploadLinksV1 uploadLinks;
}
