package com.cymelia.fantasyfont.fonts.f;

/**
 * For requests made through requestPermissions, code is 1 only when no result was denied.
 */
public interface PermissionCallback {
	/**
	 * 权限请求后的回调
	 *
	 * @param code 0:失败,1:申请成功
	 */
	void onRequestPermissionsResult(int code, String[] permissions, int[] results);
}
