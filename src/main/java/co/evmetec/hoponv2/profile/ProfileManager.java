/*
 * Builds an editable model of one profile type for a passenger and later checks and collects what
 * the user entered. The constructor picks the passenger's matching profile record, sorts the
 * profile's parameters into text fields, document uploads and a single photo slot, and fills empty
 * text fields from the passenger's own data. canSaveProfile and getRequestParameters then read
 * those lists, and canSaveProfile stores the reason that whyCannotSave returns, so call it first.
 * The whole model can be written to and read from a Parcel, and the read order must match the
 * write order.
 */
package co.evmetec.hoponv2.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.hoponv2.FileUpload;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.PassengerProfileV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.ProfileParameterV2;
import co.evmetec.network2.v2.models.ProfileV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class ProfileManager implements Parcelable {
	public static final String KEY_PHOTO = "photo_url";
	public String name;
	public boolean editable;
	public long profileID;
	public boolean isAutoApprove;
	public boolean isApproved;
	public boolean isPending;
	public boolean isRejected;
	public boolean isRequestable;
	public String statusDescription;
	public ArrayList<ProfileParameterEdit> adapterTextParameters;
	public ArrayList<ProfileParameterUpload> adapterDocumentUploadParameters;
	public HashMap<String, String> uploadParameters;
	/**
	 * Message from the most recent failed canSaveProfile call; a passing check leaves it as it
	 * was, and it stays null until some check fails.
	 */
	private String cantSaveResone;
	/**
	 * Not written to the Parcel, so initTransiant recreates it in both constructors before
	 * setPassenger can use it.
	 */
	private transient SimpleDateFormat simpleDateFormat;
	/**
	 * Field names of every mandatory parameter, whatever its kind; isRequired looks keys up here.
	 */
	private ArrayList<String> requiredKeys;
	/**
	 * Parameter whose data type is img_url, or null if the profile has none; if several exist, the
	 * last one wins.
	 */
	private ProfileParameterUpload photoUpload;

	/**
	 * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
	 * every later field.
	 */
	protected ProfileManager(Parcel in) {
		initTransiant();
		isAutoApprove = in.readByte() != 0;
		isPending = in.readByte() != 0;
		isApproved = in.readByte() != 0;
		isRejected = in.readByte() != 0;
		editable = in.readByte() != 0;
		name = in.readString();
		statusDescription = in.readString();
		cantSaveResone = in.readString();
		photoUpload = in.readParcelable(ProfileParameterUpload.class.getClassLoader());
		adapterTextParameters = in.createTypedArrayList(ProfileParameterEdit.CREATOR);
		adapterDocumentUploadParameters = in.createTypedArrayList(ProfileParameterUpload.CREATOR);
		requiredKeys = in.createStringArrayList();
		// Restores the map written by writeSerializable; the raw cast relies on that map having
		// been a HashMap of strings.
		uploadParameters = (HashMap)in.readSerializable();
		profileID = in.readLong();
		isRequestable =  (in.readByte() != 0);

	}

	/**
	 * Write order is fixed and mirrored by the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (isAutoApprove ? 1 : 0));
		dest.writeByte((byte) (isPending ? 1 : 0));
		dest.writeByte((byte) (isApproved ? 1 : 0));
		dest.writeByte((byte) (isRejected ? 1 : 0));
		dest.writeByte((byte) (editable ? 1 : 0));
		dest.writeString(name);
		dest.writeString(statusDescription);
		dest.writeString(cantSaveResone);
		dest.writeParcelable(photoUpload, flags);
		dest.writeTypedList(adapterTextParameters);
		dest.writeTypedList(adapterDocumentUploadParameters);
		dest.writeStringList(requiredKeys);
		dest.writeSerializable(uploadParameters);
		dest.writeLong(profileID);
		dest.writeByte((byte) (isRequestable ? 1 : 0));

	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ProfileManager> CREATOR = new Creator<ProfileManager>() {
		@Override
		public ProfileManager createFromParcel(Parcel in) {
			return new ProfileManager(in);
		}

		@Override
		public ProfileManager[] newArray(int size) {
			return new ProfileManager[size];
		}
	};

	/**
	 * The English locale keeps the formatted date in ASCII digits whatever the device locale is.
	 */
	private void initTransiant() {
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	}

	/**
	 * With isStatus null, the approved record for this profile id is preferred, else the first
	 * record with that id; otherwise the status name must equal isStatus exactly. Example: records
	 * [id 5 pending, id 5 approved] give the approved one for null and the pending one for
	 * "pending". With no match, the profile is editable and all fields start empty.
	 */
	public ProfileManager(ProfileV2 profileV2, PassengerV2 passengerV2, ArrayList<PassengerProfileV2> profiles, String isStatus) {
		PassengerProfileV2 tmpPassengerProfileV2 = null;
		if(isStatus == null) {
			for(PassengerProfileV2 passengerProfileV2 : profiles) {
				if(passengerProfileV2.profileId == profileV2.id && passengerProfileV2.status.name.equals("approved")) {
					tmpPassengerProfileV2 = passengerProfileV2;
					break;
				}
			}

			if(tmpPassengerProfileV2 == null) {
				for(PassengerProfileV2 passengerProfileV2 : profiles) {
					if(passengerProfileV2.profileId == profileV2.id) {
						tmpPassengerProfileV2 = passengerProfileV2;
						break;
					}
				}
			}
		} else {
			for(PassengerProfileV2 passengerProfileV2 : profiles) {
				if(passengerProfileV2.profileId == profileV2.id && passengerProfileV2.status.name.equals(isStatus)) {
					tmpPassengerProfileV2 = passengerProfileV2;
					break;
				}
			}
		}

		final PassengerProfileV2 passengerProfileV2 = tmpPassengerProfileV2;
		initTransiant();
		photoUpload = null;
		name = profileV2.name;
		profileID = profileV2.id;
		isRequestable = profileV2.isRequestable;
		if (passengerProfileV2 != null) {
			isPending = passengerProfileV2.status.isPending();
			isApproved = passengerProfileV2.status.isApproved();
			// Only records that are neither pending nor approved and not named "Default" can be
			// edited, so rejected records stay editable.
			editable = !isPending && !isApproved && !passengerProfileV2.profileName.equals("Default");
			isRejected = passengerProfileV2.status.isRejected();
			statusDescription = passengerProfileV2.status.description;
		} else {
			// With no record, the status flags stay false and statusDescription stays null.
			editable = true;
		}
		isAutoApprove = profileV2.isAutoApprove;
		adapterTextParameters = new ArrayList<ProfileParameterEdit>();
		adapterDocumentUploadParameters = new ArrayList<ProfileParameterUpload>();
		uploadParameters = new HashMap<String, String>();
		requiredKeys = new ArrayList<String>();
		// Each value comes from the record's requestData by field name. Mandatory names are
		// recorded before the kind is checked, so required uploads and the photo are covered too.
		for (ProfileParameterV2 profileParameter : profileV2.profileParameters) {
			String value = null;
			if (passengerProfileV2 != null && passengerProfileV2.requestData != null) {
				value = passengerProfileV2.requestData.get(profileParameter.fieldName);
			}
			if (profileParameter.isMandatory) {
				requiredKeys.add(profileParameter.fieldName);
			}
			if (isUploadDocument(profileParameter)) {
				adapterDocumentUploadParameters.add(new ProfileParameterUpload(profileParameter, value));
				continue;
			}
			if (profileParameter.profileParameterType.dataType.equals("img_url")) {
				photoUpload = new ProfileParameterUpload(profileParameter,value);
				continue;
			}
			adapterTextParameters.add(new ProfileParameterEdit(profileParameter, value));
		}
		// Runs after the lists are built so that only text fields still lacking a stored value get
		// passenger data.
		setPassenger(passengerV2);

		//sorts by display order
		Collections.sort(adapterTextParameters);

	}

	private boolean isUploadDocument(ProfileParameterV2 profileParameterV2) {
		if (profileParameterV2.profileParameterType.dataType.equals("document_url")) {
			return true;
		}
		return false;
	}

	/**
	 * Maps field names to current values, null values included. Text fields come first, then
	 * documents, then the photo, so a repeated field name keeps the later value. Document entries
	 * carry the stored value string, not a newly picked file.
	 */
	public HashMap<String, String> getRequestParameters() {
		HashMap<String, String> requestParameters = new HashMap<String, String>();
		for (ProfileParameterEdit profileParameterEdit : adapterTextParameters) {
			requestParameters.put(profileParameterEdit.profileParameter.fieldName, profileParameterEdit.value);
		}
		for (ProfileParameterUpload profileParameterUpload : adapterDocumentUploadParameters) {
			requestParameters.put(profileParameterUpload.profileParameter.fieldName, profileParameterUpload.value);
		}
		if (photoUpload != null) {
			requestParameters.put(photoUpload.profileParameter.fieldName, photoUpload.value);
		}
		return requestParameters;
	}

	public boolean isRequired(String key) {
		return requiredKeys.contains(key);
	}

	/**
	 * Skips fields that already hold a stored value. A field matching several checks keeps the
	 * last match. A birth date becomes, say, 1990-03-07, and only when one is set.
	 */
	private void setPassenger(PassengerV2 passengerV2) {
		for (ProfileParameterEdit profileParameterEdit : adapterTextParameters) {
			if (profileParameterEdit.value != null) {
				continue;
			}
			if (profileParameterEdit.profileParameter.isFirstName()) {
				profileParameterEdit.value = passengerV2.firstName;
			}
			if (profileParameterEdit.profileParameter.isLastName()) {
				profileParameterEdit.value = passengerV2.lastName;
			}
			if (profileParameterEdit.profileParameter.isEmail()) {
				profileParameterEdit.value = passengerV2.email;
			}
			if (profileParameterEdit.profileParameter.isBirthDate() && passengerV2.dateOfBirth != null) {
				profileParameterEdit.value = simpleDateFormat.format(passengerV2.dateOfBirth);
			}
		}
	}


	public boolean hasDocumentUpload() {
		if (adapterDocumentUploadParameters.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Overrides the editable flag computed in the constructor.
	 */
	public void setEditable(boolean validated) {
		editable = validated;
	}

	/**
	 * Checks the photo, then mandatory documents, then mandatory text; the first failure stores
	 * its message and returns false. An upload counts as present if it has a picked file or a
	 * stored value. A text field fails on null or "", but " " passes.
	 */
	public boolean canSaveProfile(Context context) {
		if (isRequired(KEY_PHOTO) && photoUpload.getFileUpload() == null && photoUpload.value == null) {
			cantSaveResone = (context.getString(R.string.my_profile_dialog_message_photo_is_required));
			return false;
		}
		for (ProfileParameterUpload profileParameterUpload : adapterDocumentUploadParameters) {
			if (!profileParameterUpload.profileParameter.isMandatory) {
				continue;
			}
			if (profileParameterUpload.getFileUpload() == null && profileParameterUpload.value == null) {
				cantSaveResone = (context.getString(R.string.my_profile_dialog_message_proving_document_is_required));
				return false;
			}
		}
		for (ProfileParameterEdit profileParameterEdit : adapterTextParameters) {
			if (!profileParameterEdit.profileParameter.isMandatory) {
				continue;
			}
			if (profileParameterEdit.value == null || profileParameterEdit.value.length() < 1) {
				cantSaveResone = profileParameterEdit.profileParameter.description;
				return false;
			}
		}
		return true;
	}


	/**
	 * Matches by field name rather than identity, so a copy restored from a Parcel still updates
	 * this manager's entry; every entry with that name gets the file. The photo is not in this
	 * list.
	 */
	public void updateDocumentUploadParameter(ProfileParameterUpload profileParameterUpload, FileUpload handleActivityResult) {
		for (ProfileParameterUpload profileParameterUpload1 : adapterDocumentUploadParameters) {
			if (profileParameterUpload1.profileParameter.fieldName.equals(profileParameterUpload.profileParameter.fieldName)) {
				profileParameterUpload1.setFileUpload(handleActivityResult);
			}
		}
	}


	public String whyCannotSave() {
		return cantSaveResone;
	}

	public ProfileParameterUpload getPhotoUpload() {
		return photoUpload;
	}

	/**
	 * Pairs a parameter definition with its text value; sorting is ascending by displayOrder, so
	 * orders 2 and 5 compare as -3 and 2 comes first.
	 */
	public static class ProfileParameterEdit implements Comparable<ProfileParameterEdit>, Parcelable {
		public ProfileParameterV2 profileParameter;
		public String value;

		public ProfileParameterEdit(ProfileParameterV2 profileParameter, String value) {
			this.profileParameter = profileParameter;
			this.value = value;
		}

		/**
		 * Reads the parameter and then the value, the order writeToParcel uses.
		 */
		protected ProfileParameterEdit(Parcel in) {
			profileParameter = in.readParcelable(ProfileParameterV2.class.getClassLoader());
			value = in.readString();
		}

		@Override
		public int compareTo(ProfileParameterEdit another) {
			return profileParameter.displayOrder - another.profileParameter.displayOrder;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(profileParameter, flags);
			dest.writeString(value);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<ProfileParameterEdit> CREATOR = new Creator<ProfileParameterEdit>() {
			@Override
			public ProfileParameterEdit createFromParcel(Parcel in) {
				return new ProfileParameterEdit(in);
			}

			@Override
			public ProfileParameterEdit[] newArray(int size) {
				return new ProfileParameterEdit[size];
			}
		};
	}

}
