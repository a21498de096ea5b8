package co.evmetec.hoponv2;

/**
 * The additional data of a push, read with Gson: which item changed ("passenger", "my_tickets",
 * "payment_methods"), what happened to it ("created", "updated", "deleted") and the id of the one
 * item, or -1 when the event applies to all of them.
 */
public class HOAdditionalData {
    public String item;
    public String event;
    public long itemId = -1;

    public HOAdditionalData() {
    }
}
