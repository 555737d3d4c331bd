/* Stand-in for the contact picker library (no registry here serves it): what a contact row describes. */
package com.onegravity.contactpicker.contact;

public enum ContactDescription {
    PHONE
}
