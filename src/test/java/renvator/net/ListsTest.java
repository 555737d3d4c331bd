/*
 * Robolectric tests for the list screens opened from the home menu: groups, saved numbers, the
 * four histories and pricing. Each screen is opened through the menu, and the test idles until the
 * loading container is gone. It then reads the state message, or rows built directly from the
 * list's adapter. The signed-in account picks the data: one with rows, one with none, one whose
 * password no longer matches, plus the case after TestSupport.stopApi.
 */
package renvator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvator.net.TestSupport.idleUntil;

import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renvator.net.activities.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private static final String COMMUNICATION_ERROR =
            "An error occurred while communicating with the server. Please try again later.";
    /**
     * The order of these ids must match the expected empty messages in
     * historiesShowEmptyErrorAndNoServerStates.
     */
    private static final int[] HISTORIES = {R.id.action_message_history, R.id.action_scheduled_messages,
            R.id.action_delivery_reports, R.id.action_payment_history};

    private HomeActivity home;

    @Before
    public void startApi() throws Exception {
        TestSupport.restartApi();
    }

    /** Opens a list screen from the menu and waits until it shows its rows or its state. */
    private void open(int menuId) {
        TestSupport.select(home, menuId);
        // A GONE loading container is the signal these tests use that the request has finished
        // with rows or a state message.
        idleUntil(() -> home.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
    }

    private String state() {
        TextView state = home.findViewById(R.id.stateText);
        // Null when the state text is hidden, as on a screen that shows rows.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
    }

    /** A row as its adapter builds and binds it. */
    private View rowView(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Built and bound outside the RecyclerView's own layout, so any position can be read
        // whether or not it is on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String row(int position) {
        return texts(rowView(home.findViewById(R.id.list), position));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Depth-first walk: visible TextViews add their text and a newline, hidden ones add
            // nothing, and every other view is cast to ViewGroup, so rows may hold only these two
            // kinds.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private void pickRow(int position, int choice) {
        rowView(home.findViewById(R.id.list), position).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        // Idling runs the fragment change the choice queued before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupsAndSavedNumbersListAndPickingOneOpensItsCompose() {
        home = TestSupport.signedInHome("demo@example.com", "secret1", 500f);
        open(R.id.action_groups);
        assertEquals("Groups", home.getTitle().toString());
        assertEquals("Select the GROUP you want to send SMS to", ShadowToast.getTextOfLatestToast());
        assertEquals("Name: Staff\nDescription: Everyone at the office\n", row(0));
        // Row 1 is the second group, so choosing SMS fills the recipients field with 'Group:
        // Choir'.
        pickRow(1, 0);
        assertEquals("New SMS", home.getTitle().toString());
        assertEquals("Group: Choir", ((EditText) home.findViewById(R.id.input_recipients)).getText().toString());

        open(R.id.action_saved_numbers);
        assertEquals("Saved Numbers", home.getTitle().toString());
        assertEquals("Name: Clients\nDescription: Top clients\n", row(0));
        // Choosing index 1 opens the voice compose screen for the first saved-number entry.
        pickRow(0, 1);
        assertEquals("New Voice SMS", home.getTitle().toString());
        assertEquals("Numbers: Clients", ((EditText) home.findViewById(R.id.input_recipients)).getText().toString());
        TestSupport.assertNoPasswordInRequestUrls();
    }

    @Test
    public void groupsAndSavedNumbersShowEmptyAndErrorStates() {
        home = TestSupport.signedInHome("new@example.com", "secret2", 1f);
        open(R.id.action_groups);
        assertEquals("Group list is empty", state());
        open(R.id.action_saved_numbers);
        assertEquals("Numbers history is empty", state());

        // A new home with a changed password makes the server reject the stored login, so both
        // lists show the login error as their state.
        home = TestSupport.signedInHome("demo@example.com", "changed", 1f);
        open(R.id.action_groups);
        assertEquals("The login details you provided are incorrect.", state());
        open(R.id.action_saved_numbers);
        assertEquals("The login details you provided are incorrect.", state());
    }

    @Test
    public void historiesShowTheirRows() {
        home = TestSupport.signedInHome("demo@example.com", "secret1", 500f);
        open(R.id.action_message_history);
        assertEquals("Reports", home.getTitle().toString());
        assertEquals("Renvator\nSend Date: 2026-12-10 08:30:00\nMessage: Meeting at 10am\nLength: 15\n"
                + "Price: 4.00\nClass: text\nDate: 2026-12-10 08:30:00\n", row(0));

        open(R.id.action_scheduled_messages);
        assertTrue(row(0).startsWith("Renvator\nSend Date: 24-12-2026 8:0\nMessage: Happy holidays\n"));

        open(R.id.action_delivery_reports);
        assertEquals("Renvator\nStatus: SCHEDULED\nMessage: Happy holidays\nLength: 14\nPrice: 2.00\n"
                + "Send Date: 24-12-2026 8:0\nClass: text\nDate: 2026-12-15 17:00:00\nMobile: 08051112222\n", row(0));
        // In rows 0 to 2, each delivery status line sits in the sendDateView view and carries a
        // colour span: black for SCHEDULED, green for DELIVERED and red for FAILED.
        RecyclerView list = home.findViewById(R.id.list);
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            Spanned status = (Spanned) ((TextView) rowView(list, i).findViewById(R.id.sendDateView)).getText();
            ForegroundColorSpan[] spans = status.getSpans(0, status.length(), ForegroundColorSpan.class);
            // Only the first ForegroundColorSpan is read, so each row needs at least one.
            colours[i] = spans[0].getForegroundColor();
        }
        assertTrue(row(1).contains("Status: DELIVERED") && row(2).contains("Status: FAILED"));
        assertEquals(Color.BLACK, colours[0]);
        assertEquals(Color.GREEN, colours[1]);
        assertEquals(Color.RED, colours[2]);

        open(R.id.action_payment_history);
        assertEquals("Amount: 1000.00\nReference: PAY-1001\nDate: 2026-11-01 10:15:00\n", row(0));
        TestSupport.assertNoPasswordInRequestUrls();
    }

    @Test
    public void historiesShowEmptyErrorAndNoServerStates() {
        // Index-aligned with HISTORIES; scheduled messages use the same empty text as message
        // history.
        String[] empty = {"Message history is empty", "Message history is empty",
                "Delivery history is empty", "Payment history is empty"};
        home = TestSupport.signedInHome("new@example.com", "secret2", 1f);
        for (int i = 0; i < HISTORIES.length; i++) {
            open(HISTORIES[i]);
            assertEquals(empty[i], state());
        }

        home = TestSupport.signedInHome("demo@example.com", "changed", 1f);
        for (int history : HISTORIES) {
            open(history);
            assertEquals("The login details you provided are incorrect.", state());
        }

        // After stopApi, every history shows the generic communication error instead of the login
        // message.
        TestSupport.stopApi();
        for (int history : HISTORIES) {
            open(history);
            assertEquals(COMMUNICATION_ERROR, state());
        }
    }

    @Test
    public void pricingListsTheBundledPrices() {
        home = TestSupport.signedInHome("demo@example.com", "secret1", 500f);
        // Pricing skips open(): its rows are read right after the menu pick, and the fragment's
        // own view is the RecyclerView.
        TestSupport.select(home, R.id.action_pricing);
        RecyclerView list = (RecyclerView) home.getSupportFragmentManager()
                .findFragmentById(R.id.container).getView();
        assertEquals("Pricing", home.getTitle().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("MTN\nCountry: Nigeria\nCurrency: NGN\nText: 2.00\nCall: 4.00\n", texts(rowView(list, 0)));
    }
}
