/*
 * Serializable holder of the four upload links, one per document type.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadLinksV1 implements Serializable {
    @SerializedName("idDoc")
    public String idDoc;

    /**
     * The Java names differ from the JSON keys here: studentCard comes from "studentDoc" and
     * ravkavDoc from "ravKavDoc".
     */
    @SerializedName("studentDoc")
    public String studentCard;

    @SerializedName("ravKavDoc")
    public String ravkavDoc;

    @SerializedName("academicDoc")
    public String academicDoc;
}
