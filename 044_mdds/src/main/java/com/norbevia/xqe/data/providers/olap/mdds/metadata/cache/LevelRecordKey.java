package com.norbevia.xqe.data.providers.olap.mdds.metadata.cache;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSMetadataProvider;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents the key to a LevelRecord. It is used to 
 * store/retrieve a LevelRecord from a mapping/set.
 * 
 */
public class LevelRecordKey implements Comparable<LevelRecordKey>{
	/** The Key components **/
	private final String dimensionUniqueName;
	private final String hierarchyUniqueName;
	private final int levelNumber;
	
	/** Used to hold the state of the hashcode. Start out with an impossible hashcode */
	private int hashCode = Integer.MIN_VALUE;


	
	/**
	 * Constructor intializing the 3 constituent pieces of the key.
	 */
	public LevelRecordKey(String dun, String hun, int ln){
		dimensionUniqueName = dun;
		hierarchyUniqueName = hun;
		levelNumber = ln;
		}
	
	/**
	 * Constructor intializing the 3 constituent pieces of the key.
	 */
	public LevelRecordKey(String dun, String hun, String lun){
		dimensionUniqueName = dun;
		hierarchyUniqueName = hun;
		levelNumber = MDDSMetadataProvider.levelUniqueNameToLevelNumber(lun);
		}

	/**
	 * Determines if two LevelRecordKey objects represents the same key. <p>
	 * 
	 * 
	 * @param other another object to compare this one to
	 * @return true if the LevelRecordKey objects have the same dimension, hierarchy and level number, false otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LevelRecordKey)) {
			return false;
		}
		LevelRecordKey otherKey = (LevelRecordKey)other;
		
		EqualsBuilder eb = new EqualsBuilder();
		eb.append(dimensionUniqueName, otherKey.dimensionUniqueName);
		eb.append(hierarchyUniqueName, otherKey.hierarchyUniqueName);
		eb.append(levelNumber, otherKey.levelNumber);
		
		return eb.isEquals();
	}
	
	/**
	 * The hashcode is computed once and cached.
	 * 
	 * @return the hashcode of the key
	 */
	@Override
	public int hashCode() {
		// The cache relies on the key being immutable; all three fields are final.
		if (hashCode != Integer.MIN_VALUE){
			return hashCode;
		} else {
			HashCodeBuilder hcb = new HashCodeBuilder();
			hcb.append(dimensionUniqueName);
			hcb.append(hierarchyUniqueName);
			hcb.append(levelNumber);
			
			hashCode = hcb.toHashCode();
			// Integer.MIN_VALUE marks a not yet computed hashcode
			if (hashCode == Integer.MIN_VALUE){
				hashCode = 0;
			}
			return hashCode;
		}
	}

	@Override
	public int compareTo(LevelRecordKey other) {
		if(null == other) {
			return -1;
		}
		
		// The check is always true once other is non-null; null sorts after every key.
		if (!(other instanceof LevelRecordKey)) {
			return -1; 
		}
		
		
		LevelRecordKey otherKey = other;
		
		CompareToBuilder ctb = new CompareToBuilder();
		// Ordering follows the same three fields as equals, so sorted and hashed collections
		// agree.
		ctb.append(dimensionUniqueName,otherKey.dimensionUniqueName);
		ctb.append(hierarchyUniqueName, otherKey.hierarchyUniqueName);
		ctb.append(levelNumber, otherKey.levelNumber);

		return ctb.toComparison();
	}
	
	 @Override
	 public String toString() {
		 // The dimension name is not printed, so two keys from different dimensions can print
		 // alike.
		 return hierarchyUniqueName + ".[LEVEL " + levelNumber + "]";
	 }

}
