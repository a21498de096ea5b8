package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

/**
 * errorCode is left at 0, the same as EvmeTecStatusCodeV1.SUCCESS, when the key is missing.
 */
public class RavkavStatusV1 {
	@SerializedName("errorCode")
	public int errorCode;

	@SerializedName("errorMsg")
	public String errorMsg;
}
