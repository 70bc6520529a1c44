package com.norbevia.xqe.data.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The key to a specific highly unique capabilities set.
 */
public final class CapabilitiesKey {
	
	private final String providerType;
	private final String providerTypeOverride;
	private final String version;
	private final String subType;
	private final Map<String, AbstractConfiguration> builtInConfigs;
	
	/**
	 * A value of -1 marks "not yet computed". The field is volatile, so a racing thread at worst
	 * computes the same value again.
	 */
	private volatile int cachedHashCode = -1;
	/**
	 * May be null 
	 */
	private final String driverName;
	
	/**
	 * May be null
	 */
	private final String driverVersion;
	private final boolean isGenericJDBC;
	
	/**
	 * May be null
	 */
	private final String connectionString;

	public CapabilitiesKey(final String aProviderType) {
		if (null == aProviderType) { 
			throwProviderTypeWasNull();
		} 
		
		providerType = aProviderType;
		providerTypeOverride = null;
		version = null;
		subType = null;
		builtInConfigs = null;
		driverName = null;
		driverVersion = null;
		isGenericJDBC = false;
		this.connectionString= null;
	}

	public CapabilitiesKey(final String aProviderType, final String aVersion) {
		if (null == aProviderType) { 
			throwProviderTypeWasNull();
		}
		
		providerType = aProviderType;
		providerTypeOverride = null;
		version = aVersion;
		subType = null;
		driverName = null;
		driverVersion = null;
		builtInConfigs = null;
		isGenericJDBC = false;
		this.connectionString= null;
	}
	
	public CapabilitiesKey(final String aProviderType,
			final String aVersion,
			final String aSubType) {

		if (null == aProviderType) { 
			throwProviderTypeWasNull();
		}
		
		providerType = aProviderType;
		providerTypeOverride = null;
		version = aVersion;
		subType = aSubType;
		builtInConfigs = null;
		driverName = null;
		driverVersion = null;
		isGenericJDBC = false;
		this.connectionString= null;
	}
	
	public CapabilitiesKey(final String aProviderType,
			final String aVersion,
			final String aSubType,
			final Map<String, AbstractConfiguration> theBuiltInConfigs) {
		
		if (null == aProviderType) { 
			throwProviderTypeWasNull();
		}
		
		providerType = aProviderType;
		providerTypeOverride = null;
		version = aVersion;
		subType = aSubType;
		builtInConfigs = theBuiltInConfigs;
		driverName = null;
		driverVersion = null;
		isGenericJDBC = false;
		this.connectionString= null;
	}
	
	/**
	 * This is the only constructor that does not reject a null provider type; equals and hashCode
	 * allow for that null.
	 */
	public CapabilitiesKey(final String aProviderType,
			final String aVersion,
			final String aSubType,
			final String aConnectionString) {
		
		providerType = aProviderType;
		providerTypeOverride = null;
		version = aVersion;
		subType = aSubType;
		builtInConfigs = null;
		driverName = null;
		driverVersion = null;
		isGenericJDBC = false;
		this.connectionString= aConnectionString;
	}
	
	public CapabilitiesKey(
			final String aProviderType,
			final CapabilitiesKeyParts parts,
			final Map<String, AbstractConfiguration> theBuiltInConfigs) {
		if (null == aProviderType) { 
			throwProviderTypeWasNull();
		}
		
		providerType = aProviderType;
		// parts must not be null; pass CapabilitiesKeyParts.NULL_KEY_PARTS when there are no
		// parts.
		providerTypeOverride = parts.getTypeOverride();
		version = parts.getVersion();
		subType = parts.getSubtype();
		builtInConfigs = theBuiltInConfigs;
		driverName = parts.getDriverName();
		driverVersion = parts.getDriverVersion();
		isGenericJDBC = parts.isGenericJDBC();
		this.connectionString= parts.getConnectionString();
	}

	/**
	 * Get only the provider type of the capabilities set.
	 * @return
	 */
	public String getProviderType() {
		return providerType;
	}

	/**
	 * Get only the subtype of the capabilities set.
	 * @return
	 */
	public String getSubType() {
		return subType;
	}

	/**
	 * Get only the version of the capabilities set.
	 * @return
	 */
	public String getVersion() {
		return version;
	}

	public String getProviderTypeOverride() {
		return providerTypeOverride;
	}
	
	public boolean isGenericJDBC() {
		return isGenericJDBC;
	}

	public Map<String, AbstractConfiguration> getBuiltInConfigs() {
		if (null == builtInConfigs) {
			return null;
		} else {
			// This is a read-only view, not a copy, so later changes to the caller's map still
			// show through.
			return Collections.unmodifiableMap(builtInConfigs);
		}
	}

	/**
	 * isGenericJDBC is left out here, as it is from hashCode. Keys that differ only in that
	 * field compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		
		if (!(other instanceof CapabilitiesKey)) {
			return false;
		}
		
		CapabilitiesKey otherKey = (CapabilitiesKey) other;
		
		if (null == providerType) {
			if (null != otherKey.providerType) {
				return false;
			}
		} else {
			if (!providerType.equals(otherKey.providerType)) {
				return false;
			}
		}
		
		if (version == null) {
			if (otherKey.version != null) {
				return false;
			}
		} else if (!version.equals(otherKey.version)) {
			return false;
		}
		
		if (subType == null) {
			if (otherKey.subType != null) {
				return false;
			}
		} else if (!subType.equals(otherKey.subType)) {
			return false;
		}
		
		if (!Objects.equals(providerTypeOverride, otherKey.providerTypeOverride)
				|| !Objects.equals(driverName, otherKey.driverName)
				|| !Objects.equals(driverVersion, otherKey.driverVersion)) {
			return false;
		}
		
        if(connectionString == null) {
            if(otherKey.connectionString != null) {
                return false;
            }
        } else {
            if (connectionString .equals(otherKey.connectionString) == false)
                return false;
        }
		
		return builtInConfigsEquals(builtInConfigs, otherKey.builtInConfigs);
		
	}

	@Override
	public int hashCode() {
		
		if (-1 == cachedHashCode) {
			HashCodeBuilder hcb = new HashCodeBuilder();
			
			hcb.append(providerType);
			hcb.append(version);
			hcb.append(subType);
			/** The following appends are skipped if null.
			 *  No reason to change the value of old keys which don't have the parameter.
			 */
			if(providerTypeOverride != null){hcb.append(providerTypeOverride);}
            if(driverName != null){hcb.append(driverName);}
            if(driverVersion != null){hcb.append(driverVersion);}
            if(null != connectionString){hcb.append(connectionString);}
			appendBuiltInConfigsHashCode(builtInConfigs, hcb);
	
			cachedHashCode = hcb.toHashCode();
			
			// A real hash of -1 is stored as 0, so it cannot be mistaken for the "not yet
			// computed" mark.
			if (-1 == cachedHashCode) {
				// -1 marks "not yet computed", so never cache it as a real value
				cachedHashCode = 0; 
			}
		}
		
		return cachedHashCode;
	}



	private static void throwProviderTypeWasNull() {
		throw new IllegalArgumentException(
				"aProviderType was null.");
	}



	private static void appendBuiltInConfigsHashCode(
			Map<String, AbstractConfiguration> theBuiltInConfig, HashCodeBuilder hcb) {

		if (null == theBuiltInConfig) {
			return;
		}
		
		// Entries are hashed in the map's own iteration order, so equal maps that iterate in a
		// different order can hash differently.
		Iterator<Map.Entry<String, AbstractConfiguration>> mapIter = theBuiltInConfig.entrySet().iterator();
		while (mapIter.hasNext()) {
			Map.Entry<String, AbstractConfiguration> entry = mapIter.next();
			hcb.append(entry.getKey());
			appendConfigurationHashCode(entry.getValue(), hcb); 
		}
	}
	
	/**
	 * Test whether two String->Configuration Maps are equal. Either Map may be null.
	 * Returns true if the two maps are equal, false otherwise.
	 * @param theBuiltInConfig1
	 * @param theBuiltInConfig2
	 * @return
	 */
	private static boolean builtInConfigsEquals(
			Map<String, AbstractConfiguration> theBuiltInConfig1,
			Map<String, AbstractConfiguration> theBuiltInConfig2) {
		
		if (null == theBuiltInConfig1) {
			return null == theBuiltInConfig2;
		} else if (null == theBuiltInConfig2) {
			return false;
		}
		
		// Same reference or both null: return early without comparing entries.
		if (theBuiltInConfig1 == theBuiltInConfig2) {
			return true;
		}
		
		// They can't be the same as they have been seen to be different references.
		
		if (theBuiltInConfig1.size() != theBuiltInConfig2.size()) {
			return false;
		}
		
		Iterator<Map.Entry<String, AbstractConfiguration>> mapIter = 
			theBuiltInConfig1.entrySet().iterator();
		
		while (mapIter.hasNext()) {
			Map.Entry<String, AbstractConfiguration> entry = mapIter.next();
			AbstractConfiguration cfg1 = entry.getValue(); 
			// A key missing from the second map gives null here, which matches only a null value
			// in the first map; the size check above limits such cases.
			AbstractConfiguration cfg2 = theBuiltInConfig2.get(entry.getKey());
			if (!configurationEquals(cfg1, cfg2)) {
				return false;
			}
		}
		
		/*
		 * If all the same key/value pairs exist in both maps
		 * then the maps are equals - they are the same size
		 * and each of set1 is a member of set2 and vice-versa.
		 */
		return true;
	}
	
	/**
	 * Iterate the configuration adding the names and values to 
	 * the HashCodeBuilder.
	 * 
	 * @param cfg the configuration to add to the hash code.
	 * @param hcb the hash code builder to which we add.
	 */
	private static void appendConfigurationHashCode(
			AbstractConfiguration cfg, HashCodeBuilder hcb) {
		if (null == cfg) {
			return;
		}
		
		
		// Keys and values are hashed in the configuration's own order; a null value is handled by
		// HashCodeBuilder.
		Iterator<?> keyIter = cfg.getKeys();
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			Object value = cfg.getProperty(key); 
			hcb.append(key);
			hcb.append(value);
		}
	}
	
	/**
	 * Test for the equality of two configurations
	 * @param cfg1 First configuration 
	 * @param cfg2 Second configuration
	 * @return true if the two configurations are the same value.
	 */
	private static boolean configurationEquals(final AbstractConfiguration cfg1, final AbstractConfiguration cfg2) {
		
		if (null == cfg1) {
			return null == cfg2;
		} else if (null == cfg2) {
			return false;
		} 
		
		if (cfg1 == cfg2) {
			return true;
		}
		
		// Neither reference are null and they are not the same reference
		
		/*
		 * Add all keys to a set while we count them in cfg1. Then count
		 * in cfg2 as they are all included in the set of keys found in 
		 * cfg1.  If they are the same size after this then they must have
		 * the same keys. Then we just check the values for all the keys.
		 */
		
		HashSet<String> keySet = new HashSet<String>();
		
		// count1 counts the keys of cfg1. Each key of cfg2 must be in cfg1's set, so equal counts
		// mean equal key sets, given no duplicate keys.
		int count1 = 0;
		Iterator<?> keyIter = cfg1.getKeys();
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			keySet.add(key);
			count1++;
		}
		
		int count2 = 0;
		keyIter = cfg2.getKeys();
		
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			if (!keySet.contains(key)) {
				return false;
			} else {
				/* 
				 * Fast check that the value references are the same
				 * then check if the values are equal.
				 */
				Object value1 = cfg1.getProperty(key);
				Object value2 = cfg2.getProperty(key);
				if (null == value1) {
					if (null != value2) {
						return false;
					}
				} else if (null == value2) {
					return false;
				} else if ((value1 != value2) && !value1.equals(value2)) {
					return false;
				}
			}
			count2++;
		}
		
		return count1 == count2;
	}

}
