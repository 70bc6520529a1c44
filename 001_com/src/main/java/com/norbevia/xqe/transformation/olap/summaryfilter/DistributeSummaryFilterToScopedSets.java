package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This transformation distributes each CogMDXSummaryFilter node belonging to the query plan
 * to all CogMDXGroup nodes that have data items which the respective CogMDXSummaryFilter nodes
 * scope to. For each CogMDXGroup to which a CogMDXSummaryFilter is distributed a
 * TNodeApplySummaryFilterToSet node is inserted. When the CogMDXGroup has a nested set
 * projecting non-measure hierarchies, the nested set subtree is cloned and added below the
 * TNodeApplySummaryFilterToSet node.
 */
public final class DistributeSummaryFilterToScopedSets extends Transformation
{
    /**
     * Constructor.
     */
    public DistributeSummaryFilterToScopedSets( ) {
        super( );
        this.mName = "DistributeSummaryFilterToScopedSets";
        this.mPassNumbers = new int[] { 17 };
        this.mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER };
    }

    /**
     * If the CogMDXSummaryFilter node scopes to any projected data item inside of a CogMDXGroup
     * in the query, then insert a TNodeApplySummaryFilterToSet for that CogMDXGroup carrying the id
     * of the CogMDXSummaryFilter.
     */
    @Override
    public void apply(final IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        final IXQENodeFactory factory = planningEnv.getNodeFactory();
        CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter)node;
        List<String> scopedDataItemNames = summaryFilter.getScopedDataItemNames();

        // The filter must sit under an MDXQuery. The condition check returns false otherwise, so
        // the cast and the later calls here assume that an ancestor exists.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode [] cogMDXGroupNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP,
                                                                          false);

        // Create a map of each dataItem that is projected to all CogMDXGroup nodes that contain
        // that dataitem.
        Map<String, ArrayList<IXQEQueryNode>> projectedDataItemNameCogMDXGroupListMap = 
            new HashMap<String, ArrayList<IXQEQueryNode>>();
        // Group nodes with no refDataItem, or with an empty one, are skipped and can never be a
        // target. Several groups that share one name are all kept, in the order they were found.
        for ( int j = 0; j < cogMDXGroupNodes.length; j ++) {
            String refDataItemName = (String)cogMDXGroupNodes[j].getPropertyValue("refDataItem");
            if ((refDataItemName != null) && (refDataItemName.length() != 0)) {
                if (projectedDataItemNameCogMDXGroupListMap.get(refDataItemName) == null) {
                    projectedDataItemNameCogMDXGroupListMap.put(refDataItemName, 
                            new ArrayList<IXQEQueryNode>());
                }
                projectedDataItemNameCogMDXGroupListMap.get(refDataItemName)
                                                       .add(cogMDXGroupNodes[j]);
            }
        }
        
        boolean enableLockOnRemoveNonDetailSets = false;
        for (String dataItemName : scopedDataItemNames) {
            ArrayList<IXQEQueryNode> cogMDXGroupList = projectedDataItemNameCogMDXGroupListMap.get(dataItemName);
            // Every scoped name is expected to be projected by at least one group. A name with no
            // group raises an internal error instead of being ignored.
            if (cogMDXGroupList == null) {
                node.throwInternalError("Internal Error.");
            }
            // If a summary filter scopes to a DataItemName that exists in multiple sets,
            // then the summary filter is applied to each of those sets.
            Iterator<IXQEQueryNode> cogMDXGroupIt = cogMDXGroupList.iterator();
            while (cogMDXGroupIt.hasNext()) 
            {
                CogMDXGroup cogMDXGroup = (CogMDXGroup)cogMDXGroupIt.next();
                cogMDXGroup.throwOnInvalidChildCategories();

                // Check that the target CogMDXGroup set is not in a nested child of a previously
                // added TNodeApplySummaryFilterToSet.  If it is, then don't apply it here.
                TNodeApplySummaryFilterToSet ancestorTNode = 
                    (TNodeApplySummaryFilterToSet)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET); 
                // The group skipped here lies inside the nested set of a
                // TNodeApplySummaryFilterToSet already inserted above some other group. The filter
                // already reaches that nested copy through its enclosing node, so it is not
                // inserted a second time.
                if ((ancestorTNode != null) &&
                    ancestorTNode.hasNestedSet() &&
                    ((cogMDXGroup == ancestorTNode.getNestedSet()) ||
                    (cogMDXGroup.isAncestor(ancestorTNode.getNestedSet())))) 
                {
                    continue;
                }
                // Insert the TNode above the CogMDXGroup
                // that needs to have the summary filter condition applied to it
                TNodeApplySummaryFilterToSet tNode = 
                    (TNodeApplySummaryFilterToSet)factory.createNode(
                            OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, 
                            summaryFilter);
                // The filter id is recorded on the node, so the inserted node stays tied to its
                // filter after that filter node is detached.
                tNode.setSummaryFilterId(node.getId());
                
                // If there is an ancestor TNodeUnbCompensation, then we need to insert the filter up into the
                // unbalanced comp branch of the TNodeUnbCompensation
                IXQEQueryNode tNodeUnbCompensation = 
                    cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION);
                // This branch is used only when the group lies under child 1, the
                // unbalanced-compensation branch. A group under child 0 falls through to the plain
                // insertion below.
                if ((tNodeUnbCompensation != null) && cogMDXGroup.isAncestor(tNodeUnbCompensation.getChild(1))) {
                    IXQEQueryNode unbalancedCompensationSet = tNodeUnbCompensation.getChild(1);

                    // For a set of type 1030, a branch is chosen first: child 1 when the projected
                    // hierarchy is unbalanced and the difference hierarchy is not in the measures
                    // dimension, child 0 otherwise. After that, the first child of the chosen node
                    // is always the one that gets the new parent.
                    if (unbalancedCompensationSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
                        // Use the differenced branch only for an unbalanced hierarchy whose
                        // difference hierarchy is not in the measures dimension
                        MDXHierInfo hierInfo = ((TNodeUnbCompensation)tNodeUnbCompensation).getHierarchyInfo();
                        IHierarchy hierarchy = null;
                        if (hierInfo.getNumProjectedHierarchies() > 0) {
                            hierarchy = hierInfo.getProjectedHierarchy(0);
                        }
                        IHierarchy diffHierarchy = null;
                        MDXHierInfo diffHierInfo = ((AbstractMDXSet)unbalancedCompensationSet.getChild(1)).getHierarchyInfo();
                        if (diffHierInfo.getNumProjectedHierarchies() > 0) {
                            diffHierarchy = diffHierInfo.getProjectedHierarchy(0);
                        }

                        if (hierarchy != null &&
                            hierarchy.isUnbalanced() &&
                            diffHierarchy != null &&
                            !diffHierarchy.getDimension().isMeasuresDimension()) {
                            unbalancedCompensationSet = unbalancedCompensationSet.getChild(1);
                        } else {
                            unbalancedCompensationSet = unbalancedCompensationSet.getChild(0);
                        }
                    }
                    // The node is placed above the first child of the chosen compensation set, not
                    // above the group itself. In this branch the nested set is never cloned.
                    unbalancedCompensationSet = unbalancedCompensationSet.getChild(0);

                    IXQEQueryNode groupByParent = unbalancedCompensationSet;
                    groupByParent.insertParent(tNode);
                }
                else {
                    // The node goes between the group and its first child, so the group keeps a
                    // second child (its nested set) untouched.
                    cogMDXGroup.getChild(0).insertParent(tNode);
                    
                    AbstractMDXSet nestedSet = getNestedSet(cogMDXGroup,factory);
                    if (nestedSet != null) {
                        // getNestedSet already strips TNodeApplySummaryFilterToSet nodes from the
                        // copy, so this loop usually finds nothing. Each node that is removed
                        // keeps its first child, which moves up to take its place.
                        IXQEQueryNode [] tNodes = nestedSet.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET,
                                                                                 false);
                        for ( int j = 0; j < tNodes.length; j ++ ) 
                        {
                            IXQEQueryNode sftNode = tNodes[j];
                            sftNode.detachChildrenExceptFirst();
                            sftNode.extract();
                        }
    
                        tNode.addChild(nestedSet);

                        // A 1139 node marked nestedSet is wrapped around the clone. A lock is set
                        // on that node type after the loop, so that the node type is locked
                        // whenever at least one nested set was attached.
                        nestedSet.insertParent(factory.createNode(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS,tNode));
                        nestedSet.getParent().setPropertyValue("nestedSet",Boolean.TRUE);
                        enableLockOnRemoveNonDetailSets = true;
                    }
                }

            }
        }        
        if(enableLockOnRemoveNonDetailSets)
        {
            planningEnv.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
        }
        // This flag stops this transformation from running again, and RemoveSummaryFilterNode
        // waits for it before it detaches the filter.
        node.setPropertyValue("SummaryFilterDistributed", Boolean.TRUE);
    }

    /**
     * Clone the nested set subtree given the CogMDXGroup
     * @param cogMDXGroup The CogMDXGroup that contains the nested set.
     * @param factory The node factory
     * @return a clone of the nested set which can be added to the parent TNodeApplySummaryFilterToSet
     */
    private AbstractMDXSet getNestedSet(CogMDXGroup cogMDXGroup, IXQENodeFactory factory)
    {
        AbstractMDXSet nestedSet = null;
        // The second child is taken as the nested set only when the group has exactly two
        // children. It is cloned only if it projects at least one non-measure hierarchy, so a
        // nested set of measures alone gives null.
        if (cogMDXGroup.getNumberChildren() == 2) {
            MDXHierInfo nestedHierInfo = ((AbstractMDXSet)cogMDXGroup.getChild(1)).getHierarchyInfo();
            if (nestedHierInfo != null && 
                nestedHierInfo.getNumberOfNonMeasureHierarchiesProjected() > 0) {
                nestedSet = (AbstractMDXSet)factory.deepCopyNode(cogMDXGroup.getChild(1));
                removeTNodeApplySummaryFilter(nestedSet);
            }
        }
        return nestedSet;
    }

    /**
     * Navigate the subtree recursively and remove any existing
     * TNodeApplySummaryFilterToSet nodes.
     * @param node the root of the subtree
     */
    private void removeTNodeApplySummaryFilter(IXQEQueryNode node)
    {
        // Children are handled before their parent, so extracting a node never disturbs a subtree
        // that is still being walked. Each removed node keeps only its first child, which takes
        // the node's place.
        for (int idx = 0; idx < node.getNumberChildren(); idx ++) {
            removeTNodeApplySummaryFilter(node.getChild(idx));
        }
        if (node.getType() == OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET) {
            node.detachChildrenExceptFirst();
            node.extract();
        }
    }

    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        if (node.getPropertyValue( "SummaryFilterDistributed") == Boolean.TRUE) {
            traceNodeCondition(false, 
                               "The summary filter has already been distributed.",
                               trace);
            return false;
        }
        
        // This runs only after ValidateSummaryFilterCondition has marked the node. The scope check
        // further down adds the same ordering rule for ValidateSummaryFilterScope.
        if (node.getPropertyValue("ValidateSummaryFilterConditionApplied") != Boolean.TRUE) {
            traceNodeCondition(false, 
                               "The ValidateSummaryFilterCondition transformation has not yet been " +
                               "applied to the target node.", 
                               trace);
            return false;
        }
        
        // Ensure the summary filter has a scope specified
        CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter)node;
        List<String> scopedDataItemNames = summaryFilter.getScopedDataItemNames();
        // A filter with no scope is never distributed. Because of that, SummaryFilterDistributed
        // is never set on it, and RemoveSummaryFilterNode will not remove it.
        if (scopedDataItemNames.isEmpty()) {
            traceNodeCondition(false, 
                               "The target CogMDXSummaryFilter node does not have scope defined.",
                               trace);
            return false;
        }
        
        if (scopedDataItemNames.size() > 0 && node.getPropertyValue("ValidateSummaryFilterScopeApplied") != Boolean.TRUE) {
            traceNodeCondition(false, 
                               "The ValidateSummaryFilterScope transformation has not yet been " +
                               "applied to the target node.", 
                               trace);
            return false;
        }
        
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
            traceNodeCondition(false, 
                               "The target CogMDXSummaryFilter node is not a descendant of an MDXQuery node.",
                               trace);
            return false;
        }
        
        traceNodeCondition(true, 
                           "The transformation can been applied to the target node.",
                           trace);
        return true;
    }
}
