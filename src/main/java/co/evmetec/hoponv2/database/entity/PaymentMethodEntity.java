package co.evmetec.hoponv2.database.entity;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A payment method of the passenger. A card still being added is stored locally with type id 99
 * and the time it was created, until the server lists it.
 */
@Entity(tableName = "payment_methods")
public class PaymentMethodEntity {

    @PrimaryKey
    private int id;
    private String publicIdentifier;
    private boolean isDefault;
    private Integer paymentMethodTypeId;
    private Long localCreatedAt;
    @Embedded
    private CardIssuer cardIssuer;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPublicIdentifier() {
        return publicIdentifier;
    }

    public void setPublicIdentifier(String publicIdentifier) {
        this.publicIdentifier = publicIdentifier;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Integer getPaymentMethodTypeId() {
        return paymentMethodTypeId;
    }

    public void setPaymentMethodTypeId(Integer paymentMethodTypeId) {
        this.paymentMethodTypeId = paymentMethodTypeId;
    }

    public Long getLocalCreatedAt() {
        return localCreatedAt;
    }

    public void setLocalCreatedAt(Long localCreatedAt) {
        this.localCreatedAt = localCreatedAt;
    }

    public CardIssuer getCardIssuer() {
        return cardIssuer;
    }

    public void setCardIssuer(CardIssuer cardIssuer) {
        this.cardIssuer = cardIssuer;
    }

    /**
     * The card's issuer; cardInternalName is one of PaymentMethodV2's CARD_INTERNAL_NAME values.
     */
    public static class CardIssuer {
        public String cardInternalName;
    }
}
