package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;

/**
 * This class represents the CHILDREN member function of a set.
 */
public final class MDXChildren
    extends AbstractMDXSetOperator
{

    @Override
    public int getType()
    {
        // node type id of the children function
        return OLAPNodeTypeEnum.MDX_CHILDREN;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_CHILDREN) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Write out the formatted query text for the children function.
     *
     * @param buffer The buffer used to write out the text
     */
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        // Written as <member>.CHILDREN with no spaces.
        this.getChild(0).writeFormattedText(buffer);
        buffer.append(".");
        buffer.append("CHILDREN");
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);

        // A caching id of 0 means none, and then no id attribute is written.
        if (this.getCachingId() != 0) {
            trace.attribute("id", this.getCachingId());
        }

        trace.beginElement("childrenSet", -1);
        trace.endElement();

        getChild(0).dumpFormattedXMLQuery(trace);

        trace.endElement();
    }

    /**
     * Return the required categories for each child of this node.
     *
     * @param index The index of the child
     * @return An array (possibly empty) containing the categories required by the child
     * specified in the call.
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] categories = null;

        // Only index 0 takes an argument, which must be a member. Other indexes get an empty array
        // rather than null.
        if (index == 0) {
            // the single argument must be a member
            categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
        }
        else {
            categories = new int[] {};
        }

        return categories;
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        // Checks the child categories before the cast to AbstractMDXMember below. The same check
        // comes first in each method that casts the argument.
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
    }

    /**
     * This function computes a MDXLevelInfo which describes the projected {@link ILevel}s
     * of this set for the given {@link IHierarchy}.
     *
     * @param hierarchy The hierarchy
     *
     * @return MDXLevelInfo {@link MDXLevelInfo} describing the Levels along which this
     * set projects
     */
    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();

        MDXLevelInfo memberInfo = ((AbstractMDXMember) getChild(0)).getLevelInfo(hierarchy);

        // Special cases for the empty function: levels are valid, but no projected
        // level info...
        if (memberInfo.isEmpty()) {
            // An empty level info is returned unchanged; with no projected level there is nothing
            // to shift.
            return memberInfo;
        }

        // The member's level info is read as covering one hierarchy, so its first projected
        // hierarchy is the one the children are taken along.
        IHierarchy memberHierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);
        // This set works along the hierarchy of its argument so we must shift the
        // Level Info down from wherever the member points to the lower level.
        memberInfo.adjustProjectedLevelsByOffset(memberHierarchy, 1);

        return memberInfo;
    }

    /**
     * Returns the minimum number of children that this expression must have
     *
     * @return Minimum number of children
     */
    @Override
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * See {@link AbstractMDXSetOperator#projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean)}.
     * <p>
     * Returns true only if the child member is of node type 1076.
     *
     * @return true if the set projects only ascendants or descendants of the current
     * member
     */
    @Override
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(
        boolean ignoreCalculatedMembers)
    {
        throwOnInvalidChildCategories();
        // Only an argument of node type 1076 gives true. Any other member gives false.
        if (((AbstractMDXMember) getChild(0)).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
            return true;
        }
        return false;
    }

    @Override
    public boolean projectsCalculatedMember()
    {
        throwOnInvalidChildCategories();
        if (((AbstractMDXMember) getChild(0)).isCalculatedMember()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean projectsNonCalculatedMember()
    {
        // Kept as the exact complement, so the set counts as all calculated or all non-calculated,
        // never a mix.
        return !projectsCalculatedMember();
    }

    @Override
    public boolean projectsDuplicates()
    {
        // Children of one member are distinct siblings, so no duplicates arise and none is an
        // ancestor of another.
        return false;
    }

    @Override
    public boolean noAncestorDescendantRelationshipAmongProjectedMembers()
    {
        return true;
    }

    @Override
    public boolean isHierarchized()
    {
        // The set is reported as hierarchized without inspecting the argument.
        return true;
    }

    @Override
    public ILevel getLowestReferencedLevel(IHierarchy hierarchy)
    {
        ILevel lowestReferencedLevel = super.getLowestReferencedLevel(hierarchy);

        // We want to also check the level of the output set for the hierarchy
        ILevel projectedLevel = getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
        // The base class covers the levels the argument refers to. The children lie one level
        // below the argument, so their level can be lower than any of those.
        if (projectedLevel != null) {
            if (lowestReferencedLevel == null) {
                lowestReferencedLevel = projectedLevel;
            }
            else {
                // If this level is lower than what we had, set the reference level to
                // this.
                if (projectedLevel.getIndex() > lowestReferencedLevel.getIndex()) {
                    lowestReferencedLevel = projectedLevel;
                }
            }
        }
        return lowestReferencedLevel;
    }

    /**
     * This function returns the highest referenced level in the given hierarchy for this
     * node.
     *
     * @param hierarchy The hierarchy
     * @return The highest referenced level in the given hierarchy
     */
    @Override
    public ILevel getHighestReferencedLevel(IHierarchy hierarchy)
    {
        ILevel highestReferencedLevel = super.getHighestReferencedLevel(hierarchy);

        // We want to also check the level of the output set for the hierarchy
        ILevel projectedLevel = getLevelInfo(hierarchy)
            .getHighestProjectedLevel(hierarchy);
        // The highest projected level is the children's level, one below the member. It only wins
        // when the inherited result is lower or absent.
        if (projectedLevel != null) {
            if (highestReferencedLevel == null) {
                highestReferencedLevel = projectedLevel;
            }
            else {
                // If this level is higher than what we had, set the reference level to
                // this.
                if (projectedLevel.getIndex() < highestReferencedLevel.getIndex()) {
                    highestReferencedLevel = projectedLevel;
                }
            }
        }
        return highestReferencedLevel;
    }

    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags,
                                          boolean ignoreRaggedUnbalanced,
                                          boolean ignoreNonEmpty)
    {
        throwOnInvalidChildCategories();
        // An argument that may resolve to no member gives no children either.
        if (((AbstractMDXMember) getChild(0)).couldResolveToEmptyMember()) {
            return true;
        }

        MDXLevelInfo memberLevelInfo = ((AbstractMDXMember) getChild(0)).getLevelInfo();
        // Special cases for the empty function: levels are valid, but no projected
        // level info...
        if (memberLevelInfo.isEmpty()) {
            return true;
        }

        IHierarchy hierarchy = memberLevelInfo.getHierarchyInfo()
            .getProjectedHierarchy(0);
        // In an unbalanced hierarchy a member above the bottom level may still have no children,
        // so the set could be empty unless the caller asked to ignore ragged or unbalanced shapes.
        if (!ignoreRaggedUnbalanced && hierarchy.isUnbalanced()) {
            return true;
        }
        // After the shift down, a member on the lowest level leaves no level below it. The info
        // then becomes empty, which means the children set is empty.
        memberLevelInfo.adjustProjectedLevelsByOffset(hierarchy, 1);
        if (memberLevelInfo.isEmpty()) {
            return true;
        }

        // Otherwise let the provider-specific check decide
        return couldResolveToEmptySetForProvider(ignoreNonEmpty);
    }

    @Override
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).projectsOnlyExplicitMembers(hierarchy);
    }
    
    @Override
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).projectsOnlyCalculatedMembers(hierarchy);
    }

    @Override
    public boolean isProjectedDescendant(AbstractMDXNode node)
    {
        // Only this node itself matches. The member argument is not searched.
        return (node == this);
    }

    @Override
    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes,
                                      Collection<IXQEQueryNode> returnNodes)
    {
        // A matching node is moved from nodes to returnNodes, so a caller iterating both sees it
        // reported once.
        if (nodes.contains(this)) {
            returnNodes.add(this);
            nodes.remove(this);
        }
    }

    @Override
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        // Built as a descendants relation from the child's OOM info, using this set's own level
        // info.
        return MDXOOMInfo.createOOMInfoDescendants(context,
                                                   getLevelInfo(),
                                                   ((AbstractMDXNode) getChild(0))
                                                       .computeOOM(context));
    }
}
