/*
 * Robolectric tests for HomeActivity's voice SMS form, which is opened through the new voice SMS
 * options menu item with two recipients already typed. Before each test the API server is
 * restarted, but signing in is left to openVoiceSms because the tests use different accounts. The
 * message is either an audio picked from a list the server loads or typed text for text to speech.
 * Results are checked through toasts, dialogs, the server's history and scheduled lists, and the
 * stored balance. One test swaps the default uncaught-exception handler to catch crashes when the
 * activity is recreated during a send.
 */
package renvator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvator.net.TestSupport.apiGet;
import static renvator.net.TestSupport.idleUntil;
import static renvator.net.TestSupport.latestDialogText;
import static renvator.net.TestSupport.sendAndWaitForToast;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renvator.net.activities.HomeActivity;
import renvator.net.utils.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class NewVoiceSmsTest {

    private HomeActivity home;

    @Before
    public void startApi() throws Exception {
        TestSupport.restartApi();
    }

    /**
     * Signs in first, because the menu item belongs to the activity opened by signing in.
     */
    private void openVoiceSms(String email, String password) {
        home = TestSupport.signedInHome(email, password, 500f);
        TestSupport.select(home, R.id.action_new_voice_sms);
        field(R.id.input_recipients).setText("08031112222,08033334444");
    }

    private EditText field(int id) {
        return home.findViewById(id);
    }

    @Test
    public void pickedAudioIsSentAsACall() throws Exception {
        openVoiceSms("demo@example.com", "secret1");
        // Tapping the message field loads the audio list from the server, so the looper is idled
        // until the Select Audio dialog shows.
        field(R.id.input_message).performClick();
        idleUntil(() -> latestDialogText().startsWith("Select Audio|"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The field shows the audio's name and description, while the request carries 4, as the
        // history check below expects.
        assertEquals("Reminder - Meeting reminder", field(R.id.input_message).getText().toString());
        TestSupport.assertNoPasswordInRequestUrls();

        field(R.id.input_sender_name).setText("08030000000");
        // Two recipients cost 10.00, so the balance falls from 500 to 490.
        assertEquals("Your message was successfully sent. Total cost was: 10.00", sendAndWaitForToast(home));
        assertTrue(apiGet("history").startsWith("[{\"date\""));
        assertTrue(apiGet("history").contains("\"message\":\"4\",\"class\":\"call\""));
        assertEquals(490f, new SettingsManager(home).getUserBalance(), 0.001);
        assertEquals("Balance: 490.00", home.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void textToSpeechIsTypedAndCanBeScheduled() throws Exception {
        openVoiceSms("demo@example.com", "secret1");
        home.findViewById(R.id.ttsSwitch).performClick();
        // A key listener on the field means it now takes typing.
        assertTrue(field(R.id.input_message).getKeyListener() != null);
        field(R.id.input_message).setText("Service starts at nine");
        field(R.id.input_sender_name).setText("08030000000");
        home.findViewById(R.id.scheduleSwitch).performClick();
        // The date and time are typed directly here, skipping the pickers, in the same form the
        // SMS test gets from them.
        field(R.id.input_schedule_date).setText("24-12-2026");
        field(R.id.input_schedule_time).setText("9:30");

        assertEquals("Your message was successfully scheduled. Total cost was: 10.00", sendAndWaitForToast(home));
        assertTrue(apiGet("scheduled").contains(
                "\"message\":\"Service starts at nine\",\"class\":\"tts\",\"sender\":\"08030000000\",\"send_date\":\"24-12-2026 9:30\""));
    }

    @Test
    public void sendNeedsANumericSenderAndAnAudioOrText() {
        openVoiceSms("demo@example.com", "secret1");
        home.findViewById(R.id.ttsSwitch).performClick();
        field(R.id.input_message).setText("Hello");
        // An alphabetic sender that the text form accepts is refused on the voice form.
        field(R.id.input_sender_name).setText("Renvator");
        home.findViewById(R.id.sendBtn).performClick();
        assertEquals("Sender name can should be numeric only", ShadowToast.getTextOfLatestToast());

        // text typed for speech is no audio once text to speech is off again
        field(R.id.input_sender_name).setText("08030000000");
        home.findViewById(R.id.ttsSwitch).performClick();
        home.findViewById(R.id.sendBtn).performClick();
        assertEquals("Please select an audio or use text to speech", ShadowToast.getTextOfLatestToast());
        // No dialog appeared, so neither send reached the network.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingWhileASendIsInFlightDoesNotCrash() {
        // Crashes from any thread land in this thread-safe list instead of ending the run; the
        // finally block puts the old handler back for later tests.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            openVoiceSms("demo@example.com", "secret1");
            home.findViewById(R.id.ttsSwitch).performClick();
            field(R.id.input_message).setText("Hello");
            field(R.id.input_sender_name).setText("08030000000");
            // The server holds its answers while these steps run, so the reply arrives only after
            // the activity has been recreated.
            TestSupport.whileApiWaits(() -> {
                home.findViewById(R.id.sendBtn).performClick();
                home.recreate();
                shadowOf(Looper.getMainLooper()).idle();
            });
            // The condition gives up after 1 second, well inside idleUntil's own limit, so a quiet
            // second ends the wait without failing.
            long end = System.currentTimeMillis() + 1000;
            idleUntil(() -> !crashes.isEmpty() || System.currentTimeMillis() > end);
            // Comparing the text form puts any caught exceptions into the failure message.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void audioListErrorsShowOnlyTheirOwnMessage() {
        // A wrong password for the demo account gives the login error, and the new account, which
        // has no audio, gives the empty-list message.
        String[][] cases = {
                {"demo@example.com", "changed", "The login details you provided are incorrect."},
                {"new@example.com", "secret2", "Audio list is empty. Please upload an audio on our website."},
        };
        for (String[] account : cases) {
            // Resetting per case makes shownToastCount count only this case's toasts.
            ShadowToast.reset();
            openVoiceSms(account[0], account[1]);
            field(R.id.input_message).performClick();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // The extra idle lets a late second toast show up, so the count of 1 below can catch
            // it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(account[2], ShadowToast.getTextOfLatestToast());
            assertEquals(1, ShadowToast.shownToastCount());
            // The loading dialog is still the latest one, so no Select Audio dialog followed the
            // error.
            assertTrue(latestDialogText().startsWith("Loading Audio|"));
        }
    }
}
