package com.ibm.bi.qs.common.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * This qualifier annotation designates objects for which ownership needs to be tracked.
 */
@Qualifier
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target ({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER})
public @interface Managed {
}
