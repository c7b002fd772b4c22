/*
 * Runtime-visible, deprecated marker for types, with a limited flag that defaults to false.
 */
package com.quavifen.flow.execution;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface IOIntensive {

  boolean limited() default false;
}
