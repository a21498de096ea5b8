/*
 * Model of an inspected trip: route name and id, trip id, a travel image string, and first and
 * last stops, each with a name and arrival time. In JSON, route_name, first_stop, last_stop and
 * route_id use their field names as keys, while travelImage and tripId are mapped by annotation.
 * The trip passes between Android components as a Parcelable, nesting each Stop as its own
 * Parcelable, and each Stop stores its ZonedDateTime as a Serializable.
 */
package co.evmetec.network2.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.ZonedDateTime;

public class DashInspect implements Parcelable {
  public String route_name;
  public Stop first_stop;
  public Stop last_stop;
  @SerializedName("travel_image")
  public String travelImage;
  public String route_id;
  @SerializedName("trip_id")
  public String tripId;

  /**
   * Reads the six fields in writeToParcel's order; the stops need Stop's class loader to resolve
   * their Parcelable type.
   */
  protected DashInspect(Parcel in) {
    route_name = in.readString();
    first_stop = in.readParcelable(Stop.class.getClassLoader());
    last_stop = in.readParcelable(Stop.class.getClassLoader());
    travelImage = in.readString();
    route_id = in.readString();
    tripId = in.readString();
  }

  /**
   * Sets route_name and both stops to fixed values and leaves travelImage, route_id and tripId
   * null; since Gson builds objects through a no-argument constructor, JSON lacking a key keeps
   * these values.
   */
  public DashInspect() {
    //fill it with fake values
    route_name = "142";
    first_stop = new Stop();
    last_stop = new Stop();
  }

  public static final Creator<DashInspect> CREATOR = new Creator<DashInspect>() {
    @Override
    public DashInspect createFromParcel(Parcel in) {
      return new DashInspect(in);
    }

    @Override
    public DashInspect[] newArray(int size) {
      return new DashInspect[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(route_name);
    dest.writeParcelable(first_stop, flags);
    dest.writeParcelable(last_stop, flags);
    dest.writeString(travelImage);
    dest.writeString(route_id);
    dest.writeString(tripId);
  }

  public static class Stop implements Parcelable {
    public String stop_name;
    public ZonedDateTime arrival_time;

    protected Stop(Parcel in) {
      stop_name = in.readString();
      // The cast matches the ZonedDateTime that writeToParcel stores through writeSerializable.
      arrival_time = (ZonedDateTime) in.readSerializable();
    }

    /**
     * Sets stop_name to a fixed text and arrival_time to the current time in the system default
     * zone.
     */
    public Stop() {
      stop_name = "fakeStop";
      //lets pretend arrived now
      arrival_time = ZonedDateTime.now();
    }

    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
      @Override
      public Stop createFromParcel(Parcel in) {
        return new Stop(in);
      }

      @Override
      public Stop[] newArray(int size) {
        return new Stop[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(stop_name);
      dest.writeSerializable(arrival_time);
    }
  }
}
