/*
 * Serializable Gson model of a student's profile data, with document image paths, academy and
 * profile extension details. The dates are kept as raw strings and are not parsed.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StudentDataV1 implements Serializable {
    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;

    @SerializedName("identificationImagePath")
    public String identificationImagePath;

    @SerializedName("academy")
    public AcademyV1 academy;

    @SerializedName("birthDate")
    public String birthDate;

    @SerializedName("academicConfirmationImagePath")
    public String academicConfirmationImagePath;

    @SerializedName("idNumber")
    public String idNumber;

    @SerializedName("academicSchoolYear")
    public String academicSchoolYear;

    /**
     * A primitive, so it reads as false when the JSON omits it.
     */
    @SerializedName("writeContractAndProfile")
    public boolean writeContractAndProfile;

    @SerializedName("profileExtensionDate")
    public String profileExtensionDate;

    @SerializedName("profileIdToExtendDate")
    public String profileIdToExtendDate;

    /**
     * A primitive int, so a missing value reads as 0 instead of null.
     */
    @SerializedName("profileIdToExtendId")
    public int profileIdToExtendId;

    @SerializedName("idDocName")
    public String idDocName;

    @SerializedName("studentDocName")
    public String studentDocName;

    @SerializedName("ravKavDocName")
    public String ravKavDocName;

    @SerializedName("academicDocName")
    public String academicDocName;

}
