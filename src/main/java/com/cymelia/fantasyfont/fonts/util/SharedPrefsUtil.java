/*
 * Stores and reads int, long, String and boolean values in one private preferences file named
 * "config", shared by every caller in the app.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil {
	public static void putInt(Context context, String key, int value) {
		SharedPreferences.Editor sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE).edit();
		sp.putInt(key, value);
		// apply writes to disk in the background, and a following get on the same file already
		// sees the new value.
		sp.apply();
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE).edit();
		sp.putLong(key, value);
		sp.apply();
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE).edit();
		sp.putString(key, value);
		sp.apply();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE).edit();
		sp.putBoolean(key, value);
		sp.apply();
	}

	public static int getInt(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Missing keys read as 0, and getString gives "" rather than null.
		return sp.getInt(key, 0);
	}

	public static long getLong(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		try {
			return sp.getLong(key, 0L);
		} catch (Exception ex) {
			// getLong throws ClassCastException when the key holds an int, so such a value is read
			// back as an int and widened to long.
			return sp.getInt(key, 0);
		}

	}

	public static String getString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

}
