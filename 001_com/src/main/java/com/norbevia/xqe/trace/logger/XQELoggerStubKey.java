/*
 * Immutable lookup key made of only a component and an event group. It follows the same pattern as
 * the four-field key: `equals`, `hashCode` and `compareTo` all use both fields in the same order,
 * and the hash is cached lazily behind an `Integer.MIN_VALUE` sentinel.
 */
package com.norbevia.xqe.trace.logger;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Key identifying a logger by component and event group.
 *  
 */
public final class XQELoggerStubKey implements Comparable<XQELoggerStubKey> {
	
	@XMLElement(name = "Component")
	private final String component;

	@XMLElement(name = "EventGroup")
	private final String eventGroup;

	/**
	 * Holds the cached hash, or `Integer.MIN_VALUE` until it is first computed. It is not
	 * synchronized; a repeated computation yields the same value because both fields are final.
	 */
	private int cachedHashCode = Integer.MIN_VALUE;
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * Construct a new XQELoggerStubKey.
	 * @param aComponent the component
	 * @param aEventGroup the event group
	 */
	public XQELoggerStubKey(String aComponent, String aEventGroup) {
		component = aComponent;
		eventGroup = aEventGroup;
	}
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object other) {
		if (null == other) {
			return false;
		}
		if (!(other instanceof XQELoggerStubKey)) {
			return false;
		}
		XQELoggerStubKey otherKey = (XQELoggerStubKey)other;
		EqualsBuilder eb = new EqualsBuilder();
		// Both fields must match. Two nulls in the same position count as equal.
		eb.append(this.component, otherKey.component);
		eb.append(this.eventGroup, otherKey.eventGroup);
		return eb.isEquals();
	}
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * @see java.lang.Object#hashCode()
	 */ 
	public int hashCode() {
		
		if (cachedHashCode != Integer.MIN_VALUE) {
			return cachedHashCode;
		}
		
		HashCodeBuilder hcb = new HashCodeBuilder();
		hcb.append(this.component);
		hcb.append(this.eventGroup);
		
		cachedHashCode = hcb.toHashCode();
		
		// A real hash equal to the sentinel is stored as 0, which keeps the cache effective and
		// stays consistent with `equals`.
		if (cachedHashCode == Integer.MIN_VALUE) {
			cachedHashCode = 0;
		}
		
		return cachedHashCode;
	}
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(XQELoggerStubKey other) {
		// A null argument orders this key first.
		if (null == other) {
			return -1;
		}
		if (!(other instanceof XQELoggerStubKey)) {
			return -1;
		}
		XQELoggerStubKey otherKey = other;
		CompareToBuilder ctb = new CompareToBuilder();
		// Component is compared first; the event group only breaks ties.
		ctb.append(this.component, otherKey.component);
		ctb.append(this.eventGroup, otherKey.eventGroup);
		return ctb.toComparison();
	}
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * @return a string representation of this key
	 */
	@Override
	public String toString() {
		// Nulls are tolerated here, because string concatenation prints them as "null", e.g.
		// "comp, null".
		return component + ", " + eventGroup;
	}
	
	//-----------------------------------------------------------------------------------
	
}
