/*
 * Records one past trip, with its time, stop, route, plan and ticket names and a transfer flag, as
 * parsed from JSON and carried between components as a Parcelable. checkData requires only
 * createdAt and routeShortName, and the static list variant applies it to every entry and accepts
 * a null list.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TravelHistoryV2 implements Parcelable, DataChecker {

    @SerializedName("created_at")
    public ZonedDateTime createdAt;

    @SerializedName("stop_name")
    public String StopName;

    @SerializedName("route_short_name")
    public String routeShortName;

    @SerializedName("plan_description")
    public String planDescription;

    @SerializedName("ticket_name")
    public String ticketName;

    @SerializedName("is_transfer")
    public boolean isTransfer;


    // Field order here must match writeToParcel exactly; createdAt travels as a serialized
    // ZonedDateTime and isTransfer as one byte.
    protected TravelHistoryV2(Parcel in) {
        createdAt = (ZonedDateTime)in.readSerializable();
        StopName = in.readString();
        routeShortName = in.readString();
        planDescription = in.readString();
        ticketName = in.readString();
        isTransfer = in.readByte() != 0;
    }

    public static final Creator<TravelHistoryV2> CREATOR = new Creator<TravelHistoryV2>() {
        @Override
        public TravelHistoryV2 createFromParcel(Parcel in) {
            return new TravelHistoryV2(in);
        }

        @Override
        public TravelHistoryV2[] newArray(int size) {
            return new TravelHistoryV2[size];
        }
    };

    // The exception message is only the missing field's name, and createdAt is tested first, so a
    // record missing both reports createdAt.
    @Override
    public void checkData() throws DataCheckException {
        if (null == createdAt) {
            throw new DataCheckException("createdAt");
        }

        if (null == routeShortName) {
            throw new DataCheckException("routeShortName");
        }
    }

    // A null list counts as valid, while a null element throws a NullPointerException rather than
    // a DataCheckException.
    public static void checkData(ArrayList<TravelHistoryV2> travelHistoryList) throws DataCheckException {
        if (travelHistoryList !=null) {
            for (TravelHistoryV2 travelHistory : travelHistoryList) {
                travelHistory.checkData();
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(createdAt);
        dest.writeString(StopName);
        dest.writeString(routeShortName);
        dest.writeString(planDescription);
        dest.writeString(ticketName);
        dest.writeByte((byte) (isTransfer ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
