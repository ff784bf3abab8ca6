// Stand-in for the Enhance SDK's injection targets (not served by any registry).
package com.fgl.enhance.injection.tools;

public enum TargetClass {
    ACTIVITY, APPLICATION
}
