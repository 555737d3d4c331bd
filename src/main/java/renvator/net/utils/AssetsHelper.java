/*
 * Reads a whole asset file into one UTF-8 string, or null if opening or reading it fails.
 */
package renvator.net.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AssetsHelper {
    public static String getString(Context context, String fileName) {
        try (InputStream stream = context.getAssets().open(fileName)) {
            // The \A delimiter matches only the start of input, so next() returns the entire
            // stream as one token.
            return new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
