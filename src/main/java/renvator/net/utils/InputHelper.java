/*
 * Checks form fields by reading an EditText's text and reporting the outcome on its
 * TextInputLayout. Each validator returns true only when the input passes; it then clears the
 * error, and otherwise it sets error text. Callers can combine the boolean results to decide
 * whether to submit a form. isUrl is separate and only inspects a Uri scheme.
 */
package renvator.net.utils;

import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.widget.EditText;

public class InputHelper {
	/**
	 * Accepts names of at least three characters; "Al" fails and "Ama" passes.
	 */
	public static boolean validateName(TextInputLayout nameLayout, EditText nameEditText) {
		String name = nameEditText.getText().toString();
		boolean result = false;
		// The empty case sets the error text but does not call setErrorEnabled(true), unlike the
		// too-short case below.
		if (name.isEmpty()) {
			nameLayout.setError("Enter a valid name");
		} else if (name.length() <= 2) {
			nameLayout.setError("Enter a valid name");
			nameLayout.setErrorEnabled(true);
		} else {
			nameLayout.setErrorEnabled(false);
			result = true;
		}
		return result;
	}

	// check if input control is empty
	public static boolean validateEmpty(TextInputLayout layout, EditText control) {
		String input = control.getText().toString();
		boolean result = false;
		// As with names, an empty value only sets the error text.
		if (input.isEmpty()) {
			layout.setError("Enter a value");
		} else {
			layout.setErrorEnabled(false);
			result = true;
		}
		return result;
	}

	public static boolean validatePhoneNumber(TextInputLayout phoneLayout, EditText phoneEditText) {
		String phoneNumber = phoneEditText.getText().toString();
		boolean result = false;
		if (phoneNumber.isEmpty()) {
			phoneLayout.setError("Enter your phone number");
			phoneLayout.setErrorEnabled(true);
		} else if (phoneNumber.length() > 8 && phoneNumber.length() < 20) {
			phoneLayout.setErrorEnabled(false);
			result = true;
		} else {
			phoneLayout.setError("Enter a valid phone number");
			phoneLayout.setErrorEnabled(true);
		}
		return result;
	}

	public static boolean validateEmail(TextInputLayout layout, EditText emailEditText) {
		boolean result = false;
		String email = emailEditText.getText().toString();
		if (email.isEmpty()) {
			layout.setError("Enter your email");
			layout.setErrorEnabled(true);
		} else if (!(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
			layout.setError("Enter a valid email");
			layout.setErrorEnabled(true);
		} else {
			layout.setErrorEnabled(false);
			result = true;
		}
		return result;
	}

	public static boolean validatePassword(TextInputLayout layout, EditText editText) {
		String password = editText.getText().toString();
		boolean result = false;
		if (password.isEmpty()) {
			layout.setError("Enter your password");
			layout.setErrorEnabled(true);
		} else if (password.length() > 1 && password.length() < 16) {
			layout.setErrorEnabled(false);
			result = true;
		} else {
			layout.setError("Password length must be greater than 1 and less than 16");
			layout.setErrorEnabled(true);
		}
		return result;
	}

	/**
	 * Returns true only for http or https in any letter case; getScheme returns null for a
	 * relative Uri, and equalsIgnoreCase(null) is false, so such a Uri gives false.
	 */
	public static boolean isUrl(Uri url) {
		return "http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme());

	}
}
