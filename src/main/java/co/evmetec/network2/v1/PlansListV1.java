/*
 * Gson wrapper for the JSON plans array. The list is null when that key is absent.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlansListV1 {
	@SerializedName("plans")
	public List<PlanV1> plans;
}
