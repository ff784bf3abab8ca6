/*
 * Reports connectivity from the system ConnectivityManager, answering false when that service is
 * unavailable.
 */
package com.cymelia.fantasyfont.fonts.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络哦管理
 */
public class NetworkUtil {
	/**
	 * 如果是连接状态
	 */
	public static boolean isNetworkConnected(Context ctx){
		ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conn == null){
			return false;
		}else{
			// Gives true once any known network, active or not, is CONNECTED; a null array or no
			// connected entry gives false.
			NetworkInfo[] info = conn.getAllNetworkInfo();
			if(info != null){
				for(NetworkInfo net : info){
					if(net.getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isMobileConnected(Context ctx){
		ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conn == null){
			return false;
		}else{
			NetworkInfo info  = conn.getActiveNetworkInfo();
			// Needs an active, connected network whose type name is MOBILE in any case, so an
			// active Wi-Fi network gives false.
			return info != null && info.isConnected() && info.getTypeName().equalsIgnoreCase("MOBILE");
		}
	}
}
