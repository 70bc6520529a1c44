/*
 * Runtime CDI qualifier for fields, types and parameters that carries a list of selection types;
 * because the list is @Nonbinding, injection matching ignores it and only the qualifier itself
 * counts.
 */
package com.ibm.bi.qs.xqe.v5;

import com.ibm.bi.qs.model.api.Type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.inject.Qualifier;

@Qualifier
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER})
public @interface SelectionTyped {
    @Nonbinding
    Type.SelectionType[] value() default {};
}
