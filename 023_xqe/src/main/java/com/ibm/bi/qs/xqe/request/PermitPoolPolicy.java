package com.ibm.bi.qs.xqe.request;

import java.time.Duration;
import java.util.Set;

/**
 * Values are read when a PermitPool is created; the pool name and request types must be unique
 * across all policies.
 */
public interface PermitPoolPolicy
{
	String getName();
	
	/** Request types that are members of this pool**/
	Set<String> getRequestTypes();
	
	/** Maximum number of permits available */
	int getMaxPermits();
	
	/** Timeout to apply when trying to acquire a permit */
	int getAcquireTimeoutSec();
	
	/** Time between restorations */
	Duration getRestorePeriod(); 
		
	/** Amount to increment available permits, only when not under pressure */
	int getRestoreDelta();		
}
