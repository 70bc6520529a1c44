package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds a view's restrictions per hierarchy, split by security type, plus per-key lookup-table
 * restrictions.
 */
public class SecViewRestriction {	
	private HashMap<IHierarchy, SecViewHierarchyRestriction> hierarchyMembersRestrictionMap;
	private HashMap<IHierarchy, SecViewHierarchyRestriction> hierarchyValuesRestrictionMap;
	private HashMap<IHierarchy, SecViewHierarchyLookupTableRestriction> hierarchyLookupTableRestrictionMap;
	private HashMap<IHierarchy,SecViewHierarchyRestriction> hierarchyAttributesRestrictionMap;
	private Set<IDimension> grantedDimensions;
	private Set<IDimension> deniedDimensions;
	private String viewName;

	public SecViewRestriction(String name){
		grantedDimensions = new HashSet<IDimension>();
		deniedDimensions = new HashSet<IDimension>();
		this.viewName = name;
	}

	public String getName() {
		return this.viewName;
	}

	public boolean isUnsecured() {
		// Lookup-table restrictions are not added to securedHierarchies, so a view with only
		// lookup rules counts as unsecured.
		return securedHierarchies.isEmpty();
	}

	// hierarchies with member, value or attribute restrictions
	private Set<IHierarchy> securedHierarchies = new HashSet<IHierarchy>();
	private Set<IHierarchy> visibleAncestorHierarchies = new HashSet<IHierarchy>();

	public void addRestriction(IHierarchy hierarchy, SecViewHierarchyRestriction restriction, SecManager.SecurityType securityType){
		HashMap<IHierarchy, SecViewHierarchyRestriction> theMap = null;
		// A securityType other than member, value or attribute leaves theMap null, and the put
		// below then throws a NullPointerException.
		if ( SecManager.SecurityType.member == securityType ){
			if ( hierarchyMembersRestrictionMap == null ) {
				hierarchyMembersRestrictionMap = new HashMap<IHierarchy, SecViewHierarchyRestriction>();
			}		
			theMap = hierarchyMembersRestrictionMap;

			// Hierarchies whose granted members have non-granted ancestors are tracked separately.
			if (!restriction.getVisibleAncestors().isEmpty()) {
				visibleAncestorHierarchies.add(hierarchy);
			}

		}else if ( SecManager.SecurityType.value == securityType ){
			if ( hierarchyValuesRestrictionMap == null ) {
				hierarchyValuesRestrictionMap = new HashMap<IHierarchy, SecViewHierarchyRestriction>();
			}
			theMap = hierarchyValuesRestrictionMap;
		}else if ( SecManager.SecurityType.attribute == securityType ){
			if ( hierarchyAttributesRestrictionMap == null ) {
				hierarchyAttributesRestrictionMap = new HashMap<IHierarchy, SecViewHierarchyRestriction>();
			}
			theMap = hierarchyAttributesRestrictionMap;
		}

		theMap.put(hierarchy, restriction);
		securedHierarchies.add(hierarchy);
	}

	public void addRestriction(IHierarchy hierarchy, SecViewHierarchyLookupTableRestriction restriction) {
		if ( hierarchyLookupTableRestrictionMap == null ) {
			hierarchyLookupTableRestrictionMap = new HashMap<IHierarchy, SecViewHierarchyLookupTableRestriction>();
		}
		hierarchyLookupTableRestrictionMap.put(hierarchy, restriction);
	}

	public Set<IHierarchy> getSecuredHierarchies(){
		return securedHierarchies;
	}

	public SecViewHierarchyRestriction getRestriction(IHierarchy hierarchy, SecManager.SecurityType securityType){
		HashMap<IHierarchy, SecViewHierarchyRestriction> theMap = null;
		if ( SecManager.SecurityType.member == securityType ){
			theMap = hierarchyMembersRestrictionMap;
		}else if ( SecManager.SecurityType.value == securityType ){
			theMap = hierarchyValuesRestrictionMap;
		}else if ( SecManager.SecurityType.attribute == securityType ){
			theMap = hierarchyAttributesRestrictionMap;
		}
		if ( theMap != null ) {
			return theMap.get(hierarchy);
		}
		return null;
	}

	public SecViewHierarchyLookupTableRestriction getLookupTableRestriction(IHierarchy hierarchy){
		if ( hierarchyLookupTableRestrictionMap != null ) {
			return hierarchyLookupTableRestrictionMap.get(hierarchy);
		} else
			return null;
	}


	public Collection<SecViewHierarchyLookupTableRestriction> getLookupTableRestrictions() {
		// Throws a NullPointerException if no lookup-table restriction was ever added.
		return hierarchyLookupTableRestrictionMap.values();
	}

	/**
	 * Finds whether a member and/or its value is restricted
	 * by the security rule.
	 * @param member to check
	 * @param secKey is used to compare against lookup table keys to find if the member is restricted.
	 *  For example, FK.    
	 * @return true if restricted; false otherwise
	 */
	public boolean isMemberAndOrValueRestricted(IMember member, String secKey) {
		if ( null == member ){
			return false;
		}

		// Member test
		boolean isRestrictedByRegularRule = isMemberAndOrValueRestricted(member, hierarchyMembersRestrictionMap, true);
		boolean isRestrictedByLookupTableRule = isMemberRestricted(member, secKey, hierarchyLookupTableRestrictionMap, true);

		// When both member-rule maps exist, a member is restricted only if both the regular rule
		// and the lookup rule restrict it. When only one map exists, that one alone decides.
		if ( isRestrictedByRegularRule && isRestrictedByLookupTableRule ){
			return true;
		} else if ( isRestrictedByRegularRule && (hierarchyLookupTableRestrictionMap == null) ){
			return true;
		}else if ( isRestrictedByLookupTableRule && (hierarchyMembersRestrictionMap == null) ) {
			return true;
		}

		// Value test
		if ( isMemberAndOrValueRestricted(member, hierarchyValuesRestrictionMap, false) ) {
			return true;
		}

		// Even if the regular rule allows the member, a lookup restriction still applies when
		// every other hierarchy's member rule gives all access.
		if (isRestrictedByLookupTableRule && isAllAccessInOtherDimensions(member)){
			return true;
		}

		return false;
	}


	/**
	 * Check whether member or any of its ascendants are restricted.
	 * Note that the method checks only within the member's hierarchy; not in other dimensions with different hierarchies. IE ragged hierarchies.
	 * If hierarchyRestrictionMap is null it returns false;
	 * @param member to check
	 * @return true if restricted; false otherwise
	 */
	private boolean isMemberAndOrValueRestricted(
			IMember member, 
			HashMap<IHierarchy, SecViewHierarchyRestriction> hierarchyRestrictionMap,
			boolean checkVisibleAncestors) {
		if (hierarchyRestrictionMap != null) {
			IHierarchy hierarchy = member.getHierarchy();
			SecViewHierarchyRestriction hierarchyRestriction = hierarchyRestrictionMap.get(hierarchy);
			if(hierarchyRestriction != null) {
				if (hierarchyRestriction.isRestricted(member)) {
					return true;
				}
				// Visible ancestors count as restricted for this check only when
				// checkVisibleAncestors is set; value checks pass false.
				if (checkVisibleAncestors && hierarchyRestriction.isVisibleAncestor(member)) {
					return true;
				}
			}
		}
		return false;
	}	

	/**
	 * Check whether member or its ascendant is restricted.
	 * Note that the method checks only within the member's hierarchy; not in other dimensions with different hierarchies. IE ragged hierarchies.
	 * If hierarchyRestrictionMap is null it returns false;
	 * @param secKey key that identifies a specific SecViewHierarchyRestriction
	 * @return true if restricted; false otherwise
	 */
	private boolean isMemberRestricted(
			IMember member, 
			String secKey,
			HashMap<IHierarchy, SecViewHierarchyLookupTableRestriction> hierarchyRestrictionMap,
			boolean checkVisibleAncestors) {
		if ( hierarchyRestrictionMap != null ) {
			IHierarchy hierarchy = member.getHierarchy();
			SecViewHierarchyLookupTableRestriction hierLookupTableRestriction = hierarchyRestrictionMap.get(hierarchy);
			if ( hierLookupTableRestriction == null ){
				return false;
			}
			// Only the rule for this secKey is consulted; an unknown key means no restriction.
			SecViewHierarchyRestriction hierarchyRestriction = hierLookupTableRestriction.getUserHierarchyRestriction(secKey);
			if(hierarchyRestriction != null) {
				if (hierarchyRestriction.isRestricted(member)) {
					return true;
				}
				if (checkVisibleAncestors && hierarchyRestriction.isVisibleAncestor(member)) {
					return true;
				}
			}
		}
		return false;
	}	

	/**
	 * Returns true if every member restriction on a hierarchy with another name than
	 * the member's hierarchy gives all access, and the member's hierarchy is not the only
	 * restricted one.
	 * Example: Exempt: viewA -> all dims, exempt lookup: Store.City
	 * deny: viewA -> filtered Customers
	 */
	private boolean isAllAccessInOtherDimensions(IMember member) {
		if ( hierarchyMembersRestrictionMap != null ) {
			IHierarchy memHier = member.getHierarchy();
			Iterator<IHierarchy> iter = hierarchyMembersRestrictionMap.keySet().iterator();
			while (iter.hasNext()){
				IHierarchy keyHier = iter.next();
				// ragged hierarchy
				if ( keyHier.getName().equals(memHier.getName()) ){
					continue;
				}
				SecViewHierarchyRestriction hierRestriction = hierarchyMembersRestrictionMap.get(keyHier);
				if(true != hierRestriction.isAllAccess()){
					return false;
				};
			}
			if ( (1 == hierarchyMembersRestrictionMap.size()) && hierarchyMembersRestrictionMap.containsKey(memHier)){
				// only the member's own hierarchy is restricted
				return false;
			}
			return true;
		}
		return false;
	}
	
	public void addDimensionDenied(IDimension dimension){
		deniedDimensions.add(dimension);
	}
	
	public void addDimensionGranted(IDimension dimension){
		grantedDimensions.add(dimension);
	}
	
	public Set<IDimension> getDimensionsGranted(){
		return grantedDimensions;
	}
	
	public Set<IDimension> getDimensionsDenied(){
		return deniedDimensions;
	}

	public boolean isLookupRuleDefined() {
		return hierarchyLookupTableRestrictionMap != null &&
		!hierarchyLookupTableRestrictionMap.isEmpty();
	}

}
// end class SecViewRestriction
