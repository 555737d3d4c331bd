/*
 * Holds one delivered message as plain strings: text, recipient mobile, sender, status, dates,
 * price and length.
 */
package renvator.net.models;

import com.google.gson.annotations.SerializedName;

public class DeliveryHistory {
    public String date;
    public String message;
    /**
     * "class" is a Java reserved word, so Gson maps that JSON key onto mClass.
     */
    @SerializedName("class")
    public String mClass;
    public String mobile;
    public String sender;
    public String status;
    public String send_date;
    public String price;
    public String length;
}
