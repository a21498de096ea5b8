/*
 * Plain data holder for a scanned card's number and expiry, with a validity flag.
 */
package co.evmetec.common;

public class CreditCardResult {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public boolean isExpiryValid;
}
