/*
 * Holds one sent message as plain strings, with the same shape as DeliveryHistory minus mobile and
 * status.
 */
package renvator.net.models;

import com.google.gson.annotations.SerializedName;

public class MessageHistory {
    public String date;
    public String message;
    /**
     * Lets Gson map the reserved JSON key "class" to this field.
     */
    @SerializedName("class")
    public String mClass;
    public String sender;
    public String send_date;
    public String price;
    public String length;
}
