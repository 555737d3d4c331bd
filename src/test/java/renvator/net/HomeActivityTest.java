/*
 * Robolectric tests for the signed-in home screen. They cover the starting fragment and balance
 * subtitle, the fragment, title or web page each menu entry opens, and logout. Each test starts
 * from TestSupport.restartApi and a home built by TestSupport.signedInHome with a balance of
 * 123.5.
 */
package renvator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renvator.net.activities.HomeActivity;
import renvator.net.activities.MainActivity;
import renvator.net.fragments.ContactsFragment;
import renvator.net.fragments.GroupsFragment;
import renvator.net.fragments.HistoryFragment;
import renvator.net.fragments.NewSMSFragment;
import renvator.net.fragments.NewVoiceSMSFragment;
import renvator.net.fragments.PriceDataFragment;
import renvator.net.utils.Constants;
import renvator.net.utils.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity home;

    @Before
    public void signedIn() throws Exception {
        TestSupport.restartApi();
        home = TestSupport.signedInHome("demo@example.com", "secret1", 123.5f);
    }

    private Fragment shown() {
        // Fragment commits are asynchronous, so pending transactions run first; otherwise the
        // container could still hold the previous screen.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsOnNewSmsWithTheStoredBalance() {
        assertTrue(shown() instanceof NewSMSFragment);
        // The float 123.5 is expected with two decimals.
        assertEquals("Balance: 123.50", home.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void eachMenuEntryOpensItsScreenOrPage() {
        // Each row holds a menu id, the expected fragment class and the expected title. New SMS
        // comes last because home already starts on it, so checking it first would pass even if
        // its menu entry did nothing.
        Object[][] screens = {
                {R.id.action_new_voice_sms, NewVoiceSMSFragment.class, "New Voice SMS"},
                {R.id.action_groups, GroupsFragment.class, "Groups"},
                {R.id.action_saved_numbers, ContactsFragment.class, "Saved Numbers"},
                {R.id.action_message_history, HistoryFragment.class, "Reports"},
                {R.id.action_scheduled_messages, HistoryFragment.class, "Reports"},
                {R.id.action_delivery_reports, HistoryFragment.class, "Reports"},
                {R.id.action_payment_history, HistoryFragment.class, "Reports"},
                {R.id.action_pricing, PriceDataFragment.class, "Pricing"},
                {R.id.action_new_sms, NewSMSFragment.class, "New SMS"},
        };
        for (Object[] screen : screens) {
            TestSupport.select(home, (Integer) screen[0]);
            assertEquals(screen[1], shown().getClass());
            assertEquals(screen[2], home.getTitle().toString());
        }

        Object[][] pages = {
                {R.id.action_recharge, Constants.URL_RECHARGE},
                {R.id.action_profile_settings, Constants.URL_PROFILE_SETTINGS},
                {R.id.action_contact_us, Constants.URL_CONTACT_US},
        };
        for (Object[] page : pages) {
            TestSupport.select(home, (Integer) page[0]);
            // Each page entry must start an ACTION_VIEW activity whose data is the matching
            // Constants URL.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(page[1], intent.getDataString());
        }
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToMain() {
        TestSupport.select(home, R.id.action_logout);

        // A fresh SettingsManager must now read no email or password and no skip-welcome flag.
        // MainActivity must have been started and home must be finishing.
        SettingsManager settings = new SettingsManager(home);
        assertNull(settings.getUserEmail());
        assertNull(settings.getUserPassword());
        assertFalse(settings.shouldSkipWelcome());
        assertEquals(MainActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
