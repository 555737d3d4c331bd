package renvator.net.utils;

import android.os.Build;

public class Version {
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT == 19;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static boolean hasHoneyComb() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= 21;
	}

	public static boolean hasMash() {
		return Build.VERSION.SDK_INT >= 23;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static boolean has() {
		return Build.VERSION.SDK_INT >= 19;
	}
}
