package com.ibm.bi.rs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Names the capabilities a user must hold to call an endpoint (class or method);
 * {@link CapabilitiesFilter} checks them.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ICapabilitiesFilter {
    // Empty by default. The annotation then binds the filter but requires nothing, so every call
    // passes.
    String[] capabilities() default {};
}
