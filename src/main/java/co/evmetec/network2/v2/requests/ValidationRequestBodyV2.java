/*
 * Builds the body of a validation request in one of three shapes: by scanned detection id, by
 * cache id, or by zone and boarding station. Optional boarding entities, profiles, bike count and
 * location are added afterwards through setters. The nested types are Parcelable so they can pass
 * between Android components on their own.
 */
package co.evmetec.network2.v2.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ValidationRequestBodyV2 {
	public static final String RIDE_TYPE_FERRY = "ferry";
	public static final String RIDE_TYPE_BUS_ZONE2 = "Zone2";
	public static final String RIDE_TYPE_BUS_ZONE3 = "Zone3";
	public boolean auto_buy;

	@SerializedName("zone_name")
	public String zoneName;

	/**
	 * Static, so it is shared by all instances, and the most recent constructor that sets it wins.
	 * The cache-id constructor leaves it unchanged. Gson skips static fields by default, so this
	 * is not sent.
	 */
	public static String selectedRideType;

	@SerializedName("boarding_station_code")
	public String boardingStationCode;

	@SerializedName("cache_id")
	public String cacheID;

	Boolean is_self_travel;

	public Integer bikes;

	public ArrayList<BoardingEntity> boarding_entities;
	public ArrayList<BoardingProfile> boarding_profiles;

	public Long detection_id;

	public Integer detection_method;

	private Location location;

	/**
	 * Detection path with no auto-buy. It defaults to self travel with zero bikes and records the
	 * detection id and method.
	 */
	public ValidationRequestBodyV2(long barcode, final int detectionMethod) {
		this.auto_buy = false;
		this.is_self_travel = true;
		this.bikes = 0;
		this.detection_id = barcode;
		this.detection_method = detectionMethod;

		// Always marks the ride as ferry for this path, overwriting whatever a zone-based request
		// set earlier.
		selectedRideType = RIDE_TYPE_FERRY;
	}

	/**
	 * Auto-buy by cache id alone. Self travel, bikes and the lists stay null, so with Gson's
	 * defaults they are omitted from the JSON.
	 */
	public ValidationRequestBodyV2(String cacheID) {
		this.auto_buy = true;
		this.cacheID = cacheID;
	}

	/**
	 * Auto-buy for a zone and boarding station, self travel by default. Bikes stay null unless
	 * setBikesCount is called.
	 */
	public ValidationRequestBodyV2(String zoneName, String stationCode, String busTicketType) {
		this.auto_buy = true;
		this.is_self_travel = true;

		this.zoneName = zoneName;
		this.boardingStationCode = stationCode;
		// The ticket type is stored statically, not in this body, so it outlives this instance.
		selectedRideType = busTicketType;
	}

	public void setActivateSelf(boolean isSelfTravel) {
		this.is_self_travel = isSelfTravel;
	}

	public void setBikesCount(int count) {
		bikes = count;
	}

	/**
	 * Creates the list on first use, so the body sends no boarding_entities key until something is
	 * added.
	 */
	public void addBoardingEntity(BoardingEntity entity) {
		if (boarding_entities == null) {
			boarding_entities = new ArrayList<>();
		}
		boarding_entities.add(entity);
	}

	public void addBoardingProfile(BoardingProfile profile) {
		if (boarding_profiles == null) {
			boarding_profiles = new ArrayList<>();
		}
		boarding_profiles.add(profile);
	}

	/**
	 * Replaces the whole list, which may be null. A later addBoardingProfile then starts a new
	 * list.
	 */
	public void setBoardingProfiles(ArrayList<BoardingProfile> boardingProfiles) {
		boarding_profiles = boardingProfiles;
	}

	public void setBoardingEntities(ArrayList<BoardingEntity> boardingEntities) {
		boarding_entities = boardingEntities;
	}

	/**
	 * Creates the location once and then overwrites its coordinates, so repeated calls keep a
	 * single location object.
	 */
	public void setLocation(final double latitude, final double longitude) {
		if (location == null) {
			location = new Location();
		}
		location.latitude = latitude;
		location.longitude = longitude;
	}

	/**
	 * The coordinates are parcelled as latitude and then longitude. The Parcel constructor must
	 * read them in that same order.
	 */
	public static class Location implements Parcelable {
		public double latitude;
		public double longitude;

		public Location() {
		}

		/**
		 * Mirrors writeToParcel's order. Swapping these reads would exchange the two coordinates.
		 */
		protected Location(Parcel in) {
			latitude = in.readDouble();
			longitude = in.readDouble();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
			@Override
			public Location createFromParcel(Parcel in) {
				return new Location(in);
			}

			@Override
			public Location[] newArray(int size) {
				return new Location[size];
			}
		};
	}

	/**
	 * Asks for count travellers of one profile. It parcels as a long followed by an int, read back
	 * in the same order.
	 */
	public static class BoardingProfile implements Parcelable {
		public long profile_id;
		public int count;

		protected BoardingProfile(Parcel in) {
			profile_id = in.readLong();
			count = in.readInt();
		}

		public BoardingProfile(long id, int countOfEntities) {
			profile_id = id;
			count = countOfEntities;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(profile_id);
			dest.writeInt(count);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<BoardingProfile> CREATOR = new Creator<BoardingProfile>() {
			@Override
			public BoardingProfile createFromParcel(Parcel in) {
				return new BoardingProfile(in);
			}

			@Override
			public BoardingProfile[] newArray(int size) {
				return new BoardingProfile[size];
			}
		};
	}

	/**
	 * Names a single boarding entity by id, parcelled as one long.
	 */
	public static class BoardingEntity implements Parcelable {
		public long entity_id;

		public BoardingEntity(long id) {
			entity_id = id;
		}

		protected BoardingEntity(Parcel in) {
			entity_id = in.readLong();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(entity_id);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<BoardingEntity> CREATOR = new Creator<BoardingEntity>() {
			@Override
			public BoardingEntity createFromParcel(Parcel in) {
				return new BoardingEntity(in);
			}

			@Override
			public BoardingEntity[] newArray(int size) {
				return new BoardingEntity[size];
			}
		};
	}
}
