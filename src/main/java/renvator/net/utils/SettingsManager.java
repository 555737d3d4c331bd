package renvator.net.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wraps the app's default SharedPreferences to store the welcome-skip flag, the login flag, the
 * user's email, password and balance. Each getter falls back to a default when its key is missing:
 * false, null or 0f. Writes either apply asynchronously or commit synchronously. logout reverses
 * the login and also resets the welcome flag, so the welcome screen shows again.
 */
public class SettingsManager {
    private static final String SHOULD_SKIP_WELCOME = "shouldSkipWelcome";
    private static final String HAVE_USER_LOGGED_IN = "haveUserLoggedIn";
    private static final String USER_EMAIL = "userEmail";
    private static final String USER_PASSWORD = "password";
    private static final String USER_BALANCE = "userBalance";
    private SharedPreferences mSharedPreference;
    /**
     * The given context is kept, but only its application context is used for the preferences.
     */
    private Context mContext;

    public SettingsManager(Context context) {
        mContext = context;
        // Using the application context makes every SettingsManager share the same preference
        // file.
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
    }

    public boolean shouldSkipWelcome() {
        return mSharedPreference.getBoolean(SHOULD_SKIP_WELCOME,false);
    }

    public void skipWelcomeNextTime() {
        // apply writes to disk in the background; a read made right after still sees true, because
        // the in-memory map is updated at once.
        mSharedPreference.edit().putBoolean(SHOULD_SKIP_WELCOME, true).apply();
    }

    public void userHasLogin(String email, String password, float balance) {
        // All four values go in one commit, so they are written together and the call blocks until
        // the write finishes.
        mSharedPreference.edit().putBoolean(HAVE_USER_LOGGED_IN, true)
                .putString(USER_EMAIL, email)
                .putFloat(USER_BALANCE, balance)
                .putString(USER_PASSWORD, password)
                .commit();
    }

    public String getUserEmail() {
        return mSharedPreference.getString(USER_EMAIL, null);
    }

    public float getUserBalance() {
        // A user who never logged in reads a balance of 0f.
        return mSharedPreference.getFloat(USER_BALANCE, 0f);
    }

    public void setUserBalance(float userBalance) {
        mSharedPreference.edit().putFloat(USER_BALANCE, userBalance).commit();
    }

    public String getUserPassword() {
        return mSharedPreference.getString(USER_PASSWORD, null);
    }


    public void logout() {
        // The stored balance is left untouched, and the null email and password make the getters
        // return null again.
        mSharedPreference.edit().putBoolean(HAVE_USER_LOGGED_IN, false)
                .putString(USER_EMAIL, null)
                .putString(USER_PASSWORD, null)
                .putBoolean(SHOULD_SKIP_WELCOME, false)
                .commit();
    }
}
