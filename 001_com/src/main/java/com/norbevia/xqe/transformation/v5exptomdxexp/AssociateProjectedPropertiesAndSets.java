package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyRowDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeProjProperty;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplifies projected property sets and associate them with their corresponding summary
 * member sets.
 *
 */
public final class AssociateProjectedPropertiesAndSets
    extends AbstractV5ToCogMDXTransformation
{
//---------------------------------------------------------------------------
// Member variable
//---------------------------------------------------------------------------

    public static final int FULL_SET_ON_HIERARCHY = 1;
    public static final int FULL_SET_ON_LEVEL = 2;
    public static final int ASSOCIATED_TO_DEFINITION_SET = -2;

    public static final String PROP_ASSOCIATED_TO_SET = "associated";
//---------------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------------

    /**
     * Constructor Provides the types of nodes to which this transformation needs to be applied.
     */
    public AssociateProjectedPropertiesAndSets()
    {
        mName = "Associate projected properties and sets.";
        mPassNumbers = new int[] {2};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
    } // constructor

//---------------------------------------------------------------------------
// Implementation of QTETransformation's virtual functions
//---------------------------------------------------------------------------

    /**
     * Associates the projected set of the group node with another set and removes the group node.
     *
     * @param node Node to be transformed.
     * @param environment The environment used to plan the statement.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // find the set to which the projected property set is to be associated
        AbstractMDXSet projSet = (AbstractMDXSet) node;
        AbstractMDXSet associateSet = null;

        // A nest that projects a property first tries a set in its own nesting path; when none
        // qualifies, or the node is a group, it falls back to an enclosing set.
        if ((node.getType() == OLAPNodeTypeEnum.COGMDX_NEST) && (node.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY))
        {
            associateSet = findSameGroupSetToAssociateProperty((TNodeProjProperty) node.getChild(0));
        }

        if (associateSet == null)
        {
            associateSet = findOuterSetToAssociateMemberSet(projSet);
        }

        // Do the actual association
        OLAPHierarchyDecoration decoProjSet = projSet.getOLAPHierarchyDecorationProperty();
        // associateSet is assumed to be non-null here, because passesNodeCondition only admits
        // nodes for which one of the two searches succeeds.
        OLAPHierarchyDecoration decoAssociateTo = associateSet.getOLAPHierarchyDecorationProperty();
        associateDecorations(decoProjSet, decoAssociateTo);

        // References are renamed before the sets are moved, while projSet is still attached under
        // its query node; the MDXQuery ancestor lookup needs that.
        updateQueryOfAssociatedSet(projSet,associateSet);

        associateProjectSets((AbstractMDXSet) projSet.getChild(0),
            (AbstractMDXSet) associateSet.getChild(0));

        // The group or nest shell is removed once its set has been merged elsewhere, and its
        // remaining children take its place.
        node.extract();
    }

    /**
     * Search for a group set in the same nesting path that projection property set can be associated to.
     *
     * @param projProperty A property projection node
     * @return A qualified set to which the property set can be associated to.
     *
     */
    private CogMDXNest findSameGroupSetToAssociateProperty(TNodeProjProperty projProperty)
    {
        AbstractMDXSet projSet = (AbstractMDXSet) (projProperty.getChild(0));
        MDXHierInfo projHierInfo = projSet.getHierarchyInfo();

        AbstractMDXSet aNestSet = null;
        // Nest nodes whose set projects the same hierarchy as the property's set are collected
        // here, first from enclosing nests and then from nests below.
        List<CogMDXNest> allNestSets = new ArrayList<CogMDXNest>();

        //collect all nested sets in the path starting with the immediate enclosing nest node up to the top.
        IXQEQueryNode aNestNode = projProperty.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);

        // The first ancestor found is not added itself; each pass steps one level further up
        // before checking, so the walk covers ancestors above the immediate enclosing nest, up to
        // the top.
        while (aNestNode != null)
        {
            aNestNode = aNestNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
            if (aNestNode != null)
            {
                aNestSet = (AbstractMDXSet) (aNestNode.getChild(0));
                MDXHierInfo nestHierInfo = aNestSet.getHierarchyInfo();
                if (!projHierInfo.compareProjectedHierarchies(nestHierInfo))
                    continue;
                allNestSets.add((CogMDXNest) aNestNode);
            }
        }

        // keep going to the lower nested sets when on the same nesting path.
        aNestNode = projProperty.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
        // The walk goes downward only while the current nest has exactly one nested child; with
        // zero or several it stops, since below that point the path branches or ends.
        while (aNestNode.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_NEST).length == 1) {

            aNestNode = aNestNode.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_NEST)[0];
            aNestSet = (AbstractMDXSet) (aNestNode.getChild(0));
            MDXHierInfo nestHierInfo = aNestSet.getHierarchyInfo();
            // A non-matching nest is skipped, but the walk still continues down through it.
            if (!projHierInfo.compareProjectedHierarchies(nestHierInfo))
                continue;
            allNestSets.add((CogMDXNest) aNestNode);
        }

        // search for the most qualified set among all collected nested sets
        CogMDXNest retNest = null;
        // A lower match level is preferred; for example, levels 3 and 1 both qualify, so the nest
        // giving 1 is kept, and a direct definition match ends the search at once.
        int retMatchLevel = -1;
        for (CogMDXNest aNest : allNestSets)
        {
            aNestSet = (AbstractMDXSet) (aNest.getChild(0));
            int propMatchLevel = canPropertyBeAssociated(projProperty, aNestSet);

            if (propMatchLevel == ASSOCIATED_TO_DEFINITION_SET)
            {
                retNest = aNest;
                break;
            }
            else if (propMatchLevel == -1)
            {
                continue;
            }
            else if ((retNest == null) || (propMatchLevel < retMatchLevel))
            {
                retNest = aNest;
                retMatchLevel = propMatchLevel;
            }

        }

        return retNest;
    }

    /**
     * Finds another set on the same hierarchy (and same level in most cases) in its parent clause to associate with its parent clause
     *
     * @param projGroup
     *            the clause to be flattened
     * @return the set to associate to, or null if no such set can be found
     */
    private AbstractMDXSet findOuterSetToAssociateMemberSet(AbstractMDXSet projGroup)
    {
        int[] types = { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };

        IXQEQueryNode parentGroup = projGroup.getAncestorOfTypes(types);
        AbstractMDXSet projSet = (AbstractMDXSet) (projGroup.getChild(0));
        MDXHierInfo projHierInfo = projSet.getHierarchyInfo();
        AbstractMDXSet parentSet = null;
        MDXHierInfo parentHierInfo = null;

        while (parentGroup != null)
        {

            // An ancestor without a leading set child cannot be matched, so the search gives up
            // instead of skipping past it.
            if ((parentGroup.getNumberChildren() == 0) || !(parentGroup.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)))
            {
                return null;
            }

            parentSet = (AbstractMDXSet) (parentGroup.getChild(0));

            parentHierInfo = parentSet.getHierarchyInfo();
            if (projHierInfo.compareProjectedHierarchies(parentHierInfo))
            {
                if (canMemberSetBeAssociated(projSet, parentSet))
                {
                    break; // found a parent set that is on the same level as the set to be flattened
                }
                else if (parentGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                {
                    parentGroup = null;
                    break; // can not find any parent nest set to associate
                }
            }

            parentGroup = parentGroup.getAncestorOfTypes(types);
        }
        if (parentGroup != null)
        {
            return (AbstractMDXSet) parentGroup; // return the parent nest set
        }

        return null;
    }

    /**
     * Determines whether the projected set is a full set on a hierarchy or on a level.
     *
     * @param projSet The projected set.
     * @return FULL_SET_ON_HIERARCHY, FULL_SET_ON_LEVEL, or 0 if the projected set is not a full set.
     */
    private int isFullSet(IXQEQueryNode projSet)
    {
        // A single-child set wrapper around a hierarchy or level set is treated the same as the
        // bare set.
        if ((projSet.getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY)
            || (projSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS) && (projSet.getNumberChildren() == 1)
            && (projSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY))
        {
            return FULL_SET_ON_HIERARCHY;
        }
        else if ((projSet.getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL)
            || (projSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS) && (projSet.getNumberChildren() == 1)
            && (projSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL))
        {
            return FULL_SET_ON_LEVEL;
        }
        return 0;
    }

    /**
     * Get the member set that is projected.
     *
     * @param projSet The property projection node or set.
     *
     * @return The member set that is projected.
     */
    private AbstractMDXNode getProjectedSet(AbstractMDXNode projSet)
    {
        if (projSet.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
        {
            projSet = (AbstractMDXSet) projSet.getChild(0);
        }
        // Single-child set wrappers are peeled off so that comparisons see the underlying member
        // expression.
        while ((projSet != null) && (projSet.getType() == OLAPNodeTypeEnum.MDX_SET)
            && (projSet.getNumberChildren() == 1))
        {
            projSet = (AbstractMDXNode) projSet.getChild(0);
        }
        return projSet;
    }

    /**
     * Compares whether the projected set of the property and the associated set are of the same level and whether the projection set is full or not.
     *
     * @param projProperty
     *            the property projection node
     * @param associateSet
     *            the associated set
     * @return ASSOCIATED_TO_DEFINITION_SET if the property can be associated to the set directly, a level index for a
     *         full hierarchy set, or -1 if the property can't be associated
     */
    public int canPropertyBeAssociated(TNodeProjProperty projProperty, AbstractMDXNode associateSet)
    {
        AbstractMDXNode projSet = getProjectedSet(projProperty);

        IHierarchy projHier = projSet.getHierarchyInfo().getProjectedHierarchy(0);

        associateSet = getProjectedSet(associateSet);

        if (projSet.isSameExpression(associateSet))
        {
            return ASSOCIATED_TO_DEFINITION_SET;
        }
        else if (isFullSet(projSet) == FULL_SET_ON_HIERARCHY)
        {
            if (isFullSet(associateSet) == FULL_SET_ON_HIERARCHY)
            {
                return ASSOCIATED_TO_DEFINITION_SET;
            }
            else if (!associateSet.isContextDependent(projHier)) // can't have context dependent sets regardless.
            {
                MDXLevelInfo associateLevelInfo = associateSet.getLevelInfo();
                return associateLevelInfo.getLowestProjectedLevel(projHier).getIndex(); // this is the more
                                                                                        // qualified
                                                                                        // level
            }
        }
        else if (isFullSet(projSet) == FULL_SET_ON_LEVEL)
        {
            ILevel projLevel = projSet.getLevelInfo().getProjectedLevel(projHier, 0);

            // Context-dependent associate sets are rejected on either branch.
            if (associateSet.isContextDependent(projHier)) // can't have context dependent sets, regardless
            {
                return -1;
            }

            MDXLevelInfo associateLevelInfo = associateSet.getLevelInfo();
            if ((associateLevelInfo.getNumProjectedLevels(projHier) == 1)
                && (associateLevelInfo.getProjectedLevel(projHier, 0) == projLevel))
            {
                return ASSOCIATED_TO_DEFINITION_SET;
            }
        }

        return -1;
    }

    /**
     * Compares whether the two sets are equivalent, or if both sets are on the same level and the projected set is a full level set.
     *
     * @param projSet The projected set.
     * @param associateSet The set to be associated to
     * @return true if the projected set can be associated to the other set; false otherwise.
     */
    private boolean canMemberSetBeAssociated(AbstractMDXNode projSet, AbstractMDXNode associateSet)
    {
        IXQEQueryNode initAssociateGroup = associateSet.getParent();
        projSet = getProjectedSet(projSet);

        associateSet = getProjectedSet(associateSet);
        if (projSet == null || associateSet == null)
        {
            return false;
        }

        // special condition: when set is all, parent is filter. This can be descendent from Grand Total along with
        // Grand Total's sort.
        if ((projSet.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) && (initAssociateGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP))
        {
            return true;
        }

        IHierarchy projHier = projSet.getHierarchyInfo().getProjectedHierarchy(0);

        if (projSet.isContextDependent(projHier) || associateSet.isContextDependent(projHier))
        {
            return false;
        }
        // Identical expressions only qualify when no projected member is an ancestor or descendant
        // of another.
        if (projSet.isSameExpression(associateSet) && projSet.noAncestorDescendantRelationshipAmongProjectedMembers())
        {
            return true;
        }
        MDXLevelInfo projLevelInfo;
        MDXLevelInfo associateLevelInfo;
        projLevelInfo = projSet.getLevelInfo();
        associateLevelInfo = associateSet.getLevelInfo();

        // A level comparison is only meaningful when each side projects exactly one level of the
        // hierarchy.
        if ((projLevelInfo.getNumProjectedLevels(projHier) == 1)
            && (associateLevelInfo.getNumProjectedLevels(projHier) == 1))
        {
            ILevel projLevel = projLevelInfo.getProjectedLevel(projHier, 0);
            ILevel associateLevel = associateLevelInfo.getProjectedLevel(projHier, 0);
            if (!projLevel.equals(associateLevel))
            {
                return false;
            }
            if (isFullSet(projSet) == FULL_SET_ON_LEVEL)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the decoration nodes of the set to be flattened into the probable parent set that it can be merged into, or the associated set.
     *
     * @param projDeco the decoration node of the set that was a shell member
     * @param associateDeco The probable decoration node whose members could have parents
     */
    private void associateDecorations(OLAPHierarchyDecoration projDeco, OLAPHierarchyDecoration associateDeco)
    {
        // Merge "projDeco" into "associateDeco" by adding a new associated data item, adding all of the
        // "projDeco"s associated data item indexes as associated data item indexes for "associateDeco",
        // and then merging the empty headers/footers
        RSAPIEdgeRowset projRowset = projDeco.getRSAPIRowsetProperty();
        // The projected data item is recorded on the surviving decoration by rowset id and
        // ordinal, together with the indexes it had already collected.
        int projDataItemIndex = projRowset.getDataItemOrdinal(projDeco.getDataItemProperty());

        associateDeco.addAssociatedDataItemIndex(projRowset.getRowsetId(), projDataItemIndex);
        associateDeco.addAssociatedDataItemIndices(projDeco.getAssociatedDataItemIndices());

        // Empty header and footer decorations are moved over and pointed back at the surviving
        // decoration, so they are not lost when projDeco is extracted.
        if (projDeco.getPropertyValue("emptyHeaderDecoration") != null)
        {
            OLAPEmptyRowDecoration hDeco = (OLAPEmptyRowDecoration) projDeco
                .getPropertyValue("emptyHeaderDecoration");
            associateDeco.setPropertyValue("emptyHeaderDecoration", hDeco);
            hDeco.setHierarchyDecoration(associateDeco);
        }

        if (projDeco.getPropertyValue("emptyFooterDecoration") != null)
        {
            OLAPEmptyRowDecoration fDeco = (OLAPEmptyRowDecoration) projDeco
                .getPropertyValue("emptyFooterDecoration");
            associateDeco.setPropertyValue("emptyFooterDecoration", fDeco);
            fDeco.setHierarchyDecoration(associateDeco);
        }
        // remove the redundant decoration node
        projDeco.extract();
    }

    /**
     * Merges the projection set into associated projection set, or move the properties to the associated projection set. Basically consumes the projected
     * properties in order of appearance
     *
     *
     * @param projSet
     *            The projection set to be associated and removed
     * @param associateSet
     *            the parent projection set
     */
    public static void associateProjectSets(AbstractMDXSet projSet, AbstractMDXSet associateSet)
    {
        projSet.detach();
        if (projSet.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY) // the projection set is a property set
        {
            if (associateSet.getType() != OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY) // the association set is a non property
                // set
            {
                // The property node drops its own member set and is wrapped around the associate
                // set instead, so its properties now apply to that set.
                projSet.detachChild(0);
                associateSet.insertParent(projSet); // insert the property node on top of the set to associate to.
                projSet.addChild(associateSet.detach(), 0); // associateSet is in 0th position
                projSet.setPropertyValue(PROP_ASSOCIATED_TO_SET, Boolean.TRUE);
            }
            else
            // both sets are property sets; merge the projProperty to associateSet
            {
                // Child 0 is the member set, so only children from index 1 upward are moved, from
                // last to first.
                for (int numProperties = projSet.getNumberChildren(); --numProperties > 0;)
                {
                    IXQEQueryNode propNode = projSet.getChild(numProperties);
                    associateSet.addChild(propNode.detach());
                }
                if (projSet.getPropertyValue(PROP_ASSOCIATED_TO_SET) != null)
                {
                    associateSet.setPropertyValue(PROP_ASSOCIATED_TO_SET, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Update all reference to projSet in the final MDX tree to associateSet
     *
     * @param projSet
     *            the projection set to be associated and removed
     * @param associateSet
     *            the parent projection set
     */
    public static void updateQueryOfAssociatedSet(IXQEQueryNode projSet, IXQEQueryNode associateSet)
    {
        String oldGroupName = (String)projSet.getPropertyValue("refDataItem");
        String newGroupName = (String)associateSet.getPropertyValue("refDataItem");

        // Without both data item names there is nothing to rename, so summaries are left
        // untouched.
        if ((oldGroupName == null) || (newGroupName == null))
        {
            return;
        }

        MDXQuery queryNode = (MDXQuery)projSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (queryNode == null)
        {
            return;
        }

        IXQEQueryNode[] cogSummaryFilter = queryNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false);

        for (int j = 0; j < cogSummaryFilter.length; j++)
        {
            ((CogMDXSummaryFilter) cogSummaryFilter[j]).replaceScopedDateItemName(oldGroupName, newGroupName);
        }

        IXQEQueryNode[] reportSummaries = queryNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, false);
        for (int idx = 0; idx < reportSummaries.length; idx++)
        {
            CogMDXReportSummary reportSummary = (CogMDXReportSummary) reportSummaries[idx];
            if (reportSummary.getDetailExpr() == projSet)
            {
                reportSummary.bindSummaryToDetailExpr(associateSet);
            }

            // remove the groups in the summary that refer to the old group name
            int[] types = { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };
            IXQEQueryNode[] groupNodes = reportSummary.getDescendantsOfTypes(types, false);
            for (IXQEQueryNode groupNode : groupNodes)
            {
                // Groups in a summary that still name the removed data item are unwrapped: their
                // first child is dropped and the node is extracted.
                if (oldGroupName.equals(groupNode.getPropertyValue("refDataItem")))
                {
                    groupNode.detachChild(0);
                    groupNode.extract();
                }
            }
        }
    }

    /**
     * Determines if the subtree rooted at the specified node matches the requirements for this transformation. If not, it will call traceQueryCondition(),
     * passing it the boolean result.
     *
     * @param node IXQEQueryNode node to be tested.
     * @param environment The environment used to plan the statement.
     *
     * @return boolean - flag indicating success.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Only an ancestor of this one V5 type is allowed; any other V5 ancestor means the tree
        // has not yet been fully converted.
        IXQEQueryNode v5Ancestor = node.getAncestorOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE);
        if (v5Ancestor != null && v5Ancestor.getType() != V5NodeTypeEnum.EDGE)
        {
            traceQueryCondition(false, "This CogMDXGroup(Nest) node has V5AbstractNode ancestors.", trace);
            return false;
        }

        if (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) != null)
        {
            traceQueryCondition(false, "This CogMDXGroup(Nest) node is in reportSummary.", trace);
            return false;
        }
        IXQEQueryNode parentGroup = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (parentGroup != null)
        {
            // the set is the only child expr for parentGroup OR (the other child expr is the set's sort for slicer, e.g.
            // [GO_Sales (query1)].[Products].[Product]
            // and [GO_Sales (query1)].[Months].[Month])
            if (parentGroup.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET)
            {
                IXQEQueryNode siblingSet = parentGroup.getChild(1);
                // allow sorting inside this group
                if ((siblingSet.getNumberChildren() != 2)
                    || (siblingSet.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE, false).length <= 0))
                {
                    traceQueryCondition(false, "This CogMDXGroup(Nest) node has other siblings.", trace);
                    return false;
                }
            }
            else if (parentGroup.getChild(1).getType() == OLAPNodeTypeEnum.TNODE_SORT) // can't handle sorting on the sibling
            {
                traceQueryCondition(false, "This CogMDXGroup(Nest) node has sorting.", trace);
                return false;
            }
        }

        AbstractMDXSet firstChildExpression = (AbstractMDXSet) (node.getChild(0));
        MDXHierInfo firstChildHierarchyInfo = firstChildExpression.getHierarchyInfo();

        // Only exactly one projected hierarchy passes this check, since getProjectedHierarchy(0) is
        // then read.
        if ((firstChildHierarchyInfo != null) && ((firstChildHierarchyInfo.getNumProjectedHierarchies() == 1)))
        {
            IHierarchy hierarchy = firstChildHierarchyInfo.getProjectedHierarchy(0);
            if (!hierarchy.isShell() && !hierarchy.getDimension().isMeasuresDimension())
            {
                // case of a projected property associated to a set on the same group in nesting level
                if ((node.getType() == OLAPNodeTypeEnum.COGMDX_NEST) && (firstChildExpression.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
                    && (firstChildExpression.getPropertyValue(PROP_ASSOCIATED_TO_SET) == null)
                    && (isFullSet(firstChildExpression.getChild(0)) > 0))
                {
                    if (findSameGroupSetToAssociateProperty((TNodeProjProperty)firstChildExpression) != null)
                    {
                        traceQueryCondition(
                            true,
                            "This CogMDXGroup(Nest) node projects a property that can be associated to another set in the same group..",
                            trace);
                        return true;
                    }
                }
                if (findOuterSetToAssociateMemberSet((AbstractMDXSet) node) == null)
                {
                    traceQueryCondition(
                        false,
                        "This CogMDXGroup(Nest) node is not nested under another same hierarchy set.",
                        trace);
                    return false;
                }
                traceQueryCondition(
                    true,
                    "This CogMDXGroup(Nest) node will be associated to another same level set if possible.",
                    trace);
                return true;
            }
            traceQueryCondition(false, "This CogMDXGroup(Nest) node projects measure set.", trace);
            return false;
        }

        traceQueryCondition(
            false,
            "This CogMDXGroup(Nest) node has invalid hierarchy information.",
            trace);
        return false;
    }

}
