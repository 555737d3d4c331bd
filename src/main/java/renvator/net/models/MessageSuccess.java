/*
 * Holds a send result: status, price and count, all as unparsed strings.
 */
package renvator.net.models;

public class MessageSuccess {
    public String status;
    public String price;
    public String count;
}
