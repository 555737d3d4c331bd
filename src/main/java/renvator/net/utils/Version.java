package renvator.net.utils;

import android.os.Build;

/**
 * Checks the running Android API level against named releases so callers can branch on platform
 * features.
 */
public class Version {
	public static boolean isKitKat() {
		// True only on API 19 exactly, unlike hasKitKat, which also holds on every later release.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Performs the same check as hasKitKat, so either can be used.
	 */
	public static boolean has() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
