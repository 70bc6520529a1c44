/*
 * Immutable lookup key made of four values: a service, a component, an event group and a default
 * log level. `equals`, `hashCode` and `compareTo` each use the same four fields in the same order,
 * so two keys are equal exactly when they compare as 0, and the keys behave the same in hash-based
 * and sorted collections. The hash is computed on first use and cached, with `Integer.MIN_VALUE`
 * marking "not yet computed".
 */
package com.norbevia.xqe.trace.logger;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Key identifying a logger by service, component, event group and default level.
 * 
 */
public final class XQELoggerKey implements Comparable<XQELoggerKey> {
	/**
	 * Separator used in the string representation.
	 */
	private static final String STR_SEP = ", ";
	
	@XMLElement(name = "Service")
	private final ServiceEnumeration service;
	
	@XMLElement(name = "Component")
	private final String component;

	@XMLElement(name = "EventGroup")
	private final String eventGroup;
	
	@XMLElement(name = "DefaultLevel")
	private final LogLevel defaultLevel;
	
	/**
	 * Holds the cached hash, or `Integer.MIN_VALUE` before the first `hashCode` call. Access is
	 * unsynchronized, so two threads may both compute it on a first call; because the fields are
	 * final, both get the same value.
	 */
	private int cachedHashCode = Integer.MIN_VALUE;
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * Construct a new XQELoggerKey.
	 * @param aService the service
	 * @param aComponent the component
	 * @param aEventGroup the event group
	 * @param defaultLogLevel the default log level
	 */
	public XQELoggerKey(ServiceEnumeration aService, String aComponent, String aEventGroup, LogLevel defaultLogLevel) {
		// No null checks are made here. `equals`, `hashCode` and `compareTo` accept null fields,
		// but `toString` calls `name()` on `service` and `defaultLevel`, so it needs those two to
		// be non-null.
		service = aService;
		component = aComponent;
		eventGroup = aEventGroup;
		defaultLevel = defaultLogLevel;
	}
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object other) {
		if (null == other) {
			return false;
		}
		if (!(other instanceof XQELoggerKey)) {
			return false;
		}
		XQELoggerKey otherKey = (XQELoggerKey)other;
		EqualsBuilder eb = new EqualsBuilder();
		// All four fields must match, so two keys that differ only in default level are distinct
		// keys.
		eb.append(this.service, otherKey.service);
		eb.append(this.component, otherKey.component);
		eb.append(this.eventGroup, otherKey.eventGroup);
		eb.append(this.defaultLevel, otherKey.defaultLevel);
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
		hcb.append(this.service);
		hcb.append(this.component);
		hcb.append(this.eventGroup);
		hcb.append(this.defaultLevel);
		
		cachedHashCode = hcb.toHashCode();
		
		// A computed hash equal to the sentinel is stored as 0 instead, so it is not recomputed on
		// every call. Equal keys still produce the same remapped value.
		if (cachedHashCode == Integer.MIN_VALUE) {
			cachedHashCode = 0;
		}
		
		return cachedHashCode;
	}
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(XQELoggerKey other) {
		// A null argument makes this key sort before it.
		if (null == other) {
			return -1;
		}
		if (!(other instanceof XQELoggerKey)) {
			return -1;
		}
		XQELoggerKey otherKey = other;
		CompareToBuilder ctb = new CompareToBuilder();
		// Fields are ranked in this order and the first unequal pair decides the result. For
		// example, with the same service, component "A" sorts before "B" whatever the event groups
		// are.
		ctb.append(this.service, otherKey.service);
		ctb.append(this.component, otherKey.component);
		ctb.append(this.eventGroup, otherKey.eventGroup);
		ctb.append(this.defaultLevel, otherKey.defaultLevel);
		return ctb.toComparison();
	}
	
	//-----------------------------------------------------------------------------------
	
	/**
	 * @return a string representation of this key
	 */
	@Override
	public String toString() {
		// For example, (XQE, "comp", "grp", INFO) renders as "XQE, comp, grp, INFO".
		return service.name() + STR_SEP + component + STR_SEP + eventGroup + STR_SEP + defaultLevel.name();
	}
	
	//-----------------------------------------------------------------------------------
	
	public String getComponent() {
		return component;
	}
	
	public ServiceEnumeration getService() {
		return service;
	}

	public String getEventGroup() {
		return eventGroup;
	}

	public LogLevel getDefaultLevel() {
		return defaultLevel;
	}
	
}
