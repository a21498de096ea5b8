/*
 * Describes a stored payment method: id, public identifier, default flag, optional type id and
 * optional card issuer. It is passed between components through a Parcel, with the issuer nested
 * as its own Parcelable. The string constants are internal issuer names to compare with
 * CardIssuer.cardInternalName. The instance checkData validates no fields, so the list overload
 * accepts any contents, including a null list.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PaymentMethodV2 implements Parcelable, DataChecker {
    public static final String CARD_INTERNAL_NAME_VISA = "visa";
    public static final String CARD_INTERNAL_NAME_MASTER_CARD = "mastercard";
    public static final String CARD_INTERNAL_NAME_AMEX = "amex";
    public static final String CARD_INTERNAL_NAME_IN_PROGRESS = "in_progress";
    public static final String CARD_INTERNAL_NAME_UNKNOWN = "unknown";
    public static final String CARD_INTERNAL_NAME_IBAN = "iban";
    public static final int TYPE_ID_IN_PROCESS = 99;

    public long id;
    @SerializedName("public_identifier")
    public String publicIdentifier;
    @SerializedName("is_default")
    public boolean isDefault;
    @SerializedName("payment_method_type_id")
    public Integer paymentMethodTypeId;
    @SerializedName("issuer")
    public CardIssuer cardIssuer;

    public static final Creator<PaymentMethodV2> CREATOR = new Creator<PaymentMethodV2>() {
        @Override
        public PaymentMethodV2 createFromParcel(Parcel in) {
            return new PaymentMethodV2(in);
        }

        @Override
        public PaymentMethodV2[] newArray(int size) {
            return new PaymentMethodV2[size];
        }
    };

    /**
     * Order must match writeToParcel: id, publicIdentifier, isDefault as a byte, type id, issuer.
     */
    protected PaymentMethodV2(Parcel in) {
        id = in.readLong();
        publicIdentifier = in.readString();
        // The flag is stored as 1 or 0, and any non-zero byte reads back as true.
        isDefault = in.readByte() != 0;
        paymentMethodTypeId = (Integer) in.readValue(Integer.class.getClassLoader());
        // A null issuer written by writeParcelable reads back as null.
        cardIssuer = in.readParcelable(CardIssuer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(publicIdentifier);
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeValue(paymentMethodTypeId);
        dest.writeParcelable(cardIssuer, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null list is skipped without error; otherwise each item is checked in order.
     */
    public static void checkData(ArrayList<PaymentMethodV2> paymentMethodV2s) throws DataCheckException {
        if (null != paymentMethodV2s) {
            for (PaymentMethodV2 paymentMethod : paymentMethodV2s) {
                paymentMethod.checkData();
            }
        }
    }

    @Override
    public void checkData() throws DataCheckException {

    }

    /**
     * Carries the issuer's internal name from "internal_name"; match it against the
     * CARD_INTERNAL_NAME_* constants.
     */
    public static class CardIssuer implements Parcelable {
        @SerializedName("internal_name")
        public String cardInternalName;

        /**
         * Private, so only CREATOR and reflective JSON mapping create instances.
         */
        private CardIssuer(Parcel pc) {
            cardInternalName = pc.readString();
        }

        public static final Creator<CardIssuer> CREATOR = new Creator<CardIssuer>() {
            @Override
            public CardIssuer createFromParcel(Parcel source) {
                return new CardIssuer(source);
            }

            @Override
            public CardIssuer[] newArray(int size) {
                return new CardIssuer[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cardInternalName);
        }
    }

    /**
     * Leaves paymentMethodTypeId and cardIssuer null. Both round-trip through a Parcel as null.
     */
    public PaymentMethodV2(long id, String publicIdentifier, boolean isDefault) {
        this.id = id;
        this.publicIdentifier = publicIdentifier;
        this.isDefault = isDefault;
    }
}
