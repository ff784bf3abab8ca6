/*
 * Resolves layout ids and dimension pixel sizes by name from the resources of the app's own
 * package, read through PackageManager. The package name comes from Context.getPackageName() and
 * is cached in a static field. Layout lookups fall back to the compiled R id the caller passes.
 * Dimension lookups fall back to ResourceLoader.getDimen, which repeats the search and yields 0 if
 * it fails. Callers reach the instance methods through getInstance(), which creates one shared
 * object on first use.
 */
package com.cymelia.fantasyfont.fonts.d;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.cymelia.fantasyfont.R;

public class ResourceConfig {

    private static ResourceConfig instance;
    private static String packageName;

    /**
     * Creates the shared instance on first call; the second null check inside the lock stops a
     * thread that waited on the lock from creating another one.
     */
    public static ResourceConfig getInstance() {
        if (instance == null) {
            synchronized (ResourceConfig.class) {
                if (instance == null) {
                    instance = new ResourceConfig();
                }
            }
        }
        return instance;
    }

    private ResourceConfig() {
    }

    /**
     * Keeps the first package name it reads in the static field, so later calls ignore their
     * context and return that value.
     */
    public static String getPackageName(Context context) {
        if (packageName == null) {
            packageName = queryPackageName(context);
        }
        return packageName;
    }

    private static String queryPackageName(Context context) {
        return context.getPackageName();
    }

    public int getActivityFontWordLayout(Context con) {
        return getLayoutId(con, "activity_font_word", R.layout.activity_font_word);
    }

    public int getDownloadLayout(Context con) {
        return getLayoutId(con, "download_layout", R.layout.download_layout);
    }



    /**
     * Returns the dimension's size in pixels when the name resolves in this package. If the id is
     * 0 or the lookup throws, control falls through to ResourceLoader.getDimen, which tries again
     * and returns 0 if the name is still missing.
     */
    public int getDimen(Context context, String id) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = ResourceConfig.getPackageName(context);
        }
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            // The name is fully qualified, so for id grid_view_left_right_padding the query is
            // <package>:dimen/grid_view_left_right_padding and getIdentifier returns 0 when
            // nothing matches.
            int dimenId = res.getIdentifier(packageName + ":dimen/" + id, null, packageName);
            if (dimenId != 0) {
                return res.getDimensionPixelSize(dimenId);
            }
        }catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG,"getDimenForIdentifier NameNotFoundException:" + e);
        }catch (Resources.NotFoundException e) {
            Log.i(TAG, "getDimenForIdentifier NotFoundException:" + e);
        }
        return ResourceLoader.getDimen(context, id);
    }

    private final static String TAG = "ResourceConfig";
    
    private int getLayoutId(Context context, String name, int defaultId) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                packageName = getPackageName(context);
            }
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":layout/" + name, null, packageName);
            if (resId != 0) {
                return resId;
            }
        }catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG,"getLayoutIdForIdentifier:NameNotFoundException" + e);
        }catch (Resources.NotFoundException e) {
            Log.i(TAG,"getLayoutIdForIdentifier:NotFoundException" + e);
        }
        // Any miss or failure returns the compiled R id the caller passed, so the two public
        // layout getters never return 0.
        return defaultId;
    }
}
