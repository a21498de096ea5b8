/*
 * Vehicle model with an operator vehicle id, plate, update time, a VehicleTypeDash and a list of
 * detection sources, passed between Android components as a Parcelable. Vehicles start from an id,
 * optionally with gtfsTypeId to build the type, and sources are added through addDetectionSource,
 * which creates the list on first use and skips any source already present. DashDetectionSource
 * bases equality on code and type_id only, which that duplicate check relies on, and neither its
 * parcel form nor its JSON form carries isFromServer.
 */
package co.evmetec.network2.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.vdash.models.VehicleTypeDash;

import java.util.ArrayList;
import java.util.Date;

public class DashVehicle implements Parcelable {

    public Date updated_at;
    public String operator_vehicle_id;
    public String plate;
    public VehicleTypeDash type;
    public ArrayList<DashDetectionSource> detection_sources;

    /**
     * Leaves type, plate, updated_at and detection_sources null; addDetectionSource creates the
     * list when it is first needed.
     */
    public DashVehicle(String vehicleId) {
        this.operator_vehicle_id = vehicleId;
    }

    public DashVehicle(String vehicleId, String gtfsTypeId) {
        this.operator_vehicle_id = vehicleId;

        // The type is built from gtfsTypeId through VehicleTypeDash's constructor.
        this.type = new VehicleTypeDash(gtfsTypeId);
    }

    /**
     * Reads in writeToParcel's order: id, plate, source list, update time, type.
     */
    protected DashVehicle(Parcel in) {
        operator_vehicle_id = in.readString();
        plate = in.readString();
        // Each source is rebuilt through DashDetectionSource.CREATOR, so isFromServer comes back
        // false on every one.
        detection_sources = in.createTypedArrayList(DashDetectionSource.CREATOR);
        updated_at = (Date) in.readSerializable();
        type = in.readParcelable(VehicleTypeDash.class.getClassLoader());
    }

    public static final Creator<DashVehicle> CREATOR = new Creator<DashVehicle>() {
        @Override
        public DashVehicle createFromParcel(Parcel in) {
            return new DashVehicle(in);
        }

        @Override
        public DashVehicle[] newArray(int size) {
            return new DashVehicle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(operator_vehicle_id);
        dest.writeString(plate);
        dest.writeTypedList(detection_sources);
        dest.writeSerializable(updated_at);
        dest.writeParcelable(type, flags);

    }

    /**
     * Creates the list on the first call, then adds the source only if no equal one is present, so
     * adding code 7 with type 3 twice keeps one entry; contains scans the list linearly.
     */
    public void addDetectionSource(DashDetectionSource source) {
        if (detection_sources == null) {
            detection_sources = new ArrayList<>();
        }

        if (!detection_sources.contains(source)) {
            detection_sources.add(source);
        }
    }

    public static class DashDetectionSource implements Parcelable {
        public static final int ID_SOURCE_BARCODE = 3;
        public static final int ID_SOURCE_BEACON = 1;
        public static final int ID_SOURCE_SIGNAL360_BLUETOOTH = 4;
        public static final int ID_SOURCE_SIGNAL360_AUDIO = 5;


        public String catalog_number;
        public int type_id; // Key
        public long code; // Key

        // Not serialized
        public transient boolean isFromServer = false;

        /**
         * This is the only constructor that sets isFromServer; the parcel constructor leaves it
         * false.
         */
        public DashDetectionSource(long code, int type_id, boolean isFromServer) {
            this.code = code;
            this.type_id = type_id;
            this.isFromServer = isFromServer;
        }

        /**
         * Reads type_id, catalog_number, then code, the order writeToParcel writes them.
         */
        protected DashDetectionSource(Parcel in) {
            type_id = in.readInt();
            catalog_number = in.readString();
            code = in.readLong();
        }

        public static final Creator<DashDetectionSource> CREATOR = new Creator<DashDetectionSource>() {
            @Override
            public DashDetectionSource createFromParcel(Parcel in) {
                return new DashDetectionSource(in);
            }

            @Override
            public DashDetectionSource[] newArray(int size) {
                return new DashDetectionSource[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type_id);
            dest.writeString(catalog_number);
            dest.writeLong(code);
        }

        /**
         * Two sources are equal when code and type_id match; catalog_number and isFromServer are
         * ignored, so sources differing only there count as duplicates.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DashDetectionSource) {
                DashDetectionSource other = (DashDetectionSource) obj;
                return other.code == this.code && other.type_id == this.type_id;
            } else {
                // For any other type this falls back to Object.equals, which compares identity and
                // so returns false here.
                return super.equals(obj);
            }
        }

        @Override
        public int hashCode() {
            // Mixes code the way Long.hashCode does, keeping equal sources on equal hashes:
            // type_id 3 with code 10 gives 31*3+10 = 103.
            return 31 * type_id + (int) (code ^ (code >>> 32));
        }
    }
}
