/*
 * Adjusts an Activity's window: action-bar overlay, content transitions, translucent status on
 * KitKat, or full screen without a title.
 */
package renvator.net.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class WindowHelper {
	@SuppressLint("NewApi")
	public static void setupWindow(Window window) {

		// Window features must be requested before the content view is set, or Android throws an
		// AndroidRuntimeException, so call this early in onCreate.
		window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// This feature constant exists from Lollipop; SuppressLint silences the lint warning
		// rather than adding a version check.
		window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

		// Limited to API 19 exactly, so later versions never get the translucent status flag here.
		if (Version.isKitKat()) {
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	public static void makeActivityFullScreen(Activity activity) {
		// The title feature must be removed before content is set, so this call must also come
		// before setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
