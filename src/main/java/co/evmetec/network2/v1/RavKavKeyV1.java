/*
 * Gson holder for a single topupToken string. The field is null when the key is absent.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class RavKavKeyV1 {
	@SerializedName("topupToken")
	public String topupToken;
}
