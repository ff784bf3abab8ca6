// Stand-in for the Enhance ad SDK (not served by any registry). It keeps no ad logic: every hook
// does nothing, and interceptIntent lets every intent go on.
package com.fgl.enhance;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Enhance {
    public static void onStartApplication(Application application) {
    }

    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityResume(Activity activity) {
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onActivityDestroy(Activity activity) {
    }

    public static void onActivityBackPressed(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static boolean interceptIntent(Context context, Intent intent) {
        return false;
    }

    public static void emulateBroadcastReceive(Context context, Intent intent) {
    }
}
