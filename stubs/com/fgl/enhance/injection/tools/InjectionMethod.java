// Stand-in for the Enhance SDK's injection methods (not served by any registry).
package com.fgl.enhance.injection.tools;

public enum InjectionMethod {
    INSERT_OR_APPEND
}
