/*
 * Gson-mapped academy record; the JSON "address" value is stored in academyCity.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AcademyV1 implements Serializable, Comparable<AcademyV1> {

    @SerializedName("universityId")
    public int academyId;
    @SerializedName("name")
    public String academyName;
    @SerializedName("address")
    public String academyCity;

    /**
     * Sorts by name using String.compareTo, which is case-sensitive and throws
     * NullPointerException when either name is null.
     */
    @Override
    public int compareTo(AcademyV1 something) {
        return academyName.compareTo(something.academyName);
    }
}
