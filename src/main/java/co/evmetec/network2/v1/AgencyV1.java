/*
 * Agency record read from JSON by Gson and passed between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel must keep the same field order. A static lookup finds an
 * agency in a list by id, and getColor turns the stored RGB value into an opaque Android color
 * int.
 */
package co.evmetec.network2.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AgencyV1 implements Parcelable {

    @SerializedName("agencyId")
    public int agencyId;
    @SerializedName("agencyName")
    public String agencyName;
    @SerializedName("agencyLogo")
    public String agencyLogo;
    @SerializedName("agencySmallLogo")
    public String agencySmallLogo;
    @SerializedName("isSupported")
    public boolean isSupported = false;
    /**
     * Holds only the RGB value; the alpha byte is added in getColor.
     */
    @SerializedName("color")
    private long color;

    /**
     * 255 shifted left by 24 is 0xFF000000, which is full opacity in Android ARGB colors.
     */
    private static final int ALPHA_1 = 255 << 24;

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
     * field.
     */
    protected AgencyV1(Parcel in) {
        agencyId = in.readInt();
        agencyName = in.readString();
        agencyLogo = in.readString();
        agencySmallLogo = in.readString();
        isSupported = in.readByte() != 0;
        color = in.readLong();
    }

    public static final Creator<AgencyV1> CREATOR = new Creator<AgencyV1>() {
        @Override
        public AgencyV1 createFromParcel(Parcel in) {
            return new AgencyV1(in);
        }

        @Override
        public AgencyV1[] newArray(int size) {
            return new AgencyV1[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(agencyId);
        out.writeString(agencyName);
        out.writeString(agencyLogo);
        out.writeString(agencySmallLogo);
        out.writeByte((byte) (isSupported ? 1 : 0));
        out.writeLong(color);
    }

    /**
     * Linear search that returns the first agency with a matching id; a null list or no match
     * gives null.
     */
    public static AgencyV1 getAgencyByID(ArrayList<AgencyV1> agencies, int agencyId) {

        if (agencies == null) {
            return null;
        }

        for (AgencyV1 agency : agencies) {
            if (agency.agencyId == agencyId) {
                return agency;
            }
        }
        return null;
    }

    /**
     * The int mask is sign-extended to long before the OR, and the cast keeps the low 32 bits, so
     * for example 0x336699 becomes 0xFF336699.
     */
    public int getColor() {
        return (int)(ALPHA_1 | color);
    }
}
