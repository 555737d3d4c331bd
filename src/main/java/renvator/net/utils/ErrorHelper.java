/*
 * Turns a numeric error code, given as a string, into a sentence a user can read. Codes are
 * grouped by their leading digit: 1xx for service and access states, 2xx for invalid login or
 * message input, 3xx for balance and denied access, and 4xx for restricted content, routing and
 * pricing.
 */
package renvator.net.utils;

public class ErrorHelper {
	/**
	 * Returns a fixed sentence for each known code and a generic sentence for anything else, so
	 * the result is never null or empty.
	 */
	public static final String getCodeMessage(String errorCode) {
		String message = "";
		// A string switch calls hashCode on errorCode, so a null code throws NullPointerException
		// instead of reaching the default case.
		switch (errorCode) {
		case "110":
			message = "We are currently undergoing maintenance. Please try again later.";
			break;
		case "111":
			message = "You are not authorised to perform this action. Please login or re-login and try again.";
			break;
		case "112":
			message = "The protocol access was denied.";
			break;
		case "113":
			message = "Service is currently unavailable. Please try again later.";
			break;
		case "210":
			message = "The login details you provided is incorrect. Please change and try again.";
			break;
		case "211":
			message = "The mobile content is invalid.";
			break;
		case "212":
			message = "The sender name length is invalid. Please try adjusting it then try again.";
			break;
		case "213":
			message = "The message content is invalid. Please update it and try again.";
			break;
		case "214":
			message = "The schedule date specified is invalid. Please update it and try again.";
			break;
		// Case order in a string switch does not affect matching, so 312 being listed before 310
		// and 311 changes nothing.
		case "312":
			message = "Your account balance is too low to send the message. Please recharge and try again.";
			break;
		case "310":
			message = "The server denied you access. Please try again later.";
			break;
		case "311":
			message = "The service denied you access. Please try again later.";
			break;
		case "411":
			message = "The message content is restricted. Please update it and try again.";
			break;
		case "412":
			message = "The sender name is currently  restricted. Please choose a different name and try again.";
			break;
		case "413":
			message = "A routing issue occurred. Please try again later.";
			break;
		case "414":
			message = "The price setup is incorrect. Please try again later.";
			break;

		// The code is appended straight after "later", with no space or period between them; for
		// example "999" yields a sentence ending in "later999".
		default:
			message = "An unknown error occurred while processing your request. Please try again later" + errorCode;
			break;
		}

		return message;
	}
}
