package com.norbevia.mfw4j.framework.policies;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;

/**
 *	An Eviction Policy that causes a server connection to be logged off when 
 *  it has not been used in a specified amount of time.
 *
 */
public class MFWEvictionPolicyLastAccessed extends MFWEvictionPolicy {

	/**
	 * The time in milliseconds a connection may stay unused before it is evicted.
	 */
	private long m_expiryTime;
	
	/** 
	 * Constructor specifies the amount of time in minutes that this policy will
	 * be in place for.
	 * @param priority - The priority for this policy.
	 * @param inMinutes The integer value that specifies the number of minutes this policy will
	 *                   be used for.
	 */
	public MFWEvictionPolicyLastAccessed(int priority, int inMinutes)
	{
		super (priority);
		// The long literal makes the multiplication 64-bit, so large minute counts do not overflow
		// int; for example 30 minutes becomes 1,800,000 ms.
		m_expiryTime = inMinutes * 60000L;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see MFWEvictionPolicy#toString()
	 */
	@Override
	public String toString()
	{
		return("MFWLastAccessedPolicy");
	}

	/* (non-Javadoc)
	 * @see MFWEvictionPolicy#getEvictionAction(MFWConnectionReuseInfo)
	 */
	@Override
	public short getEvictionActionImpl(MFWConnectionReuseInfo reuseInfo)
	{
		//	Get current time
		long currentTime = System.currentTimeMillis();
		
		//	Get time this connection was last accessed
		long connectionLastAccessed =  reuseInfo.getLastAccessedTime();
	
		// The comparison is inclusive, so a connection idle for exactly the expiry time is
		// evicted; an expiry of 0 evicts every time this is checked.
		if (((currentTime - connectionLastAccessed) >= m_expiryTime)) {
			return MFWEvictionPolicy.MFWPolicyApplies;
		}
		
		return MFWEvictionPolicy.MFWPolicyDoesNotApply;
	}

}
