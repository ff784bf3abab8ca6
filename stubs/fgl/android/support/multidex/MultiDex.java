// Stand-in for the SDK's MultiDex installer (not served by any registry). On the JVM there are no
// secondary dex files, so it installs nothing.
package fgl.android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
