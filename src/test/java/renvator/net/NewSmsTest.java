/*
 * Robolectric tests for HomeActivity's new-SMS form. Before each test the local API server is
 * restarted and the demo account is signed in with a balance of 500. A test fills the recipients,
 * sender and message fields, taps SEND or a picker, and answers confirm dialogs through
 * clickDialogButton. It idles the main looper so the app's posted callbacks run before anything is
 * asserted. Results are read back from toasts, field errors, dialog text, the stored balance and
 * the action bar subtitle, and from the history, scheduled and reports lists the server returns
 * for the demo account. DeviceContacts feeds fixed contacts to the contact-picker test through the
 * contacts authority.
 */
package renvator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvator.net.TestSupport.apiGet;
import static renvator.net.TestSupport.idleUntil;
import static renvator.net.TestSupport.latestDialogText;
import static renvator.net.TestSupport.sendAndWaitForToast;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import renvator.net.activities.HomeActivity;
import renvator.net.models.Group;
import renvator.net.utils.ErrorHelper;
import renvator.net.utils.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class NewSmsTest {

    /**
     * Every helper reads this field, so they act on whichever activity was opened last;
     * serverRefusalShowsSendingFailed reassigns it to sign in a second account.
     */
    private HomeActivity home;

    @Before
    public void openNewSms() throws Exception {
        // Restarting first gives each test the server's fresh state, not messages sent by earlier
        // tests, which the report counts asserted below depend on.
        TestSupport.restartApi();
        // The charge assertions subtract from this 500: a cost of 4.00 leaves 496.
        home = TestSupport.signedInHome("demo@example.com", "secret1", 500f);
    }

    /**
     * The result type is inferred from the return type, so an id that is not an EditText fails
     * here with a ClassCastException.
     */
    private EditText field(int id) {
        return home.findViewById(id);
    }

    private void compose(String recipients, String sender, String message) {
        field(R.id.input_recipients).setText(recipients);
        field(R.id.input_sender_name).setText(sender);
        field(R.id.input_message).setText(message);
    }

    /**
     * Format is characters/5000 followed by the message count in brackets, for example 11/5000 (1
     * message).
     */
    private String counter() {
        return ((TextView) home.findViewById(R.id.counterView)).getText().toString();
    }

    /**
     * BUTTON_POSITIVE maps to button1 and any other value to button2, the negative button, so a
     * neutral button can't be clicked this way; the idle afterwards runs whatever the click
     * handler posted.
     */
    private void clickDialogButton(int which) {
        ShadowDialog.getLatestDialog().findViewById(which == DialogInterface.BUTTON_POSITIVE
                ? android.R.id.button1 : android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendNowChargesTheBalance() throws Exception {
        compose("08031112222, 08033334444", "Renvator", "Hello there");
        // "Hello there" is 11 characters, which fits in one message; compare the 170 characters
        // counted as two messages further down.
        assertEquals("11/5000 (1 message)", counter());

        // Two recipients cost 4.00 here, while one recipient costs 2.00 in later tests, so the
        // asserted charge tracks the recipient count.
        assertEquals("Your message was successfully sent. Total cost was: 4.00", sendAndWaitForToast(home));
        // 500 - 4 = 496; the 0.001 delta absorbs float rounding.
        assertEquals(496f, new SettingsManager(home).getUserBalance(), 0.001);
        assertEquals("Balance: 496.00", home.getSupportActionBar().getSubtitle().toString());
        // Fails both when no request was logged and when any logged URL contains "password".
        TestSupport.assertNoPasswordInRequestUrls();
        // apiGet posts as the demo account, so this is that account's history, a JSON array whose
        // objects start with a date.
        assertTrue(apiGet("history").startsWith("[{\"date\""));
        assertTrue(apiGet("history").contains("\"message\":\"Hello there\""));
    }

    @Test
    public void scheduledSendCarriesThePickedDateAndTime() throws Exception {
        compose("08031112222", "Renvator", "See you soon");
        // Turning scheduling on must reveal the date and time fields before they can be clicked.
        home.findViewById(R.id.scheduleSwitch).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.dateTimeContainer).getVisibility());

        field(R.id.input_schedule_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 is December, shown below as 24-12-2026.
        date.updateDate(2026, 11, 24);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        field(R.id.input_schedule_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is shown without a leading zero, so 9:30 rather than 09:30, and the server's
        // send_date keeps the same form.
        time.updateTime(9, 30);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("24-12-2026", field(R.id.input_schedule_date).getText().toString());
        assertEquals("9:30", field(R.id.input_schedule_time).getText().toString());

        // A scheduled message is charged at once, but it lands in the scheduled list rather than
        // in history.
        assertEquals("Your message was successfully scheduled. Total cost was: 2.00", sendAndWaitForToast(home));
        assertTrue(apiGet("scheduled").contains("\"send_date\":\"24-12-2026 9:30\""));
        assertFalse(apiGet("history").contains("See you soon"));
    }

    /**
     * Gives null when the layout shows no error, so a test can tell "no error" apart from an error
     * text.
     */
    private String fieldError(int layoutId) {
        CharSequence error = ((TextInputLayout) home.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Each tap stops at the first empty field: recipients, then sender, then date and time, and
     * those last two are checked only while scheduling is on.
     */
    @Test
    public void validationStopsTheSend() {
        home.findViewById(R.id.sendBtn).performClick();
        assertEquals("Enter a value", fieldError(R.id.input_layout_recipients));

        field(R.id.input_recipients).setText("08031112222");
        home.findViewById(R.id.sendBtn).performClick();
        assertEquals("Enter a value", fieldError(R.id.input_layout_sender_name));

        field(R.id.input_sender_name).setText("Renvator");
        home.findViewById(R.id.scheduleSwitch).performClick();
        home.findViewById(R.id.sendBtn).performClick();
        assertEquals("Enter a value", fieldError(R.id.input_layout_schedule_date));
        field(R.id.input_schedule_date).setText("24-12-2026");
        home.findViewById(R.id.sendBtn).performClick();
        assertEquals("Enter a value", fieldError(R.id.input_layout_schedule_time));
        // Turning scheduling off again keeps the empty time field from blocking the cases below.
        home.findViewById(R.id.scheduleSwitch).performClick();

        // Each row holds a sender, a message and the toast expected for them: an empty message, a
        // sender starting with a digit, and a sender of only a plus sign and digits.
        String[][] refused = {
                {"Renvator", "", "Please enter a message"},
                {"1Renvator", "Hi", "Sender name can not start with a number"},
                {"+2348031", "Hi", "Sender name can not be numeric only"},
        };
        for (String[] sender : refused) {
            field(R.id.input_sender_name).setText(sender[0]);
            field(R.id.input_message).setText(sender[1]);
            home.findViewById(R.id.sendBtn).performClick();
            assertEquals(sender[2], ShadowToast.getTextOfLatestToast());
        }
        // No dialog was ever shown, so none of these sends got past validation to a notice, a
        // duplicate check or the network.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void elevenDigitNoticeSpacesNumbersOnYesAndSendsAsTypedOnNo() throws Exception {
        // The message holds the 11-digit 08012345678, which triggers the NOTICE; YES rewrites it
        // in groups of 3, 3, 3 and 2 digits as 080 123 456 78.
        compose("08031112222", "Renvator", "Call 08012345678 today");
        home.findViewById(R.id.sendBtn).performClick();
        assertTrue(latestDialogText().contains("NOTICE"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        sendAndWaitForToast(home);
        assertEquals("Call 080 123 456 78 today", field(R.id.input_message).getText().toString());
        assertTrue(apiGet("history").contains("\"message\":\"Call 080 123 456 78 today\""));

        // Without the reset, sendAndWaitForToast would return at once with the first send's toast.
        ShadowToast.reset();
        field(R.id.input_message).setText("Ring 08087654321");
        home.findViewById(R.id.sendBtn).performClick();
        // NO sends the text exactly as typed, with its 11-digit number left unspaced.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        sendAndWaitForToast(home);
        assertTrue(apiGet("history").contains("\"message\":\"Ring 08087654321\""));
    }

    @Test
    public void duplicateOfTheLatestMessageAsksFirst() throws Exception {
        compose("08031112222", "Renvator", "Meeting at 10am");
        home.findViewById(R.id.sendBtn).performClick();
        // The warning comes after a server round trip, so the looper is idled until it appears
        // rather than just once.
        idleUntil(() -> latestDialogText().startsWith("Duplicate warning|"));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Splitting on the token gives one more piece than it has occurrences, so subtracting 1
        // counts the "mobile" keys: 4 pieces means 3 reports.
        assertEquals(3, apiGet("reports").split("\"mobile\"").length - 1);
        TestSupport.assertNoDialogShowing();

        home.findViewById(R.id.sendBtn).performClick();
        idleUntil(() -> latestDialogText().startsWith("Duplicate warning|"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // No toast was reset here because none had been shown earlier in this test.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your message was successfully sent. Total cost was: 2.00", ShadowToast.getTextOfLatestToast());
        assertEquals(4, apiGet("reports").split("\"mobile\"").length - 1);
    }

    @Test
    public void serverRefusalShowsSendingFailed() {
        // A second account with a balance of 1, which the server refuses to charge for this send.
        home = TestSupport.signedInHome("new@example.com", "secret2", 1f);
        char[] longMessage = new char[170];
        Arrays.fill(longMessage, 'a');
        compose("08031112222", "Renvator", new String(longMessage));
        // 170 characters count as two messages, where 11 counted as one.
        assertEquals("170/5000 (2 messages)", counter());

        home.findViewById(R.id.sendBtn).performClick();
        idleUntil(() -> latestDialogText().startsWith("Sending Failed|"));
        // The expected text comes from ErrorHelper for code 312, so the wording is not repeated in
        // the test.
        assertEquals("Sending Failed|" + ErrorHelper.getCodeMessage("312"), latestDialogText());
        // A refused send leaves the stored balance at 1.
        assertEquals(1f, new SettingsManager(home).getUserBalance(), 0.001);
    }

    @Test
    public void composeForAGroupOrSavedNumbersSendsItsId() throws Exception {
        Gson gson = new Gson();
        // The group JSON opens a list dialog. Position 0 is picked here and keeps the text form,
        // while position 1 below switches to the voice form, as the title check there shows.
        home.onGroupSelected(gson.fromJson("{\"id\":\"1\",\"name\":\"Staff\",\"isGroup\":true}", Group.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Group: Staff", field(R.id.input_recipients).getText().toString());
        assertFalse(field(R.id.input_recipients).isEnabled());

        field(R.id.input_sender_name).setText("Renvator");
        field(R.id.input_message).setText("Staff party");
        assertEquals("Your message was successfully sent. Total cost was: 4.00", sendAndWaitForToast(home));
        // A contains check on this exact substring also fixes the key order of message, class and
        // sender.
        assertTrue(apiGet("reports").contains("\"message\":\"Staff party\",\"class\":\"text\",\"sender\":\"Renvator\""));
        // The reports carry the member's mobile number rather than the group name shown in the
        // field.
        assertTrue(apiGet("reports").contains("\"mobile\":\"08039876543\""));

        home.onGroupSelected(gson.fromJson("{\"id\":\"7\",\"name\":\"Clients\",\"isGroup\":false}", Group.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New Voice SMS", home.getTitle().toString());
        assertEquals("Numbers: Clients", field(R.id.input_recipients).getText().toString());
        assertFalse(field(R.id.input_recipients).isEnabled());
    }

    /** The device's contacts, as its contacts provider would give them. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * The columns run in the order of query's columns array. Ada's two rows share contact id
         * 1, so the picker merges them into one of its two entries.
         */
        private static final Object[][] ROWS = {
                {1L, "Ada", "08011112222", Phone.TYPE_MOBILE},
                {1L, "Ada", "08099990000", Phone.TYPE_MAIN},
                {2L, "Bola", "08033334444", Phone.TYPE_HOME},
        };

        /**
         * Ignores the URI, selection, arguments and sort. It returns every row in the order of the
         * requested projection, and a requested column outside the four known ones gets null. The
         * projection must not be null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    values.put(columns[i], row[i]);
                }
                Object[] picked = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    picked[i] = values.get(projection[i]);
                }
                cursor.addRow(picked);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Answers the app's permission request as the device's permission dialog does. */
    private void answerContactsPermission(int result) {
        // Each call taps the picker button again, so the app asks afresh. The permission activity
        // it started is then answered with the names and results extras the platform uses for this
        // reply.
        home.findViewById(R.id.contactPickerBtn).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void contactPickerAsksPermissionThenFillsTheRecipients() {
        // The picker queries Phone.CONTENT_URI, which resolves under this authority, so its rows
        // come from DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);

        answerContactsPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("Permission was denied or request was cancelled", ShadowToast.getTextOfLatestToast());

        answerContactsPermission(PackageManager.PERMISSION_GRANTED);
        // Once granted, the app starts the picker for a result; its intent is kept so the answer
        // can be matched to the request.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick.intent).setup().get();
        // The picker's layout puts its list first and its DONE button second inside the content
        // view.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        // Three rows collapse to two contacts because Ada's two numbers share an id.
        assertEquals(2, list.getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        root.getChildAt(1).performClick();

        // The picker's result code and intent are handed back as the answer to the app's own
        // request.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Ada gives her mobile number rather than her main one, and the numbers are joined with a
        // comma and no space, in list order.
        assertEquals("08011112222,08033334444", field(R.id.input_recipients).getText().toString());
    }
}
