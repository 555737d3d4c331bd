/*
 * Static helpers for alert dialogs in the app's dialog theme. There is a loading dialog the caller
 * must dismiss, a failure path that replaces it with an OK message, and a typeface setter for the
 * dialog's buttons.
 */
package renvator.net.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import renvator.net.R;

public class DialogHelper {

    public static AlertDialog showLoadingDialog(Context context, String title) {
        // setCancelable(false) means only the caller's dismiss closes this dialog; the message is
        // one randomly picked loading line.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle(title)
                .setMessage(LoadingTextHelper.randomlyPickLoadingText(context.getResources()))
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    public static void onFailed(final Activity activity, final AlertDialog loadingDialog,
                                final String title, final String message) {
        // Posting to the UI thread lets callbacks on other threads call this. A null loadingDialog
        // just skips the dismiss.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                new AlertDialog.Builder(activity, R.style.DialogTheme)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void customizeButton(Context context, AlertDialog dialog, Typeface typeface) {
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : buttons) {
            // getButton gives null for a button the dialog lacks, so absent buttons are skipped.
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTypeface(typeface);
            }
        }
    }
}
