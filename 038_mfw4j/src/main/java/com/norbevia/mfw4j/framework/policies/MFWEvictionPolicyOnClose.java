package com.norbevia.mfw4j.framework.policies;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;

/**
 *	An Eviction Policy that causes a server connection to be logged off
 *  when the end points for which the connection is intended are closed.
 *  
 */
public class MFWEvictionPolicyOnClose extends MFWEvictionPolicy {

	/**
	 * Constructor for this policy.
	 * @param priority - The priority for this policy.
	 */
	public MFWEvictionPolicyOnClose(int priority)
	{
		super(priority);
	}
	
	/* (non-Javadoc)
	 * 
	 * @see MFWEvictionPolicy#toString()
	 */
	@Override
	public String toString() {
		return("MFWEvictOnOwnerClosed");
	}

	/* (non-Javadoc)
	 * 
	 * @see MFWEvictionPolicy#getEvictionAction(MFWConnectionReuseInfo)
	 */
	@Override
	public short getEvictionActionImpl(MFWConnectionReuseInfo reuseInfo) {
		// This always applies, so any matching source type is evicted whenever the policy is
		// consulted.
		return(MFWEvictionPolicy.MFWPolicyApplies);
	}

}
