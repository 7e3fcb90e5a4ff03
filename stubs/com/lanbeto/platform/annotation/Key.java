/*
 * Stand-in for the managed-object platform, which is not available here.
 */
package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named key over fields of a managed class, by which its objects are found.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key {
    /**
     * The key's name, as given to KeyManager.createKeyQuery.
     */
    String name();

    /**
     * The fields whose values make up the key.
     */
    String[] fields();

    /**
     * Whether two objects may not share the key's values.
     */
    boolean unique();

    /**
     * Whether results come in key order.
     */
    boolean ordered() default false;
}
