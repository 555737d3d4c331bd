/*
 * Provides the screen for writing and sending an SMS through the account's web API, to numbers
 * typed in, numbers picked from contacts, or a group or number set passed in as an argument. The
 * send button checks the fields, may offer to space out 11-digit runs in the text, and then calls
 * performSendAction. That leads to sendSMS, which asks the API for history to warn about a
 * duplicate, and then to actuallySendSMS, which posts the message and updates the stored balance.
 * The fields mGroup, recipientInput and mLoadingDialog are shared by these steps. The loading
 * dialog opened in sendSMS is closed on every path after that.
 */
package renvator.net.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvator.net.R;
import renvator.net.activities.HomeActivity;
import renvator.net.models.Group;
import renvator.net.models.MessageError;
import renvator.net.models.MessageHistory;
import renvator.net.models.MessageSuccess;
import renvator.net.utils.Constants;
import renvator.net.utils.DialogHelper;
import renvator.net.utils.ErrorHelper;
import renvator.net.utils.InputHelper;
import renvator.net.utils.SettingsManager;
import renvator.net.utils.Version;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fragment that builds the compose form and runs the two-stage send against
 * Constants.URL_API_BASE; all network callbacks hop back to the UI thread before touching views.
 */
public class NewSMSFragment extends Fragment {

    /**
     * Bundle key that newInstance writes the Group under and onCreate reads it back from.
     */
    private static final String ARG_GROUP = "group";

    /**
     * Request code passed to startActivityForResult in contactPicker and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CONTACT_PICKER = 10;
    /**
     * Request code for the READ_CONTACTS request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACT = 20;
    /**
     * When non-null, the recipients field is locked and actuallySendSMS sends mGroup.id as
     * "groups" or "numbers" instead of the typed "mobiles" list.
     */
    private Group mGroup = null;
    /**
     * Set by sendSMS and cleared to null by dismissLoadingDialog, so a second dismiss call does
     * nothing.
     */
    private AlertDialog mLoadingDialog;
    /**
     * Kept as a field because onActivityResult writes the picked numbers into it after
     * onCreateView has returned.
     */
    private EditText recipientInput;

    public NewSMSFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the group as a parcelable argument so it survives the fragment being recreated,
     * unlike a constructor parameter.
     */
    public static NewSMSFragment newInstance(Group group) {
        NewSMSFragment fragment = new NewSMSFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the empty constructor is used directly; mGroup then stays null
        // and recipients are typed freely.
        if (getArguments() != null) {
            mGroup = getArguments().getParcelable(ARG_GROUP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_sms, container, false);

        recipientInput = (EditText) view.findViewById(R.id.input_recipients);
        final EditText senderNameInput = (EditText) view.findViewById(R.id.input_sender_name);
        final EditText messageInput = (EditText) view.findViewById(R.id.input_message);
        final EditText dateInput = (EditText) view.findViewById(R.id.input_schedule_date);
        final EditText timeInput = (EditText) view.findViewById(R.id.input_schedule_time);

        final TextInputLayout recipientInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_recipients);
        final TextInputLayout senderNameInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_sender_name);
        final TextInputLayout dateInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_schedule_date);
        final TextInputLayout timeInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_schedule_time);
        final TextInputLayout messageInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_message);
        final TextView counterView = (TextView) view.findViewById(R.id.counterView);

        // Updates the counter line under the message box on every edit, showing length, the 5000
        // cap and an SMS part count.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                if (length != 0) {
                    int page = 1;
                    String message = "message";

                    // Parts are counted as one up to 160 characters, two up to 306 (2 x 153), and
                    // then ceil(length / 153); for example 307 characters gives ceil(2.006) = 3
                    // and 460 gives 4.
                    if (length <= 160) {
                        page = 1;
                    } else if (length <= 306) {
                        page = 2;
                    } else {
                        page = (int) Math.ceil(length / 153.0);
                    }

                    if (page > 1) {
                        message = "messages";
                    }
                    counterView.setText(length + "/" + "5000" + " (" + page + " " + message + ")");
                } else {
                    // Empty text still reports one message, matching the singular label.
                    counterView.setText("0/5000 (1 message)");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final SwitchCompat scheduleSwitch = (SwitchCompat) view.findViewById(R.id.scheduleSwitch);
        Button sendBtn = (Button) view.findViewById(R.id.sendBtn);

        // With a preset group the field shows a label such as "Group: name" and is disabled; the
        // text still satisfies the empty check, but actuallySendSMS ignores it.
        if (mGroup != null) {
            recipientInput.setText((mGroup.isGroup ? "Group: " : "Numbers: ") +
                    mGroup.name);

            recipientInput.setEnabled(false);
        }

        // Both pickers and the switch must be wired before the send handler can read their values.
        setupDateTime(dateInput, timeInput);
        setupScheduleSwitch(view, scheduleSwitch);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            // The date and time fields are checked only while the schedule switch is on; the
            // checks short-circuit in order, so only the first failing field is flagged.
            @Override
            public void onClick(View view) {
                //make sure all inputs pass/fail validation requirements
                if (!InputHelper.validateEmpty(recipientInputLayout, recipientInput) || !InputHelper.validateEmpty(senderNameInputLayout, senderNameInput)
                        || (scheduleSwitch.isChecked() &&
                        (!InputHelper.validateEmpty(dateInputLayout, dateInput) ||
                                !InputHelper.validateEmpty(timeInputLayout, timeInput)))) {
                    //if any of the required fields are not entered correctly do not
                    // continue
                    return;
                }

                // The message is checked with a toast rather than a layout error because
                // messageInputLayout is not passed to InputHelper.
                if (messageInput.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter a message", Toast.LENGTH_SHORT).show();
                    return;
                }

                String senderName = senderNameInput.getText().toString();
                // A sender name such as "1Shop" is rejected here because its first character is a
                // digit.
                char firstChar = senderName.charAt(0);
                if (Character.isDigit(firstChar)) {
                    Toast.makeText(getActivity(), "Sender name can not start with a number", Toast.LENGTH_SHORT).show();
                    return;
                }

                // This catches names that start with a non-digit yet still parse as a double, such
                // as "+234", ".5", "NaN" or "Infinity".
                if (isNumeric(senderNameInput.getText().toString())) {
                    Toast.makeText(getActivity(), "Sender name can not be numeric only", Toast.LENGTH_SHORT).show();
                    return;
                }

                // find() matches any run of at least 11 digits, so a 12-digit run also opens the
                // dialog, while replaceFullPhoneNumbersWithSpaces only rewrites runs of exactly
                // 11.
                Pattern pattern = Pattern.compile("\\d{11}");
                Matcher matcher = pattern.matcher(messageInput.getText().toString());

                if (matcher.find()) {
                    // Either answer still sends: NO sends the text unchanged, YES rewrites it
                    // first.
                    new AlertDialog
                            .Builder(getActivity())
                            .setMessage("NOTICE: Globacom Nigeria usually rejects messages containing mobile and account numbers. However, if specially formatted with spaces, this message could pass the operator's spam filter and not be blocked. Should we help you fix this?")
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    performSendAction(senderNameInput, messageInput, dateInput, timeInput, scheduleSwitch);
                                }
                            })
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    String newText = replaceFullPhoneNumbersWithSpaces(messageInput.getText().toString());
                                    // Writing the result back into the field refreshes the
                                    // counter, and performSendAction then reads the spaced text
                                    // from the field.
                                    messageInput.setText(newText);
                                    performSendAction(senderNameInput, messageInput, dateInput, timeInput, scheduleSwitch);
                                }
                            })
                            .show();
                } else {
                    performSendAction(senderNameInput, messageInput, dateInput, timeInput, scheduleSwitch);
                }
            }
        });

        view.findViewById(R.id.contactPickerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContactPickerClicked();
            }
        });

        return view;
    }

    /**
     * On versions before Marshmallow it sends straight away; otherwise it sends only if INTERNET
     * is already granted and, if not, requests it and returns without sending.
     */
    private void performSendAction(EditText senderNameInput, EditText messageInput, EditText dateInput, EditText timeInput, SwitchCompat scheduleSwitch) {
        if (!Version.hasMarshmallow()) {
            sendSMS(recipientInput.getText().toString(),
                    senderNameInput.getText().toString(),
                    messageInput.getText().toString(),
                    scheduleSwitch.isChecked(),
                    dateInput.getText().toString(),
                    timeInput.getText().toString());
        } else {
            //request for internet
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                // This request goes through the activity with code 30, so its result reaches the
                // activity's callback, not this fragment's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.INTERNET}, 30);
            } else {
                sendSMS(recipientInput.getText().toString(),
                        senderNameInput.getText().toString(),
                        messageInput.getText().toString(),
                        scheduleSwitch.isChecked(),
                        dateInput.getText().toString(),
                        timeInput.getText().toString());
            }
        }
    }

    /**
     * This method will return a string by replacing the phone numbers
     * with phone numbers that have been spaced out.
     * <p>
     * For e.g: "please call me at 08000000000 immediately"
     * will be returned as
     * <p>
     * "please call me at 080 000 000 00 immediately"
     *
     * @param text the text containing the phone number(s).
     * @return the text with the phone numbers spaced out.
     */
    private String replaceFullPhoneNumbersWithSpaces(@NonNull String text) {
        // Collects each maximal run of exactly 11 digits; shorter and longer runs are dropped.
        ArrayList<String> matchedPhoneNumbers = new ArrayList<>();

        String tempPhoneNumber = "";

        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);

            // Trace for "call 08012345678 now": the digits build the run, and the space after them
            // finds length 11 and records it.
            if (Character.isDigit(character)) {
                tempPhoneNumber += character;
            } else {
                if (tempPhoneNumber.length() == 11)
                    matchedPhoneNumbers.add(tempPhoneNumber);
                tempPhoneNumber = "";
            }
        }

        // The loop only records a run when a non-digit follows, so a number at the very end of the
        // text is recorded here.
        if (tempPhoneNumber.length() == 11)
            matchedPhoneNumbers.add(tempPhoneNumber);

        for (String phoneNumber : matchedPhoneNumbers) {
            // String.replace rewrites every occurrence, so a number listed twice is spaced on the
            // first pass and not found again on the second; it also rewrites a matching digit run
            // inside a longer one.
            text = text.replace(phoneNumber, insertPeriodically(phoneNumber, " ", 3));
        }

        return text;
    }

    /**
     * Splits text into chunks of period characters joined by insert, e.g. ("08012345678", " ", 3)
     * gives "080 123 456 78"; empty text gives "", and period 0 throws ArithmeticException in the
     * capacity sum.
     */
    public static String insertPeriodically(
            String text, String insert, int period) {
        // The capacity is an estimate sized for the result; for 11 digits it is 11 + 1*3 + 1 = 15
        // against a 14-character result.
        StringBuilder builder = new StringBuilder(
                text.length() + insert.length() * (text.length() / period) + 1);

        // The separator starts empty so no insert is placed before the first chunk.
        String sep = "";

        for (int index = 0; index < text.length(); index += period) {
            builder.append(sep).append(
                    text.substring(index, Math.min(index + period, text.length()))
            );
            sep = insert;
        }
        return builder.toString();
    }

    /**
     * Opens the contact picker, first asking for READ_CONTACTS on Marshmallow and later when it is
     * not yet granted.
     */
    private void onContactPickerClicked() {
        if (!Version.hasMarshmallow()) {
            contactPicker();
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Uses the fragment's requestPermissions so the answer comes to this fragment's
                // onRequestPermissionsResult with REQUEST_CONTACT.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT);
            } else {
                contactPicker();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the contacts request is handled; a cancelled request gives an empty grantResults
        // array and falls to the toast.
        if (requestCode == REQUEST_CONTACT) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                contactPicker();
            } else {
                Toast.makeText(getActivity(), "Permission was denied or request was cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void contactPicker() {
        // The extras set the picker to show round badges, phone numbers as descriptions, the
        // mobile phone type and automatic sort order.
        Intent i = new Intent(getActivity(), ContactPickerActivity.class)
                .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.PHONE.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", Phone.TYPE_MOBILE)
                .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());
        // The chosen contacts come back in onActivityResult under REQUEST_CONTACT_PICKER.
        startActivityForResult(i, REQUEST_CONTACT_PICKER);
    }

    /**
     * First stage of sending: shows the loading dialog and asks the API for history; every failure
     * or unexpected reply falls through to actuallySendSMS, so only a No on the duplicate prompt
     * stops the send.
     */
    private void sendSMS(final String recipients, final String senderName, final String message, final boolean schedule, final String date, final String time) {
        mLoadingDialog = DialogHelper.showLoadingDialog(getActivity(), "Sending Sms");

        // The stored email and password are sent as form fields with each API call.
        SettingsManager settings = new SettingsManager(getActivity());

        // Fetch the latest history entry first to warn about duplicate messages
        RequestBody params = new FormBody.Builder()
                .add("username", settings.getUserEmail())
                .add("password", settings.getUserPassword())
                .add("action", "history")
                .build();

        OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(params)
                .build();

        // OkHttp calls these on a background thread, so UI work is posted with runOnUiThread, and
        // isAdded guards against getActivity being null after the fragment is detached.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            actuallySendSMS(recipients, senderName, message, schedule, date, time);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (isAdded()) {
                    final String responseData;
                    try {
                        // The body is read on the background thread; string() reads the whole body
                        // and closes it.
                        responseData = response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                        actuallySendSMS(recipients, senderName, message, schedule, date, time);
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.isSuccessful()) {
                                Log.e("NewSMSFragment", "History request failed with code " + response.code());
                                actuallySendSMS(recipients, senderName, message, schedule, date, time);
                                return;
                            }

                            try {
                                Gson gson = new Gson();
                                // A reply holding an "errno" key is an error object, not history,
                                // so the duplicate check is skipped.
                                if (responseData.contains("\"errno\"")) {
                                    actuallySendSMS(recipients, senderName, message, schedule, date, time);
                                } else {
                                    // "[]" means no earlier messages and nothing to compare
                                    // against.
                                    if (responseData.equals("[]")) {
                                        actuallySendSMS(recipients, senderName, message, schedule, date, time);
                                    } else {
                                        MessageHistory[] messages = gson.fromJson(responseData, MessageHistory[].class);
                                        if (messages.length == 0) {
                                            actuallySendSMS(recipients, senderName, message, schedule, date, time);
                                        } else {
                                            // The first array entry is taken as the latest
                                            // message; sender and text are compared without regard
                                            // to case.
                                            MessageHistory lastMessage = messages[0];
                                            if (lastMessage.sender.equalsIgnoreCase(senderName) && lastMessage.message.equalsIgnoreCase(message)) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("Duplicate warning")
                                                        .setMessage("You recently sent this message with the same sender name. Do you want to send it again ?")
                                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                                // Choosing No ends the whole send: the loading
                                                                // dialog is closed and nothing is posted.
                                                                dismissLoadingDialog();
                                                            }
                                                        })
                                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                                actuallySendSMS(recipients, senderName, message, schedule, date, time);
                                                            }
                                                        })
                                                        .show();
                                            } else {
                                                actuallySendSMS(recipients, senderName, message, schedule, date, time);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                actuallySendSMS(recipients, senderName, message, schedule, date, time);
                            }
                        }
                    });
                } else {
                    // When the fragment is gone the body is never read, so the response is closed
                    // here to release its connection.
                    response.close();
                }
            }
        });
    }

    /**
     * Second stage: posts a multipart form with credentials, message, sender, recipients and an
     * optional schedule, then reports the result and updates the balance.
     */
    private void actuallySendSMS(String recipients, String senderName, String message, boolean schedule, String date, String time) {
        SettingsManager settings = new SettingsManager(getActivity());

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        requestBodyBuilder.addFormDataPart("username", settings.getUserEmail());
        requestBodyBuilder.addFormDataPart("password", settings.getUserPassword());
        requestBodyBuilder.addFormDataPart("message", message);
        requestBodyBuilder.addFormDataPart("sender", senderName);
        // Typed or picked numbers go as "mobiles"; a preset group sends only its id, under
        // "groups" or "numbers" depending on isGroup.
        if (mGroup == null) {
            requestBodyBuilder.addFormDataPart("mobiles", recipients);
        } else {
            requestBodyBuilder.addFormDataPart(mGroup.isGroup ? "groups" : "numbers", mGroup.id);
        }

        if (schedule) {
            // The value joins the two picker fields with a space, neither zero-padded, so a picked
            // 9:05 is sent as "9:5" after the date.
            requestBodyBuilder.addFormDataPart("schedule", date + " " + time);
        }


        OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(requestBodyBuilder.build())
                .build();

        // Same threading and isAdded rules as the history call in sendSMS.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            dismissLoadingDialog();
                            DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (isAdded()) {
                    final String responseData;
                    try {
                        responseData = response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageSuccess message;
                            try {
                                // The loading dialog is closed first, before any outcome is shown.
                                dismissLoadingDialog();
                                if (!response.isSuccessful()) {
                                    DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                                    return;
                                }

                                // Success is detected by the quoted "OK" in the raw body;
                                // otherwise a JSON error object is shown as its error text, and
                                // any other body is passed to ErrorHelper.getCodeMessage.
                                if (!responseData.contains("\"OK\"")) {
                                    if (responseData.contains("error") && responseData.contains("errno") && responseData.contains("{")) {
                                        Gson gson = new Gson();
                                        MessageError error = gson.fromJson(responseData, MessageError.class);
                                        DialogHelper.onFailed(getActivity(), mLoadingDialog, "Sending Failed", error.error);
                                        return;
                                    }
                                    DialogHelper.onFailed(getActivity(), mLoadingDialog, "Sending Failed", ErrorHelper.getCodeMessage(responseData));
                                    return;
                                }

                                Gson gson = new Gson();
                                message = gson.fromJson(responseData, MessageSuccess.class);
                                // price is the cost string from the server reply, shown as is.
                                Toast.makeText(getActivity(), "Your message was successfully " + (schedule ? "scheduled" : "sent") + ". Total cost was: " + message.price, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                                return;
                            }

                            // The balance is changed locally by subtracting the parsed price and
                            // saving it; a non-numeric price or a host other than HomeActivity is
                            // silently ignored, and the send still counts as done.
                            try {
                                //update the user balance
                                float newBalance = settings.getUserBalance() - Float.parseFloat(message.price);
                                settings.setUserBalance(newBalance);
                                ((HomeActivity) getActivity()).updateBalance(newBalance);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Safe to call more than once, since the field is cleared after the first dismissal.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();

            mLoadingDialog = null;
        }
    }

    /**
     * The current date and time are captured once when the view is built, so each picker opens at
     * that moment and not at the last value picked.
     */
    private void setupDateTime(final EditText dateInput, final EditText timeInput) {

        final Calendar c = Calendar.getInstance();
        final int mYear = c.get(Calendar.YEAR);
        final int mMonth = c.get(Calendar.MONTH);
        final int mDay = c.get(Calendar.DAY_OF_MONTH);

        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The picker's month is zero-based, so 1 is added; day 5 with
                                // month index 2 becomes "5-3-" followed by the year.
                                String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
                                dateInput.setText(date);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        timeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The dialog shows a 12-hour clock (the false argument), but the value
                        // written is 24-hour and unpadded, e.g. 14:05 is written as "14:5"; this
                        // minute parameter hides the outer captured one.
                        timeInput.setText(hourOfDay + ":" + minute);
                    }
                },
                        hour, minute, false
                );
                timePickerDialog.show();
            }
        });
    }

    /**
     * Shows or hides the date and time row; hidden fields keep their text, but with the switch off
     * they are neither validated nor sent.
     */
    private void setupScheduleSwitch(final View view, SwitchCompat switchCompat) {
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    view.findViewById(R.id.dateTimeContainer).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.dateTimeContainer).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled picks, other request codes and results without contact data.
        if (requestCode == REQUEST_CONTACT_PICKER && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("RESULT_CONTACT_DATA")) {
            @SuppressWarnings("unchecked")
            List<Contact> contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
            String recipients = "";
            for (Contact contact : contacts) {
                // Only each contact's mobile number is used; contacts with none are skipped.
                String number = contact.getPhone(Phone.TYPE_MOBILE);
                if (number != null) {
                    recipients += number + ",";
                }
            }
            // Removes the trailing comma, e.g. "a,b," becomes "a,b"; if no contact had a mobile
            // number the field is set to "", replacing what was typed.
            if (recipients.length() > 0) {
                recipients = recipients.substring(0, recipients.length() - 1);
            }
            recipientInput.setText(recipients);
        }
    }

    /**
     * Relies on Double.parseDouble, which also accepts signs, exponents, "NaN", "Infinity" and
     * surrounding whitespace; a null string throws NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
