// Stand-in for the Enhance SDK's injection marker (not served by any registry): it only marks
// methods and changes nothing.
package com.fgl.enhance.injection.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    TargetClass targetClass() default TargetClass.ACTIVITY;

    InjectionMethod method();

    InsertionLocation insertion();
}
