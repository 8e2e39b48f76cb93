/*
 * Runtime type annotation that holds a required string array and an optional class, which defaults
 * to Object.
 */
package com.obmedex.activity.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityLogIdentity {

    String[] value();

    Class<?> type() default Object.class;

}
