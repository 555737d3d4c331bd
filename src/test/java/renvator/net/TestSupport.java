package renvator.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import renvator.net.activities.HomeActivity;
import renvator.net.utils.SettingsManager;
import smsapi.SmsApiServer;

/** Runs the SMS API stand-in in the test JVM, points the app at it, and waits for the app. */
public final class TestSupport {

    private static SmsApiServer server;
    private static int port;

    private TestSupport() {
    }

    /** Starts the stand-in afresh from its seed, on the address the app was pointed at. */
    public static void restartApi() throws IOException {
        stopApi();
        server = new SmsApiServer(port);
        server.start();
        if (port == 0) {
            port = URI.create(server.url()).getPort();
            System.setProperty("renvator.api.base", server.url());
        }
    }

    public static void stopApi() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Signs the user in as the app stores a login, and opens HomeActivity. */
    public static HomeActivity signedInHome(String email, String password, float balance) {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        settings.userHasLogin(email, password, balance);
        settings.skipWelcomeNextTime();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        return Robolectric.setupActivity(HomeActivity.class);
    }

    /** Taps SEND and waits for the toast that the send ends with. */
    public static String sendAndWaitForToast(HomeActivity home) {
        home.findViewById(R.id.sendBtn).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks an entry of HomeActivity's options menu, as the menu the activity creates holds it. */
    public static void select(HomeActivity home, int id) {
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(home.onOptionsItemSelected(menu.findItem(id)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in answers the demo account for a list action. */
    public static String apiGet(String action) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=demo%40example.com&password=secret1&action=" + action).getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Fails unless the stand-in was called, and with no password in a URL that its access log keeps. */
    public static void assertNoPasswordInRequestUrls() {
        List<String> requests = server.accessLog();
        assertFalse(requests.isEmpty());
        for (String request : requests) {
            assertFalse(request, request.contains("password"));
        }
    }

    /** Fails if a dialog that was shown is still showing. */
    public static void assertNoDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** Takes the steps while the stand-in holds its answers back, as a slow network would. */
    public static void whileApiWaits(Runnable steps) {
        synchronized (server) {
            steps.run();
        }
    }

    /** Runs the main looper until the condition holds, as the app's network callbacks post to it. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for the app");
    }

    /** The title and message of the latest dialog, as "title|message". */
    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }
}
