/*
 * Mutable order line holding a ticket name, id, price in cents, and a count the constructor leaves
 * at 0.
 */
package co.evmetec.hoponv2;

public class MultiTicket2OrderItem {
    public int count;
    public String name;
    public long id;
    public long centPrice;


    public MultiTicket2OrderItem(String name, long id, long centPrice) {
        this.name = name;
        this.id = id;
        this.centPrice = centPrice;
    }
}
