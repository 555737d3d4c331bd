/*
 * Holds one payment record: date, reference and amount, all kept as strings.
 */
package renvator.net.models;

public class PaymentHistory {
    public String date;
    public String reference;
    public String amount;
}
