/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the key field that a constructor parameter sets, so that
 * KeyQuery.getOrCreateSingleResult can construct an object from a query's values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KeyField {
    /**
     * The key field's name.
     */
    String fieldName();
}
