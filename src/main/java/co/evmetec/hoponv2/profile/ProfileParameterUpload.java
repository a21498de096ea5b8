/*
 * Holds one document or photo parameter together with two possible sources of content: the value
 * already stored for it and a file the user picks later. canSaveProfile accepts either one as
 * present. It is written to a Parcel in a fixed field order, compares by displayOrder against text
 * fields, and guards the picked file with synchronized access.
 */
package co.evmetec.hoponv2.profile;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.hoponv2.FileUpload;
import co.evmetec.network2.v2.models.ProfileParameterV2;

public class ProfileParameterUpload implements Comparable<ProfileManager.ProfileParameterEdit>, Parcelable {

	public ProfileParameterV2 profileParameter;
	public String value;
	/**
	 * Set only through setFileUpload after construction; null means nothing has been picked yet.
	 */
	private FileUpload fileUpload;

	public ProfileParameterUpload(ProfileParameterV2 profileParameter, String value) {
		this.profileParameter = profileParameter;
		this.value = value;
	}

	/**
	 * Reads the parameter, value and file in the order writeToParcel writes them.
	 */
	protected ProfileParameterUpload(Parcel in) {
		profileParameter = in.readParcelable(ProfileParameterV2.class.getClassLoader());
		value = in.readString();
		fileUpload = in.readParcelable(FileUpload.class.getClassLoader());
	}

	public static final Creator<ProfileParameterUpload> CREATOR = new Creator<ProfileParameterUpload>() {
		@Override
		public ProfileParameterUpload createFromParcel(Parcel in) {
			return new ProfileParameterUpload(in);
		}

		@Override
		public ProfileParameterUpload[] newArray(int size) {
			return new ProfileParameterUpload[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(profileParameter, flags);
		dest.writeString(value);
		dest.writeParcelable(fileUpload,flags);
	}

	@Override
	public int compareTo(ProfileManager.ProfileParameterEdit another) {
		return profileParameter.displayOrder - another.profileParameter.displayOrder;
	}

	/**
	 * The getter and setter lock on this instance, so a file set from one thread is seen by
	 * readers on another.
	 */
	public synchronized FileUpload getFileUpload() {
		return fileUpload;
	}

	public synchronized void setFileUpload(FileUpload fileUpload) {
		this.fileUpload = fileUpload;
	}
}
