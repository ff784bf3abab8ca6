/*
 * Resolves a string resource id by name inside the skin package reported by SkinManager, by
 * loading that package's resources through PackageManager.
 */
package com.cymelia.fantasyfont.fonts.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.cymelia.fantasyfont.fonts.skin.SkinManager;

public class ResourceUtil {

	public static int getStringIdByName(Context context,String id){
		String skinPkg = SkinManager.getInstance().getSkinPackageName(context);
		try{
			PackageManager pm = context.getPackageManager();
			Resources skinResources = pm.getResourcesForApplication(skinPkg);
			return skinResources.getIdentifier(skinPkg+":string/"+id, null,skinPkg);
		}catch(Exception e){
			Log.d("ResourceUtil","getStringIDByName Exception:"+e+" id:"+id);
			// Any failure, such as the skin package not being installed, is logged and gives 0.
			return 0;
		}
		
	}
}
