/*
 * Runtime method annotation naming the entity to log, with a required data string and optional
 * type and comment, which default to empty.
 */
package com.obmedex.activity.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityLog {

    String entity() default "returnObject";

    String data();

    String type() default "";

    String comment() default "";

}
