/* Stand-in for the contact picker library (no registry here serves it): the order of the contacts. */
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
    AUTOMATIC
}
