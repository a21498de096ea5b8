/*
 * Holds one purchasable ticket plan as parsed from JSON by Gson through the SerializedName keys,
 * with nested lists of price profiles and validation notes. Plans pass between Android components
 * as Parcelables: the Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, and the nested TicketProfile and ValidationNote types follow the same pattern through
 * their own CREATOR objects. checkData, alone or through the static list variant, rejects a plan
 * lacking entity type, ticket type or profiles. displayAt turns the raw display number into a
 * placement constant, and getTicketAt uses it to pick the first plan for a placement.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"unused", "WeakerAccess"})
public class StorePlanV2 implements Parcelable, DataChecker, Comparable<StorePlanV2> {

    // Known values of ticketType as carried in the ticket_type JSON field.
    public static final String TICKET_TYPE_PUNCH_BASED = "punch_based";
    public static final String TICKET_TYPE_TIME_BASED = "time_based";

    // Expected entityType strings; checkData only requires entityType to be non-null, not that it
    // equals one of these.
    public static final String ENTITY_TYPE_PASSENGER = "Passenger";
    public static final String ENTITY_TYPE_CAR = "Car";
    public static final String ENTITY_TYPE_BIKE = "Bike";

    // Placement values returned by displayAt; they run one lower than the raw display numbers, so
    // raw 1 gives DISPLAY_AT_PRIMARY (0).
    public static final int DISPLAY_AT_NONE = -1;   // will not be displayed.
    public static final int DISPLAY_AT_PRIMARY = 0;
    public static final int DISPLAY_AT_SECONDARY = 1;
    public static final int DISPLAY_AT_STORE = 2;


    @SerializedName("ticket_store_id")
    public int ticketStoreID;

    public String name;
    public String region;
    public String agency;

    @SerializedName("entity_type")
    public String entityType;
    @SerializedName("ticket_type")
    public String ticketType;

    @SerializedName("is_available")
    public boolean isAvailable;
    @SerializedName("is_currently_sold")
    public boolean isCurrentlySold;

    @SerializedName("punches_count")
    public int punchesCount;

    // Kept as a long; compareTo orders plans by this amount, smallest first.
    @SerializedName("money_amount")
    public long moneyAmount;

    public String currency;

    @SerializedName("ticket_information")
    public ArrayList<String> ticketInformation;

    @SerializedName("zone_id")
    public String zoneId;

    @SerializedName("zone_name")
    public String zoneName;
    @SerializedName("zone_description")
    public String zoneDescription;
    // Without a SerializedName annotation, Gson fills this from the JSON key display under its
    // default naming.
    int display; // raw display value, mapped to a DISPLAY_AT_* constant by displayAt()
    @SerializedName("zone_display_order")
    public int zoneDisplayOrder;

    @SerializedName("valid_from")
    public ZonedDateTime validFrom; // Date from which the ticket is valid

    @SerializedName("valid_until")
    public ZonedDateTime validUntil; // Date until which the ticket is valid

    @SerializedName("validation_notes")
    public ArrayList<ValidationNote> validationNotes;

    @SerializedName("ticket_profiles")
    public ArrayList<TicketProfile> ticketProfiles;


    public ArrayList<String> polygons;

    @SerializedName("parent_display_group")
    public String parentDisplayGroup;

    @SerializedName("display_group")
    public String displayGroup;

    // Reads fields in the same order writeToParcel writes them; adding, removing or reordering a
    // field in only one of the two methods shifts every later read and corrupts the object.
    protected StorePlanV2(Parcel in) {
        ticketStoreID = in.readInt();
        name = in.readString();
        region = in.readString();
        agency = in.readString();
        entityType = in.readString();
        ticketType = in.readString();
        // Booleans travel as a single byte, 1 for true and 0 for false.
        isAvailable = in.readByte() != 0;
        isCurrentlySold = in.readByte() != 0;
        punchesCount = in.readInt();
        moneyAmount = in.readLong();
        currency = in.readString();
        ticketInformation = in.createStringArrayList();
        zoneId = in.readString();
        zoneName = in.readString();
        zoneDescription = in.readString();
        display = in.readInt();
        zoneDisplayOrder = in.readInt();
        // The ZonedDateTime values are carried as Java-serialized objects and cast back here.
        validFrom = (ZonedDateTime)in.readSerializable();
        validUntil = (ZonedDateTime)in.readSerializable();
        // Nested lists are rebuilt through the nested types' CREATOR objects, so their own read
        // and write orders must also match.
        validationNotes = in.createTypedArrayList(ValidationNote.CREATOR);
        ticketProfiles = in.createTypedArrayList(TicketProfile.CREATOR);
        polygons = in.createStringArrayList();
        parentDisplayGroup = in.readString();
        displayGroup = in.readString();
    }

    // Orders plans by moneyAmount ascending: a plan at 150 against one at 200 yields -50, so the
    // 150 plan sorts first.
    @Override
    public int compareTo(StorePlanV2 o) {
        return (int)(moneyAmount - o.moneyAmount);
    }

    // Write order defines the layout that the Parcel constructor reads back.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ticketStoreID);
        dest.writeString(name);
        dest.writeString(region);
        dest.writeString(agency);
        dest.writeString(entityType);
        dest.writeString(ticketType);
        dest.writeByte((byte) (isAvailable ? 1 : 0));
        dest.writeByte((byte) (isCurrentlySold ? 1 : 0));
        dest.writeInt(punchesCount);
        dest.writeLong(moneyAmount);
        dest.writeString(currency);
        dest.writeStringList(ticketInformation);
        dest.writeString(zoneId);
        dest.writeString(zoneName);
        dest.writeString(zoneDescription);
        dest.writeInt(display);
        dest.writeInt(zoneDisplayOrder);
        dest.writeSerializable(validFrom);
        dest.writeSerializable(validUntil);
        dest.writeTypedList(validationNotes);
        dest.writeTypedList(ticketProfiles);
        dest.writeStringList(polygons);
        dest.writeString(parentDisplayGroup);
        dest.writeString(displayGroup);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Android's Parcelable machinery calls this to rebuild plans; newArray only allocates an empty
    // typed array.
    public static final Creator<StorePlanV2> CREATOR = new Creator<StorePlanV2>() {
        @Override
        public StorePlanV2 createFromParcel(Parcel in) {
            return new StorePlanV2(in);
        }

        @Override
        public StorePlanV2[] newArray(int size) {
            return new StorePlanV2[size];
        }
    };

    // Stops at the first missing required field, so the exception names only that field;
    // ticketProfiles must be tested for null before TicketProfile.checkData walks it, because that
    // loop has no null guard.
    @Override
    public void checkData() throws DataCheckException {
        if (null == entityType) {
            throw new DataCheckException("null == entityType");
        }

        if (null == ticketType) {
            throw new DataCheckException("null == ticketType");
        }

        if (null == ticketProfiles) {
            throw new DataCheckException("null == ticketProfiles");
        }

        TicketProfile.checkData(ticketProfiles);
    }

    // Reports whether ticketStoreID is one of two fixed IDs, 30 or 37; any other ID gives false.
    public boolean isPrefixedDate(){
        ArrayList<Integer> prefixedDateArray = new ArrayList<>();
        prefixedDateArray.add(30);
        prefixedDateArray.add(37);
        return prefixedDateArray.contains(ticketStoreID);

    }

    // A null list passes, while a null element inside the list throws a NullPointerException when
    // its checkData is called.
    public static void checkData(ArrayList<StorePlanV2> plans) throws DataCheckException {
        if (plans !=null) {
            for (StorePlanV2 plan : plans) {
                plan.checkData();
            }
        }
    }

    // Shifts raw values down by one and clamps: raw 1 gives 0 (primary), 2 gives 1 (secondary),
    // any value above 2 such as 5 gives 2 (store), and 0 or negatives give -1 (not displayed).
    public int displayAt() {
        if (display == 1)  return 0;
        if (display == 2)  return 1;
        if (display > 2)  return 2;
        return -1;
    }

    // Returns the first plan in list order whose displayAt equals the requested placement, or null
    // when none matches; the list must be non-null, since the for-each loop dereferences it.
    public static StorePlanV2 getTicketAt(ArrayList<StorePlanV2> tickets, int displayAt) {
        for (StorePlanV2 ticket : tickets) {
            if(ticket.displayAt() == displayAt) {
                return ticket;
            }
        }
        return null;
    }

    // One price option of a plan, parceled with the same pattern as the outer class.
    public static class TicketProfile implements Parcelable, DataChecker {

        @SerializedName("ticket_price_id")
        public int ticketPriceID;

        @SerializedName("profile_name")
        public String profileName;

        @SerializedName("profile_group")
        public String profileGroup;

        @SerializedName("profile_price")
        public long profilePrice;

        @SerializedName("profile_id")
        public long profileID;

        /**
         * Read order mirrors writeToParcel: an int, two strings, then two longs.
         */
        protected TicketProfile(Parcel in) {
            ticketPriceID = in.readInt();
            profileName = in.readString();
            profileGroup = in.readString();
            profilePrice = in.readLong();
            profileID = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ticketPriceID);
            dest.writeString(profileName);
            dest.writeString(profileGroup);
            dest.writeLong(profilePrice);
            dest.writeLong(profileID);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<TicketProfile> CREATOR = new Creator<TicketProfile>() {
            @Override
            public TicketProfile createFromParcel(Parcel in) {
                return new TicketProfile(in);
            }

            @Override
            public TicketProfile[] newArray(int size) {
                return new TicketProfile[size];
            }
        };

        /**
         * Unlike StorePlanV2.checkData for a list, this has no null guard, so callers must pass a
         * non-null list.
         */
        public static void checkData(ArrayList<TicketProfile> profiles) throws DataCheckException {
            for (TicketProfile profile : profiles) {
                profile.checkData();
            }
        }

        @Override
        public void checkData() throws DataCheckException {
        }
    }

    // Name, description and value triple attached to a plan, parceled as three strings in fixed
    // order.
    public static class ValidationNote implements Parcelable {

        @SerializedName("internal_name")
        public String internalName;

        public String description;
        public String value;

        protected ValidationNote(Parcel in) {
            internalName = in.readString();
            description = in.readString();
            value = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(internalName);
            dest.writeString(description);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ValidationNote> CREATOR = new Creator<ValidationNote>() {
            @Override
            public ValidationNote createFromParcel(Parcel in) {
                return new ValidationNote(in);
            }

            @Override
            public ValidationNote[] newArray(int size) {
                return new ValidationNote[size];
            }
        };
    }
}
