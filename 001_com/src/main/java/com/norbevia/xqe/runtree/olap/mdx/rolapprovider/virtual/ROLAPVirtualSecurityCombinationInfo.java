package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/***************************************************************************
 * This class manages the default members for all Security Combinations
 ***************************************************************************/

public class ROLAPVirtualSecurityCombinationInfo {

	private IROLAPSecurityManager mSecManager = null;
	private String mAuthKey = null;
	/**
	 * Per-hierarchy restriction info for this security combination, built lazily by
	 * getOrCreateHierarchyInfo and shared across threads.
	 */
	private ConcurrentHashMap<IHierarchy, ROLAPVirtualSecurityCombinationHierInfo> dimensionHierarchyRestrictionMap;
	/**
	 * Holds only hierarchies whose restriction info reported padding members when first built; the
	 * padding lookups check this set before building any info. A concurrent set, as infos are
	 * built while other threads read it.
	 */
	private Set<IHierarchy> securityPaddingMemberHierarchies;
	
	public ROLAPVirtualSecurityCombinationInfo(String authKey,IROLAPSecurityManager secManager) {
		mSecManager = secManager;
		mAuthKey = authKey;
		dimensionHierarchyRestrictionMap = new ConcurrentHashMap<IHierarchy, ROLAPVirtualSecurityCombinationHierInfo>();
		securityPaddingMemberHierarchies = ConcurrentHashMap.newKeySet();
	}
	
	public Set<IHierarchy> getSecurityPaddingMemberHierarchies() {
		return securityPaddingMemberHierarchies;
	}
	

	/**
	 * Given a combination of IHierarchy and IMember check if any value query
	 * member belongs to this security combination. Returns false if no
	 * restriction info exists yet for the hierarchy.
	 */
	public boolean belongsToThisSecurityInfo(IHierarchy hierarchy,
			IMember securityPaddingMember) {
		ROLAPVirtualSecurityCombinationHierInfo hierarchyRestriction = dimensionHierarchyRestrictionMap
				.get(hierarchy);
		if (hierarchyRestriction == null) {
			return false;
		}
		// Check if the Value Query has this Default member in it
		return hierarchyRestriction.belongsToThisCombination(securityPaddingMember);
	}

	/**
	 * Returns the single shared info for a hierarchy, building it on first use.
	 */
	private ROLAPVirtualSecurityCombinationHierInfo getOrCreateHierarchyInfo(
			IHierarchy hierarchy) {

		ROLAPVirtualSecurityCombinationHierInfo hierarchyRestriction = dimensionHierarchyRestrictionMap
				.get(hierarchy);
		if (hierarchyRestriction == null) {
			hierarchyRestriction = new ROLAPVirtualSecurityCombinationHierInfo(
					hierarchy, mAuthKey,mSecManager);
			// The padding set is updated before the map entry is published, so a reader that finds
			// the hierarchy in the set also finds its info in the map.
			if (hierarchyRestriction.hasSecurityPaddingMembers()) {
				securityPaddingMemberHierarchies.add(hierarchy);
			}
			// Two threads may both build an info; putIfAbsent keeps the first and the re-read
			// returns that winner, so every caller sees the same instance.
			dimensionHierarchyRestrictionMap.putIfAbsent(hierarchy,
					hierarchyRestriction);
			hierarchyRestriction = dimensionHierarchyRestrictionMap
					.get(hierarchy);
		}
		return hierarchyRestriction;
	}

	public IMember getDefaultMember(IHierarchy hierarchy) {
		ROLAPVirtualSecurityCombinationHierInfo hierarchyRestriction = getOrCreateHierarchyInfo(hierarchy);
		return hierarchyRestriction.getDefaultMember();
	}

	public IMember[] getSecurityPaddingMembers(IHierarchy hierarchy,IMember member) {
		// A hierarchy whose info has not been built yet is not in the set, so this returns null
		// rather than building it.
		if ( ! securityPaddingMemberHierarchies.contains(hierarchy) ) {
			return null;
		}

		ROLAPVirtualSecurityCombinationHierInfo hierarchyRestriction = getOrCreateHierarchyInfo(hierarchy);
		return hierarchyRestriction.getSecurityPaddingMembers(member);
	}

	public boolean hasSecurityPaddingMembers(ILevel level) {
		if ( ! securityPaddingMemberHierarchies.contains(level.getHierarchy()) ) {
			return false;
		}

		ROLAPVirtualSecurityCombinationHierInfo hierarchyRestriction = getOrCreateHierarchyInfo(level.getHierarchy());
		return hierarchyRestriction.hasSecurityPaddingMembers(level);
	}

	public boolean hasSecurityPaddingMembers(IHierarchy hierarchy) {
		if ( ! securityPaddingMemberHierarchies.contains(hierarchy) ) {
			return false;
		}

		ROLAPVirtualSecurityCombinationHierInfo hierarchyRestriction = getOrCreateHierarchyInfo(hierarchy);
		return hierarchyRestriction.hasSecurityPaddingMembers();
	}

}
