// Stand-in for the Enhance SDK's insertion points (not served by any registry).
package com.fgl.enhance.injection.tools;

public enum InsertionLocation {
    START_OF_METHOD, BEFORE_SUPER, AFTER_SUPER
}
