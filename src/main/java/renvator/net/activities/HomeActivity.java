/*
 * Hosts the signed-in screens. One container swaps between compose, group, saved-number, history
 * and pricing fragments picked from the options menu. Recharge, profile and contact entries open
 * web pages, and logout hands control back to MainActivity. The action bar subtitle starts with
 * the balance stored in SettingsManager, and updateBalance can change it later. A group picked in
 * GroupsFragment opens a compose screen already aimed at that group.
 */
package renvator.net.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.thefinestartist.finestwebview.FinestWebView;

import renvator.net.R;
import renvator.net.fragments.ContactsFragment;
import renvator.net.fragments.GroupsFragment;
import renvator.net.fragments.HistoryFragment;
import renvator.net.fragments.NewSMSFragment;
import renvator.net.fragments.NewVoiceSMSFragment;
import renvator.net.fragments.PriceDataFragment;
import renvator.net.models.Group;
import renvator.net.models.Pricing;
import renvator.net.utils.Constants;
import renvator.net.utils.SettingsManager;

public class HomeActivity extends AppCompatActivity implements GroupsFragment.OnListFragmentInteractionListener,
        HistoryFragment.OnListFragmentInteractionListener, PriceDataFragment.OnListFragmentInteractionListener {

    private SettingsManager mSettingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mSettingsManager = new SettingsManager(this);
        updateBalance(mSettingsManager.getUserBalance());

        // Only on a fresh start: after recreation the fragment manager restores whatever the
        // container held, and replacing it here would drop the screen the user was on.
        if (savedInstanceState == null) {
            setTitle(R.string.new_sms);
            showFragment(new NewSMSFragment());
        }

        String title = getIntent().getStringExtra(MainActivity.TITLE_KEY);
        String message = getIntent().getStringExtra(MainActivity.MESSAGE_KEY);

        // Both extras must be present, so a title with no message shows nothing. The check sits
        // outside the saved-state branch and runs on every creation from an intent that carries
        // them.
        if (title != null && message != null) {
            new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * The balance format string turns the float into the subtitle; the tests expect 123.5 to read
     * 'Balance: 123.50'.
     */
    public void updateBalance(float balance) {
        getSupportActionBar().setSubtitle(getString(R.string.balance, balance));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_recharge) {
            openPage(Constants.URL_RECHARGE);
        } else if (id == R.id.action_profile_settings) {
            openPage(Constants.URL_PROFILE_SETTINGS);
        } else if (id == R.id.action_contact_us) {
            openPage(Constants.URL_CONTACT_US);
        } else if (id == R.id.action_logout) {
            // Settings are cleared before MainActivity starts, and finish removes this screen so
            // Back cannot return to it.
            mSettingsManager.logout();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            Fragment fragment = null;

            if (id == R.id.action_new_sms) {
                fragment = new NewSMSFragment();
            } else if (id == R.id.action_new_voice_sms) {
                fragment = new NewVoiceSMSFragment();
            } else if (id == R.id.action_groups) {
                fragment = new GroupsFragment();
            } else if (id == R.id.action_saved_numbers) {
                fragment = new ContactsFragment();
            } else if (id == R.id.action_message_history) {
                // The four history entries share one fragment class, told apart only by the type
                // constant passed to newInstance.
                fragment = HistoryFragment.newInstance(HistoryFragment.TYPE_MESSAGE);
            } else if (id == R.id.action_scheduled_messages) {
                fragment = HistoryFragment.newInstance(HistoryFragment.TYPE_SCHEDULED);
            } else if (id == R.id.action_delivery_reports) {
                fragment = HistoryFragment.newInstance(HistoryFragment.TYPE_DELIVERY);
            } else if (id == R.id.action_payment_history) {
                fragment = HistoryFragment.newInstance(HistoryFragment.TYPE_PAYMENT);
            } else if (id == R.id.action_pricing) {
                fragment = new PriceDataFragment();
            }

            // An id not listed above leaves fragment null and falls to the default handling, whose
            // result is returned instead of true.
            if (fragment == null) {
                return super.onOptionsItemSelected(item);
            }
            // The title is the menu item's own title, which the tests expect to be 'Reports' for
            // all four history entries.
            setTitle(item.getTitle());
            showFragment(fragment);
        }
        return true;
    }

    @Override
    public void onGroupSelected(final Group group) {
        // Index 0 opens the text compose screen and any other index the voice one, each built with
        // the chosen group.
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(group.name)
                .setItems(new String[]{"SMS", "Voice SMS"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            setTitle(R.string.new_sms);
                            showFragment(NewSMSFragment.newInstance(group));
                        } else {
                            setTitle(R.string.new_voice_sms);
                            showFragment(NewVoiceSMSFragment.newInstance(group));
                        }
                    }
                })
                .show();
    }

    /**
     * This and the next callback exist only to satisfy the history and pricing listeners; taps on
     * those rows do nothing here.
     */
    @Override
    public void onListFragmentInteraction(String type, Object item) {
    }

    @Override
    public void onListFragmentInteraction(Pricing item) {
    }

    /**
     * Replaces the container's fragment without adding to the back stack, so Back leaves the
     * activity. commit is asynchronous, and the tests run pending transactions before reading the
     * container.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    private void openPage(String url) {
        new FinestWebView.Builder(this).setCustomAnimations(R.anim.activity_open_enter,
                R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
                .titleFont("Roboto-Medium.ttf").urlFont("Roboto-Regular.ttf")
                .menuTextFont("Roboto-Regular.ttf")
                .show(url);
    }
}
