/*
 * Carries a single account balance, kept as a string rather than a number.
 */
package renvator.net.models;

public class Balance {
    public String balance;
}
