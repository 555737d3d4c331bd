/*
 * Entry screen that sends the user straight to HomeActivity when SettingsManager says the welcome
 * can be skipped, and otherwise shows a full-screen onboarding pager with sign-up, forgot-password
 * and sign-in buttons. Sign-up and forgot-password open web pages in FinestWebView. Sign-in opens
 * a dialog whose SIGN IN button posts the credentials to Constants.URL_API_BASE through OkHttp. A
 * reply containing "balance" is parsed into Balance and stored in SettingsManager together with
 * the skip-welcome flag, then HomeActivity starts. mLoadingDialog and mLoginDialog are shared
 * between the UI methods and the network callbacks, which return to the UI thread with
 * runOnUiThread before showing results.
 */
package renvator.net.activities;

import android.animation.ArgbEvaluator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.IOException;

import renvator.net.R;
import renvator.net.fragments.OnBoardingFragment;
import renvator.net.models.Balance;
import renvator.net.utils.Constants;
import renvator.net.utils.DialogHelper;
import renvator.net.utils.ErrorHelper;
import renvator.net.utils.InputHelper;
import renvator.net.utils.SettingsManager;
import renvator.net.utils.WindowHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra keys read from the launching intent and copied onto the HomeActivity intent in
     * startHomeActivity, only when both values are present.
     */
    public static final String TITLE_KEY = "titleKey";
    public static final String MESSAGE_KEY = "messageKey";

    /**
     * Page count returned by OnboardingAdapter; the scroll listener clamps against both this and
     * colors.length, so the two must stay in step for every page to get its own colour.
     */
    private static final int NUM_PAGES = 4;

    /**
     * One background colour per page; while scrolling from page i to page i+1 the background
     * blends from colors[i] to colors[i+1].
     */
    private static final int[] colors = {
            Color.parseColor("#CCF44336"),
            Color.parseColor("#CC2196F3"),
            Color.parseColor("#CCF44336"),
            Color.parseColor("#CC3F51B5")
    };

    private ViewPager mPager;
    private ArgbEvaluator mArgbEvaluator;

    private View mBackgroundView;
    private Button mHaveAccountBtn;

    /**
     * Progress dialog for the running request; replaced on each login or register call and set to
     * null by dismissLoadingDialog.
     */
    private AlertDialog mLoadingDialog;
    /**
     * Dialog built by the latest signIn call, dismissed by the login callback after a successful
     * reply.
     */
    private AlertDialog mLoginDialog;
    private SettingsManager mSettingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsManager = new SettingsManager(this);

        // Skip path: HomeActivity starts and this activity finishes, so Back does not return here;
        // no layout is set and initViews never runs, which leaves mPager and the other view fields
        // null.
        if (mSettingsManager.shouldSkipWelcome()) {
            startHomeActivity();
            finish();
        } else {
            WindowHelper.makeActivityFullScreen(this);

            super.setContentView(R.layout.activity_main);

            mArgbEvaluator = new ArgbEvaluator();

            initViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a successful login sets the skip flag, this screen closes itself the next time it
        // comes back to the foreground, such as when the user returns from HomeActivity.
        if (mSettingsManager.shouldSkipWelcome()) {
            finish();
        }
    }

    private void initViews() {
        mPager = (ViewPager) findViewById(R.id.onboardingPager);
        mBackgroundView = findViewById(R.id.backgroundView);
        // The adapter creates one OnBoardingFragment per position, from 0 to NUM_PAGES - 1.
        PagerAdapter pagerAdapter = new OnboardingAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

        // bind indicator and viewpager
        InkPageIndicator indicatorInk = (InkPageIndicator) findViewById(R.id.onboardingIndicatorInk);
        indicatorInk.setViewPager(mPager);

        Button getStartedBtn = (Button) findViewById(R.id.signUpBtn);
        Button forgotPasswordBtn = (Button) findViewById(R.id.forgotPassword);

        mHaveAccountBtn = (Button) findViewById(R.id.haveAccountBtn);

        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        getStartedBtn.setTypeface(fontFace);
        mHaveAccountBtn.setTypeface(fontFace);

        forgotPasswordBtn.setTypeface(fontFace);

        // Opens the password page in the in-app browser, with the same animations and fonts as
        // signUp.
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FinestWebView.Builder(MainActivity.this).setCustomAnimations(R.anim.activity_open_enter,
                        R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
                        .titleFont("Roboto-Medium.ttf").urlFont("Roboto-Regular.ttf")
                        .menuTextFont("Roboto-Regular.ttf")
                        .show("http://account.smsvendor.example/password/");
            }
        });

        // Both buttons go to onClick(View), which tells them apart by view id.
        getStartedBtn.setOnClickListener(this);
        mHaveAccountBtn.setOnClickListener(this);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Called repeatedly during a swipe; position is the left page and positionOffset runs
            // from 0 to 1. Example: position 1 and offset 0.5 give a colour halfway between
            // colors[1] and colors[2].
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Keeps colors[position + 1] inside the array. With 4 pages and 4 colours,
                // positions 0 to 2 blend and position 3, the last page, takes the else branch.
                if (position < (pagerAdapter.getCount() - 1) && position < (colors.length - 1)) {

                    // ArgbEvaluator.evaluate returns an Object, so the blended ARGB value is
                    // unboxed from Integer.
                    Integer color = (Integer) mArgbEvaluator.evaluate(positionOffset,
                            colors[position],
                            colors[position + 1]);

                    mBackgroundView.setBackgroundColor(color);
                    // The sign-in button text follows the background colour.
                    mHaveAccountBtn.setTextColor(color);
                } else {

                    // On the last page there is no next colour to blend with, so the final colour
                    // is fixed.
                    int color = colors[colors.length - 1];

                    mBackgroundView.setBackgroundColor(color);
                    mHaveAccountBtn.setTextColor(color);
                }
            }

            public void onPageSelected(int position) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.signUpBtn) {
            signUp();
        } else if (id == R.id.haveAccountBtn) {
            signIn();
        }
    }

    private void signUp() {
        new FinestWebView.Builder(this).setCustomAnimations(R.anim.activity_open_enter,
                R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
                .titleFont("Roboto-Medium.ttf").urlFont("Roboto-Regular.ttf")
                .menuTextFont("Roboto-Regular.ttf")
                .show(Constants.URL_REGISTER);
    }

    private void signIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        View view = getLayoutInflater().inflate(R.layout.layout_login, null, false);

        final EditText emailInput = (EditText) view.findViewById(R.id.input_email);
        final TextInputLayout emailInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_email);

        final EditText passwordInput = (EditText) view.findViewById(R.id.input_password);
        final TextInputLayout passwordInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_password);

        emailInput.setTypeface(fontFace);
        passwordInput.setTypeface(fontFace);

        builder.setView(view);
        // The buttons are created with null listeners; the real ones are set in onShow and replace
        // the default handler, so pressing SIGN IN does not close the dialog while validation or
        // the request runs.
        builder.setNegativeButton("CANCEL", null);
        builder.setPositiveButton("SIGN IN", null);

        final AlertDialog dialog = builder.create();
        mLoginDialog = dialog;

        // AlertDialog buttons exist only once the dialog is shown, so their listeners are attached
        // here instead of on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                negativeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                positiveBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // login runs only when InputHelper.validatePassword returns true for the
                        // password field.
                        if (InputHelper.validatePassword(passwordInputLayout, passwordInput)) {
                            login(emailInput.getText().toString(),
                                    passwordInput.getText().toString());
                        }
                    }
                });
            }
        });

        // Taps outside the dialog do not close it; only CANCEL does, besides a successful login.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Called after show(), once the buttons exist, to apply the Regular font to them.
        DialogHelper.customizeButton(this, dialog, fontFace);
    }

    /**
     * Shows a loading dialog, posts the phone number to the API base URL, and starts HomeActivity
     * right after the call is queued rather than from the callback; the name, email and password
     * arguments are not sent.
     */
    private void register(String name, String phoneNumber, String email, String password) {
        mLoadingDialog = DialogHelper.showLoadingDialog(this, "Signing up");

        OkHttpClient client = new OkHttpClient();

        RequestBody params = new FormBody.Builder()
                .add("phone", phoneNumber)
                .build();

        Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(params)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
            }
        });

        startHomeActivity();
    }

    private void login(final String email, final String password) {
        // Stored in the field so the network callbacks and dismissLoadingDialog can close this
        // dialog.
        mLoadingDialog = DialogHelper.showLoadingDialog(this, "Signing in");

        // Form fields username, password and action=balance; the same request both checks the
        // credentials and fetches the account balance.
        RequestBody params = new FormBody.Builder()
                .add("username", email)
                .add("password", password)
                .add("action", "balance")
                .build();
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(params)
                .build();

        // enqueue runs the request on OkHttp's background threads and calls back there, so the UI
        // work below is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        e.printStackTrace();

                        DialogHelper.onFailed(MainActivity.this, mLoadingDialog,
                                "Unable to connect", "An error occurred while communicating " +
                                        "with the server. Please try again later.");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                final String responseData;

                try {
                    // The body is read on the callback thread before switching to the UI thread;
                    // string() consumes the body, so it is read only once.
                    responseData = response.body().string();
                } catch (Exception ex) {
                    ex.printStackTrace();

                    DialogHelper.onFailed(MainActivity.this, mLoadingDialog,
                            "Unable to connect", "An error occurred while communicating " +
                                    "with the server. Please try again later.");
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A non-2xx status shows the generic connection error even when a body was
                        // read.
                        if (!response.isSuccessful()) {
                            DialogHelper.onFailed(MainActivity.this, mLoadingDialog,
                                    "Unable to connect", "An error occurred while " +
                                            "communicating with the server. Please try again later.");
                            return;
                        }

                        try {

                            // Success is detected by the substring "balance" anywhere in the raw
                            // reply; any other body is passed to ErrorHelper.getCodeMessage for
                            // the dialog text. Example: a reply of {"balance":"12.50"} gives
                            // Balance.balance "12.50", which is parsed to 12.5f.
                            if (responseData.contains("balance")) {
                                Gson gson = new Gson();
                                Balance balance = gson.fromJson(responseData, Balance.class);
                                // A JSON error or a balance string that is not a number throws
                                // here and ends in the parsing-error dialog below.
                                float balanceAmount = Float.parseFloat(balance.balance);

                                // With this flag set, onCreate and onResume bypass the onboarding
                                // from now on.
                                mSettingsManager.skipWelcomeNextTime();
                                mSettingsManager.userHasLogin(email, password, balanceAmount);

                                dismissLoadingDialog();
                                mLoginDialog.dismiss();
                                startHomeActivity();
                            } else {
                                DialogHelper.onFailed(MainActivity.this, mLoadingDialog,
                                        "Login Failed", ErrorHelper.getCodeMessage(responseData));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            DialogHelper.onFailed(MainActivity.this, mLoadingDialog,
                                    "Unable to connect", "An error occurred while parsing " +
                                            "the response. Please try again later.");
                        }
                    }
                });

            }
        });
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Pager adapter that builds each onboarding page from its position alone, so pages can be
     * recreated whenever the pager asks for them.
     */
    private class OnboardingAdapter extends FragmentStatePagerAdapter {

        public OnboardingAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return OnBoardingFragment.newInstance(pos);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Starts HomeActivity and copies the title and message extras across only when both are
     * non-null strings in this activity's intent.
     */
    private void startHomeActivity() {
        Intent i = new Intent(this, HomeActivity.class);

        if (getIntent() != null && getIntent().getExtras() != null) {

            String title = getIntent().getExtras().getString(TITLE_KEY);
            String message = getIntent().getExtras().getString(MESSAGE_KEY);

            if (title != null && message != null) {
                i.putExtra(TITLE_KEY, title);
                i.putExtra(MESSAGE_KEY, message);
            }
        }

        startActivity(i);
        // Replaces the default transition with the platform slide-in-left and slide-out-right
        // animations.
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }
}
