/*
 * Generic envelope holding a status (errorCode and errorMsg) and a data payload. T is fixed by the
 * type the caller declares.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class ResponseBodyV1<T> {
	@SerializedName("status")
	public Status status;

	@SerializedName("data")
	public T data;

	public static class Status {
		@SerializedName("errorCode")
		public int errorCode;

		@SerializedName("errorMsg")
		public String errorMsg;
	}
}
