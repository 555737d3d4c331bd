/*
 * Picks one entry at random from the loading_text string array resource.
 */
package renvator.net.utils;

import android.content.res.Resources;

import java.util.Random;

import renvator.net.R;

public class LoadingTextHelper {

	public static String randomlyPickLoadingText(Resources res) {
		String[] loadingTexts = res.getStringArray(R.array.loading_text);
		int count = loadingTexts.length;
		Random random = new Random();
		// nextInt returns a value from 0 to count-1, which is always a valid index; an empty array
		// makes nextInt throw IllegalArgumentException.
		int position = random.nextInt(count);
		return loadingTexts[position];
	}
}
