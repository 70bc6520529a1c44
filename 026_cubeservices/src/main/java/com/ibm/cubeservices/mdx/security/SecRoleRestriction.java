package com.ibm.cubeservices.mdx.security;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The role restriction class which stores 
 * all of the hierarchy restrictions for the specified role. 
 * 
 */
public class SecRoleRestriction {

	/** The map of dimension to hierarchy to hierarchy restrictions. */
	private ConcurrentHashMap<IDimension,ConcurrentHashMap<IHierarchy,SecRoleHierarchyRestriction>> dimensionHierarchyRestrictionMap;
	
	/** The role for which these restrictions are applicable. */
	private SecRole role;
	
	
	/**
	 * The constructor.
	 * @param pRole the role from which these restrictions are derived
	 */
	public SecRoleRestriction(SecRole pRole) {
		role = pRole;
	}
	
	/**
	 * Get the role for which these restrictions are applicable.
	 * @return the role for which these restrictions are applicable
	 */
	public SecRole getRole() {
		return role;
	}
	
	/**
	 * Add a role hierarchy restriction to the dimension hierarchy restriction map for the role.
	 * @param dimension the dimension to be restricted
	 * @param hierarchy the hierarchy in the dimension to be restricted
	 * @param restriction the role hierarchy restriction
	 */
	public void addRestriction(IDimension dimension, IHierarchy hierarchy,
			SecRoleHierarchyRestriction restriction) {
		// Lazy, non-atomic creation; concurrent first adds could lose entries.
		if( dimensionHierarchyRestrictionMap == null ) {
			dimensionHierarchyRestrictionMap = new ConcurrentHashMap<IDimension,ConcurrentHashMap<IHierarchy,SecRoleHierarchyRestriction>>();
		}
		ConcurrentHashMap<IHierarchy, SecRoleHierarchyRestriction> hierarchyRestrictionMap = 
			dimensionHierarchyRestrictionMap.get(dimension);
		if( hierarchyRestrictionMap == null ) {
			hierarchyRestrictionMap = new ConcurrentHashMap<IHierarchy, SecRoleHierarchyRestriction>();
			dimensionHierarchyRestrictionMap.put(dimension, hierarchyRestrictionMap);
		}
		// A later add for the same hierarchy replaces the earlier restriction.
		hierarchyRestrictionMap.put(hierarchy, restriction);
	}

	/**
	 * Get the restriction for the specified dimension and hierarchy.
	 *
	 * @param dimension The dimension for which to check for a restriction
	 * @param hierarchy The hierarchy in the dimension for which to check for a restriction
	 * @return The restriction for the dimension/hierarchy if it exists; null otherwise.
	 */
	public SecRoleHierarchyRestriction getRestriction(IDimension dimension, IHierarchy hierarchy) {
		if( dimensionHierarchyRestrictionMap != null ) {
			ConcurrentHashMap<IHierarchy, SecRoleHierarchyRestriction> hierarchyRestrictionMap = 
				dimensionHierarchyRestrictionMap.get(dimension);
			if( hierarchyRestrictionMap != null ) {
				return hierarchyRestrictionMap.get(hierarchy);
			}
		}
		// Null means the role places no restriction on this hierarchy.
		return null;
	}
	
}
