package com.ibm.cubeservices.mdx.security;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The role combination restriction class which stores 
 * all of the hierarchy restrictions for the specified role combination. 
 * 
 */
public class SecRoleCombinationRestriction {

	/** The map of dimension to hierarchy to hierarchy restrictions. */
	private ConcurrentHashMap<IDimension, ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction>> dimensionHierarchyRestrictionMap;
	
	/** The role combination for which these restrictions are applicable. */
	private String roleCombination;
	
	
	/** 
	 * Creates a new role combination restriction to hold the different hierarchy restrictions for the role combination. 
	 * @param pRoleCombination the role combination for which these restrictions are applicable
	 */
	public SecRoleCombinationRestriction(String pRoleCombination) {
		roleCombination = pRoleCombination;
	}
	
	/**
	 * Get the role combination for which these restrictions are applicable.
	 * @return role combination
	 */
	public String getRoleCombination() {
		return roleCombination;
	}
	
	/**
	 * Add a role hierarchy restriction to the dimension hierarchy restriction map for a
	 * combination of roles.
	 * @param dimension the dimension to be restricted
	 * @param hierarchy the hierarchy in the dimension to be restricted
	 * @param restriction the role combination hierarchy restriction
	 */
	public void addRestriction(IDimension dimension, IHierarchy hierarchy,
			SecRoleCombinationHierarchyRestriction restriction) {
		// Lazy creation is not atomic, so two threads adding at the same time could each create a
		// map and one set of additions could be lost.
		if( dimensionHierarchyRestrictionMap == null ) {
			dimensionHierarchyRestrictionMap = new ConcurrentHashMap<IDimension,ConcurrentHashMap<IHierarchy,SecRoleCombinationHierarchyRestriction>>();
		}
		ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction> hierarchyRestrictionMap = 
			dimensionHierarchyRestrictionMap.get(dimension);
		// A get then put on the inner map is also not atomic; the concurrent maps only make single
		// operations thread-safe.
		if( hierarchyRestrictionMap == null ) {
			hierarchyRestrictionMap = new ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction>();
			dimensionHierarchyRestrictionMap.put(dimension, hierarchyRestrictionMap);
		}
		// Adding again for the same hierarchy replaces the previous restriction.
		hierarchyRestrictionMap.put(hierarchy, restriction);
	}

	/**
	 * Get the restriction for the specified dimension and hierarchy.
	 *
	 * @param dimension The dimension for which to check for a restriction
	 * @param hierarchy The hierarchy in the dimension for which to check for a restriction
	 * @return The restriction for the dimension/hierarchy if it exists; null otherwise.
	 */
	public SecRoleCombinationHierarchyRestriction getRestriction(IDimension dimension, IHierarchy hierarchy) {
		if( dimensionHierarchyRestrictionMap != null ) {
			ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction> hierarchyRestrictionMap = 
				dimensionHierarchyRestrictionMap.get(dimension);
			if( hierarchyRestrictionMap != null ) {
				return hierarchyRestrictionMap.get(hierarchy);
			}
		}
		return null;
	}
	
	/**
	 * Check for a restriction for the specified dimension and hierarchy.
	 *
	 * @param dimension The dimension for which to check for a restriction
	 * @param hierarchy The hierarchy for which to check for a restriction
	 * @return True if a restriction exists for the dimension/hierarchy; false otherwise.
	 */
	public boolean hasRestriction(IDimension dimension, IHierarchy hierarchy) {
		return getRestriction(dimension, hierarchy) != null;
	}

	/**
	 * Get the default member for the hierarchy.
	 * @param hierarchy the hierarchy for which its default member is retrieved
	 * @return the default member for the hierarchy
	 */
	public IMember getDefaultMember(IHierarchy hierarchy) {
		// Without a restriction the hierarchy's own default member is used.
		if( dimensionHierarchyRestrictionMap != null ) {
			IDimension dimension = hierarchy.getDimension();
			ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction> hierarchyRestrictionMap = 
				dimensionHierarchyRestrictionMap.get(dimension);
			if( hierarchyRestrictionMap != null ) {
				SecRoleCombinationHierarchyRestriction hierarchyRestriction = hierarchyRestrictionMap.get(hierarchy);
				if( hierarchyRestriction != null ) {
					return hierarchyRestriction.getDefaultMember();
				}
			}
		}
		return hierarchy.getDefaultMember();
	}
	
	/**
	 * Is this dimension is restricted?
	 *
	 * @param dimension The dimension for which to check for restriction
	 * @return True (restricted) if all hierarchies for the dimension are restricted; false otherwise.
	 */
	public boolean isRestricted(Dimension dimension) {
		// A null dimension counts as restricted; a dimension with zero hierarchies is also
		// restricted.
		if( dimension == null ) {
			return true;
		}
		int hierarchyCount = dimension.getHierarchyCount();
		for( int i = 0; i < hierarchyCount; i++ ) {
			IHierarchy hierarchy = dimension.getHierarchy(i);
			// If one of the hierarchies is not restricted, then the dimension is not restricted.
			if( ! isRestricted(hierarchy) ) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Is this role hierarchy is restricted? Is all of it's members denied?
	 * 
	 * @param hierarchy the hierarchy for which to check for restriction
	 * @return True (restricted) if all members in the hierarchy are restricted; false otherwise.
	 */
	public boolean isRestricted(IHierarchy hierarchy) {
		
		// A null hierarchy, level or member is treated as restricted, while an absent restriction
		// means not restricted.
		if( hierarchy == null ) {
			return true;
		}
	
		// if no restrictions, they have default role so allow
		if( dimensionHierarchyRestrictionMap != null ) {
			IDimension dimension = hierarchy.getDimension();
			ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction> hierarchyRestrictionMap = 
				dimensionHierarchyRestrictionMap.get(dimension);
			if( hierarchyRestrictionMap != null ) {
				// Get the hierarchy restriction for the hierarchy.
				SecRoleCombinationHierarchyRestriction hierarchyRestriction = hierarchyRestrictionMap.get(hierarchy);
				// A hierarchy restriction exists for the hierarchy => there is a restriction for the hierarchy.
				if( hierarchyRestriction != null ) {
					// This is true only when the whole hierarchy is denied, not when only some of
					// its members are.
					return hierarchyRestriction.isRestricted(hierarchy);
				}
			}
		}
		
		// Default: Not restricted
		return false;
	}

	
	/**
	 * Is this level restricted? Are all levels members restricted?
	 * 
	 * @param level the level for which to check for memeber restriction
	 * @return True if all members at level are restricted; false otherwise.
	 */
	public boolean isRestricted(ILevel level) {
		
		if( level == null ) {
			return true;
		}

		// If no restrictions, they have default role so allow
		if( dimensionHierarchyRestrictionMap != null ) {
			IDimension dimension = level.getDimension();
			ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction> hierarchyRestrictionMap = 
				dimensionHierarchyRestrictionMap.get(dimension);
			if( hierarchyRestrictionMap != null ) {
				IHierarchy hierarchy = level.getHierarchy();			
				// Get the hierarchy restriction for the hierarchy
				SecRoleCombinationHierarchyRestriction hierarchyRestriction = hierarchyRestrictionMap.get(hierarchy);
				// There exists a hierarchy restriction for the hierarchy
				if( hierarchyRestriction != null ) {
					// Level restriction is just the hierarchy-wide denial; individual member
					// denials do not affect it.
					return hierarchyRestriction.isRestricted(level);
				}
			}
		}
		
		// Default: Not restricted
		return false;
	}
	
	
	/**
	 * Is this role member restricted?
	 * 
	 * @param member the member for which to check for restriction
	 * @return True if the member is restricted; false otherwise.
	 */
	public boolean isRestricted(IMember member) {
		
		if( member == null ) {
			return true;
		}

		if( dimensionHierarchyRestrictionMap != null ) {
			// See if the hierarchy has a restriction.
			IDimension dimension = member.getDimension();
			ConcurrentHashMap<IHierarchy, SecRoleCombinationHierarchyRestriction> hierarchyRestrictionMap = 
				dimensionHierarchyRestrictionMap.get(dimension);
			if( hierarchyRestrictionMap != null ) {
				IHierarchy hierarchy = member.getHierarchy();			
				// Get the hierarchy restriction for the hierarchy
				SecRoleCombinationHierarchyRestriction hierarchyRestriction = hierarchyRestrictionMap.get(hierarchy);
				// There exists a hierarchy restriction for the hierarchy
				if( hierarchyRestriction != null ) {
					// Calculated members are resolved to their base ancestors inside the hierarchy
					// restriction.
					return hierarchyRestriction.isRestricted(member);
				}
			}
		}

		// Default: Not restricted
		return false;
	}
	
}
