package com.norbevia.xqe.transformation.olap.sort;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.ConvertLocalSortToXV5Sort;

import java.util.Iterator;
import java.util.List;

/**
 * This Transformation handles a TNodeSort that holds multi-hierarchy or multi-level data items and converts it
 * locally into an equivalent XV5Sort expression.
 */
public class ConvertMultiLevelSortToXV5Sort extends Transformation
{
    // String to build the tree XV5Sort node
    public static final String STRING_NAME = "name";
    public static final String STRING_REFDATAITEM = "refDataItem";
    public static final String STRING_DESCENDING = "descending";
    
    /**
     * Set the category of node, transformation is to operate on.
     */
    public ConvertMultiLevelSortToXV5Sort()
    {
        mName = "Convert MultiLevel TNodeSort To XV5Sort";
        mPassNumbers = new int[]
        { 11 };
        mTypes = new int[]
        { OLAPNodeTypeEnum.TNODE_SORT };
    }

    /**
     * Build XV5sort subree
     * 
     * @param qNode 
     * {@inheritDoc}
     * @param aEnv 
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode qNode, PlanningEnvironment aEnv)
    {
        // Assumes the sort lies under an edge; with no edge ancestor, edge is null and getEdgeID
        // throws.
        MDXEdge edge = (MDXEdge) qNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        int edgeNum = edge.getEdgeID();
        // The report summary references must be updated from the sort's first child before that
        // subtree is turned into an XV5Sort.
        CogMDXReportSummary.updateRefSummary(qNode, qNode.getChild(0));
        // build XV5Sort node for the sort on this edge
        ConvertLocalSortToXV5Sort.convertTNodeSortToXV5Sort((TNodeSort) qNode, aEnv, edgeNum);
    }

    /**
     * Checks whether any nest node holds multi-hierarchy or multi-level data items
     * 
     * @param node
     * @return true if multi-hierarchy or multi-level data items are found
     */
    public boolean hasMultiLevelOrMultiHierarchyDataItems(IXQEQueryNode node)
    {
        // The nests are taken in order because each nest is compared with the one before it.
        List<IXQEQueryNode> nestNodes = node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_NEST, false);
        MDXLevelInfo contextLevelInfo = ((TNodeSort) node).getContextLevelInfo();
        MDXLevelInfo lastLevelInfo = null;
        for (Iterator<IXQEQueryNode> itNest = nestNodes.iterator(); itNest.hasNext();)
        {
            CogMDXNest nest = (CogMDXNest) itNest.next();
            MDXLevelInfo currLevelInfo = ((AbstractMDXSet) nest.getChild(0)).getLevelInfo();

            // multiple hierarchies projected
            if (currLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() > 1)
            {
                return true;
            }
            // Reached only with exactly one projected hierarchy, unless the count is zero, in
            // which case index 0 is read anyway.
            IHierarchy currHierarchy = currLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);

            // multiple levels projected on the same hierarchy as the previous nest
            if (lastLevelInfo != null)
            {
                if (currHierarchy.equals(lastLevelInfo.getHierarchyInfo().getProjectedHierarchy(0)))
                {
                    // The level count of the previous nest decides this case. Two consecutive
                    // nests on the same hierarchy, where the first spans two levels, count as
                    // multi-level.
                    if (lastLevelInfo.getNumProjectedLevels(currHierarchy) > 1)
                    {
                        return true;
                    }
                }
            }
            // context level lower than the current level, if the current hier is included in context levels
            if (contextLevelInfo.getHierarchyInfo().projectsHierarchy(currHierarchy))
            {
                ILevel contextLevel = contextLevelInfo.getLowestProjectedLevel(currHierarchy);
                ILevel currentLevel = currLevelInfo.getHighestProjectedLevel(currHierarchy);
                if (contextLevel != null && currentLevel != null)
                {
                    // Fires when the deepest context level lies below the highest level of this
                    // nest. For example, a context index of 3 against a current index of 1 returns
                    // true.
                    if (contextLevel.getIndex() > currentLevel.getIndex())
                    {
                        return true;
                    }
                }
            }
            // Only the immediately preceding nest is remembered, so hierarchies repeated across
            // non-adjacent nests are not detected.
            lastLevelInfo = currLevelInfo;
        }
        return false;
    }

    /**
     * Applies condition.
     * 
     * @param qNode
     * @param aEnv
     * 
     * @return true if local sort processing is required
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode qNode, PlanningEnvironment aEnv)
    {
        XQETrace trace = aEnv.getTrace();
        
        // Ensure that node is a descendant of an MDXQuery node
        IXQEQueryNode cogMDXQueryNode = qNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (cogMDXQueryNode == null)
        {
            traceQueryCondition(false, "The CogMDXGroup node is not a descendant of an MDXQuery node or not "
                + "all detail, summary, and slicer filters have been applied.", trace);
            return false;
        }

        // Ensure that TNodeSort holds at least one TNodeSortItem
        IXQEQueryNode[] sortItemNodes = qNode.getChildrenOfType(OLAPNodeTypeEnum.TNODE_SORTITEM);
        if (sortItemNodes.length == 0)
        {
            traceNodeCondition(false, "The TNodeSort node does not have any TNodeSortItem child nodes.", trace);
            return false;
        }
        
        // check not part of report summary
        IXQEQueryNode[] summaries = qNode.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
        // Sorts inside a report summary are left to other handling and are not converted here.
        if (summaries.length != 0)
        {
            traceNodeCondition(false, "V5ValueSet is a descendant of a Report Summary", trace);
            return false;
        }
        // Check that this node has nest children with multiple hierarchies or levels
        if (!hasMultiLevelOrMultiHierarchyDataItems(qNode))
        {
            // break processing chain if multi-hier or multi-level sort not found
            traceNodeCondition(false, "GroupBody does not have multi-hierarchy or multi-level dataItems.", trace);
            return false;
        }
        
        // All conditions have been validated, this node requires this transformation to apply
        traceNodeCondition(true, "Local sort processing required.", trace);
        return true;
    }
}
// eof
