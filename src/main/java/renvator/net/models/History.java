/*
 * Declares an empty type with no fields or methods, so instances carry no data.
 */
package renvator.net.models;

public class History {
}
