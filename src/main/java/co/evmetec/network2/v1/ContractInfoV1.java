/*
 * Gson request body describing a contract purchase for a card. Each constructor fills the fields
 * needed for one purchase case: plain, with a coupon institute code, with a coupon token, or with
 * student profile data. Device manufacturer and model are always attached from Build, and the
 * constants repeat their JSON names for use as query parameters. setStartDate formats an
 * epoch-millisecond time as a date string.
 */
package co.evmetec.network2.v1;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ContractInfoV1 {
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    @SerializedName(value = "contract_id")
    public int contract_id;
    @SerializedName(value = "card_serial")
    public long card_serial;
    @SerializedName(value = "couponToken")
    public String couponToken;
    @SerializedName("numberOfPayments")
    public int numberOfPayments;
    @SerializedName("startDate")
    public String startDate;
    /**
     * Boxed Integer so it stays null unless the coupon constructor sets it, and default Gson
     * leaves null fields out of the JSON.
     */
    @SerializedName("couponInstituteCode")
    public Integer couponInstituteCode;

    /**
     * Only the student-data constructor sets this to true, and it then fills the holder and
     * document fields that go with it.
     */
    @SerializedName("writeContractAndProfile")
    public boolean writeContractAndProfile = false;
    @SerializedName("academicSchoolYear")
    public String academicSchoolYear;
    @SerializedName("holderProfDate")
    public String holderProfDate;
    @SerializedName("holderProfCode")
    public int holderProfCode;
    @SerializedName("holderNumber")
    public int holderNumber;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("birthDate")
    public String birthDate;
    @SerializedName("personalId")
    public String personalId;

    @SerializedName("idDocName")
    public String idDocName;
    @SerializedName("academicDocName")
    public String academicDocName;
    @SerializedName("studentDocName")
    public String studentDocName;
    @SerializedName("universityId")
    public int universityId;
    @SerializedName("ravKavDocName")
    public String ravkavDocName;

    /**
     * Final fields with initializers are filled from android.os.Build on every instance and are
     * still written out by Gson.
     */
    @SerializedName("device_manufacturer")
    public final String device_manufacturer = Build.MANUFACTURER;
    @SerializedName("device_model_code")
    public final String device_model_code = Build.DEVICE;
    @SerializedName("device_model_name")
    public final String device_model_name = Build.MODEL;

    /**
     * Match the JSON names of the three device fields, so the same keys can be sent as query
     * parameters.
     */
    public static final String DEVICE_MANUFACTURER_QUERY_PARAM = "device_manufacturer";
    public static final String DEVICE_MODEL_CODE_QUERY_PARAM = "device_model_code";
    public static final String DEVICE_MODEL_NAME_QUERY_PARAM = "device_model_name";

    /**
     * No-argument constructor for Gson and for callers that set fields directly.
     */
    public ContractInfoV1() {
    }

    public ContractInfoV1(int contractId, long cardSerial, int numberOfPayments) {
        this.contract_id = contractId;
        this.card_serial = cardSerial;
        this.numberOfPayments = numberOfPayments;
    }

    /**
     * Sets the coupon institute code, so unlike the three-argument form that key appears in the
     * JSON.
     */
    public ContractInfoV1(
            int contractId,
            long cardSerial,
            int numberOfPayments,
            int couponInstituteCode)
    {
        this.contract_id = contractId;
        this.card_serial = cardSerial;
        this.numberOfPayments = numberOfPayments;
        this.couponInstituteCode = couponInstituteCode;
    }

    /**
     * Copies profile, name, birth date, id number, document names and academy from the student
     * data and marks the body to write contract and profile together.
     */
    public ContractInfoV1(int contractId, long cardSerial, int numberOfPayments, String academicSchoolYear, int holderNumber, StudentDataV1 studentDataV1) {
        this.contract_id = contractId;
        this.card_serial = cardSerial;
        this.numberOfPayments = numberOfPayments;
        this.writeContractAndProfile = true;
        this.academicSchoolYear = academicSchoolYear;
        this.holderProfDate = studentDataV1.profileIdToExtendDate;
        this.holderProfCode = studentDataV1.profileIdToExtendId;
        this.holderNumber = holderNumber;
        this.firstName = studentDataV1.firstName;
        this.lastName = studentDataV1.lastName;
        this.birthDate = studentDataV1.birthDate;
        this.personalId = studentDataV1.idNumber;
        this.idDocName = studentDataV1.idDocName;
        this.academicDocName = studentDataV1.academicDocName;
        this.studentDocName = studentDataV1.studentDocName;
        // studentDataV1.academy must be non-null here, or this line throws NullPointerException.
        this.universityId = studentDataV1.academy.academyId;
        this.ravkavDocName = studentDataV1.ravKavDocName;
    }

    /**
     * Coupon-token purchase; numberOfPayments keeps its default 0.
     */
    public ContractInfoV1(int contractId, long cardSerial, String couponToken) {
        this.contract_id = contractId;
        this.card_serial = cardSerial;
        this.couponToken = couponToken;
    }

    /**
     * DateFormat.format accepts a Number as epoch milliseconds and uses the device's default time
     * zone; in a UTC zone 86400000 gives "1970-01-02".
     */
    public void setStartDate(long startDate) {
        this.startDate = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(startDate);
    }
}
