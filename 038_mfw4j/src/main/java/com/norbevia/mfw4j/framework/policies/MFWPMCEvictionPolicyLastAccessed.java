package com.norbevia.mfw4j.framework.policies;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;

/**
 *	An Evictiion Policy that causes a PMC server connection to be logged off when 
 *  it has not been used in a specified amount of time.
 *
 */
public class MFWPMCEvictionPolicyLastAccessed extends MFWEvictionPolicy {

	/** 
	 * Constructor specifies the amount of time in hours that this policy will
	 * be in place for.
	 * @param priority - The priority for this policy.
	 * @param inHours The integer value that specifies the number of hours this policy will
	 *                   be used for.
	 */
	public MFWPMCEvictionPolicyLastAccessed(int priority, int inHours)
	{
		super(priority);
		// This multiplication is 64-bit; for example 2 hours becomes 7,200,000 ms.
		m_expiryTime = inHours * 3600000L;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see MFWEvictionPolicy#toString()
	 */
	@Override
	public String toString()
	{
		return("MFWLastAccessedPolicyPMC");
	}

	/* (non-Javadoc)
	 * 
	 * @see MFWEvictionPolicy#getEvictionAction(MFWConnectionReuseInfo) 
	 */
	@Override
	public short getEvictionActionImpl(MFWConnectionReuseInfo reuseInfo)
	{
		//	Get current time
		long currentTime = System.currentTimeMillis();
		
		//	Get time this connection was last accessed
		long connectionLastAccessed =  reuseInfo.getLastAccessedTime();
	
		// The comparison is inclusive: an idle time equal to the expiry triggers eviction.
		if (((currentTime - connectionLastAccessed) >= m_expiryTime)) {
			return MFWEvictionPolicy.MFWPolicyApplies;
		}
		
		return MFWEvictionPolicy.MFWPolicyDoesNotApply;
	}

	private long m_expiryTime;

}
