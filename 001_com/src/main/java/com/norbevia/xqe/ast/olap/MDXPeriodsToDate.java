/*
 * Models the PERIODSTODATE set operator, with a level as child 0 and a member as child 1, both
 * required. Hierarchy, level, emptiness and projection queries are delegated to the member child
 * after throwOnInvalidChildCategories checks the children. The level child is read only by
 * computeOOM. The trace writes the children in reverse order inside an apply/periodsToDate
 * element.
 */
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
 * A set operator to compute periods to date.
 */
public final class MDXPeriodsToDate
        extends
        AbstractMDXSetOperator {
    /**
     * Default constructor
     */
    public MDXPeriodsToDate() {

    }

    /**
     * This method returns the NODE type of this node
     * 
     * @return The node type
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_PERIODSTODATE;
    }

    /**
     * Determine if a node is of specific category
     * 
     * @param category The category to check for
     * @return True if the category matches the parameter category otherwise
     *         false
     */
    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_PERIODSTODATE) {
            return true;
        }

        return super.isOfCategory(category);
    }

    @Override
    public String getMDXTextName() {
        return "PERIODSTODATE"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement ("apply", -1);//$NON-NLS-1$
        trace.beginElement ("periodsToDate", -1);//$NON-NLS-1$
        trace.endElement();
        // With the two required children, this emits the member first and then the level.
        for (int idx = getNumberChildren() - 1; idx >= 0; --idx) {
            // children are dumped in reverse order
            getChild(idx).dumpFormattedXMLQuery(trace);
        }
        trace.endElement();        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        int[] categories = null;

        // Index 0 must be a level and index 1 a member; any further index is unconstrained.
        switch (index) {
            case 0:
                categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL };
                break;
            case 1:
                categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
                break;
            default:
                categories = new int[0];
                break;
        }

        return categories;
    }

    @Override
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();

        // Hierarchy and level info come only from the member at index 1; the level child does not
        // change them.
        return ((AbstractMDXMember) getChild(1)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        return ((AbstractMDXMember) getChild(1)).getLevelInfo(hierarchy);
    }

    @Override
    public int getMinimumNumberChildren() {
        return 2;
    }

    @Override
    public boolean projectsCalculatedMember() {
        throwOnInvalidChildCategories();

        // Reports a calculated member only when the member child is calculated;
        // projectsNonCalculatedMember is simply its negation, so the two never agree.
        if (((AbstractMDXMember) getChild(1)).isCalculatedMember()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean projectsNonCalculatedMember() {
        return !projectsCalculatedMember();
    }

    @Override
    public boolean couldResolveToEmptySet(
            boolean ignoreTags,
            boolean ignoreRaggedUnbalanced,
            boolean ignoreNonEmpty) {
        throwOnInvalidChildCategories();

        // A possibly empty member makes the set possibly empty; otherwise the answer comes from
        // the provider check, which receives ignoreNonEmpty.
        if (((AbstractMDXMember) getChild(1)).couldResolveToEmptyMember()) {
            return true;
        }

        return couldResolveToEmptySetForProvider(ignoreNonEmpty);
    }

    @Override
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        return((AbstractMDXMember) getChild(1)).
                             projectsOnlyExplicitMembers(hierarchy);
    }

    @Override
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        return((AbstractMDXMember) getChild(1)).
                             projectsOnlyCalculatedMembers(hierarchy);
    }

    @Override
    public boolean isProjectedDescendant(AbstractMDXNode node) {
        // The set counts only itself as a projected descendant; its children are not searched.
        return node == this;
    }

    @Override
    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes,
                                             Collection<IXQEQueryNode> returnNodes) {
        // When this node is among the candidates, it is moved from nodes to returnNodes, so the
        // caller's nodes collection keeps only the candidates still unmatched.
        if (nodes.contains(this)) {
            returnNodes.add(this);
            nodes.remove(this);
        }
    }

    /**
     * Compute the OOMInfo for periodstodate.
     * periodstodate evaluates to one member of the level. 
     * we only return as OOM, the descendants of the member that was the memberExpression context.
     * 
     * @param context
     *            context of this calculation
     * @return OOM for the current node
     */
    @Override
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        MDXLevelInfo lvlInfo = this.getLevelInfo();
        // The member child's info must project one non-measure hierarchy with one level in its
        // first projected hierarchy, and the level child must do the same. Only then is one member
        // of the level child's level expanded to descendants using the member's level info; any
        // other shape yields an unknown OOM.
        if (lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1
                && lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) == 1) {
            MDXLevelInfo contextLevel = ((AbstractMDXNode)getChild(0)).getLevelInfo();
            if (contextLevel.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1
                    && contextLevel.getNumProjectedLevels(contextLevel.getHierarchyInfo().getProjectedHierarchy(0)) == 1) {

            ILevel pre = contextLevel.getProjectedLevels(contextLevel.getHierarchyInfo().getProjectedHierarchy(0)).get(0);
            MDXOOMInfo oom1 = MDXOOMInfo.oneMemberFromLevel(pre);        
            return MDXOOMInfo.createOOMInfoDescendants(context, lvlInfo, oom1);
            }
        }
        return MDXOOMInfo.unkownOOM();
    }
}
