package com.ibm.ba.gemini.commons.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * New Relic Trace Annotation is applied to a method to trace execution. 
 * 
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Trace {

	/** NULL default metric */
	public static final String NULL = "";
	
	/**
	 * Metric to display in New Relic
	 */
    String metricName() default NULL;

    /**
     * If true, generate metric even if annotated method was not called by an 
     * instrumented parent method.
     */
    boolean dispatcher() default false;

    /**
     * Used for threads with instrumented method that are not attached to an 
     * activity.  This can happen if we want to collect data before or after
     * a transaction is created.
     */
    boolean leaf() default false;

    /**
     * Activities typically need top-level tracers in order to be reported by
     * the Agent to the Service.  If a tracer is excluded from being top-level,
     * then business transaction traces will not include that tracer's method call.
     */
    boolean excludeFromTransactionTrace() default false;
	
}
