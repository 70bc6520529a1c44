package com.norbevia.mfw4j.framework.policies;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;

/**
 *	The base eviction policy class.
 *
 *	Eviction policies are used to determine when a connection
 *  should be logged off the server.
 *
 */
public abstract class MFWEvictionPolicy {

	/**
	 * When it is impossible to determine if the policy applies.
	 */
	public static final short MFWUnknownEvictAction = 0;

	/**
	 * When the policy applies to the end point.
	 */
	public static final short MFWPolicyApplies = 1;

	/**
	 * When the policy does not apply to the end point.
	 */
	public static final short MFWPolicyDoesNotApply = 2;

	/**
	 *	Identifies what metadataSource types this policy applies to.
	 */
	private ArrayList m_appliesToSources = new ArrayList();

	/**
	 *	The priority assigned to this eviction policy.
	 */
	private int m_priority;

	/* (non-Javadoc)
	 * @see implementation
	 */
	protected abstract short getEvictionActionImpl(MFWConnectionReuseInfo reuseInfo);
	
	/**
	 *	Constructor for an MFWConnectionPolicy with a particular priority.
	 *  @param priority The integer value that specifies the priority of this policy.
	 *                   Priority values for MFWEvictionPolicy objects must be between 
	 *                   1 - 9999.
	 */
	public MFWEvictionPolicy(int priority)
	{
		// Priority must lie in 1 to 9999; 0 and 10000 are both rejected.
		MFWException.ASSERT((priority > 0) && (priority < 10000), "Invalid priority for eviction policy - must be a value between 1 and 9999.");
		m_priority = priority;
	}
	
	/**
	 * Retrieve the priority assigned to this eviction policy.
	 */
	public int getPriority() {
		return m_priority;
	}
	
	/**
	 *	This method delegates the decision of whether or not to evict a connection to the 
	 *  MFWEvictionPolicy implementation it is invoked on, provided the policy applies
	 *  to the connection's metadata source type.
	 *  Subclasses provide the decision by implementing getEvictionActionImpl.
	 *  @param reuseInfo - The reuseInfo for the workspace's connections.
	 *  @return short - A value indicating whether the policy applies, does not apply 
	 *          or whether it's docision is unknown.
	 */
	public short getEvictionAction(MFWConnectionReuseInfo reuseInfo) {

		// Matching uses String.equals through indexOf, so source types are case sensitive.
		String type = reuseInfo.getMetadataSource().getType();
		// A "*" entry makes the policy apply to every source type. With no entries at all the
		// policy never applies, and the subclass decision is never consulted.
		if (this.m_appliesToSources.indexOf(type) == -1 &&
			this.m_appliesToSources.indexOf("*") == -1) {
			return MFWPolicyDoesNotApply;
		}
		
		return getEvictionActionImpl(reuseInfo);
	}
	
	/**
	 *	Adds an MFWSource "type" identifier that this policy applies to.  
	 *  Identifiers are case sensitive.
	 *  @param appliesToSource - String identifier.
	 */
	public void addAppliesToSource(String appliesToSource) {
		m_appliesToSources.add(appliesToSource);
	}
	
}
