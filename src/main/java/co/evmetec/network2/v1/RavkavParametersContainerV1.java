/*
 * Gson wrapper pairing the top-up parameters with updated_at. Both fields are objects, so either
 * is null when its key is missing.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RavkavParametersContainerV1 implements Serializable {

	@SerializedName("updated_at")
	public Long updatedAt;
	@SerializedName("topupParameters")
	public RavkavParametersV1 topupParameters;
}
