package com.norbevia.xqe.runtree.olap.mdx.security;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

import java.util.HashSet;

/**
 * The object to hold the Security Restrictions at the Dimension Level.
 *  
 *
 */
public class SecurityDimensionRestriction {

	/**
	 * Restrictions hold either explicit member sets or a level range, and both may be null when a
	 * restriction does not use them.
	 */
	private Dimension dimension; 		//which dimension are the restrictions applied to 
	private IMember defaultMember; 		//the default member for the dimension
	private boolean hidden;				//is the dimension hidden 
	private Level topLevel;				//the top level to show
	private Level bottomLevel;			//the bottom level to show
	private Set includeMembers; 		//members to include
	private Set excludeMembers; 		//members to exclude
	private HashSet<IMember> includeMemberSet;	
	private HashSet<IMember> excludeMemberSet;
	
	public IMember getDefaultMember() {
		return defaultMember;
	}
	
	public void setDefaultMember(IMember theDefaultMember) {
		defaultMember = theDefaultMember;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean theHidden) {
		hidden = theHidden;
	}
	
	/**
	 * Get the HashSet of IMembers to include in the cube.  This method is a performance win method so I store the
	 * restricted IMembers in a HashSet for quick retrieval.  This is used by the Metadata objects in the dense dimension.
	 * @return HashSet of IMember objects to include.
	 */
	public HashSet<IMember> getIncludeMemberSet() {
		// The set is built once on first call and cached; later calls to setIncludeMembers do not
		// rebuild it, so a stale set is returned unless the cache was still null.
		if (includeMemberSet == null && includeMembers != null) {
			includeMemberSet = new HashSet<IMember>();
			
			long tupleCount = includeMembers.size();
			
			for (long k = 0; k < tupleCount; k++) {
				ITuple tup = includeMembers.getTuple(k);
				// Each tuple contributes only its member on this dimension, so tuples differing
				// elsewhere collapse into one entry.
				IMember mem = tup.getMember(dimension);
				includeMemberSet.add(mem);
			}
		}
		return includeMemberSet; 
	}	
	
	/**
	 * Get the HashSet of IMembers to exclude in the cube.  This method is a performance win method so I store the
	 * restricted IMembers in a HashSet for quick retrieval.  This is used by the Metadata objects in the dense dimension.
	 * @return HashSet of IMember objects to exclude.
	 */
	public HashSet<IMember> getExcludeMemberSet() {
		// Same lazy caching as the include set; null excludeMembers gives a null result rather
		// than an empty set.
		if (excludeMemberSet == null && excludeMembers != null) {
			excludeMemberSet = new HashSet<IMember>();
			
			long tupleCount = excludeMembers.size();
			
			for (long k =0; k < tupleCount; k++) {
				ITuple tup = excludeMembers.getTuple(k);
				IMember mem = tup.getMember(dimension);
				excludeMemberSet.add(mem);
			}
		}
		return excludeMemberSet;
	}
	
	/**
	 * Constructor for the object.
	 * @param theDimension which dim do the restrictions apply to
	 * @param theTopLevel the top level
	 * @param theBottomLevel the bottom level
	 * @param theIncludeMembers the include members
	 * @param theExcludeMembers the exclude members
	 */
	public SecurityDimensionRestriction(Dimension theDimension, 
										Level theTopLevel, 
										Level theBottomLevel,
										Set theIncludeMembers,
										Set theExcludeMembers) {
		dimension = theDimension;
		topLevel  = theTopLevel;
		bottomLevel = theBottomLevel;
		includeMembers = theIncludeMembers;
		excludeMembers = theExcludeMembers;
		// Restrictions start visible; hidden must be set explicitly afterwards.
		hidden = false;
	}
			
	public Dimension getDimension() {
		return dimension;
	}
	
	public void setDimension(Dimension theDimension) {
		dimension = theDimension;
	}

	public Level getTopLevel() {
		return topLevel;
	}
	
	public void setTopLevel(Level theTopLevel) {
		topLevel = theTopLevel;
	}
	
	public Level getBottomLevel() {
		return bottomLevel;
	}
	
	public void setBottomLevel(Level theBottomLevel) {
		bottomLevel = theBottomLevel;
	}
	
	
	public Set  getIncludeMembers() {
		return includeMembers;
	}
	
	public void setIncludeMembers(Set theIncludeMembers) {
		includeMembers = theIncludeMembers;
	}
	
	public Set  getExcludeMembers() {
		return excludeMembers;
	}

	public void setExcludeMembers(Set theExcludeMembers) {
		excludeMembers = theExcludeMembers;
	}
}
