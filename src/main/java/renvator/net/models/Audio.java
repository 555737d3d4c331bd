/*
 * Holds the string fields of one audio entry, and toString returns only the name.
 */
package renvator.net.models;

public class Audio {
    public String name;
    public String description;
    public String reference;
    public String date;
    public String id;
    public String duration;

    @Override
    public String toString() {
        return name;
    }
}
