package com.cymelia.fantasyfont.fonts.util;

/**
 * Logging hooks; both methods do nothing.
 */
public class AppLogger {

	/**
	 * Accepts any message, including null, because the body never reads it.
	 */
	public static void logError(String msg) {
	}

	public static void logDebug(String msg) {
	}
}
