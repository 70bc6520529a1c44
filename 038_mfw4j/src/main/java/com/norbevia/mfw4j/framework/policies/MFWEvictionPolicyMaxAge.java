package com.norbevia.mfw4j.framework.policies;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;

/**
 *	An Eviction Policy that causes a server connection to be logged off when 
 *  it has reached a specified amount of time since its creation.  You can think 
 *  of this Policy as a "Connection time-to-live" policy.
 */
public class MFWEvictionPolicyMaxAge extends MFWEvictionPolicy {

	/** 
	 * Constructor specifies the amount of time in minutes that this policy will
	 * be in place for.
	 * @param priority - The priority for this policy.
	 * @param inMinutes The integer value that specifies the number of minutes this policy will
	 *                   be used for.
	 */
	public MFWEvictionPolicyMaxAge(int priority, int inMinutes)
	{
		super(priority);
		// The multiplication is done in long arithmetic; for example 60 minutes becomes 3,600,000 ms.
		m_maxAge = inMinutes * 60000L;
	}

	/* (non-Javadoc)
	 * 
	 * @see MFWEvictionPolicy#toString()
	 */
	@Override
	public String toString()
	{
		return("MFWMaxAge");
	}

	/*
	 * (non-Javadoc)
	 * @see MFWEvictionPolicy#getEvictionAction(MFWConnectionReuseInfo)
	 */
	@Override
	protected short getEvictionActionImpl(MFWConnectionReuseInfo reuseInfo)
	{
		//	Get current time
		long currentTime = System.currentTimeMillis();
		
		//	Get time this connection was created
		long inceptionTime = reuseInfo.getInceptionTime();
		
		// Age is measured from creation, not last use, so busy connections are still evicted once
		// they reach the limit.
		if ((currentTime - inceptionTime) >= m_maxAge) {
			return MFWEvictionPolicy.MFWPolicyApplies;
		}
		
		return MFWEvictionPolicy.MFWPolicyDoesNotApply;
	}
	
	private long m_maxAge;

}
