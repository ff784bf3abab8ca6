/*
 * Each lookup first makes sure the package name is cached through ResourceConfig, then loads that
 * package's Resources from PackageManager. It resolves the fully qualified
 * "<package>:<type>/<name>" with getIdentifier, and any failure is logged through AppLogger and
 * turned into null or 0. setupItemView binds a FontItemHolder to a grid item view. It finds some
 * child views by id names resolved at run time and others by compiled R ids. It also sets the
 * badge drawable and pads the item view with two dimensions read through ResourceConfig.
 */
package com.cymelia.fantasyfont.fonts.d;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.fonts.adapters.FontItemHolder;
import com.cymelia.fantasyfont.fonts.util.AppLogger;

/**
 * Looks up layouts, dimensions, ids and drawables by name in the resources of this app's package.
 */
public class ResourceLoader {
    /**
     * Shared by every lookup here; it is separate from ResourceConfig's own cache but is filled
     * from it on first use and then never reread.
     */
    private static String packageName = null;

    public static XmlResourceParser getGridItemLayout(Context ctx) {
        // Returns a parser for the layout named reflection_grid_item, or null when that layout
        // cannot be found or read.
        return getLayoutFromPackage(ctx.getApplicationContext(), "reflection_grid_item");
    }

    private static XmlResourceParser getLayoutFromPackage(Context context, String layoutName) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = ResourceConfig.getPackageName(context.getApplicationContext());
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":layout/" + layoutName, null, packageName);
            // When the id is 0, getLayoutByIdentifier repeats the same lookup. There
            // res.getLayout(0) throws Resources.NotFoundException, which is caught, so a missing
            // layout ends as null on both paths.
            if (resId != 0) {
                return res.getLayout(resId);
            } else {
                return getLayoutByIdentifier(context.getApplicationContext(), layoutName);
            }
        } catch (Exception e) {
            AppLogger.logDebug("getLayoutIdForChannel Exception:" + e + " id:" + layoutName);
            return getLayoutByIdentifier(context.getApplicationContext(), layoutName);
        }
    }

    private static XmlResourceParser getLayoutByIdentifier(Context context, String layoutName) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = ResourceConfig.getPackageName(context.getApplicationContext());
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":layout/" + layoutName, null, packageName);
            // No check for id 0 here; getLayout(0) throws, and the catch below turns that into
            // null.
            return res.getLayout(resId);
        } catch (Exception e) {
            AppLogger.logDebug("getLayoutIdForIdentifier Exception:" + e + " id:" + layoutName);
            return null;
        }
    }

    public static int getDimen(Context context, String dimenName) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = ResourceConfig.getPackageName(context.getApplicationContext());
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":dimen/" + dimenName, null, packageName);
            // getDimensionPixelSize converts to whole pixels for the current density, e.g. 8dp at
            // density 2.0 gives 16. With id 0 it throws, and the catch returns 0, so a missing
            // dimension yields zero padding.
            return res.getDimensionPixelSize(resId);
        } catch (Exception e) {
            AppLogger.logDebug("getDimenForIdentifier Exception:" + e + " id:" + dimenName);
            return 0;
        }
    }

    private static int getIdByName(Context context, String name) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = ResourceConfig.getPackageName(context.getApplicationContext());
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            // getIdentifier returns 0 for an unknown name instead of throwing, so the catch covers
            // only a package that cannot be read.
            return res.getIdentifier(packageName + ":id/" + name, null, packageName);
        } catch (Exception e) {
            AppLogger.logDebug("getIdForIdentifier Exception:" + e + " id:" + name);
            return 0;
        }
    }

    public static Drawable getDrawable(Context context, String id) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = ResourceConfig.getPackageName(context.getApplicationContext());
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int rid = res.getIdentifier(packageName + ":drawable/" + id, null, packageName);
            // An unknown name gives rid 0, getDrawable then throws, and the catch returns null.
            return res.getDrawable(rid);
        } catch (Exception e) {
            AppLogger.logDebug("getDrawableForChannel Exception:" + e + " id:" + id);
            return null;
        }
    }

    public static void setupItemView(Context context, FontItemHolder itemHolder, View itemView) {
        initItemViews(context.getApplicationContext(), itemHolder, itemView);
    }

    private static void initItemViews(Context context, FontItemHolder itemHolder, View parent) {
        // The badge and long-press icon are found through id names resolved at run time, while
        // cardLayout and infoView below use compiled R ids.
        itemHolder.recommendBadge = parent.findViewById(getIdByName(context.getApplicationContext(), "top"));
        itemHolder.longPressIcon = parent.findViewById(getIdByName(context.getApplicationContext(), "top_select"));
        Drawable drawable = ResourceLoader.getDrawable(context.getApplicationContext(), "reflection_grid_item_top");
        // The drawable is applied only when the badge is an ImageView; a null drawable from a
        // failed lookup clears the image.
        if(itemHolder.recommendBadge instanceof ImageView) {
            ((ImageView)itemHolder.recommendBadge).setImageDrawable(drawable);
        }
        // The assignment throws ClassCastException if item_root is some other view type; a missing view
        // just stays null.
        itemHolder.cardLayout = parent.findViewById(R.id.item_root);
        itemHolder.infoView = parent.findViewById(R.id.downloaded);
        // Arguments run left, top, right, bottom, so the top edge gets
        // grid_view_top_bottom_padding, the right edge gets grid_view_left_right_padding, and left
        // and bottom get 0.
        parent.setPadding(0, ResourceConfig.getInstance().getDimen(context.getApplicationContext(), "grid_view_top_bottom_padding"),
                ResourceConfig.getInstance().getDimen(context.getApplicationContext(), "grid_view_left_right_padding"), 0);
        itemHolder.checkIcon = parent.findViewById(getIdByName(context.getApplicationContext(), "local"));
        // Looks up the framework id android.R.id.text1, not an id of this app.
        itemHolder.nameView = parent.findViewById(android.R.id.text1);
    }
}
