package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.v5.V5MappedCellIterator;
import com.norbevia.xqe.runtree.v5.V5MappedEdgeIterator;
import com.norbevia.xqe.runtree.v5.V5ResultSet;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedCellIterator;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedEdgeIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Result set that passes iteration through to the base result set and records which rows each
 * rule's cell specs accepted.
 */
public abstract class AbstractXV5CellUpdateResultSet extends V5ResultSet
{
    /**
     * The size of each edge.
     */
    protected long[] edgeSizes;

    /**
     * Filled by acceptRow on the node; buildRuleToRowIndexSetMap edits the lists in place and
     * removes entries.
     */
    protected HashMap<XV5CellSpec,ArrayList<Long>> cellSpecToRowIndexMap = new HashMap<XV5CellSpec,ArrayList<Long>>();

    public AbstractXV5CellUpdateResultSet(XDataContext aContext, XNode aNode,
            IV5ResultSet sourceResult)
    {
        super(aContext, aNode, sourceResult);
    }

    /**
     * Returns the v5 cell iterator.
     * 
     * @return a cell iterator mapped over the base resultset's cell iterator
     */
    @Override
    public XCellIterator getV5CellIterator()
    {
        return new V5MappedCellIterator(getDataContext(), mThisV5ResultSet, getBaseResultSet()
                .getV5CellIterator(), mNode.getId());
    }

    /**
     * Returns the scrollable v5 cell iterator, mapped over the base
     * resultset's scrollable cell iterator.
     */
    @Override
    public XScrollableCellIterator getScrollableV5CellIterator()
    {
        return new V5ScrollableMappedCellIterator(getDataContext(),
                mThisV5ResultSet,
                getBaseResultSet().getScrollableV5CellIterator(), mNode.getId());
    }

    /**
     * Get an iterator for a given edge, mapped over the base resultset's
     * iterator for that edge.
     * 
     * @param edge
     *            edge to get the iterator for
     * @return iterator for the edge
     */
    @Override
    public XIterator getV5EdgeIterator(RSAPIEdge edge)
    {
        return new V5MappedEdgeIterator(getDataContext(), mThisV5ResultSet, edge,
                getBaseResultSet().getV5EdgeIterator(edge), mNode.getId());
    }

    /**
     * Get a scrollable iterator for a given edge, mapped over the base
     * resultset's scrollable iterator for that edge.
     * 
     * @param edge
     *            edge to get the iterator for
     * @return iterator for the edge
     */
    @Override
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
    {
        return new V5ScrollableMappedEdgeIterator(getDataContext(), mThisV5ResultSet, edge,
                getBaseResultSet().getScrollableV5EdgeIterator(edge), mNode.getId());
    }

    /**
     * For each rule, retrieve the row ordinals in each dimension at which the
     * rule should be applied. If a dimension contains neither the primary
     * dimension nor any dimension with intersecting cell specs, then a null
     * list of ordinals is assigned to this dimension.
     * 
     * @return a mapping from rule to the row ordinal list on each edge.
     */
    protected Map<AbstractXV5CellUpdateRule,List<Long>[]> buildRuleToRowIndexSetMap(
            Map<XV5CellSpec,ArrayList<Long>> mapCellSpecToRowIndexList, int numEdges)
    {
        HashMap<AbstractXV5CellUpdateRule,List<Long>[]> mapRuleToRowIndexList = new HashMap<AbstractXV5CellUpdateRule,List<Long>[]>();

        ArrayList<Long> primaryTupleOrdinalList;
        List<AbstractXV5CellUpdateRule> cellUpdateRuleList;
        // The node is assumed to be an AbstractXV5CellUpdate; the rules are read in the node's
        // ordered sequence.
        cellUpdateRuleList = ((AbstractXV5CellUpdate) mNode).cellUpdateRuleList;
        boolean foundIntersections;
        for (Iterator<AbstractXV5CellUpdateRule> itRule = cellUpdateRuleList.iterator(); itRule
                .hasNext();)
        {
            AbstractXV5CellUpdateRule aRule = itRule.next();
            List<Long>[] edgeList = new ArrayList[numEdges];
            foundIntersections = false;
            XV5CellSpec primaryCellSpec = aRule.getPrimaryCellSpec();
            // The list is the shared one from the map, so the retainAll below also narrows it for
            // later rules using an equal primary spec.
            primaryTupleOrdinalList = mapCellSpecToRowIndexList.get(primaryCellSpec);

            // Build a tuple ordinal list for each edge where the rule is to be
            // applied.
            if (primaryCellSpec.getEdgeNum() < numEdges && primaryTupleOrdinalList != null)
            {
                List<XV5CellSpec> intersectingCellSpecs = aRule.getIntersectingCellSpecList();
                // Get the intersection between the primary cell spec and all the intersecting 
                // cell specs on the same dimensional axis.
                // The intersection is built by incrementally
                // constraining the primaryTupleOrdinalList
                List<Long> aRowIndexList;
                Iterator<XV5CellSpec> itSpec = intersectingCellSpecs.iterator();
                while (itSpec.hasNext())
                {
                    XV5CellSpec aCellSpec = itSpec.next();
                    if (aCellSpec.getEdgeNum() == primaryCellSpec.getEdgeNum())
                    {
                        aRowIndexList = mapCellSpecToRowIndexList.get(aCellSpec);
                        if (aRowIndexList != null)
                        {
                            foundIntersections = true;
                            // Intersecting specs on the primary edge narrow it to rows accepted by
                            // all of them. Example: primary rows [1,2,3] and a spec with [2,3,4]
                            // leaves [2,3].
                            primaryTupleOrdinalList.retainAll(aRowIndexList);
                        }
                    }
                }
                

                // save the list of tuple ordinals on the dimension
                // that can receive the new data for the rule
                edgeList[primaryCellSpec.getEdgeNum()] = primaryTupleOrdinalList;

                // Add all the tuple ordinals corresponding to the
                // intersecting cell specs of this dimension
                itSpec = intersectingCellSpecs.iterator();

                while (itSpec.hasNext())
                {
                    XV5CellSpec aCellSpec = itSpec.next();
                    
                    // Specs on other edges are combined by union rather than intersection.
                    if (aCellSpec.getEdgeNum() != primaryCellSpec.getEdgeNum()
                            && aCellSpec.getEdgeNum() < numEdges)
                    {
                        aRowIndexList = mapCellSpecToRowIndexList.get(aCellSpec);
                        if (aRowIndexList == null)
                            continue;

                        foundIntersections = true;
                        
                        Iterator<XV5CellSpec> itSpecInner = intersectingCellSpecs.iterator();
                        while(itSpecInner.hasNext())
                        {
                        	XV5CellSpec aCellSpecInner = itSpecInner.next();
                        	// Specs on the same edge are merged into this spec's list and dropped
                        	// from the map, so later rules no longer find them.
                        	if((aCellSpecInner != aCellSpec) && (aCellSpecInner.getEdgeNum() == aCellSpec.getEdgeNum()))
                        	{
                        		List<Long> aRowIndexListInner = mapCellSpecToRowIndexList.get(aCellSpecInner);
                        		if(aRowIndexListInner == null)
                                {
                                	continue;
                                }
                        		aRowIndexList.addAll(aRowIndexListInner);
                        		mapCellSpecToRowIndexList.remove(aCellSpecInner);
                        	}
                        }
                        
                        
                        
                        // Edges with no accepting spec stay null, which isMatchingRule treats as
                        // matching any ordinal.
                        edgeList[aCellSpec.getEdgeNum()] = aRowIndexList;
                    }
                }

                // Skip the rule if it has intersecting cell specs but none
                // of them accepted any row.
                if(!foundIntersections && !intersectingCellSpecs.isEmpty())
                {
                	continue;
                }
                
                // Rules keyed by identity-or-equals of the rule object; each rule maps to one
                // array of length numEdges.
                mapRuleToRowIndexList.put(aRule, edgeList);
            }
        }

        return mapRuleToRowIndexList;
    }

}
