/*
 * Store purchase reply whose data holds a list of plans under "tickets" and whose payload carries
 * the string from the "url_to_psp" key.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.PlanV2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StoreBuyResponseBody extends EvmeTecResponseBodyV3<StoreBuyResponseBody.Tickets, StoreBuyResponseBody.PayLoad> {
    public static class Tickets{
        public ArrayList<PlanV2> tickets;
    }

    public static class PayLoad{
        @SerializedName("url_to_psp")
        public String urlToPinCode;
    }
}
