/*
 * Robolectric tests for the start screen. They cover the four onboarding pages, the sign-up and
 * forgot-password pages, and the login dialog with good, wrong, invalid and unreachable
 * credentials. They also cover the direct jump to home for a returning user. Dialog contents are
 * compared through TestSupport.latestDialogText, which these tests read as title and message
 * joined by '|'.
 */
package renvator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvator.net.TestSupport.idleUntil;
import static renvator.net.TestSupport.latestDialogText;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import renvator.net.activities.HomeActivity;
import renvator.net.activities.MainActivity;
import renvator.net.utils.Constants;
import renvator.net.utils.ErrorHelper;
import renvator.net.utils.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startApi() throws Exception {
        TestSupport.restartApi();
    }

    @Test
    public void firstStartShowsFourOnboardingPages() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.onboardingPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.onboardingIndicatorInk));
        // The pager shows page 0 first, whose title is the first onboarding_titles entry.
        assertEquals("Bulk SMS", ((TextView) pager.findViewById(R.id.titleView)).getText().toString());

        // Jumping to page 1 without animation must give the background ColorDrawable that page's
        // colour, compared exactly with alpha included.
        pager.setCurrentItem(1, false);
        ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.backgroundView).getBackground();
        assertEquals(0xCC2196F3, background.getColor());
    }

    @Test
    public void signUpAndForgotPasswordOpenTheirPages() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.signUpBtn).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Constants.URL_REGISTER, page.getDataString());

        activity.findViewById(R.id.forgotPassword).performClick();
        assertEquals("http://account.smsvendor.example/password/",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the login dialog, idles so its views exist, fills both fields and presses the positive
     * button. It returns without waiting for any reply.
     */
    private MainActivity signIn(String email, String password) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.haveAccountBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.input_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.input_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void goodCredentialsStoreTheLoginAndOpenHome() {
        MainActivity activity = signIn("demo@example.com", "secret1");

        // the loading dialog shows one line of loading_text while the API answers
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] lines = activity.getResources().getStringArray(R.array.loading_text);
        String text = latestDialogText();
        // The part after '|' must be one of the loading_text lines, matching the random pick
        // DialogHelper.showLoadingDialog makes.
        assertTrue(text, Arrays.asList(lines).contains(text.substring(text.indexOf('|') + 1)));
        assertTrue(text.startsWith("Signing in|"));

        // The login reply arrives asynchronously, so the test idles until some activity has been
        // started.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(loading.isShowing());
        TestSupport.assertNoDialogShowing();
        TestSupport.assertNoPasswordInRequestUrls();

        // Sign-in must save the email, the password and the balance from the reply, and set the
        // skip-welcome flag that the returning-user test relies on.
        SettingsManager settings = new SettingsManager(activity);
        assertEquals("demo@example.com", settings.getUserEmail());
        assertEquals("secret1", settings.getUserPassword());
        assertEquals(500f, settings.getUserBalance(), 0.001);
        assertTrue(settings.shouldSkipWelcome());

        // Building home from the very intent that was started shows the stored 500 reaching the
        // subtitle as 'Balance: 500.00'.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Balance: 500.00", homeActivity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        MainActivity activity = signIn("demo@example.com", "wrong1");
        idleUntil(() -> latestDialogText().startsWith("Login Failed|"));
        // The expected text is ErrorHelper's message for code 210, under the title 'Login Failed'.
        assertEquals("Login Failed|" + ErrorHelper.getCodeMessage("210"), latestDialogText());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new SettingsManager(activity).shouldSkipWelcome());
    }

    @Test
    public void emptyOrBadLengthPasswordShowsTheFieldErrorAndSendsNothing() {
        MainActivity activity = signIn("demo@example.com", "");
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout layout = login.findViewById(R.id.input_layout_password);
        assertEquals("Enter your password", layout.getError().toString());
        // Both a one-character and a sixteen-character password fail, so the accepted length runs
        // from 2 to 15.
        for (String password : new String[]{"x", "sixteen-chars-pw"}) {
            ((EditText) login.findViewById(R.id.input_password)).setText(password);
            login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("Password length must be greater than 1 and less than 16", layout.getError().toString());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No request was sent, so the login dialog is still the latest dialog and nothing has been
        // started.
        assertSame(login, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noServerShowsUnableToConnect() {
        TestSupport.stopApi();
        signIn("demo@example.com", "secret1");
        idleUntil(() -> latestDialogText().startsWith("Unable to connect|"));
    }

    @Test
    public void returningUserGoesStraightHomeWithTheMessage() {
        // With the skip flag set before start, MainActivity must start home with the intent's
        // title and message and finish at once.
        new SettingsManager(RuntimeEnvironment.getApplication()).skipWelcomeNextTime();
        Intent start = new Intent().putExtra(MainActivity.TITLE_KEY, "Promo")
                .putExtra(MainActivity.MESSAGE_KEY, "Half price today");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(activity.isFinishing());

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home must show the forwarded title and message in its startup dialog.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals("Promo|Half price today", latestDialogText());
    }
}
