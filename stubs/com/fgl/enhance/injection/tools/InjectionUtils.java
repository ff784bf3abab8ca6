// Stand-in for the Enhance SDK's injection bounds (not served by any registry): the markers only
// delimit injected code and do nothing when run.
package com.fgl.enhance.injection.tools;

public class InjectionUtils {
    public static void START_INJECTION() {
    }

    public static void END_INJECTION() {
    }
}
