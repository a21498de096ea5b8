/*
 * Contract definition that Gson reads from JSON and Android passes between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order: id, name,
 * comment, operators, reform_areas. Android rebuilds instances through CREATOR.
 */
package co.evmetec.network2.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PredefinedContractV1 implements Serializable, Parcelable {
	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	@SerializedName("comment")
	public String comment;

	@SerializedName("operators")
	public ArrayList<Integer> operators;

	@SerializedName("reform_areas")
	public ArrayList<Integer> reform_areas;



	/**
	 * Reads fields in exactly the order writeToParcel writes them. It allocates fresh lists before
	 * readList fills them, and passes a null class loader because Parcel stores Integer values
	 * itself.
	 */
	protected PredefinedContractV1(Parcel in) {
		id = in.readInt();
		name = in.readString();
		comment = in.readString();
		operators = new ArrayList<>();
		in.readList(operators, null);

		reform_areas = new ArrayList<>();
		in.readList(reform_areas, null);

	}

	public static final Creator<PredefinedContractV1> CREATOR = new Creator<PredefinedContractV1>() {
		@Override
		public PredefinedContractV1 createFromParcel(Parcel in) {
			return new PredefinedContractV1(in);
		}

		@Override
		public PredefinedContractV1[] newArray(int size) {
			return new PredefinedContractV1[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(comment);
		dest.writeList(operators);
		dest.writeList(reform_areas);
	}


}
