/*
 * Models one input field of a profile form: its field name, placeholder, display order and
 * mandatory flag, plus a nested ProfileParameterType that carries the data type and an optional
 * validation pattern. Both classes travel as Parcelables, each writing and reading its fields in
 * matching order. isValid on the type turns the stored slash-delimited pattern into a Java regex
 * and matches input against it. compareTo sorts parameters by displayOrder, and checkData confirms
 * the field name and type are present before the other helpers rely on them.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileParameterV2 implements Parcelable, Comparable<ProfileParameterV2>, DataChecker {



    public static class ProfileParameterType implements Parcelable, DataChecker {

        // PROPERTIES

        public String description;

        /**
         * Stored wrapped in slashes with doubled backslashes; getRegexJava strips both before
         * compiling.
         */
        @SerializedName("validation_regex")
        private String validationRegex;


        @SerializedName("data_type")
        public String dataType;


        protected ProfileParameterType(Parcel in) {
            this.description = in.readString();
            this.validationRegex = in.readString();
            this.dataType = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeString(validationRegex);
            dest.writeString(dataType);
        }


        /**
         * Takes the text between the first and last slash and collapses each pair of backslashes
         * into one. For stored text /^\\d+$/ (two backslash characters), it returns ^\d+$.
         * validationRegex must be set and hold at least two slashes; with none or one, the end
         * index falls below the start and substring throws.
         */
        public String getRegexJava() {
            // note: need to translate regex to work in java (double backslashes)

            int startIndex = validationRegex.indexOf("/");
            int endIndex = validationRegex.lastIndexOf("/");
            String regexJava = validationRegex.substring(startIndex + 1, endIndex).replace("\\\\", "\\");

            return regexJava;
        }

        /**
         * Empty text is rejected before any regex work. matches requires the whole text, not just
         * part of it, to fit. The pattern is compiled anew on each call, and both text and
         * validationRegex must be non-null.
         */
        public boolean isValid(String text) {
            if (0 == text.length()) {
                return false;
            }

            Pattern p = Pattern.compile(getRegexJava());
            Matcher m = p.matcher(text);
            boolean valid = m.matches();
            return valid;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ProfileParameterType> CREATOR = new Creator<ProfileParameterType>() {
            @Override
            public ProfileParameterType createFromParcel(Parcel in) {
                return new ProfileParameterType(in);
            }

            @Override
            public ProfileParameterType[] newArray(int size) {
                return new ProfileParameterType[size];
            }
        };

        @Override
        public void checkData() throws DataCheckException {

            // validationRegex - can be null

            if (null == dataType) {
                throw new DataCheckException(getClass().getName() + " null == dataType");
            }
        }
    }

    // FIELDS

    public String description;

    @SerializedName("field_name")
    public String fieldName;

    @SerializedName("place_holder")
    public String placeHolder;

    /**
     * Private, but written to and read from the Parcel like the public fields.
     */
    private String value;

    @SerializedName("profile_parameter_type")
    public ProfileParameterType profileParameterType;

    @SerializedName("display_order")
    public int displayOrder;

    @SerializedName("is_mandatory")
    public boolean isMandatory;

    // METHODS

    protected ProfileParameterV2(Parcel in) {
        description = in.readString();
        fieldName = in.readString();
        placeHolder = in.readString();
        value = in.readString();
        profileParameterType = in.readParcelable(ProfileParameterType.class.getClassLoader());
        displayOrder = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        isMandatory = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(fieldName);
        dest.writeString(placeHolder);
        dest.writeString(value);
        dest.writeParcelable(profileParameterType, flags);
        dest.writeInt(displayOrder);
        dest.writeByte((byte) (isMandatory ? 1 : 0));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProfileParameterV2> CREATOR = new Creator<ProfileParameterV2>() {
        @Override
        public ProfileParameterV2 createFromParcel(Parcel in) {
            return new ProfileParameterV2(in);
        }

        @Override
        public ProfileParameterV2[] newArray(int size) {
            return new ProfileParameterV2[size];
        }
    };

    private static final String FIELD_NAME_LAST_NAME = "last_name";
    private static final String FILED_NAME_FIRST_NAME = "first_name";
    private static final String FIELD_NAME_DATE_OF_BIRTH = "date_of_birth";
    private static final String FIELD_NAME_EMAIL = "email";

    private static final String DATA_TYPE_STRING = "string";
    private static final String DATA_TYPE_DATE = "date";

    /**
     * Reads profileParameterType and its dataType without checks; a passing checkData guarantees
     * both are non-null.
     */
    public boolean isDate() {
        return profileParameterType.dataType.equals(DATA_TYPE_DATE);
    }



    public boolean isFirstName() {
        return FILED_NAME_FIRST_NAME.equals(fieldName);
    }

    public boolean isLastName() {
        return FIELD_NAME_LAST_NAME.equals(fieldName);
    }

    public boolean isBirthDate() {
        return FIELD_NAME_DATE_OF_BIRTH.equals(fieldName);
    }

    public boolean isEmail() {
        return FIELD_NAME_EMAIL.equals(fieldName);
    }

    /**
     * Sorts ascending by displayOrder: a parameter with order 3 compared against one with order 1
     * gives 2, so it sorts after.
     */
    @Override
    public int compareTo(ProfileParameterV2 another) {

        return displayOrder - another.displayOrder;
    }

    /**
     * Throws at the first missing item, checking fieldName, then profileParameterType, then the
     * nested type's dataType.
     */
    @Override
    public void checkData() throws DataCheckException {
        if (null == fieldName) {
            throw new DataCheckException("null == fieldName");
        }

        if (null == profileParameterType) {
            throw new DataCheckException("null == profileParameterType");
        }

        profileParameterType.checkData();


    }
}
