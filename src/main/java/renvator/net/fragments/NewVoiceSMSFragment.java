/*
 * Lets the user send a voice message and posts it to the account's API endpoint as a multipart
 * form. The message is either free text sent as text-to-speech or an audio clip chosen from a list
 * fetched from the same endpoint. Recipients can be typed, filled in from a contact picker, or
 * fixed to a Group passed in through the arguments. The audio chooser stores its pick in
 * mSelectedAudio, and sendSMS later reads that pick, so when text-to-speech is off an audio must
 * be chosen before sending. On success the server's price is subtracted from the stored balance
 * and pushed to the hosting HomeActivity.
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
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import java.util.Calendar;
import java.util.List;

import renvator.net.R;
import renvator.net.activities.HomeActivity;
import renvator.net.models.Audio;
import renvator.net.models.Group;
import renvator.net.models.MessageError;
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

public class NewVoiceSMSFragment extends Fragment {

    /**
     * Request code for the READ_CONTACTS permission prompt. It is matched in
     * onRequestPermissionsResult and must stay different from REQUEST_CONTACT_PICKER, which is
     * matched in onActivityResult.
     */
    private static final int REQUEST_CONTACT = 20;
    /**
     * Bundle key that newInstance writes the group under and onCreate reads it back from.
     */
    private static final String ARG_GROUP = "group";
    private static final int REQUEST_CONTACT_PICKER = 10;
    private static final String TAG = "NewVoiceSMSFragment";

    /**
     * Kept as a field rather than a local because onActivityResult writes the picked phone numbers
     * into it after onCreateView has returned.
     */
    private EditText recipientInput;
    /**
     * Null means recipients come from the free-text field. When non-null, sendSMS sends this
     * group's id instead and ignores the field's text.
     */
    private Group mGroup = null;
    /**
     * Set by sendSMS and cleared by dismissLoadingDialog. Because the dismissal runs first, the
     * later DialogHelper.onFailed calls may receive null here.
     */
    private AlertDialog mLoadingDialog;
    /**
     * Written only when an item is tapped in showAudioDialog. sendSMS reads its id whenever
     * text-to-speech is off.
     */
    private Audio mSelectedAudio;

    /**
     * Passing the group through the arguments Bundle rather than a field lets Android hand it back
     * when it recreates the fragment. A null group gives the free-entry mode.
     */
    public static NewVoiceSMSFragment newInstance(Group group) {
        NewVoiceSMSFragment fragment = new NewVoiceSMSFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GROUP, group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built without newInstance; mGroup then stays
        // null.
        if (getArguments() != null) {
            mGroup = getArguments().getParcelable(ARG_GROUP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_voice_sms, container, false);

        recipientInput = view.findViewById(R.id.input_recipients);
        final EditText senderNameInput = view.findViewById(R.id.input_sender_name);
        final EditText messageInput = view.findViewById(R.id.input_message);
        final EditText dateInput = view.findViewById(R.id.input_schedule_date);
        final EditText timeInput = view.findViewById(R.id.input_schedule_time);

        final TextInputLayout recipientInputLayout = view.findViewById(R.id.input_layout_recipients);
        final TextInputLayout senderNameInputLayout = view.findViewById(R.id.input_layout_sender_name);
        final TextInputLayout dateInputLayout = view.findViewById(R.id.input_layout_schedule_date);
        final TextInputLayout timeInputLayout = view.findViewById(R.id.input_layout_schedule_time);
        TextInputLayout  messageInputLayout = view.findViewById(R.id.input_layout_message);

        final TextView counterView = view.findViewById(R.id.counterView);
        // Keeps counterView in step with the message length and the number of message parts that
        // length needs.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                if(len != 0) {
                    int credits = 0;
                    // Up to 160 characters is one part and up to 306 is two. Beyond that the
                    // length is divided by 153 and rounded up: 307 gives 2.006, so 3, and 400
                    // gives 2.61, so 3, shown as "400/5000 (3 messages)".
                    if (len <= 160) credits = 1;
                    else if (len <= 306) credits = 2;
                    else {
                        double d = (double) len / 153;
                        credits = (int) Math.ceil(d);
                    }

                    String msgText = "message";
                    if(credits > 1) msgText = "messages";

                    // The 5000 is only display text; this watcher neither limits nor trims the
                    // input.
                    counterView.setText(len + "/5000 (" + credits + " " + msgText + ")");
                }
                else counterView.setText("0/5000 (1 message)");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final SwitchCompat scheduleSwitch = view.findViewById(R.id.scheduleSwitch);
        final SwitchCompat ttsSwitch = view.findViewById(R.id.ttsSwitch);
        Button sendBtn = view.findViewById(R.id.sendBtn);

        // If it has been sent a group,
        // Set it to the recipients input and make it readonly
        if(mGroup != null) {
            // This label only fills the field so the empty check passes and the user sees the
            // target. sendSMS sends mGroup.id, not this text.
            final String groupText = (mGroup.isGroup ? "Group: " : "Numbers: ") + mGroup.name;
            recipientInput.setText(groupText);
            recipientInput.setEnabled(false);
        }

        // Until text to speech is enabled, the keyboard is disabled and the message is picked from the audio list
        messageInput.setTag(messageInput.getKeyListener());
        messageInput.setKeyListener(null);
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showAudios(messageInput);
            }
        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudios(messageInput);
            }
        });

        // Turning on restores the stashed key listener and removes the chooser triggers so the
        // user can type freely. Turning off clears the text and puts the chooser triggers back.
        ttsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    messageInput.setKeyListener((KeyListener)messageInput.getTag());
                    messageInput.setOnFocusChangeListener(null);
                    messageInput.setOnClickListener(null);
                } else {
                    // Clearing the text makes the empty-message check block sending until a new
                    // audio is picked, so typed text is never sent where an audio id is expected.
                    messageInput.setText("");
                    messageInput.setKeyListener(null);
                    messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                showAudios(messageInput);
                        }
                    });
                    messageInput.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showAudios(messageInput);
                                }
                            });

                }
            }
        });
        // CompoundButton only notifies listeners when the state actually changes. This call
        // therefore runs the off branch only if the layout starts the switch checked.
        ttsSwitch.setChecked(false);

        setupDateTime(dateInput, timeInput);

        setupScheduleSwitch(view, scheduleSwitch);

        // Checks run in order: recipients and sender, then date and time if scheduling, then a
        // non-empty message, then a numeric sender. The first failure returns with nothing sent.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate Fields
                if(!InputHelper.validateEmpty(recipientInputLayout, recipientInput) || !InputHelper.validateEmpty(senderNameInputLayout, senderNameInput))
                    return;

                // Date and time are required only when scheduling is on. When it is off, their
                // text is passed to sendSMS but not added to the form.
                if (scheduleSwitch.isChecked()) {
                    // Validate schedule date and time
                    if (!InputHelper.validateEmpty(dateInputLayout, dateInput))
                        return;
                    if(!InputHelper.validateEmpty(timeInputLayout, timeInput))
                        return;
                }

                // Whether tts or not, message shouldn't be empty
                if(messageInput.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Please select an audio or use text to speech", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The sender name is blank-checked above, so it reaches isNumeric non-empty.
                if(!isNumeric(senderNameInput.getText().toString())) {
                    Toast.makeText(getActivity(), "Sender name can should be numeric only", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Before Marshmallow the send happens directly. From Marshmallow on, the INTERNET
                // permission is checked first.
                if(!Version.hasMarshmallow()) {
                    sendSMS(recipientInput.getText().toString(), senderNameInput.getText().toString(), messageInput.getText().toString(), scheduleSwitch.isChecked(), dateInput.getText().toString(), timeInput.getText().toString(), ttsSwitch.isChecked());
                }
                else {
                    int hasPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.INTERNET);
                    if(hasPermission != PackageManager.PERMISSION_GRANTED) {
                        // This request goes through the activity with code 30, so nothing is sent
                        // on this tap. This fragment's onRequestPermissionsResult handles only
                        // REQUEST_CONTACT, so the user must tap send again.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.INTERNET}, 30);
                    }
                    else {
                        sendSMS(recipientInput.getText().toString(), senderNameInput.getText().toString(), messageInput.getText().toString(), scheduleSwitch.isChecked(), dateInput.getText().toString(), timeInput.getText().toString(), ttsSwitch.isChecked());
                    }
                }
            }
        });

        view.findViewById(R.id.contactPickerBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onContactPickerClicked();
            }
        });

        return view;
    }

    /**
     * Uses the fragment's own requestPermissions, not ActivityCompat, so the answer comes back to
     * this fragment's onRequestPermissionsResult.
     */
    private void onContactPickerClicked() {
        if(!Version.hasMarshmallow()) contactPicker();
        else {
            int hasPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
            if(hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT);
            }
            else contactPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_CONTACT) {
            // If the prompt is cancelled, grantResults is empty, so the length check sends that
            // case to the denial toast too.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                contactPicker();
            }
            else {
                Toast.makeText(getActivity(), "Permission was denied or request was cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the library's contact picker showing mobile numbers as each contact's description. The
     * chosen contacts come back in onActivityResult under REQUEST_CONTACT_PICKER.
     */
    private void contactPicker() {
        Intent intent = new Intent(getActivity(), ContactPickerActivity.class)
                .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.PHONE.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());
        startActivityForResult(intent, REQUEST_CONTACT_PICKER);
    }

    /**
     * Builds a multipart form with the stored credentials and posts it asynchronously. The reply
     * is handled in the callback, which switches to the UI thread before touching views.
     */
    private void sendSMS(String recipients, String senderName, String message, boolean schedule, String date, String time, boolean isTTS) {

        mLoadingDialog = DialogHelper.showLoadingDialog(getActivity(), "Sending Sms");
        final SettingsManager settingsManager = new SettingsManager(getActivity());

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("username", settingsManager.getUserEmail());
        builder.addFormDataPart("password", settingsManager.getUserPassword());
        // The message field carries the raw text for text-to-speech or the selected audio's id
        // otherwise, and the type field tells the server which one it is. When isTTS is false,
        // mSelectedAudio must already be set.
        builder.addFormDataPart("message", isTTS ? message : mSelectedAudio.id);
        builder.addFormDataPart("sender", senderName);
        builder.addFormDataPart("type", isTTS ? "tts" : "call");
        // Typed or picked numbers go under "mobiles". A group id goes under "groups" or "numbers"
        // depending on isGroup.
        if(mGroup == null) builder.addFormDataPart("mobiles", recipients);
        else
            builder.addFormDataPart(mGroup.isGroup ? "groups" : "numbers", mGroup.id);

        // Joins the two picker strings with a space, for example day-month-year then hour:minute,
        // as built in setupDateTime.
        if(schedule) builder.addFormDataPart("schedule", date + " " + time);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(builder.build())
                .build();
        // OkHttp runs these callbacks on a background thread, which is why the dialog and toast
        // work is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // If the fragment is no longer attached, getActivity would be null, so the
                // callback stops before using it.
                if(!isAdded()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        e.printStackTrace();
                        dismissLoadingDialog();
                        DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(!isAdded()) {
                    // The body will not be read here, so the response is closed to free its
                    // connection.
                    response.close();
                    return;
                }
                final String responseData;
                try {
                    // string() reads the whole body, which must happen before the response is
                    // inspected on the UI thread.
                    responseData = response.body().string();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                    return;
                }

                Log.e("SKELEWU", responseData);
                // A successful response contains "OK"

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageSuccess messageSuccess;
                        try {
                            dismissLoadingDialog();
                            // A non-2xx HTTP status is reported as a connection failure before the
                            // body is examined.
                            if (!response.isSuccessful()) {
                                DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                                return;
                            }

                            // Success is detected by the quoted substring "OK" in the body, not by
                            // parsing. Any other body is treated as a failure.
                            if (!responseData.contains("\"OK\"")) {

                                // Show error message
                                // A JSON error response contains error and errno
                                if (responseData.contains("error") && responseData.contains("errno") && responseData.contains("{")) {
                                    Gson gson = new Gson();

                                    MessageError messageError = gson.fromJson(responseData, MessageError.class);
                                    DialogHelper.onFailed(getActivity(), mLoadingDialog, "Sending Failed", messageError.error);

                                } else {
                                    DialogHelper.onFailed(getActivity(), mLoadingDialog, "Sending Failed", ErrorHelper.getCodeMessage(responseData));
                                }
                                return;
                            }

                            Gson gson = new Gson();
                            // Show success message
                            messageSuccess = gson.fromJson(responseData, MessageSuccess.class);
                            // The price string from MessageSuccess is shown as is in the toast.
                            Toast.makeText(getActivity(), "Your message was successfully " + (schedule ? "scheduled" : "sent") + ". Total cost was: " + messageSuccess.price, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHelper.onFailed(getActivity(), mLoadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                            return;
                        }

                        // Update balance
                        try {
                            // Example: a stored balance of 10.0 and a price of "2.5" store 7.5 and
                            // push it to HomeActivity. If the price fails to parse, nothing
                            // changes. If the cast to HomeActivity fails, the stored balance is
                            // already updated but the display is not.
                            float balance = settingsManager.getUserBalance();
                            float newBalance = balance - Float.parseFloat(messageSuccess.price);

                            settingsManager.setUserBalance(newBalance);

                            ((HomeActivity) getActivity()).updateBalance(newBalance);

                        } catch (Exception ex) {
                            // fail silently
                        }
                    }
                });
            }
        });
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    private void dismissLoadingDialog() {
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * The current date and time are read once, when the view is built. Every later picker opens on
     * those values, not on the time of the click.
     */
    private void setupDateTime(final EditText dateInput, final EditText timeInput) {
        // Sets Date and Time picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1. Numbers are not
                        // zero-padded, so day 5 of the first month gives "5-1-" followed by the
                        // year.
                        String date = dayOfMonth + "-" + (monthOfYear+1) + "-" + year;
                        dateInput.setText(date);
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        timeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // hourOfDay is on the 24-hour clock even though the dialog is shown in
                        // 12-hour mode (false). Minutes are not padded, so 9:05 becomes "9:5".
                        String time = hourOfDay + ":" + minute;
                        timeInput.setText(time);
                    }
                }, hour, minute, false);
                timePickerDialog.show();
            }
        });
    }

    /**
     * Shows or hides the date and time container as the switch changes. The starting visibility
     * comes from the layout.
     */
    private void setupScheduleSwitch(final View view, SwitchCompat scheduleSwitch) {
        // When Switch is checked,
        // Show date and time options
        scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    view.findViewById(R.id.dateTimeContainer).setVisibility(View.VISIBLE);
                else view.findViewById(R.id.dateTimeContainer).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Joins the mobile numbers of the picked contacts with commas and puts them in the
        // recipient field.
        if(requestCode == REQUEST_CONTACT_PICKER) {
            if(resultCode == Activity.RESULT_OK) {
                if(data != null && data.hasExtra("RESULT_CONTACT_DATA")) {

                    List<Contact> contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");

                    String phones = "";
                    for(Contact c : contacts) {
                        // Contacts with no mobile number are skipped. With three contacts where
                        // the middle one has no mobile, the result is "first,third".
                        String phone = c.getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        if(phone != null)
                            phones += phone + ",";
                    }

                    // Only strips the trailing comma when at least one number was added. With no
                    // numbers, the field is set to an empty string.
                    if(phones.length() > 0) {
                        // Remove additional ,
                        phones = phones.substring(0, phones.length() - 1);
                    }

                    // Display Phones
                    recipientInput.setText(phones);
                }
            }
        }
    }

    /**
     * Double.parseDouble is used only as a test here, so signs, decimals, exponents such as "1e3",
     * "NaN", "Infinity" and surrounding whitespace all pass. An empty string throws and returns
     * false.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Posts the stored credentials with action "audios" and shows a loading dialog meanwhile. The
     * JSON reply becomes a list of Audio that is offered in showAudioDialog.
     */
    private void showAudios(final EditText msgInput) {
        final SettingsManager settingsManager = new SettingsManager(getActivity());

        final AlertDialog loadingDialog = DialogHelper.showLoadingDialog(getActivity(), "Loading Audio");
        RequestBody params = new FormBody.Builder()
                .add("username", settingsManager.getUserEmail())
                .add("password", settingsManager.getUserPassword())
                .add("action", "audios")
                .build();

        // Request Audios
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Constants.URL_API_BASE).post(params).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // The guard prevents using a null activity after the fragment has been detached.
                if(!isAdded()) return;

                // Unable to send request
                dismissDialog(loadingDialog);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.onFailed(getActivity(), loadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing here releases the connection when the body will not be read.
                if(!isAdded()) {
                    response.close();
                    return;
                }

                final String responseData;

                try {
                    responseData = response.body().string();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    DialogHelper.onFailed(getActivity(), loadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(loadingDialog);
                        // Handle errors
                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.toString());
                            DialogHelper.onFailed(getActivity(), loadingDialog, "Unable to connect", "An error occurred while communicating with the server. Please try again later.");
                            return;
                        }

                        try {
                            // Show messages
                            Gson gson = new Gson();

                            // An error reply is recognised by an "errno" key and its text is shown
                            // in a toast. A literal "[]" means no audio has been uploaded.
                            if (responseData.contains("\"errno\"")) {
                                MessageError messageError = gson.fromJson(responseData, MessageError.class);
                                Toast.makeText(getActivity(), messageError.error, Toast.LENGTH_LONG).show();

                            } else if (responseData.equals("[]")) {
                                // Audio list empty
                                Toast.makeText(getActivity(), "Audio list is empty. Please upload an audio on our website.", Toast.LENGTH_LONG).show();
                            } else {
                                // Bodies like "[ ]" still parse to an empty array, so this length
                                // check gives the same empty-list message.
                                Audio[] audios = gson.fromJson(responseData, Audio[].class);

                                if(audios.length == 0)
                                    Toast.makeText(getActivity(), "Audio list is empty. Please upload an audio on our website.", Toast.LENGTH_LONG).show();
                                else showAudioDialog(audios, msgInput);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // This catch covers Gson parse errors and any failure while opening
                            // the chooser.
                            DialogHelper.onFailed(getActivity(), loadingDialog, "Unable to connect", "An error occurred while parsing the response. Please try again later.");
                        }

                    }
                });
            }
        });
    }

    /**
     * Lists the given audios in a single-choice dialog. Tapping one stores it for sendSMS and
     * writes a readable label into the message field.
     */
    private void showAudioDialog(final Audio[] audios, final EditText msgInput) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Select Audio");

        final ArrayAdapter<Audio> arrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1);

        // ArrayAdapter shows each item by calling its toString. addAll keeps the array order, so a
        // tapped position indexes audios directly.
        arrayAdapter.addAll(audios);

        // Cancelling leaves any earlier selection and the field's text unchanged.
        builderSingle.setNegativeButton(
                "CANCEL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mSelectedAudio = audios[which];
                        // The label only fills the field so the empty-message check passes.
                        // sendSMS sends mSelectedAudio.id, not this text.
                        msgInput.setText(mSelectedAudio.name + " - " + mSelectedAudio.description);
                    }
                });

        builderSingle.show();
    }

    /**
     * Only the local parameter is set to null, so the caller's variable still refers to the
     * dismissed dialog. The return value is null in every case, and the callers here ignore it.
     */
    private AlertDialog dismissDialog(AlertDialog alertDialog) {
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = null;
        return alertDialog;
    }
}
