/*
 * Gson-mapped reform area whose settlements arrive as a JSON array, unlike
 * RavkavReformAreaV1.ReformArea. Its code field is a string.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReformAreaV1 implements Serializable {
	@SerializedName("id")
	public int id;

	@SerializedName("metropolin")
	public int metropolin;

	@SerializedName("name")
	public String name;

	@SerializedName("code")
	public String code;

	@SerializedName("settlements")
	public String[] settlements;
}
