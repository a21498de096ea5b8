/*
 * Gson wrapper that reads the "universities" JSON array into academy objects.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AcademiesListV1 implements Serializable {

    @SerializedName("universities")
    public AcademyV1[] academies;
}
