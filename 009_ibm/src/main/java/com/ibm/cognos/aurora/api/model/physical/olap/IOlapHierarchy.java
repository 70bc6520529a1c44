/*
 * Declares read access to an OLAP hierarchy: its owning cube and dimension, position, size and
 * shape flags, and its members and levels, with lookups by level ordinal and row limit or by level
 * name.
 */
package com.ibm.cognos.aurora.api.model.physical.olap;

import java.util.List;

/* An OLAP hierarchy
 */
public interface IOlapHierarchy extends IOlapMetadata
{
	IOlapCube getCube();
	
	IOlapDimension getDimension();
	
	int getOrdinal();
	
	long getCardinality();
	
	boolean isParentChild();
	
	boolean isRagged();
	
	boolean isBalanced();
	
	IOlapMember getDefaultMember();
	
	IOlapMember getAllMember();
	
	List<IOlapMember> getRootMembers();
	
	List<IOlapMember> getMembers();
	
	List<IOlapMember> getLevelMembers(final int nLevelOrdinal, final int nMaxRows);
	
	List<IOlapLevel> getLevels();

	IOlapLevel findLevel(final String cName);
}
