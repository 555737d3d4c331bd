/*
 * Stand-in for the contact picker library (no registry here serves it): a picked contact with its
 * phone numbers by type.
 */
package com.onegravity.contactpicker.contact;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Contact implements Serializable {

    private final String displayName;
    private final Map<Integer, String> phones = new LinkedHashMap<>();

    public Contact(String displayName) {
        this.displayName = displayName;
    }

    public void addPhone(int type, String number) {
        phones.putIfAbsent(type, number);
    }

    /** The number of that type, else the contact's first number. */
    public String getPhone(int type) {
        String phone = phones.get(type);
        return phone != null || phones.isEmpty() ? phone : phones.values().iterator().next();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
