/*
 * Handles Android runtime-permission checks and requests against one application Context set by
 * init. Below API 23 both checks and requests succeed at once. Otherwise a request goes through
 * ActivityCompat and is kept as a PendingRequest under a new request code. When the Activity
 * forwards its result to handlePermissionResult, that method finds the request by code, reduces
 * the grant array to 1 or 0 and calls the callback. Without init on API 23 and above, every check
 * returns false and requests fail at once with code 0.
 */
package com.cymelia.fantasyfont.fonts.f;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
	/**
	 * 待权限申请数据类
	 */
	class PendingRequest {
		final int requestCode;
		/**
		 * Only type 1 has its grants checked in handlePermissionResult; any other type reports
		 * code 0.
		 */
		final int type;
		String[] permissions;
		final PermissionCallback callback;

		public PendingRequest(int requestCode, int type, String[] permissions, PermissionCallback callback) {
			this.requestCode = requestCode;
			this.type = type;
			this.permissions = permissions;
			this.callback = callback;
		}
	}

	/**
	 * Created lazily with no synchronization.
	 */
	private static PermissionManager instance;
	private Context appContext = null;
	private final List<PendingRequest> pendingRequests = new ArrayList<>();
	private String[] pendingPermissions;

	public static PermissionManager getInstance() {
		if (instance == null) {
			instance = new PermissionManager();
		}
		return instance;
	}

	/**
	 * @param context 请使用<code>ApplicationContext</code>
	 */
	public void init(Context context) {
		if (null != context) {
			appContext = context.getApplicationContext();
		}
	}

	/**
	 * 判断是否有此权限
	 */
	public boolean hasPermission(String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return null != appContext &&
				ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 权限申请
	 */
	public boolean requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
		return requestPermissionsWithCode(activity, 1, permissions, callback);
	}

	/**
	 * 权限申请
	 */
	private boolean requestPermissionsWithCode(Activity activity, int type, String[] permissions, PermissionCallback callback) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (callback != null) {
				// A single granted result, however many permissions were asked for.
				int[] results = new int[]{PackageManager.PERMISSION_GRANTED};
				callback.onRequestPermissionsResult(1, permissions, results);
			}
			return true;
		} else if (appContext == null) {
			if (callback != null) {
				callback.onRequestPermissionsResult(0, null, null);
			}
			return false;
		} else {
			// Codes start at 100, and each request takes the last pending code plus one; with 100
			// and 101 pending, the next is 102. Once the list is empty, numbering starts again at
			// 100.
			int requestCode = 100;
			if (pendingRequests.size() > 0) {
				requestCode = pendingRequests.get(pendingRequests.size() - 1).requestCode + 1;
			}

			/* 当需要申请的权限大于1时
			*  只申请那些没有的权限
			* */
			if (null != permissions && permissions.length > 1) {
				List<String> permissionList = new ArrayList<>();
				// 找到需要申请的权限
				for (String permission : permissions) {
					if (!hasPermission(permission)) {
						permissionList.add(permission);
					}
				}
				// 申请没有的那个权限; with all of them granted, the whole set is asked for
				pendingPermissions = permissions;
				if (permissionList.size() > 0) {
					pendingPermissions = new String[permissionList.size()];
					for (int i = 0; i < permissionList.size(); i++) {
						pendingPermissions[i] = permissionList.get(i);
					}
				}
				ActivityCompat.requestPermissions(activity, pendingPermissions, requestCode);
			} else {
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			}
			// Stores the caller's full permission array, not the filtered one.
			PendingRequest request = new PendingRequest(requestCode, type, permissions, callback);
			pendingRequests.add(request);
			// False means the answer comes later through handlePermissionResult.
			return false;
		}
	}

	public void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		PendingRequest request = null;
		int code = 0;
		// 获取当前的请求数据
		for (int i = 0; i < pendingRequests.size(); i++) {
			// Matched by request code and removed, so each result is handled once.
			if (requestCode == pendingRequests.get(i).requestCode) {
				request = pendingRequests.get(i);
				pendingRequests.remove(i);
			}
		}

		if (request != null) {
			// Code stays 1 only when every entry is granted; the first denial sets 0 and ends the
			// loop. An empty array leaves 1.
			if (request.type == 1 && grantResults != null) {
				code = 1;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						// 到这里是点击了拒绝和拒绝并且不再询问
						if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
							// 拒绝并且不再询问
							SharedPrefsUtil.putBoolean(appContext, "isPermissionDeny", true);
						}
						code = 0;
						break;
					} else {
						code = 1;
					}
				}
			}


			// 调用回调
			PermissionCallback callback = request.callback;
			if (callback != null) {
				// Receives the arrays passed to this method, not the ones stored in the request.
				callback.onRequestPermissionsResult(code, permissions, grantResults);
			}
		}
	}
}
