/*
 * Resolves the app's distribution channel string from saved preferences or from manifest
 * meta-data. A single lazily created instance keeps the application context and the package's
 * ApplicationInfo.
 */
package com.cymelia.fantasyfont.fonts.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;

import java.util.Locale;

public class ChannelManager {

	private Context context;
	private ApplicationInfo appInfo;
	private static volatile ChannelManager instance = null;

	/**
	 * Double-checked locking on the volatile field yields one instance even when the first calls
	 * come from several threads; the Context passed on later calls is ignored.
	 */
	public static ChannelManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ChannelManager.class) {
				if (instance == null) {
					instance = new ChannelManager(context);
				}
			}
		}
		return instance;
	}

	private ChannelManager(Context context) {
		setContext(context);
		loadAppInfo();

	}

	private void setContext(Context context) {
		// Keeping only the application context stops the static instance from holding an Activity.
		this.context = context.getApplicationContext();
	}

	private void loadAppInfo() {
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Preferences win over meta-data, and values that are empty or contain "null" are skipped at
	 * both steps. Only the meta-data value is lowercased, e.g. "Store" becomes "store".
	 */
	public String getChannel() {
		String channel = SharedPrefsUtil.getString(context,"CHANNEL");
		if (channel != null && channel.length() > 0 && !channel.contains("null"))
			return channel;
		if (appInfo != null && appInfo.metaData != null) {
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
			if (channel != null && channel.length() > 0
					&& !channel.contains("null"))
				return channel.toLowerCase();
		}
		return "defaultchannel";
	}

}
