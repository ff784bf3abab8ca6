package com.cymelia.fantasyfont.fonts.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class LocaleUtil {
	/**
	 * Locale mapping of fonts *
	 */
	private static final String[] LATIN_LANGUAGES = new String[] {
			// Latin languages
			"om", "en", "in", "ms", "cs", "de", "es", "tl", "fr", "it", "hu",
			"nl", "pt", "ro", "vi", "tr", "fil" };
	private static final String[] EXTENDED_LANGUAGES = new String[] {
			// Extended languages
			"ru", "uk", "be", "bg", "sr", "el", "om", "en", "in", "ms", "cs",
			"de", "es", "tl", "fr", "it", "hu", "nl", "pt", "ro", "vi", "tr",
			"fil" };

	/**
	 * Returns whether the default locale is laid out right-to-left.
	 *
	 * @return {@code true} if and only if text of the default locale is drawn
	 *         Right-To-Left.
	 */
	public static boolean isRtlLocale() {
		// The default locale is read on every call, so a locale change takes effect at once; e.g.
		// Arabic or Hebrew give true.
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}
}
