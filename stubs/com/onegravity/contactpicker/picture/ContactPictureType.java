/* Stand-in for the contact picker library (no registry here serves it): the shape of a contact's badge. */
package com.onegravity.contactpicker.picture;

public enum ContactPictureType {
    ROUND
}
