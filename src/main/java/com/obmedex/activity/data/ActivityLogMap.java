/*
 * Runtime type annotation that holds a string array, which is empty unless one is set.
 */
package com.obmedex.activity.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityLogMap {

    String[] value() default {};
}
