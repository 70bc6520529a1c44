/*
 * Classifies exceptions as critical by looking up the name of their message key in a fixed set of
 * key names. Both checks read a key only from XQEException and XQERuntimeException; any other
 * type, a null key, or a key with a null name counts as not critical. The set is built once in a
 * static initializer and cannot be modified afterwards, so making another key critical means
 * adding it to that list.
 */
package com.norbevia.xqe.exception;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Exception utils for all XQE exceptions. Decides which exceptions are critical.
 * 
 * 
 */
public abstract class XQEExceptionUtils
{
    /**
     * Holds key names rather than key objects, so membership is decided by string equality. The
     * set is unmodifiable, so an attempt to add to it throws UnsupportedOperationException.
     */
    public static final Set<String> CRITICAL_MESSAGE_KEYS;

    /**
     * Each key's getName is read during class initialization, so XQEMessageKeys is initialized
     * before this set exists.
     */
    static
    {
        // Names of the message keys of critical messages
        CRITICAL_MESSAGE_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
									XQEMessageKeys.GEN_UnexpectedException.getName(), 
									XQEMessageKeys.GEN_FoundInternalError_INTERNAL.getName(),
									XQEMessageKeys.GEN_NotYetSupported_INTERNAL.getName(),
									XQEMessageKeys.GEN_ResourceWasReleased.getName(),
									XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL.getName(),
									XQEMessageKeys.GEN_RequestEnvironmentMissing_INTERNAL.getName(),
									XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL.getName(),
									XQEMessageKeys.GEN_MultiRequestContextMissing_INTERNAL.getName(),
									XQEMessageKeys.GEN_JVMLoadError.getName(),
									XQEMessageKeys.GEN_InternalException.getName(),
									XQEMessageKeys.GEN_UnableToProcessRequest.getName(),
									XQEMessageKeys.GEN_SystemBusy.getName(),
									XQEMessageKeys.GEN_RequestCancelledByResourceMonitor.getName(),
									XQEMessageKeys.GEN_RequestCancelledByExcessiveGarbageCollection.getName(),
									XQEMessageKeys.GEN_QueryServiceOOM.getName(),
									XQEMessageKeys.MDX_ExecutionFailed.getName(),
									XQEMessageKeys.PLN_PlanFailed.getName(),
									XQEMessageKeys.FLT_ComputeServiceOOMException.getName(),
									XQEMessageKeys.FLT_ComputeServiceRequestCanceledByWLM.getName(),
									XQEMessageKeys.EXE_MissingPartialDatasetId.getName(),
									XQEMessageKeys.EXE_MissingPartialDataset.getName(),
									XQEMessageKeys.EXE_MissingMasterDataset.getName()
									)));
    }

    /**
     * Does the given fault have a System Critical MessageKey?
     * 
     * @param exception
     * @return If no message key exists this will return false, otherwise the
     *         message key will be matched against the CRITICAL_MESSAGE_KEYS
     *         set.
     */
    public static boolean isCriticalSOAPFault( ISOAPFault exception ) 
    {
		IMessageKey mk;
		// Only the two XQE exception types expose a message key; any other ISOAPFault, and null,
		// fails both instanceof checks and returns false.
		if (exception instanceof  XQEException )
		{
			mk =  ((XQEException) exception).getMessageKey();	
		}
		else if (exception instanceof XQERuntimeException )
		{
			mk =  ((XQERuntimeException) exception).getMessageKey();	
		}
		else
		{
			return false;
		}
		// For example, an XQEException built with the default constructor has the internal-error
		// key, whose name is in the set, so it is critical.
		if( null == mk || null == mk.getName()) 
		{
		    return false;
		}
		
		return CRITICAL_MESSAGE_KEYS.contains( mk.getName());
	}

	/**
	 * Same test as isCriticalSOAPFault but for any Throwable; a plain RuntimeException or null
	 * returns false.
	 */
	public static boolean isCriticalThrowable(Throwable throwable) 
	{
		IMessageKey mk;
		if (throwable instanceof  XQEException )
		{
			mk =  ((XQEException) throwable).getMessageKey();	
		}
		else if (throwable instanceof XQERuntimeException )
		{
			mk =  ((XQERuntimeException) throwable).getMessageKey();	
		}
		else
		{
			return false;
		}
		
		if( null == mk || null == mk.getName()) 
		{
		    return false;
		}
		
		return CRITICAL_MESSAGE_KEYS.contains( mk.getName());
	}
}
