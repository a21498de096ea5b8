/*
 * Gson wrapper that reads the "creditCards" JSON array into a list.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CreditCardsListV1 {

    @SerializedName("creditCards")
    public ArrayList<CreditCardV1> creditCards;

    public CreditCardsListV1() {
    }
}
