/*
 * Holds one pricing row: country, network, currency, and the text and call prices, all as strings.
 */
package renvator.net.models;

public class Pricing {
    public String country;
    public String network;
    public String currency;
    public String text;
    public String call;

    /**
     * Copies each argument unchanged into the field of the same name, with no null or format
     * checks.
     */
    public Pricing(String country, String network, String currency, String text, String call) {
        this.country = country;
        this.network = network;
        this.currency = currency;
        this.text = text;
        this.call = call;
    }
}
