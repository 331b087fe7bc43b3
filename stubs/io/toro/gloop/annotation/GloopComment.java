// Stand-in for the maker's Gloop annotation library, which can't be had: only the member that
// this project uses.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a one-liner to the program that lists them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GloopComment {

    String value();
}
