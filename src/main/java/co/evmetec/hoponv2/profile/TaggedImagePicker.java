/*
 * Pairs an ImagePicker with the upload parameter it is picking a file for, so the two travel
 * together. It is Parcelable, and both objects are written and read back in one fixed order.
 */
package co.evmetec.hoponv2.profile;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.common.ImagePicker;

public class TaggedImagePicker implements Parcelable {
	public ProfileParameterUpload profileParameterUpload;
	public ImagePicker imagePicker;

	public TaggedImagePicker(ImagePicker imagePicker, ProfileParameterUpload profileParameterUpload) {
		this.imagePicker = imagePicker;
		this.profileParameterUpload = profileParameterUpload;
	}

	/**
	 * Reads the upload first and the picker second, the same order writeToParcel uses.
	 */
	protected TaggedImagePicker(Parcel in) {
		profileParameterUpload = in.readParcelable(ProfileParameterUpload.class.getClassLoader());
		imagePicker = in.readParcelable(ImagePicker.class.getClassLoader());
	}

	public static final Creator<TaggedImagePicker> CREATOR = new Creator<TaggedImagePicker>() {
		@Override
		public TaggedImagePicker createFromParcel(Parcel in) {
			return new TaggedImagePicker(in);
		}

		@Override
		public TaggedImagePicker[] newArray(int size) {
			return new TaggedImagePicker[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(profileParameterUpload, flags);
		dest.writeParcelable(imagePicker, flags);
	}
}
