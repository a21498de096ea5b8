/*
 * String settings read by Gson. academicSchoolYear keeps its initial value when the JSON lacks
 * that key, because Gson builds the object through the default constructor first.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RavkavParametersV1 implements Serializable {

	@SerializedName("alertDaysToRenew")
	public String alertDaysToRenew;
	@SerializedName("expiredDaysToRenew")
	public String expiredDaysToRenew;
	@SerializedName("academicSchoolYear")
	public String academicSchoolYear = "2017-2018";

}
