// Stand-in for the maker's Gloop annotation library, which can't be had: only the members that
// this project uses.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a one-liner's parameter, or on a method its return value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GloopParameter {

    String name() default "";

    String value();
}
