package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.Map;

/**
 * AST representation for the MDX CURRENTMEMBER
 * 
 */
public final class MDXCurrentMember extends AbstractMDXMember {
    /** Property marking this current member reference as an NLC replacement. **/
    public final static String NL_CALC_REPLACEMENT = "nlcReplacement";
    public static final String ORIGINAL_MUN = "originalMUN";
    
    public int getType() {
        return OLAPNodeTypeEnum.MDX_CURRENTMEMBER;
    }

    /**
     * Returns whether this Node belongs to the category of nodes represented by
     * <code>category</code>.
     * 
     * @param category
     *            required category to check for
     * @return true if this AST Node is the category represented by
     *         <code>category</code>
     */
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
            return true;
        } else {
            return super.isOfCategory(category);
        }
    }

    /**
     * Writes the MDX syntax for this AST node into the given
     * <code>StringBuilder</code>.
     * 
     * @param buffer
     *            <code>StringBuilder</code> to write into
     */
    public void writeFormattedText(StringBuilder buffer) {
        if (getNumberChildren() > 0) {
            getChild(0).writeFormattedText(buffer);
        }
        buffer.append(".");
        buffer.append("CURRENTMEMBER"); //$NON-NLS-1$
    }

    /**
     * Returns the XML representation for this AST node into the given
     * <code>StringBuilder</code>.
     * 
     * @param trace 
     *            trace gets XML for this AST node into trace
     */
    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement("apply", -1); //$NON-NLS-1$
        trace.beginElement("currentMember", -1); //$NON-NLS-1$
        trace.endElement();
        if (getNumberChildren() > 0) {
            getChild(0).dumpFormattedXMLQuery(trace);
        }
        trace.endElement();
    }

    public int getMinimumNumberChildren() {
        return 1;
    }

    /**
     * Returns whether this node or any of it's descendants contain references
     * that would make the processing of this node dependent of some outside
     * context.
     * 
     * <B>Note:</B> In most cases the result from this implementation is stored
     * in a property of the node for later retrieval.
     * 
     * @param contextBoundary
     *            node that we should treat as our contribution to our parent's
     *            context. If <code>null</code> then we should treat all of
     *            our children nodes as part of whatever context our parent has,
     *            and not only our own. In particular, a query node is always
     *            expected to have <code>null</code> for its query as its
     *            context boundary.
     * @return <code>true</code> if this node cannot be processed in all
     *         outside contexts of its parent.
     */
    protected boolean isContextDependent(AbstractMDXNode contextBoundary) {
        // The parent must be a node of category 1001 whenever one exists; any other parent fails
        // planning, since the context lookup below is defined only for that case.
        if (getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

        MDXHierInfo contextInfo = null;

        if (getParent() != null) {
            contextInfo = ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this, contextBoundary);
        }

        // With no parent or no context from the parent, the reference has nothing to resolve
        // against and stays dependent.
        if (contextInfo != null) {
            MDXHierInfo hierInfo = getHierarchyInfo();
            // A current member must project exactly one hierarchy; zero or several cannot be
            // matched against a context and fail planning.
            if (hierInfo.getNumProjectedHierarchies() != 1) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
            // Dependent unless the parent's context already projects the same hierarchy this
            // reference reads.
            if (contextInfo.projectsHierarchy(hierarchy)) {
                // the context already provides this hierarchy
                return false;
            }
        }

        return true;
    }

    /**
     * Returns whether this node, it's descendants, or it's current context
     * contains references that would make the processing of this node dependent
     * of some outside context.
     * 
     * <B>Note:</B> In most cases we would rather defer to the simpler signature
     * of <code>isContextDependent</code> above.
     * 
     * @param hierarchy
     *            required to be projected by this node. This node and sub-nodes
     *            need to be independent of any context changes for this
     *            hierarchy.
     * @param contextBoundary
     *            node that we should treat as our contribution to our parent's
     *            context. If <code>null</code> then we should treat all of
     *            our children nodes as part of whatever context our parent has,
     *            and not only our own. In particular, a query node is always
     *            expected to have <code>null</code> for its query as its
     *            context boundary.
     * @return <code>true</code> if this node cannot be processed in all
     *         outside contexts of its parent.
     */
    protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary) {
        throwOnInvalidChildCategories();

        // Dependence of the hierarchy child is checked first, so a dependent child makes this node
        // dependent whatever the context holds.
        if (((AbstractMDXHierarchy) getChild(0)).isContextDependent(hierarchy, contextBoundary)) {
            return true;
        }

        MDXHierInfo hierInfo = getHierarchyInfo();
        if (hierInfo.getNumProjectedHierarchies() != 1) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        // Only the requested hierarchy matters here; a current member of a different hierarchy
        // does not depend on context changes for it.
        if (hierInfo.getProjectedHierarchy(0).equals(hierarchy)) {
            MDXHierInfo contextInfo = null;
            if (getParent() != null) {
                contextInfo = ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this, contextBoundary);
            }
            // A missing parent, or a context that does not project the hierarchy, leaves the
            // reference unresolved and so dependent.
            if (contextInfo == null || !contextInfo.projectsHierarchy(hierarchy)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns list of node categories that this node allows as child at given
     * index
     * 
     * @param index
     *            index of child for which categories are requested
     * @return array of node categories.
     * 
     * @see #getRequiredCategoriesForChild
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        int[] categories = null;

        if (index == 0) {
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY };
        } else {
            categories = new int[0];
        }

        return categories;
    }

    /**
     * Returns the Hierarchies Info for this member.
     * 
     * @return information about the hierarchies and levels represented by this
     *         expression
     * @see #getLevelInfo
     */
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();
        return ((AbstractMDXHierarchy) getChild(0)).getHierarchyInfo();
    }

    /**
     * Returns requested level info for this member. Normally the result is
     * cached.
     * 
     * @param hierarchy
     *            null returns level info for all hierarchies
     * @return level info for member
     * @see #getHierarchyInfo
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        // The cache is keyed by this node and the requested hierarchy, null included, so results
        // for one hierarchy and for all hierarchies are stored apart.
        MDXLevelInfo levelInfo = getLevelInfoCache().getLevelInfoCache(this, hierarchy);
        if (levelInfo != null) {
            return levelInfo;
        }
        MDXHierInfo hierInfo = getHierarchyInfo();
        if (hierInfo.getNumProjectedHierarchies() != 1) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        IHierarchy projHierarchy = hierInfo.getProjectedHierarchy(0);

        // Asking for a hierarchy this member does not project gives an empty level info, and that
        // result is not cached.
        if (hierarchy != null && !projHierarchy.equals(hierarchy)) {
            // requested hierarchy is not projected by the member
            return new MDXLevelInfo();
        }

        // Inside a set the levels come from the enclosing context when it projects the hierarchy;
        // otherwise the level info of the hierarchy child is used.
        if (getParent() != null && getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
            // Look up tree if member of a set
            MDXLevelInfo contextInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this, null, // we will
                                                                                                               // check
                                                                                                               // our
                                                                                                               // children
                                                                                                               // for
                                                                                                               // context
                                                                                                               // ourselves
                    projHierarchy);

            if (contextInfo.getHierarchyInfo().getNumProjectedHierarchies() > 0
                    && contextInfo.getHierarchyInfo().projectsHierarchy(projHierarchy)) {
                levelInfo = new MDXLevelInfo();
                levelInfo.appendProjectedHierarchy(contextInfo, projHierarchy);
            }
        }

        if (levelInfo == null) {
            levelInfo = ((AbstractMDXHierarchy) getChild(0)).getLevelInfo(hierarchy);
        }

        // Both the context-derived and the child-derived results are cached; a change in the
        // parent's context is not reflected in a later call.
        getLevelInfoCache().addLevelInfoCache(this, hierarchy, levelInfo);

        return levelInfo;
    }

    /**
     * Returns whether the member is/contains one of:
     * AscendantOfCurrentMember or DescendantOfCurrentMember.
     * 
     * @return true if the member is/contains a limitation on the current member.
     */
    public boolean isAscendantOrDescendantOfCurrentMember() {

        return true;
    }

    /**
     * Adds a copy of given member to the context at the appropriate level for
     * the node category it represents. It is assumed that there is a context
     * dependency of this node on this hierarchy. The copy is added to the
     * boundary node of this node after this, or the query node is not boundary
     * node exists.
     * 
     * This member will only be added to the context if no context already
     * exists.
     * 
     * @param nodeFactory
     *            factory to be used to make a copy of the given member
     * @param hierarchy
     *            hierarchy to be added to the context
     * @param member
     *            the member to be added to the context. Used if hierarchy is
     *            not already in context
     * @param replaceUnresolvedCurrentMemberRefs
     *            if true and context has already been added for hierarchy don't
     *            override or add hierarchy.
     * @param contextBoundary
     *            node that we should treat as our contribution to our parent's
     *            context. Defers to <CODE>isContextDependent</CODE>
     */
    protected void addMemberToContext(IXQENodeFactory nodeFactory, IHierarchy hierarchy, AbstractMDXMember member,
            boolean replaceUnresolvedCurrentMemberRefs, AbstractMDXNode contextBoundary) {
        // The base handling runs first; the replacement below only applies when the flag is set
        // and the hierarchy matches.
        super.addMemberToContext(nodeFactory, hierarchy, member, replaceUnresolvedCurrentMemberRefs, contextBoundary);

        if (replaceUnresolvedCurrentMemberRefs) {
            MDXHierInfo hierInfo = getHierarchyInfo();
            // Only index 0 is read; getLevelInfo and the context checks enforce exactly one
            // projected hierarchy.
            if (hierInfo.getProjectedHierarchy(0).equals(hierarchy)) {
                if (getParent() == null) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
                }

                if (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
                }

                // Check if there is already a context for the unresolved cm
                MDXHierInfo contextInfo = ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this,
                        contextBoundary);

                // An existing context for the hierarchy wins, and this reference is left in place
                // unreplaced.
                if (contextInfo.projectsHierarchy(hierarchy)) {
                    return;
                }

                // A deep copy is swapped in so the given member is never shared by two positions
                // in the tree; after the exchange this node is no longer in the tree.
                AbstractMDXMember memberCopy = (AbstractMDXMember) nodeFactory.deepCopyNode(member);
                getParent().exchangeChildNode(this, memberCopy, false);

                // A calculated member reference (type 1013) takes its caption from its definition,
                // so the copy keeps it.
                if (memberCopy.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                    MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference) memberCopy;
                    calc.setV5Caption(calc.getDefinition().getV5Caption());
                }
            }
        }
    }

    /**
     * Returns level for member that corresponds to the given hierarchy. This
     * method is not cached so level is found through the level info.
     * 
     * @param hierarchy
     *            requested hierarchy
     * @return null if member doesn't project this hierarchy is not projected or
     *         level if the hierarchy is projected
     * 
     * @see #getLevelInfo
     */
    public ILevel getLowestReferencedLevel(IHierarchy hierarchy) {
        return getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
    }

    /**
     * Returns level for member that corresponds to the given hierarchy. This
     * method is not cached so level is found through the level info.
     * 
     * @param hierarchy
     *            requested hierarchy
     * @return null if member doesn't project this hierarchy is not projected or
     *         level if the hierarchy is projected
     * 
     * @see #getLevelInfo
     */
    public ILevel getHighestReferencedLevel(IHierarchy hierarchy) {
        return getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
    }

    /**
     * A current member never resolves to an empty member.
     * 
     * @return false
     */
    @Override
    public boolean couldResolveToEmptyMember() {
        return false;
    }

    /**
     * Returns whether this reference is marked as an NLC replacement.
     * 
     * @return the boolean
     */
    public boolean isNLCReplacement() {
        // Compared by identity with Boolean.TRUE; the setter stores only that instance and removes
        // the property for false, so absent means false.
        return getPropertyValue(NL_CALC_REPLACEMENT) == Boolean.TRUE;
    }

    /**
     * Sets NLCReplacement
     * 
     * @param nlcReplacement
     *            the boolean
     */
    public void setNLCReplacement(boolean nlcReplacement) {
        if (nlcReplacement) {
            setPropertyValue(NL_CALC_REPLACEMENT, Boolean.TRUE);
        } else {
            removeProperty(NL_CALC_REPLACEMENT);
        }
    }

    /**
     * Sets V5 Calculated Member
     * 
     * @param value
     *            the boolean
     */
    public void setIsV5CalculatedMember(boolean value) {
        if (value) {
            setPropertyValue("isV5CalculatedMember", Boolean.TRUE);
        } else {
            removeProperty("isV5CalculatedMember");
        }
    }

    /**
     * Returns whether this reference is marked as a V5 calculated member.
     * 
     * @return the boolean
     */
    public boolean isV5CalculatedMember() {
        return getPropertyValue("isV5CalculatedMember") == Boolean.TRUE;
    }

    /**
     * Sets V5 Caption
     * 
     * @param v5Caption
     *            the name
     */
    public void setV5Caption(String v5Caption) {
        // Null and empty captions both remove the property, so the getter returns null for either.
        if (v5Caption == null || v5Caption.length() <= 0) {
            removeProperty("v5Caption");
        } else {
            setPropertyValue("v5Caption", v5Caption);
        }
    }

    /**
     * Gets the V5 caption for the calculated member reference.
     * 
     * @return the V5 caption
     */
    public String getV5Caption() {
        return (String) getPropertyValue("v5Caption");
    }

    /**
     * Sets V5 Name
     * 
     * @param v5Name
     *            the name
     */
    public void setV5Name(String v5Name) {
        if (v5Name == null || v5Name.length() <= 0) {
            removeProperty("v5Name");
        } else {
            setPropertyValue("v5Name", v5Name);
        }
    }

    /**
     * Gets the V5 name for the calculated member reference.
     * 
     * @return the V5 name
     */
    public String getV5Name() {
        return (String) getPropertyValue("v5Name");
    }

    public void setOriginalMUN(String originalMUN) {
        // Null or empty removes the property, as with the other string properties here.
        if (originalMUN == null || originalMUN.length() <= 0) {
            removeProperty(ORIGINAL_MUN);
        } else {
            setPropertyValue(ORIGINAL_MUN, originalMUN);
        }
    }

    public String getOriginalMUN() {
        return (String) getPropertyValue(ORIGINAL_MUN);
    }

    /**
     * The result has weight 1 and a level-to-share map whose shares add up to 1.
     */
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        HashMap<ILevel, Double> mp = new HashMap<ILevel, Double>();
        Map<ILevel, Double> mpContext = context.getCurrentContext();

        // With no current context, the whole weight goes to level 0 of this member's hierarchy.
        if (mpContext == null) {
            mp.put(getHierarchy().getLevel(0), 1D);
        } else {
            IHierarchy cHier = null;
            // the hierarchy of the context is taken from its first level
            for (ILevel l : mpContext.keySet()) {
                cHier = l.getHierarchy();
                break;
            }

            // A context for another hierarchy does not constrain this member, so it falls back to
            // level 0.
            if (!getHierarchy().equals(cHier)) {
                mp.put(getHierarchy().getLevel(0), 1D);
            } else {
                // The context weights are normalised: for example {A: 2, B: 6} gives sum 8 and
                // shares {A: 0.25, B: 0.75}. A sum of zero would give NaN shares.
                double sum = 0;

                for (Map.Entry<ILevel, Double> e : mpContext.entrySet()) {
                    sum += e.getValue();
                }

                for (Map.Entry<ILevel, Double> e : mpContext.entrySet()) {
                    mp.put(e.getKey(), e.getValue() / sum);
                }
            }

        }
        return MDXOOMInfo.createOOMInfo(1D, mp);
    }
}
