package com.norbevia.mfw4j.utilities;

/**
 * Use this class to generate queries, or IDs, for querying and updating physicalModel's physicalSources
 * collection.
 */
public final class MFWPhysMDQueryHelper {
	
	public static final String FIXED_ID_PHYSICAL_SOURCES_NAME = ":physicalSources";
	/**
	 * Every generated ID starts with this fixed entry, "[:physicalSources]".
	 */
	public static final String FIXED_ID_PHYSICAL_SOURCES = "[" + FIXED_ID_PHYSICAL_SOURCES_NAME + "]";
	
	/**
	 * Produce an XPATH query from an array of properties that represents an item in the
	 * physicalSources collection of a physicalModel.
	 * 
	 * @param nameValues array of values used to qualify an item in the physicalSources collection.
	 * @return an XPATH query string
	 */
	public static final String generateQuery(String[] nameValues) {
		String sQueryID = generateId(nameValues);
		
		StringBuilder sQuery = new StringBuilder("//*[ID='");
		sQuery.append(sQueryID);
		sQuery.append("']");
		
		return sQuery.toString();
	}
	
	
	/**
	 * This method generates a content manager identifier for a physical source or a map. 
	 *  
	 * @param nameValues The name qualifiers from MFW representation.
	 * @return ID for physical source.
	 */
	public static final String generateId(String[] nameValues) {
		// Each name is appended as its own bracketed entry, escaped by addEntryToID; an empty
		// array returns just the fixed entry.
		String sID = FIXED_ID_PHYSICAL_SOURCES;

		for(String sName : nameValues) {
			sID = MFWCrnIDHelper.addEntryToID(sID, sName);
		}
		
		return sID;
	}
}
