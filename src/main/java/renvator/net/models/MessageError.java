/*
 * Holds an error code and its error text, both kept as strings.
 */
package renvator.net.models;

public class MessageError {
    public String errno;
    public String error;
}
