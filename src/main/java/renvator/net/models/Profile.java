/*
 * Plain data holder with five public String fields and no methods or validation.
 */
package renvator.net.models;

public class Profile {
    public String username;
    public String sender;
    public String mobile;
    public String email;
    public String name;
}
