/*
 * Reports the device model and a coarse label for the active network, and stores or reads back one
 * timestamp. The network check maps Wi-Fi to "WIFI" and mobile subtypes to "4G", "3G" or "2G", and
 * returns an empty string otherwise. The timestamp goes through SharedPrefsUtil under the key
 * "sp_currentTimeMillis", so saveCurrentTime and loadSavedTime share that stored value.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cymelia.fantasyfont.fonts.application.FontsApplication;

/**
 * 获取系统各种信息的工具类
 * 
 * 
 */
public class DeviceInfo {
	/**
	 * 获取设备型号
	 * 
	 * @return
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 
	 * 功能：获取当前的网络类型 <br>
	 */

	public static String getNetworkType(Context context) {
		String netType = "";
		// 1. 获取连接网络管理对象
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 2. 管理对象调用方法，获取正在使用网络详细信息
		NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();

		// With no active network the empty string is returned, so callers must accept "" as well
		// as the labels.
		if (networkInfo == null) {
			return netType;
		}

		int nType = networkInfo.getType();

		// A connection that is neither Wi-Fi nor mobile, such as Ethernet, matches neither branch
		// and keeps "".
		if (nType == ConnectivityManager.TYPE_WIFI) {

			netType = "WIFI";
		} else if (nType == ConnectivityManager.TYPE_MOBILE) {
			// Each mobile generation counts only when not roaming; a roaming connection falls
			// through to the final else.
			int nSubType = networkInfo.getSubtype();

			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 3GPP
			if ((nSubType == TelephonyManager.NETWORK_TYPE_LTE)
					&& !telephonyManager.isNetworkRoaming()) {
				netType = "4G";
			} else if ((nSubType == TelephonyManager.NETWORK_TYPE_UMTS
					|| nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
					|| nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
					|| nSubType == TelephonyManager.NETWORK_TYPE_HSPA
					|| nSubType == TelephonyManager.NETWORK_TYPE_HSPAP
					|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A)
					&& !telephonyManager.isNetworkRoaming()) {
				netType = "3G";
			} else if ((nSubType == TelephonyManager.NETWORK_TYPE_GPRS
					|| nSubType == TelephonyManager.NETWORK_TYPE_EDGE
					|| nSubType == TelephonyManager.NETWORK_TYPE_CDMA)
					&& !telephonyManager.isNetworkRoaming()) {
				netType = "2G";
			} else {
				// Any subtype not listed above, and any roaming connection, is reported as "2G",
				// so the label never comes out empty for a mobile connection.
				netType = "2G";
			}
		}

		return netType;
	}

	public static void saveCurrentTime() {
		long currentTimeMillis = System.currentTimeMillis();
		SharedPrefsUtil.putLong(FontsApplication.getAppContext(),
				"sp_currentTimeMillis", currentTimeMillis);

	}

	/**
	 * Returns 0 when saveCurrentTime has never run, because getLong defaults to 0.
	 */
	public static long loadSavedTime() {
		return SharedPrefsUtil.getLong(FontsApplication.getAppContext(),
				"sp_currentTimeMillis");

	}

}
