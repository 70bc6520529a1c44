/*
 * Merges several security views into per-hierarchy restrictions for one cube and answers access
 * checks against the merged result. The constructor builds everything at once: a view named "<Deny
 * All>" marks the combination as fully denied; otherwise each view's restriction for each secured
 * hierarchy is grouped by hierarchy and merged into three maps keyed by hierarchy, one each for
 * member (including lookup-table), value and attribute restrictions. Each merged entry is then
 * initialized, all-access entries are dropped, and empty maps are set to null. The check methods
 * read only these maps and flags, so a null map means "no restriction of that kind".
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SecViewCombinationRestriction
{
    /**
     * Holds both member and member_LookupTable restrictions, because getOrCreateMap routes every
     * type other than value and attribute here. Null when no hierarchy keeps a member restriction,
     * or after setAllDenied.
     */
    private ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> dimensionHierarchyMembersRestrictionMap;
    /**
     * Value-security restrictions by hierarchy; null when none survive initialization.
     */
    private ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> dimensionHierarchyValuesRestrictionMap;
    /**
     * Attribute-security restrictions by hierarchy; null when none survive initialization.
     */
    private ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> dimensionHierarchyAttributesRestrictionMap;
    /**
     * Kept as passed to the constructor; isSingleView, initialization and getAuditString all
     * iterate it.
     */
    private final List<SecViewRestriction> views;
    /**
     * Filled during initialization with every hierarchy that has a value restriction, and with
     * member-restricted hierarchies that have visible ancestors or security padding members.
     */
    private Set<IHierarchy> securedValueHierarchies = new HashSet();
    /**
     * Hierarchies whose member or value restriction is not all-access after initialization.
     */
    private Set<IHierarchy> memberOrValueRestrictedHierarchies = new HashSet();
    /**
     * Hierarchies whose attribute restriction is not all-access after initialization.
     */
    private Set<IHierarchy> securedAttributesHierarchies = new HashSet();
    private String viewCombinationName;
    
    public boolean isSingleView()
    {
        // True for an empty list as well as a single view.
        return this.views.size() <= 1;
    }
    
    public List<SecViewRestriction> getViews() {
        return this.views;
    }
    
    public SecViewCombinationRestriction(final String pViewCombination, final List<SecViewRestriction> pViews, final ROLAPBaseCube cube) {
        this.viewCombinationName = pViewCombination;
        this.views = pViews;
        // Every map, set and flag is final once this call returns; the maps are created only
        // inside it.
        this.initializeViewCombinationRestriction(cube);
    }
    
    /**
     * Drops all three maps so that later lookups find no per-hierarchy entry. The isAllDenied flag
     * then decides the outcome, because each check method tests it before it reaches the maps.
     */
    private void setAllDenied() {
        this.securedValueHierarchies.clear();
        if (this.dimensionHierarchyMembersRestrictionMap != null) {
            this.dimensionHierarchyMembersRestrictionMap.clear();
            this.dimensionHierarchyMembersRestrictionMap = null;
        }
        if (this.dimensionHierarchyValuesRestrictionMap != null) {
            this.dimensionHierarchyValuesRestrictionMap.clear();
            this.dimensionHierarchyValuesRestrictionMap = null;
        }
        if (this.dimensionHierarchyAttributesRestrictionMap != null) {
            this.dimensionHierarchyAttributesRestrictionMap.clear();
            this.dimensionHierarchyAttributesRestrictionMap = null;
        }
        this.isAllDenied = true;
    }
    
    public String getViewCombination() {
        return this.viewCombinationName;
    }
    
    /**
     * Only the member and value maps are consulted. A combination whose only restrictions are
     * attribute restrictions therefore still counts as all access here.
     */
    public boolean isAllAccessGranted() {
        return !this.isAllDenied() && (this.dimensionHierarchyMembersRestrictionMap == null || this.dimensionHierarchyMembersRestrictionMap.size() == 0) && (this.dimensionHierarchyValuesRestrictionMap == null || this.dimensionHierarchyValuesRestrictionMap.size() == 0);
    }
    
    private boolean isAllDenied = false;
    /**
     * Stays false when "<Deny All>" ends initialization early. Otherwise it is the AND of the
     * flags of every member and value hierarchy restriction.
     */
    private boolean isAllAccessToNonCalcMembers = false;
    private static final String LEFT_BRACKET = "[";
    private static final String RIGHT_BRACKET = "]";
    private static final String RIGHT_BRACKET_SPACE = "] ";
    private static final String COMMA = ",";
    private static final String NEWLINE = "\n";
    
    public boolean isAllDenied() {
        return this.isAllDenied;
    }
    
    /**
     * Both member and member_LookupTable resolve to the member map. Returns null when the map for
     * the type is null or has no entry for the hierarchy.
     */
    public SecViewCombinationHierarchyRestriction getRestriction(final IHierarchy hierarchy, final SecManager.SecurityType securityType) {
        final ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> theMap = this.getMap(securityType);
        if (theMap != null) {
            return theMap.get(hierarchy);
        }
        return null;
    }
    
    /**
     * Order matters. Deny-all reports a restriction even for hierarchies that have no entry. For
     * the attribute type, this returns false whenever the member and value maps are empty, because
     * isAllAccessGranted ignores attributes.
     */
    public boolean hasRestriction(final IHierarchy hierarchy, final SecManager.SecurityType securityType) {
        if (this.isAllDenied()) {
            return true;
        }
        if (this.isAllAccessGranted()) {
            return false;
        }
        final SecViewCombinationHierarchyRestriction restriction = this.getRestriction(hierarchy, securityType);
        return restriction != null && !restriction.isAllAccess();
    }
    
    /**
     * Returns null under deny-all. For member-restricted hierarchies it returns the merged
     * restriction's default member, and otherwise the hierarchy's own default.
     */
    public IMember getDefaultMember(final IHierarchy hierarchy) {
        if (this.isAllDenied()) {
            return null;
        }
        if (this.dimensionHierarchyMembersRestrictionMap != null) {
            final SecViewCombinationHierarchyRestriction hierarchyRestriction = this.dimensionHierarchyMembersRestrictionMap.get(hierarchy);
            if (hierarchyRestriction != null) {
                return hierarchyRestriction.getDefaultMember();
            }
        }
        return hierarchy.getDefaultMember();
    }
    
    /**
     * A dimension counts as restricted only if every one of its hierarchies is restricted; one
     * open hierarchy gives false. A null dimension, or one with zero hierarchies, gives true.
     */
    public boolean isRestricted(final Dimension dimension) {
        if (dimension == null) {
            return true;
        }
        for (int hierarchyCount = dimension.getHierarchyCount(), i = 0; i < hierarchyCount; ++i) {
            final IHierarchy hierarchy = dimension.getHierarchy(i);
            if (!this.isRestricted(hierarchy)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only member restrictions are checked, and a hierarchy counts as restricted only when its
     * merged restriction denies everything. Value restrictions never make a hierarchy restricted
     * here.
     */
    public boolean isRestricted(final IHierarchy hierarchy) {
        if (hierarchy == null) {
            return true;
        }
        if (this.isAllAccessGranted()) {
            return false;
        }
        if (this.isAllDenied()) {
            return true;
        }
        if (this.dimensionHierarchyMembersRestrictionMap != null) {
            final SecViewCombinationHierarchyRestriction hierarchyRestriction = this.dimensionHierarchyMembersRestrictionMap.get(hierarchy);
            if (hierarchyRestriction != null) {
                return hierarchyRestriction.isAllDenied();
            }
        }
        return false;
    }
    
    /**
     * Any attribute-map entry for the property's hierarchy counts as restricted, whatever the
     * property's own status; all-access entries were already removed during initialization. This
     * returns false when the member and value maps are empty, even if attribute restrictions
     * exist.
     */
    public boolean isRestricted(final IProperty property) {
        if (property == null) {
            return true;
        }
        if (this.isAllAccessGranted()) {
            return false;
        }
        if (this.isAllDenied()) {
            return true;
        }
        if (this.dimensionHierarchyAttributesRestrictionMap != null) {
            final SecViewCombinationHierarchyRestriction hierarchyRestriction = this.dimensionHierarchyAttributesRestrictionMap.get(property.getHierarchy());
            if (hierarchyRestriction != null) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isRestricted(final ILevel level) {
        if (level == null) {
            return true;
        }
        // A level is judged entirely by its hierarchy's member restriction.
        return this.isRestricted(level.getHierarchy());
    }
    
    public Set<IHierarchy> getSecuredValueHierarchies() {
        // Returns the internal set itself, not a copy.
        return this.securedValueHierarchies;
    }
    
    public Set<IHierarchy> getMemberOrValueRestrictedHierarchies() {
        return this.memberOrValueRestrictedHierarchies;
    }
    
    public boolean isSecuredMember(final IMember member) {
        // No restriction is supplied and no ancestor caches are used, so the restriction is looked
        // up from the member map.
        return this.isSecuredMember(member, null, null, null);
    }
    
    /**
     * Callers that already hold the hierarchy's restriction can pass it to skip the map lookup.
     * The two ancestor caches are passed straight to getMemberStatus. Deny-all is checked before
     * the null check, so a null member still counts as secured under deny-all.
     */
    public boolean isSecuredMember(final IMember member, SecViewCombinationHierarchyRestriction hierarchyRestriction, final SecManager.MostRecentlyCheckedAncestors mrcgAncestors, final SecManager.MostRecentlyCheckedAncestors mrcdAncestors) {
        if (this.isAllDenied()) {
        	return true;
        }
        if (member == null) {
            return false;
        }
        if (hierarchyRestriction == null && this.dimensionHierarchyMembersRestrictionMap != null) {
            final IHierarchy hierarchy = member.getHierarchy();
            hierarchyRestriction = this.dimensionHierarchyMembersRestrictionMap.get(hierarchy);
        }
        if (hierarchyRestriction != null) {
            final IROLAPSecurityManager.MemberStatus memberStatus = hierarchyRestriction.getMemberStatus(member,true,mrcgAncestors,mrcdAncestors);
            // NONE is treated like DENIED: a member with no explicit status is secured.
            if (memberStatus == IROLAPSecurityManager.MemberStatus.DENIED || memberStatus == IROLAPSecurityManager.MemberStatus.NONE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A property is secured when its hierarchy's attribute restriction reports DENIED or NONE.
     * Without an entry for that hierarchy, the property is not secured.
     */
    public boolean isSecuredAttribute(final IProperty property) {
        if (this.isAllDenied()) {
            return true;
        }
        if (property == null) {
            return false;
        }
        if (this.dimensionHierarchyAttributesRestrictionMap != null) {
            final IHierarchy hierarchy = property.getHierarchy();
            final SecViewCombinationHierarchyRestriction hierarchyRestriction = this.dimensionHierarchyAttributesRestrictionMap.get(hierarchy);
            if (hierarchyRestriction != null) {
                final IROLAPSecurityManager.AttributeStatus attributeStatus = hierarchyRestriction.getAttributeStatus(property);
                if (attributeStatus == IROLAPSecurityManager.AttributeStatus.DENIED || attributeStatus == IROLAPSecurityManager.AttributeStatus.NONE) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Works like the property overload but matches by name. The hierarchy is passed straight to
     * ConcurrentHashMap.get, which throws NullPointerException on a null key, so the hierarchy
     * must not be null whenever attribute restrictions exist.
     */
    public boolean isSecuredAttribute(final String propertyName, final IHierarchy hierarchy) {
        if (this.isAllDenied()) {
            return true;
        }
        if (propertyName == null) {
            return false;
        }
        if (this.dimensionHierarchyAttributesRestrictionMap != null) {
            final SecViewCombinationHierarchyRestriction hierarchyRestriction = this.dimensionHierarchyAttributesRestrictionMap.get(hierarchy);
            if (hierarchyRestriction != null) {
                final IROLAPSecurityManager.AttributeStatus attributeStatus = hierarchyRestriction.getAttributeStatus(propertyName);
                if (attributeStatus == IROLAPSecurityManager.AttributeStatus.DENIED || attributeStatus == IROLAPSecurityManager.AttributeStatus.NONE) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Deny-all is not tested here. After setAllDenied, both maps are null, so the result is false.
     */
    public boolean isSecuredValueMember(final IMember member) {
        if (member == null) {
            return false;
        }
        final IHierarchy hierarchy = member.getHierarchy();
        if (this.dimensionHierarchyValuesRestrictionMap != null) {
            final SecViewCombinationHierarchyRestriction hierarchyRestriction = this.dimensionHierarchyValuesRestrictionMap.get(hierarchy);
            if (hierarchyRestriction != null) {
                // The value check passes false to getMemberStatus, while the member check below
                // passes true.
                final IROLAPSecurityManager.MemberStatus memberStatus = hierarchyRestriction.getMemberStatus(member, false);
                if (memberStatus == IROLAPSecurityManager.MemberStatus.DENIED || memberStatus == IROLAPSecurityManager.MemberStatus.NONE) {
                    return true;
                }
            }
        }
        if (this.dimensionHierarchyMembersRestrictionMap != null) {
            final SecViewCombinationHierarchyRestriction hierarchyRestriction = this.dimensionHierarchyMembersRestrictionMap.get(hierarchy);
            if (hierarchyRestriction != null) {
                final IROLAPSecurityManager.MemberStatus memberStatus = hierarchyRestriction.getMemberStatus(member, true);
                // These two member-security statuses mark a member as value-secured. This matches
                // how securedValueHierarchies is filled from hasVisibleAncestors and
                // hasSecurityPaddingMembers.
                if (memberStatus == IROLAPSecurityManager.MemberStatus.VISIBLE_ANCESTOR || memberStatus == IROLAPSecurityManager.MemberStatus.SECURED_PADDING_MEMBER) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void initializeViewCombinationRestriction(final ROLAPBaseCube rolapBaseCube) {
        for (final SecViewRestriction view : this.views) {
            // One "<Deny All>" view overrides every other view in the combination. Returning here
            // skips building the maps and leaves isAllAccessToNonCalcMembers false.
            if (view.getName().equals("<Deny All>")) {
                this.setAllDenied();
                return;
            }
        }
        // The member and member_LookupTable passes both feed the member map. The second pass adds
        // to entries the first pass created, instead of replacing them.
        this.initializeViewCombinationRestrictions(rolapBaseCube, SecManager.SecurityType.member);
        this.initializeViewCombinationRestrictions(rolapBaseCube, SecManager.SecurityType.member_LookupTable);
        this.initializeViewCombinationRestrictions(rolapBaseCube, SecManager.SecurityType.value);
        this.initializeViewCombinationRestrictions(rolapBaseCube, SecManager.SecurityType.attribute);
        // Starts true so that the ANDs below can only lower it. With no member or value
        // restrictions, it stays true.
        this.isAllAccessToNonCalcMembers = true;
        if (this.dimensionHierarchyMembersRestrictionMap != null) {
            final Collection<SecViewCombinationHierarchyRestriction> hierarchyRestrictions = this.dimensionHierarchyMembersRestrictionMap.values();
            final Iterator<SecViewCombinationHierarchyRestriction> it = hierarchyRestrictions.iterator();
            while (it.hasNext()) {
                final SecViewCombinationHierarchyRestriction hierarchyRestriction = it.next();
                // Roll-up stays allowed unless some view that secures this hierarchy also secures
                // other hierarchies. Example: view A secures {Time} and view B secures {Time,
                // Product}; B gives false for both Time and Product. With only view A, Time keeps
                // true.
                boolean allowMemberRollUpThroughViewCombination = true;
                for (final SecViewRestriction view2 : this.views) {
                    final Set<IHierarchy> hiers = view2.getSecuredHierarchies();
                    if (hiers.contains(hierarchyRestriction.getHierarchy())) {
                        if (hiers.size() <= 1) {
                            continue;
                        }
                        allowMemberRollUpThroughViewCombination = false;
                    }
                }
                // initializeState must run before isAllAccess, hasVisibleAncestors and the other
                // state queries are read.
                hierarchyRestriction.initializeState(allowMemberRollUpThroughViewCombination);
                // Non-short-circuit AND: once one restriction reports false, the flag stays false.
                this.isAllAccessToNonCalcMembers = (this.isAllAccessToNonCalcMembers & hierarchyRestriction.isAllAccessToNonCalcMembers());
                if (hierarchyRestriction.isAllAccess()) {
                    // Removing through the values-view iterator deletes the map entry, which
                    // ConcurrentHashMap allows during iteration. Surviving entries are therefore
                    // never all-access.
                    it.remove();
                }
                else {
                    this.memberOrValueRestrictedHierarchies.add(hierarchyRestriction.getHierarchy());
                    // A member restriction makes its hierarchy value-secured only when it has
                    // visible ancestors or padding members.
                    if (!hierarchyRestriction.hasVisibleAncestors() && !hierarchyRestriction.hasSecurityPaddingMembers()) {
                        continue;
                    }
                    this.securedValueHierarchies.add(hierarchyRestriction.getHierarchy());
                }
            }
            // The values view reflects the removals, so an empty view means every entry was
            // all-access. The map is then nulled, keeping the rule that null means "no
            // restriction".
            if (hierarchyRestrictions.size() == 0) {
                this.dimensionHierarchyMembersRestrictionMap.clear();
                this.dimensionHierarchyMembersRestrictionMap = null;
            }
        }
        if (this.dimensionHierarchyValuesRestrictionMap != null) {
            final Collection<SecViewCombinationHierarchyRestriction> hierarchyRestrictions = this.dimensionHierarchyValuesRestrictionMap.values();
            final Iterator<SecViewCombinationHierarchyRestriction> it = hierarchyRestrictions.iterator();
            while (it.hasNext()) {
                final SecViewCombinationHierarchyRestriction hierarchyRestriction = it.next();
                // Uses the same roll-up rule as the member pass.
                boolean allowMemberRollUpThroughViewCombination = true;
                for (final SecViewRestriction view2 : this.views) {
                    final Set<IHierarchy> hiers = view2.getSecuredHierarchies();
                    if (hiers.contains(hierarchyRestriction.getHierarchy())) {
                        if (hiers.size() <= 1) {
                            continue;
                        }
                        allowMemberRollUpThroughViewCombination = false;
                    }
                }
                hierarchyRestriction.initializeState(allowMemberRollUpThroughViewCombination);
                this.isAllAccessToNonCalcMembers = (this.isAllAccessToNonCalcMembers & hierarchyRestriction.isAllAccessToNonCalcMembers());
                if (hierarchyRestriction.isAllAccess()) {
                    it.remove();
                }
                else {
                    this.memberOrValueRestrictedHierarchies.add(hierarchyRestriction.getHierarchy());
                    // Every remaining value restriction secures values, so no extra condition is
                    // needed here.
                    this.securedValueHierarchies.add(hierarchyRestriction.getHierarchy());
                }
            }
            if (hierarchyRestrictions.size() == 0) {
                this.dimensionHierarchyValuesRestrictionMap.clear();
                this.dimensionHierarchyValuesRestrictionMap = null;
            }
        }
        if (this.dimensionHierarchyAttributesRestrictionMap != null) {
            final Collection<SecViewCombinationHierarchyRestriction> hierarchyRestrictions = this.dimensionHierarchyAttributesRestrictionMap.values();
            final Iterator<SecViewCombinationHierarchyRestriction> it = hierarchyRestrictions.iterator();
            while (it.hasNext()) {
                final SecViewCombinationHierarchyRestriction hierarchyRestriction = it.next();
                // Attribute restrictions are always initialized with roll-up disallowed. They do
                // not affect isAllAccessToNonCalcMembers or memberOrValueRestrictedHierarchies.
                hierarchyRestriction.initializeState(false);
                if (hierarchyRestriction.isAllAccess()) {
                    it.remove();
                }
                else {
                    this.securedAttributesHierarchies.add(hierarchyRestriction.getHierarchy());
                }
            }
            if (hierarchyRestrictions.size() == 0) {
                this.dimensionHierarchyAttributesRestrictionMap.clear();
                this.dimensionHierarchyAttributesRestrictionMap = null;
            }
        }
    }
    
    /**
     * Never creates a map, so this returns null for a type that has no restrictions.
     */
    private ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> getMap(final SecManager.SecurityType securityType) {
        return this.getOrCreateMap(securityType, false);
    }
    
    /**
     * value goes to the values map and attribute to the attributes map; every other type goes to
     * the members map. The map is created lazily only when createMap is true.
     */
    private ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> getOrCreateMap(final SecManager.SecurityType securityType, final boolean createMap) {
        ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> theMap = null;
        if (securityType == SecManager.SecurityType.value) {
            if (createMap && this.dimensionHierarchyValuesRestrictionMap == null) {
                this.dimensionHierarchyValuesRestrictionMap = new ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction>();
            }
            theMap = this.dimensionHierarchyValuesRestrictionMap;
        }
        else if (securityType == SecManager.SecurityType.attribute) {
            if (createMap && this.dimensionHierarchyAttributesRestrictionMap == null) {
                this.dimensionHierarchyAttributesRestrictionMap = new ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction>();
            }
            theMap = this.dimensionHierarchyAttributesRestrictionMap;
        }
        else {
            if (createMap && this.dimensionHierarchyMembersRestrictionMap == null) {
                this.dimensionHierarchyMembersRestrictionMap = new ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction>();
            }
            theMap = this.dimensionHierarchyMembersRestrictionMap;
        }
        return theMap;
    }
    
    /**
     * Runs in two phases. The first collects, for each hierarchy, the restriction from every view
     * into a HashSet, so the same restriction object seen twice is kept once. The second merges
     * each set into the combination entry for that hierarchy.
     */
    private void initializeViewCombinationRestrictions(final ROLAPCube cube, final SecManager.SecurityType securityType) {
        final Map<IHierarchy, Set<SecViewHierarchyRestriction>> hierRestrictionMap = new HashMap<IHierarchy, Set<SecViewHierarchyRestriction>>();
        for (final SecViewRestriction view : this.views) {
            final Set<IHierarchy> hierarchies = view.getSecuredHierarchies();
            for (final IHierarchy hierarchy : hierarchies) {
                SecViewHierarchyRestriction hierRestriction = null;
                if (securityType == SecManager.SecurityType.member_LookupTable) {
                    // Views with no lookup table for this hierarchy are skipped. The others build
                    // a restriction from the table against the cube.
                    final SecViewHierarchyLookupTableRestriction hierLookupTableRestriction = view.getLookupTableRestriction(hierarchy);
                    if (hierLookupTableRestriction == null) {
                        continue;
                    }
                    hierRestriction = hierLookupTableRestriction.createUserHierarchyRestriction(cube);
                }
                else {
                    hierRestriction = view.getRestriction(hierarchy, securityType);
                }
                if (hierRestriction == null) {
                    continue;
                }
                Set<SecViewHierarchyRestriction> hierRestrictions = hierRestrictionMap.get(hierarchy);
                if (hierRestrictions == null) {
                    hierRestrictions = new HashSet<SecViewHierarchyRestriction>();
                    hierRestrictionMap.put(hierarchy, hierRestrictions);
                }
                hierRestrictions.add(hierRestriction);
            }
        }
        for (final IHierarchy hierarchy2 : hierRestrictionMap.keySet()) {
            final Set<SecViewHierarchyRestriction> hierarchyRestrictions = hierRestrictionMap.get(hierarchy2);
            if (hierarchyRestrictions != null) {
                // The map is created only when at least one hierarchy has a restriction of this
                // type, so types with no restrictions leave their map null.
                final ConcurrentHashMap<IHierarchy, SecViewCombinationHierarchyRestriction> theMap = this.getOrCreateMap(securityType, true);
                SecViewCombinationHierarchyRestriction combinationHierarchyRestriction = theMap.get(hierarchy2);
                // An existing entry is reused, for example when the member pass has already
                // created one for a hierarchy that the lookup-table pass also covers. A new entry
                // records the security type of the pass that creates it.
                if (combinationHierarchyRestriction == null) {
                    combinationHierarchyRestriction = new SecViewCombinationHierarchyRestriction(this.getViewCombination(), cube, hierarchy2, securityType);
                    theMap.put(hierarchy2, combinationHierarchyRestriction);
                }
                combinationHierarchyRestriction.addRestrictions(hierarchyRestrictions);
            }
        }
    }
    
    /**
     * Builds a multi-line text with these parts: the combination name, the assigned views, the
     * secured dimensions, member settings and attribute settings. Each view and dimension is
     * followed by a comma, including the last. Value restrictions are not reported.
     */
    public String getAuditString() {
        String logString = "";
        logString = logString + "Restrictions for security view combination: " + this.viewCombinationName;
        logString = logString + "\n";
        final List<SecViewRestriction> viewsForUser = this.getViews();
        logString = logString + "Assigned security views: ";
        for (final SecViewRestriction view : viewsForUser) {
            logString = logString + "[" + view.getName() + "]" + ",";
        }
        logString = logString + "\n";
        // Both sets are unions over all views and are local, so removeAll below does not touch the
        // views' own collections.
        final HashSet<IDimension> grantedDimensions = new HashSet<IDimension>();
        final HashSet<IDimension> deniedDimensions = new HashSet<IDimension>();
        for (final SecViewRestriction view2 : viewsForUser) {
            grantedDimensions.addAll(view2.getDimensionsGranted());
            deniedDimensions.addAll(view2.getDimensionsDenied());
        }
        logString = logString + "Secured dimensions: ";
        // With no grants and no denials, the line reads "None"; with no grants, it lists the
        // denied dimensions. With grants, the denied dimensions are removed first. Example:
        // granted {Time, Product} and denied {Time} prints "All except [Product],", while granted
        // {Time} and denied {Time} prints "All".
        if (grantedDimensions.isEmpty()) {
            if (deniedDimensions.isEmpty()) {
                logString = logString + "None ";
            }
            else {
                for (final IDimension dimension : deniedDimensions) {
                    logString = logString + "[" + dimension.getName() + "]" + ",";
                }
            }
        }
        else {
            grantedDimensions.removeAll(deniedDimensions);
            if (grantedDimensions.isEmpty()) {
                logString += "All ";
            }
            else {
                logString += "All except ";
                for (final IDimension dimension : grantedDimensions) {
                    logString = logString + "[" + dimension.getName() + "]" + ",";
                }
            }
        }
        logString = logString + "\n";
        // Per-hierarchy audit strings are appended in ConcurrentHashMap iteration order, which is
        // not specified.
        if (this.dimensionHierarchyMembersRestrictionMap != null) {
            final Collection<SecViewCombinationHierarchyRestriction> hierarchyRestrictions = this.dimensionHierarchyMembersRestrictionMap.values();
            final Iterator<SecViewCombinationHierarchyRestriction> it = hierarchyRestrictions.iterator();
            logString += "Member security settings:\n";
            while (it.hasNext()) {
                final SecViewCombinationHierarchyRestriction hierarchyRestriction = it.next();
                logString += hierarchyRestriction.getAuditString();
            }
        }
        else {
            logString += "Secured members: None\n";
        }
        if (this.dimensionHierarchyAttributesRestrictionMap != null) {
            final Collection<SecViewCombinationHierarchyRestriction> hierarchyRestrictions = this.dimensionHierarchyAttributesRestrictionMap.values();
            final Iterator<SecViewCombinationHierarchyRestriction> it = hierarchyRestrictions.iterator();
            logString += "Attributes security settings:\n";
            while (it.hasNext()) {
                final SecViewCombinationHierarchyRestriction hierarchyRestriction = it.next();
                logString += hierarchyRestriction.getAuditString();
            }
        }
        else {
            logString += "Secured attributes: None\n";
        }
        return logString;
    }
    
    /**
     * Meaningful only after construction. It is false under deny-all, and true when no member or
     * value restrictions remain.
     */
    public boolean isAllAccessToNonCalcMembers() {
        return this.isAllAccessToNonCalcMembers;
    }
}
