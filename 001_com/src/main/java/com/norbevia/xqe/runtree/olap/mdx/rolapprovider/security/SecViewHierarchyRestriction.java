package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

import java.util.HashSet;

public class SecViewHierarchyRestriction {

	private HashSet<IMember> grantedSelves;
	private HashSet<IMember> grantedAncestors;
	private HashSet<IMember> deniedSelves;
	private HashSet<IMember> deniedAncestors;
	private HashSet<IMember> visibleAncestors;
	private HashSet<IProperty> deniedAttributes;
	private HashSet<IProperty> grantedAttributes;

	private boolean isAllAccess;
	private boolean isAllMemberGrantedAncestor;
	private boolean isAllMemberDeniedAncestor;
	// rules wide values
	
	public enum GrantType { ALL, EXPR, NONE };
	private GrantType grantType;
	private boolean isAllDenied;
	
	/**
	 * SecViewHierarchyRestriction constructor for member restrictions.
	 * @param pGrantedSelves granted members for a given hierarchy.
	 * @param pGrantedAncestors granted members whose descendants are granted as well.
	 * @param pDeniedSelves denied members for a given hierarchy.
	 * @param pDeniedAncestors denied members whose descendants are denied as well.
	 * @param pIsAllDenied true if everything is denied
	 * @param pGrantType kind of grant defined by the rules
	 */
	public SecViewHierarchyRestriction(
			HashSet<IMember> pGrantedSelves, HashSet<IMember> pGrantedAncestors,
			HashSet<IMember> pDeniedSelves, HashSet<IMember> pDeniedAncestors, boolean pIsAllDenied,
			GrantType pGrantType){
		grantType = pGrantType;
		isAllDenied = pIsAllDenied;
		grantedSelves = pGrantedSelves;
		grantedAncestors = pGrantedAncestors;
		deniedSelves = pDeniedSelves;
		deniedAncestors = pDeniedAncestors;
		visibleAncestors = new HashSet<IMember>();
		deniedAttributes = SecManager.EMPTY_ATTRIBUTES_SET;
		grantedAttributes = SecManager.EMPTY_ATTRIBUTES_SET;
		
		// denyMember(axis(pdCostGroup)->Descendants(pdCostGroup, 1), productCost)
		// should return gt/les products, but not costGroup
		// TODO: Shall we rethink Denied and granted?
		// For example, in the example stated above, with
		// expression allowDenied = false, gtGranted = {Products} and gtDenied = {costGroup}
		// Shall we have instead restricted = {product}?
		removeDescendants(grantedAncestors, deniedAncestors, true);
		// Drops every granted ancestor that lies below another granted ancestor, so the set keeps
		// only topmost grants. Passing false for includeSelf stops each member from matching
		// itself and removing the whole set.
		removeDescendants(grantedAncestors, grantedAncestors, false);
		// Granted selves covered by a denied or a granted ancestor are redundant or overridden, so
		// they are removed before visible ancestors are worked out.
		removeDescendants(grantedSelves, deniedAncestors, true);
		removeDescendants(grantedSelves, grantedAncestors, true);
		// An explicit denial of a member cancels an explicit grant of that same member.
		grantedSelves.removeAll(deniedSelves);
		
		// Must run after the pruning above, otherwise ancestors of grants that were just removed
		// would still be marked visible.
		populateVisibleAncestors(visibleAncestors, grantedSelves, grantedAncestors);
		isAllMemberGrantedAncestor = containsAllMember(grantedAncestors);
		isAllMemberDeniedAncestor = containsAllMember(deniedAncestors);
		// All access holds only when no rule narrows anything. EXPR alone is enough to clear it
		// even with empty sets, because under EXPR every ungranted member is restricted.
		isAllAccess = !isAllDenied
			&& (grantedSelves.size() == 0)
			&& (grantedAncestors.size() == 0) 
			&& grantType != GrantType.EXPR
			&& (deniedSelves.size() == 0)
			&& (deniedAncestors.size() == 0);
	}

	/**
	 * Attribute-only restriction: all member sets are the shared empty sets, so isAllAccess here
	 * depends only on isAllDenied and the grant type.
	 */
	public SecViewHierarchyRestriction(
			HashSet<IProperty> pGrantedProperties,
			HashSet<IProperty> pDeniedProperties,
			boolean pIsAllDenied,
			GrantType pGrantType) {
		grantType = pGrantType;
		isAllDenied = pIsAllDenied;
		// These shared sets must not be changed; clearMemberLists, called from setAllDenied, would
		// clear them for every holder.
		grantedSelves = SecManager.EMPTY_SET;
		grantedAncestors = SecManager.EMPTY_SET;
		deniedSelves = SecManager.EMPTY_SET;
		deniedAncestors = SecManager.EMPTY_SET;
		visibleAncestors = SecManager.EMPTY_SET;
		deniedAttributes = pDeniedProperties;
		grantedAttributes = pGrantedProperties;
		isAllAccess = !isAllDenied
		&& (grantedSelves.size() == 0)
		&& (grantedAncestors.size() == 0)
		&& grantType != GrantType.EXPR
		&& (deniedSelves.size() == 0)
		&& (deniedAncestors.size() == 0);
	}

	/**
	 * Removes from members those whose ancestors are part of ancestors
	 * (and, if includeSelf is set, those that are part of ancestors themselves).
	 */
	public static void removeDescendants(
			HashSet<IMember> members, HashSet<IMember> ancestors, boolean includeSelf) {
		HashSet<IMember> descendants = new HashSet<IMember>();
		for (IMember member : members) {
			if (isDescendant(member, ancestors, includeSelf))
				descendants.add(member);
		}
		members.removeAll(descendants);
	}

	/**
	 * Walks up the parent chain. The member itself is tested only when includeSelf is set, while
	 * each parent is always tested. For example, with ancestors = {A} and the chain C -> B -> A, C
	 * is a descendant.
	 */
	private static boolean isDescendant(IMember member, HashSet<IMember> ancestors, boolean includeSelf) {
		if (member == null)
			return false;
		if (includeSelf && ancestors.contains(member))
			return true;
		return isDescendant(member.getParent(), ancestors, true);
	}

	/**
	 * Collects the parents of every granted member and granted ancestor, up to the root, that are
	 * not granted themselves, so they can be shown as path context.
	 */
	public static void populateVisibleAncestors(
			HashSet<IMember> pVisibleAncestors,
			HashSet<IMember> pGrantedMembers,
			HashSet<IMember> pGrantedAncestors) {
		for (IMember member : pGrantedMembers) {
			populateVisibleAncestors(pVisibleAncestors, pGrantedMembers, pGrantedAncestors, member.getParent());
		}
		for (IMember member : pGrantedAncestors) {
			populateVisibleAncestors(pVisibleAncestors, pGrantedMembers, pGrantedAncestors, member.getParent());
		}
	}

	private static void populateVisibleAncestors(
			HashSet<IMember> pVisibleAncestors,
			HashSet<IMember> pGrantedMembers,
			HashSet<IMember> pGrantedAncestors,
			IMember member)
	{
		if ((member == null) || pGrantedMembers.contains(member) || pGrantedAncestors.contains(member))
			return;
		// add returns false once a member is already present, which stops the climb early when two
		// granted members share ancestors.
		boolean isFirstTimeAdded = pVisibleAncestors.add(member);
		// if first time add, then add its parent
		if (isFirstTimeAdded)
			populateVisibleAncestors(pVisibleAncestors, pGrantedMembers, pGrantedAncestors, member.getParent());
	}

	/**
	 * Casts to Level, so every level must be that concrete type or a ClassCastException is thrown.
	 * An all-level member as an ancestor covers the whole hierarchy.
	 */
	private boolean containsAllMember(HashSet<IMember> securedMemberList){
		for(IMember member : securedMemberList){
			Level level = (Level)member.getLevel();
			if(level.isAllLevel()){
				return true;
			}
		}
		
		return false;
	}
	
	public HashSet<IProperty> getDeniedAttributes(){
		return deniedAttributes;
	}
	
	public HashSet<IProperty> getGrantedAttributes(){
		return grantedAttributes;
	}
	
	public boolean hasDeniedMembers() {
		return deniedSelves.size() > 0 || deniedAncestors.size() > 0;
	}

	public boolean hasDeniedAttributes(){
		return deniedAttributes.size() > 0;
	}
	
	public boolean hasVisibleAncestors() {
		return visibleAncestors.size() > 0;
	}

	public HashSet<IMember> getGrantedSelves() {
		return grantedSelves;
	}

	public HashSet<IMember> getGrantedAncestors() {
		return grantedAncestors;
	}

	public HashSet<IMember> getDeniedSelves() {
		return deniedSelves;
	}

	public HashSet<IMember> getDeniedAncestors() {
		return deniedAncestors;
	}

	public HashSet<IMember> getVisibleAncestors() {
		return visibleAncestors;
	}

	public boolean isAllAccess() {
		return isAllAccess;
	}

	public boolean isAllDenied() {
		return isAllDenied;
	}
	
	public GrantType getGrantType() {
		return grantType;
	}

	protected boolean isVisibleAncestor(IMember member) {
		return visibleAncestors.contains(member);
	}
	
	/**
	 * Check whether member instance is denied.
	 * The method checks whether the member instance is a denied member or one of its ancestors
	 * is a denied ancestor. If isAllMemberDeniedAncestor is true, then it returns true.
	 * 
	 * @return false if not denied, true otherwise.
	 */
	protected boolean isDeniedMember(IMember member) {
		return isDeniedMember(member, null);
	}	
	
	/**
	 * When mrcAncestors is given, results are cached per ancestor position so that siblings
	 * checked one after another can reuse the walk of their shared ancestors.
	 */
	protected boolean isDeniedMember(IMember member, SecManager.MostRecentlyCheckedAncestors mrcAncestors) {
		if (member == null)
			return false;
		// A denied all-member covers every member, so no lookup is needed.
		if (this.isAllMemberDeniedAncestor) {
			return true;
		}
		if (deniedSelves.contains(member) || deniedAncestors.contains(member)) {
			return true;
		} else {
			IMember parent = member.getParent();
			if (parent == null){
				return false;
			}
			if(mrcAncestors != null) {
				mrcAncestors.initAncestorCheckResult(parent, this);
			}
			int ancestorIdx = 0;
			while (parent != null) {
				// if we have a cache of ancestors checked for each restriction, 
				// check here whether the ancestor was already checked for this restriction
				if (mrcAncestors != null) {
					Boolean ancCheckResult = mrcAncestors.getAncestorCheckResult(parent, ancestorIdx);
					if(ancCheckResult != null) {
						// A cached result for this ancestor already answers the whole remaining
						// climb.
						return ancCheckResult.booleanValue();
					} else {
						mrcAncestors.setCheckedAncestor(ancestorIdx, parent);
					}
				}
				if (deniedAncestors.contains(parent)) {
					if (mrcAncestors != null) {
						mrcAncestors.setCheckedAncestorResult(ancestorIdx, true);
					}
					return true;
				}
				parent = parent.getParent();
				++ ancestorIdx;
			}
			if (mrcAncestors != null) {
				// The negative result is stored at the index one past the root.
				mrcAncestors.setCheckedAncestorResult(ancestorIdx, false);
			}
			return false;
		}
	}
	
	/**
	 * Check whether attribute instance is denied.
	 * The method checks whether the attribute instance is included in the deniedAttributes.
	 * @param property  to check
	 * @return false if not denied, true otherwise.
	 */
	protected boolean isDeniedAttribute(IProperty property) {
		return deniedAttributes.contains(property);
	}
	
	/**
	 * Check whether a property name is denied.
	 * The method checks whether the property name matches one of its denied attributes.
	 * @param propertyName
	 * @return false if not denied, true otherwise.
	 */
	protected boolean isDeniedAttribute(String propertyName) {
		
		boolean isDenied = false;

		for ( IProperty attribute : deniedAttributes ){
			// This is a substring match on the attribute name, not equality. For example, with a
			// denied attribute "CostPrice", the name "Cost" is denied, and so is the empty string.
			if ( attribute.getName().contains(propertyName) ) {
				isDenied = true;
				break;
			}
		}
		
		return isDenied;
		
	}
	
	/**
	 * Check whether member instance is granted.
	 * The method checks whether the member instance is a granted member or one of its ancestors
	 * is a granted ancestor. If isAllMemberGrantedAncestor is true, then it returns true.
	 * @return false if not granted, true otherwise.
	 */
	protected boolean isGrantedMember(IMember member) {
		return isGrantedMember(member, null);
	}

	protected boolean isGrantedMember(IMember member, SecManager.MostRecentlyCheckedAncestors mrcAncestors) {
		if (member == null)
			return false;
		if (this.isAllMemberGrantedAncestor) {
			return true;
		}
		if (grantedSelves.contains(member) || grantedAncestors.contains(member)) {
			return true;
		} else {
			// check whether one of the ancestors is a granted ancestor
			IMember parent = member.getParent();
			if(parent == null)
				return false;
			if(mrcAncestors != null) {
				mrcAncestors.initAncestorCheckResult(parent, this);
			}
			int ancestorIdx = 0;
			while (parent != null) {
				if(mrcAncestors != null) {
					// if we have a cache of ancestors checked for each restriction, 
					// check here whether the ancestor was already checked by this restriction
					Boolean ancCheckResult = mrcAncestors.getAncestorCheckResult(parent, ancestorIdx);
					if(ancCheckResult != null) {
						return ancCheckResult.booleanValue();
					} else {
						mrcAncestors.setCheckedAncestor(ancestorIdx, parent);
					}
				}
				if (this.grantedAncestors.contains(parent)) {
					if(mrcAncestors != null) {
						mrcAncestors.setCheckedAncestorResult(ancestorIdx, true);
					}
					return true;
				}
				parent = parent.getParent();
				++ ancestorIdx;
			}
			if (mrcAncestors != null) {
				mrcAncestors.setCheckedAncestorResult(ancestorIdx, false);
			}
			return false;
		}
	}

		/**
		 * Check whether attribute instance is granted.
		 * The method checks whether the attribute instance is included in grantedAttributes.
		 * @param property  to check
		 * @return false if not granted, true otherwise.
		 */
		protected boolean isGrantedAttribute(IProperty property) {
			return grantedAttributes.contains(property);
		}
		
		/**
		 * Check whether a property name is granted.
		 * The method checks whether the property name matches one of its granted attributes.
		 * @param propertyName
		 * @return false if not granted, true otherwise.
		 */
		protected boolean isGrantedAttribute(String propertyName) {
			
			boolean isGranted = false;

			for ( IProperty attribute : grantedAttributes ){
				// Only a granted attribute whose name equals propertyName matches.
				if ( attribute.getName().equals(propertyName) ) {
					isGranted = true;
					break;
				}
			}
			
			return isGranted;
			
		}
	
	/**
	 * @return false if not restricted, true otherwise
	 */
	protected boolean isRestricted(IMember member) {
		
		if ( member instanceof NullMember ) {
			return false;
		}
		
		// isAllDenied is checked before isAllAccess; setAllDenied keeps the two exclusive, but
		// this order makes the denial win regardless.
		if (this.isAllDenied) {
			return true;
		}
		if (this.isAllAccess) {
			return false;
		}

		// calculated members are checked through their first non-calculated ancestor
		while (member.getType() == MemberTypeEnum.QUERY_CALCULATION
				|| member.getType() == MemberTypeEnum.SESSION_CALCULATION) {
			// If a calculation has no non-calculated ancestor, it is treated as unrestricted.
			member = member.getParent();
			if(member == null)
				return false;
		}

		// denial takes precedence over grant
		if (this.isDeniedMember(member)) {
			return true;
		}
		// Under ALL or NONE, only denials restrict; under EXPR, anything not granted is
		// restricted.
		if (this.grantType == GrantType.EXPR) {
			return !this.isGrantedMember(member);
		} 
		return false;
	}
	
	protected void setAllDenied() {
		this.isAllDenied = true;
		this.isAllAccess = false;
		this.clearMemberLists();
	}
	
	protected void clearMemberLists() {
		if(this.grantedSelves != null) {
			this.grantedSelves.clear();
		}
		if(this.grantedAncestors != null) {
			this.grantedAncestors.clear();
		}
		if(this.deniedSelves != null) {
			this.deniedSelves.clear();
		}
		if(this.deniedAncestors != null) {
			this.deniedAncestors.clear();
		}
		if(this.visibleAncestors != null) {
			this.visibleAncestors.clear();
		}
	}

	/**
	 * This returns a new set, so changes to it do not affect the restriction.
	 */
	public HashSet<IMember> getDeniedMembers() {
		HashSet<IMember> set = new HashSet<IMember>();
		set.addAll(this.getDeniedSelves());
		set.addAll(this.getDeniedAncestors());
		return set;
	}
	
	public HashSet<IMember> getGrantedMembers() {
		return this.getGrantedSelves();
	}
}
