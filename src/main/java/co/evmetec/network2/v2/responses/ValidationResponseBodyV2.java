/*
 * Maps a validation response whose data is a list of ValidationV2 and whose payload may carry an
 * auto-buy confirmation and a URL string. ConfirmAutoBuy, Totals and Tickets are Parcelable so a
 * confirmation can be handed between Android components. ConfirmAutoBuy nests one Totals and a
 * typed list of Tickets and delegates their flattening to them. In each class the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, or later fields are
 * read as the wrong type.
 */
package co.evmetec.network2.v2.responses;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.v2.models.ValidationV2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.threeten.bp.ZonedDateTime;

public class ValidationResponseBodyV2 extends EvmeTecResponseBodyV3<ArrayList<ValidationV2>, ValidationResponseBodyV2.PayLoad>  {

    public static final String TICKET_TYPE_BUY = "buy";
    public static final String TICKET_TYPE_PUNCH_BASED = "punch_based";
    public static final String TICKET_TYPE_TIME_BASED = "time_based";

    /**
     * Plain Gson target, not Parcelable. A key missing from the JSON leaves its field null.
     */
    public static class PayLoad {
        @SerializedName("confirm_auto_buy")
        public ConfirmAutoBuy confirmAutoBuy;
        @SerializedName("url_to_psp")
        public String urlToPinCode;
    }

    public static class ConfirmAutoBuy implements Parcelable {
        @SerializedName("cache_id")
        public String cacheId;
        public Totals totals;
        public ArrayList<Tickets> tickets;

        /**
         * Reads a string, then a nested Totals through its class loader, then a Tickets list,
         * matching writeToParcel.
         */
        protected ConfirmAutoBuy(Parcel in) {
            cacheId = in.readString();
            totals = in.readParcelable(Totals.class.getClassLoader());
            tickets = in.createTypedArrayList(Tickets.CREATOR);
        }

        public static final Creator<ConfirmAutoBuy> CREATOR = new Creator<ConfirmAutoBuy>() {
            @Override
            public ConfirmAutoBuy createFromParcel(Parcel in) {
                return new ConfirmAutoBuy(in);
            }

            @Override
            public ConfirmAutoBuy[] newArray(int size) {
                return new ConfirmAutoBuy[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cacheId);
            dest.writeParcelable(totals, flags);
            // Pairs with createTypedArrayList(Tickets.CREATOR) in the constructor. A null list is
            // written as a marker and is read back as null.
            dest.writeTypedList(tickets);
        }
    }

    public static class Totals implements Parcelable {
        @SerializedName("total_cost")
        public long totalCost;
        @SerializedName("total_amount")
        public int totalAmount;

        /**
         * The int amount comes before the long cost, the reverse of the field order, because
         * writeToParcel uses this order. Changing one side alone would corrupt both values.
         */
        protected Totals(Parcel in) {
            totalAmount = in.readInt();
            totalCost = in.readLong();
        }

        public static final Creator<Totals> CREATOR = new Creator<Totals>() {
            @Override
            public Totals createFromParcel(Parcel in) {
                return new Totals(in);
            }

            @Override
            public Totals[] newArray(int size) {
                return new Totals[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(totalAmount);
            dest.writeLong(totalCost);
        }
    }

    public static class Tickets implements Parcelable {
        @SerializedName("ticket_name")
        public String ticketName;
        @SerializedName("price")
        public long price;
        @SerializedName("amount")
        public String amount;
        @SerializedName("ticket_price_id")
        public String ticketPriceId;
        @SerializedName("remaining")
        public String remaining;
        @SerializedName("valid_until")
        public ZonedDateTime validUntil;
        @SerializedName("ticket_type")
        public String ticketType;


        /**
         * Seven fields are read in the same order writeToParcel writes them.
         */
        protected Tickets(Parcel in) {
            ticketName = in.readString();
            price = in.readLong();
            amount = in.readString();
            ticketPriceId = in.readString();
            remaining = in.readString();
            // validUntil travels through Java serialization, which threetenbp's ZonedDateTime
            // supports. A null value round-trips as null.
            validUntil = (ZonedDateTime) in.readSerializable();
            ticketType = in.readString();
        }

        public static final Creator<Tickets> CREATOR = new Creator<Tickets>() {
            @Override
            public Tickets createFromParcel(Parcel in) {
                return new Tickets(in);
            }

            @Override
            public Tickets[] newArray(int size) {
                return new Tickets[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(ticketName);
            dest.writeLong(price);
            dest.writeString(amount);
            dest.writeString(ticketPriceId);
            dest.writeString(remaining);
            dest.writeSerializable(validUntil);
            dest.writeString(ticketType);
        }
    }

}
