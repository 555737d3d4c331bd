/*
 * Stand-in for the contact picker library (no registry here serves it): lists the device's contacts
 * that have phone numbers, lets the user tick several and returns them as a List<Contact> in the
 * extra "RESULT_CONTACT_DATA" with RESULT_OK.
 */
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.onegravity.contactpicker.contact.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactPickerActivity extends Activity {

    private ListView listView;
    private final ArrayList<Contact> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent's extras, such as badge type, description and sort order, are ignored here,
        // unlike the library's activity, which reads them to style and sort its list.
        loadContacts();

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, contacts));

        Button doneBtn = new Button(this);
        doneBtn.setText("DONE");
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Contact> picked = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < contacts.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(contacts.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", picked));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(doneBtn);
        setContentView(layout);
    }

    private void loadContacts() {
        Map<Long, Contact> byId = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE},
                null, null, Phone.DISPLAY_NAME);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            Contact contact = byId.get(id);
            if (contact == null) {
                contact = new Contact(cursor.getString(1));
                byId.put(id, contact);
            }
            contact.addPhone(cursor.getInt(3), cursor.getString(2));
        }
        cursor.close();
        contacts.addAll(byId.values());
    }
}
