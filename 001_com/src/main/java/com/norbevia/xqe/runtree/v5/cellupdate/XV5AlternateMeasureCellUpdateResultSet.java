package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedCellIterator;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedEdgeIterator;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5AlternateMeasureCellUpdate.XV5AlternateMeasureCellUpdateRule;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Result set that implements the alternate measure cell update. Alternate measure cell update
 * allows replacing a cell from one measures with the cell from another measure. See 
 * {@link XV5AlternateMeasureCellUpdate} for more detail.
 * 
 * This class uses a caller space to base space mapping approach to implement the alternate measure
 * cell update.
 */
public class XV5AlternateMeasureCellUpdateResultSet extends AbstractXV5CellUpdateResultSet
{
    static final int ARRAY_INCREMENT = 2000;
    static final long NUM_ORDINALS_MAPPED = 5000; 
    protected Map<AbstractXV5CellUpdateRule, List<Long>[]> ruleToRowIndexListMap;
    
    //Base row indexes of the rows on the alternate measure edge that are not alternate measure rows
    private Long[] altMeasureEdgeOrdinals = null;
    protected PrimaryToAlternateMeasureRowIndex mapRuleToPrimaryAlternateMeasureList = new PrimaryToAlternateMeasureRowIndex();
    private HashMap<Long,Long> callerToBaseOrdinalMap = new HashMap<Long,Long>();
    long maxOrdinalMapped = -1;
    RSAPIEdge[] edges = null;
    
    //The edge number on which the Alternate measure row-set resides
    int altMeasureEdgeNumber;

    /**
     * Create the result set wrapping the source result set.
     * 
     * @param context data context used for planing.
     * @param node node that created this result set.
     * @param sourceResult result set to wrap.
     */
    public XV5AlternateMeasureCellUpdateResultSet(XDataContext context,
            XNode node,
            IV5ResultSet sourceResult)
    {
        super(context, node, sourceResult);
        
        //Iterate over the underlying result set and build up the following datastructures:
        // The RuleToRowIndexMap maps each rule to its row-indexes
        // The AlternateMeasureOrdinals array contains the base row indexes of the rows on the
        //    alternate measure edge that are kept (the alternate measure rows are removed).
        // The cellSpecToRowIndexMap contains the complete list of row index .. it is used to
        //    create the two datastructures above and nulled out after that
        try
        {
            XV5AlternateMeasureCellUpdate altMeasureCellUpdate = (XV5AlternateMeasureCellUpdate) mNode;
            // All rules are assumed to share the edge of the first rule's primary cell spec. An
            // empty rule list fails here.
            altMeasureEdgeNumber = (altMeasureCellUpdate.cellUpdateRuleList.get(0).getPrimaryCellSpec()).getEdgeNum();
            
            // 401005 is the node type of the enclosing dataset node.
            RSAPIDataset rsapiDataset = (RSAPIDataset) mNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            edges = rsapiDataset.getEdges();
            edgeSizes = new long[edges.length];
            
            Long[] tmpAltMeasureOrdinals = null;
            long rowIndex = 0;

            if ( rsapiDataset.getCellRowset() != null)
            {
                int numEdges = edges.length;

                // call capture rows on this CellUpdate node
                // this will populate the cellSpecToRowIndexMap
                for (int edgeNum = 0; edgeNum < numEdges; edgeNum++)
                {
                    long edgeSize = -1; 
                    edgeSize = sourceResult.getV5EdgeSize(edges[edgeNum]);
                    edgeSizes[edgeNum] = edgeSize;
                    
                    XIterator edgeIterator = sourceResult.getV5EdgeIterator(edges[edgeNum]);

                    try
                    {
                        long rIndex = 0;
                        RowValue aRow = (RowValue)edgeIterator.next();
                        while (aRow != null)
                        {
                            ((AbstractXV5CellUpdate) mNode).acceptRow(aRow, rIndex, cellSpecToRowIndexMap);
                            aRow = (RowValue)edgeIterator.next();
                            rIndex++;
                        }
                    }
                    finally
                    {
                        edgeIterator.release();
                    }
                }

                // The array is sized to the full base edge because no rows have been removed yet.
                // It is trimmed once the kept count is known.
                int ordinalsSize = (int) edgeSizes[altMeasureEdgeNumber];
                tmpAltMeasureOrdinals = new Long[ordinalsSize];

                //Create the rule to row index map
                ruleToRowIndexListMap = buildRuleToRowIndexSetMap(cellSpecToRowIndexMap, numEdges);

                XIterator edgeIterator = sourceResult.getV5EdgeIterator(edges[altMeasureEdgeNumber]);
                
                try
                {
                    long baseRowIndex = 0;
                    RowValue aRow = (RowValue)edgeIterator.next();
                    while (aRow != null)
                    {
                        if (processAlternateMeasure(aRow, baseRowIndex))
                        {
                            // Alternate measure rows are hidden from the caller, so each one
                            // shrinks the reported size of this edge by one.
                            edgeSizes[altMeasureEdgeNumber] = edgeSizes[altMeasureEdgeNumber] - 1;
                        }
                        else
                        {
                            // rowIndex counts only kept rows, so altMeasureEdgeOrdinals[i] is the
                            // base row for caller row i.
                            tmpAltMeasureOrdinals[(int)rowIndex++] = baseRowIndex;
                        }
                        aRow = (RowValue)edgeIterator.next();
                        baseRowIndex++;
                    }
                }
                finally
                {
                    edgeIterator.release();
                }
            }

            // With no cell rowset, rowIndex stays 0 and the ordinals table is empty.
            int newOrdinalsSize = (int) rowIndex;
            altMeasureEdgeOrdinals = new Long[newOrdinalsSize];
            if (tmpAltMeasureOrdinals != null)
            {
                System.arraycopy(tmpAltMeasureOrdinals, 0, altMeasureEdgeOrdinals, 0, newOrdinalsSize);
            }
        }
        catch(RuntimeException e)
        {
            //Need to release all iterators
            release();
            throw e;
        }
        
        // the cell spec to row index map isn't needed anymore
        cellSpecToRowIndexMap = null;
    }

    private List<XV5AlternateMeasureCellUpdateRule> getAlternateMeaureUpdateRules()
    {
        XV5AlternateMeasureCellUpdate altMeasureCellUpdate = (XV5AlternateMeasureCellUpdate) mNode;
        return CollectionCast.downcast(altMeasureCellUpdate.cellUpdateRuleList, AbstractXV5CellUpdateRule.class, XV5AlternateMeasureCellUpdateRule.class);
    }

    /**
     * Processes one row and sets the variables that contains information required to do the mapping
     * @param aRow row value
     * @param rowIndex row index
     * @return true if the row is an alternate measure row-set row
     */
    private boolean processAlternateMeasure(RowValue aRow, long rowIndex)
    {
        boolean matchesAltMeasure = false;

        // check if this is an alternate measure
        for (XV5AlternateMeasureCellUpdateRule altMeasureUpdateRule : getAlternateMeaureUpdateRules())
        {
            XV5CellSpec altMeasureCellSpec = altMeasureUpdateRule.getAlternateMeasureCellSpec();
            if (altMeasureCellSpec.acceptRow(aRow.getColumns()))
            {
                matchesAltMeasure = true;

                // get the rowIndexList of the primary measures
                ArrayList<Long> rowIndexList = cellSpecToRowIndexMap.get(altMeasureUpdateRule.getPrimaryCellSpec());
                if (rowIndexList == null)
                {
                    mNode.throwInternalError("Missing row info for alternate measure row.");
                }

                // find the last primary measure whose row index is smaller than the current alternate
                // measure row index
                Long lastPrimaryRowIndex = null;
                // The list is scanned from the end, so the nearest primary row before this
                // alternate row is taken. This relies on the primary rows having been added in
                // increasing edge order.
                for (int idx = rowIndexList.size() - 1; idx >= 0; --idx)
                {
                    if (rowIndexList.get(idx).longValue() < rowIndex)
                    {
                        lastPrimaryRowIndex = rowIndexList.get(idx);
                        break;
                    }
                }

                if (lastPrimaryRowIndex == null)
                {
                    // An alternate measure row must follow at least one primary row of its rule on
                    // the same edge.
                    mNode.throwInternalError("Couldn't matching measure row for alternate measure row.");
                }

                // add the alternate measure row index to the PrimaryAlternateMeasure map
                mapRuleToPrimaryAlternateMeasureList.addMapping(altMeasureUpdateRule, lastPrimaryRowIndex, rowIndex);
                // Only the first matching rule claims an alternate row, so rule order decides a
                // tie.
                break;
            }
        }
        return matchesAltMeasure;
    }

    /**
     * maps the caller space ordinals from the last mapped one up to ordinal onto the base space
     * @param ordinal last caller space ordinal to map
     */
    private void mapOrdinals(long ordinal)
    {
        // Mapping is incremental: only the ordinals after the highest one mapped so far are
        // visited, and each caller ordinal is mapped at most once.
        long startingOrdinal = maxOrdinalMapped + 1;
        long endingOrdinal = ordinal;
        for (long currentOrdinal = startingOrdinal;
             currentOrdinal <= endingOrdinal && currentOrdinal < getNumCells();
             currentOrdinal++)
        {
            long[] currentRowIndex = convertCellOrdinalToBaseRowIndex(currentOrdinal);

            Iterator<XV5AlternateMeasureCellUpdateRule> itRule = getAlternateMeaureUpdateRules().iterator();
            boolean mapUpdated = false;
            // At most one rule maps each cell. The first rule whose row list contains the cell's
            // measure row wins.
            while(itRule.hasNext() && !mapUpdated)
            {
                XV5AlternateMeasureCellUpdateRule aRule = itRule.next();
                List<Long>[] rowIndicesArray = ruleToRowIndexListMap.get(aRule);
                //check if the cell location matches the rule
                if(aRule.isMatchingRule(currentRowIndex, rowIndicesArray))
                {
                    // clone the currentRowIndex
                    long[] alternateMeasureRowIndex = new long[currentRowIndex.length];
                    System.arraycopy(currentRowIndex, 0, alternateMeasureRowIndex, 0, currentRowIndex.length);
                    
                    //update the alternateMeasureRowIndex with the measure row index
                    List<Long> rowIndices = rowIndicesArray[altMeasureEdgeNumber];
                    for (Long rowIndex : rowIndices)
                    {
                        if (rowIndex.longValue() == currentRowIndex[altMeasureEdgeNumber])
                        {
                            // Only the alternate measure edge coordinate changes. The cell reads
                            // from the alternate row paired with this primary row, or from the
                            // primary row itself if there is no pairing.
                            alternateMeasureRowIndex[altMeasureEdgeNumber] = mapRuleToPrimaryAlternateMeasureList.getAlternateMeasureRowIndex(aRule, currentRowIndex[altMeasureEdgeNumber]);
                            
                            callerToBaseOrdinalMap.put(currentOrdinal, convertBaseRowIndexToBaseCellOrdinal(alternateMeasureRowIndex));
                     
                            mapUpdated = true;
                            break;
                        }
                    }
                }
            }           
        }
        maxOrdinalMapped = endingOrdinal;
    }


    /**
     * Convert a base row index to a base space cell ordinal.
     * 
     * @param baseRowIndex the base row index
     * @return the long base space cell ordinal
     */
    long convertBaseRowIndexToBaseCellOrdinal(long[] baseRowIndex)
    {
        long baseCellOrdinal = 0;
        long ordinalMultiplier = 1; 
        for (int edgeIndex=0; edgeIndex < baseRowIndex.length; edgeIndex++)
        {
            // Edges with no rows add nothing to the ordinal and leave the multiplier unchanged.
            if (edgeSizes[edgeIndex] > 0)
            {
                baseCellOrdinal += baseRowIndex[edgeIndex] * ordinalMultiplier;
                // The multiplier uses the base edge size and not edgeSizes, which is shrunk on the
                // alternate measure edge. For edges of base size 3 and 4, row index {2, 1} gives 2
                // + 1*3 = 5.
                ordinalMultiplier *= getBaseResultSet().getV5EdgeSize(edges[edgeIndex]);
            }
        }
        return baseCellOrdinal;     
    }
    
    @Override
    public XCellIterator getV5CellIterator()
    {
        return new V5ScrollableMappedCellIterator(getDataContext(), mThisV5ResultSet, getBaseResultSet().getScrollableV5CellIterator(), mNode.getId());
    }

    @Override
    public XIterator getV5EdgeIterator(RSAPIEdge edge)
    {
        int edgeNum = edge.getPositionalOrdinal();
        // Only the alternate measure edge needs remapped iteration, because the alternate rows are
        // hidden there. Other edges pass through unchanged.
        if (edgeNum == altMeasureEdgeNumber)
        {
            return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), mNode.getId());
        }
        else
        {
            return getBaseResultSet().getV5EdgeIterator(edge);
        }
    }
    
    @Override
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
    {
        int edgeNum = edge.getPositionalOrdinal();
        if (edgeNum == altMeasureEdgeNumber)
        {
            return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), mNode.getId());
        }
        else
        {
            return getBaseResultSet().getScrollableV5EdgeIterator(edge);
        }
    }

    @Override
    public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal)
    {
        // Past the last kept row, the base edge size is returned, so any caller ordinal beyond the
        // kept range maps to one past the end of the base edge.
        long baseOrdinal;
        if (oldOrdinal >= altMeasureEdgeOrdinals.length)
        {
            baseOrdinal = getBaseResultSet().getV5EdgeSize(edge);
            return baseOrdinal;
        }
        return altMeasureEdgeOrdinals[(int)oldOrdinal].longValue();
    }

    @Override
    public long getV5EdgeSize(RSAPIEdge edge)
    {
        int edgeNum = edge.getPositionalOrdinal();
        // This is the caller-space size, which already excludes the alternate measure rows.
        return edgeSizes[edgeNum];
    }
    
    @Override
    public long mapV5CellOrdinal(long thisOrdinal)
    {
        // Cells are mapped lazily as far as the requested ordinal. Ordinals without a rule match
        // fall back to plain coordinate translation.
        if(thisOrdinal > maxOrdinalMapped)
        {
            mapOrdinals(thisOrdinal);      
        }
        Long baseOrdinal = callerToBaseOrdinalMap.get(thisOrdinal);
        if(baseOrdinal == null)
        {
            baseOrdinal =  convertCellOrdinalToBaseOrdinal(thisOrdinal);
        }        
        return baseOrdinal;
    }

    private long[] convertCellOrdinalToBaseRowIndex(long cellOrdinal)
    {
        long[] currentRowIndex = new long[edgeSizes.length];
        // The last edge is skipped by the loop: whatever quotient is left after the other edges
        // becomes its row index, so its size is never used as a modulus.
        for (int edgeIndex=0; edgeIndex < edgeSizes.length - 1; edgeIndex++)
        {
            currentRowIndex[edgeIndex] = 0;
            if (edgeSizes[edgeIndex] > 0)
            {
                if (edgeIndex == altMeasureEdgeNumber)
                {
                    // Caller space row indexes on the alternate measure edge skip the removed
                    // alternate rows. For example, with kept base rows {0, 2, 3}, caller row 1
                    // maps to base row 2.
                    int callerRowIndex = (int) (cellOrdinal % edgeSizes[edgeIndex]);
                    currentRowIndex[edgeIndex] = altMeasureEdgeOrdinals[callerRowIndex];
                }
                else
                {
                    currentRowIndex[edgeIndex] = cellOrdinal % edgeSizes[edgeIndex];
                }
                // Edges of size zero or less are skipped and leave the ordinal untouched, matching
                // convertBaseRowIndexToBaseCellOrdinal, which skips the same edges.
                cellOrdinal = cellOrdinal / edgeSizes[edgeIndex];
            }
        }
                
        if (edgeSizes.length - 1 == altMeasureEdgeNumber)
        {          
            // When the alternate measure edge is the last edge, the remaining quotient is a caller
            // row index on it and has to be turned into a base row index through the kept-ordinals
            // table.
            cellOrdinal = altMeasureEdgeOrdinals[(int)cellOrdinal];
        }
        currentRowIndex[edgeSizes.length-1] = cellOrdinal;
        return currentRowIndex;
    }

    private long convertCellOrdinalToBaseOrdinal(long cellOrdinal)
    {
        long baseCellOrdinal;
        long [] baseRowIndex = convertCellOrdinalToBaseRowIndex(cellOrdinal);
        baseCellOrdinal = convertBaseRowIndexToBaseCellOrdinal(baseRowIndex);
        return baseCellOrdinal;
    }

   
    /**
     * An accelerator data structure, that: a. Maps a PrimaryRowIndex space cellSpec to an
     * AlternateMeasureRowIndex. b. This collection supports the Add and get accessors.
     */
    static class PrimaryToAlternateMeasureRowIndex
    {
        // maps the rule -> primaryRowIndex -> alternateMeasureRowIndex
        HashMap<XV5AlternateMeasureCellUpdateRule, HashMap<Long, Long>> mapCellSpecToPrimaryAlternateMeasureList = new HashMap<XV5AlternateMeasureCellUpdateRule, HashMap<Long, Long>>();

        /**
         * Add a mapping from the primary measure row index to the alternate measure row index.
         * 
         * @param altMeasureUpdateRule alternate measure cell update rule.
         * @param primaryRowIndex primary row index
         * @param alternateRowIndex alternate row index that corresponds to the primary row index.
         */
        void addMapping(
                XV5AlternateMeasureCellUpdateRule altMeasureUpdateRule,
                long primaryRowIndex,
                long alternateRowIndex)
        {
            // if there is a collection already for the rule, add the mapping
            HashMap<Long, Long> primaryToAlternateMap = mapCellSpecToPrimaryAlternateMeasureList.get(altMeasureUpdateRule);
            if (primaryToAlternateMap == null)
            {
                primaryToAlternateMap = new HashMap<Long, Long>();
                mapCellSpecToPrimaryAlternateMeasureList.put(altMeasureUpdateRule, primaryToAlternateMap);
            }

            primaryToAlternateMap.put(primaryRowIndex, alternateRowIndex);
        }

        /**
         * Return the alternate measure row index corresponding to the primary row index.
         * 
         * @param altMeasureUpdateRule alternate measure cell update rule.
         * @param primaryRowIndex primary row index.
         * @return the alternate measure row index.
         */
        long getAlternateMeasureRowIndex(
                XV5AlternateMeasureCellUpdateRule altMeasureUpdateRule,
                long primaryRowIndex)
        {
            // get the alternate measure collection for the rule
            HashMap<Long, Long> primaryToAlternateMap = mapCellSpecToPrimaryAlternateMeasureList.get(altMeasureUpdateRule);
            // If a rule or a primary row has no mapping, the primary row is returned, so the cell
            // keeps its own value.
            if (primaryToAlternateMap == null)
            {
                // we don't have any mapping for the rule, so the primary is the
                // alternate
                return primaryRowIndex;
            }

            // looked for the alternate measure row index for the primary row
            // index
            Long alternateRowIndex = primaryToAlternateMap.get(primaryRowIndex);
            if (alternateRowIndex == null)
            {
                // we don't have any mapping for this primary row index, so the
                // primary is the alternate
                return primaryRowIndex;
            }

            // we have a mapping, so return the mapped value
            return alternateRowIndex.longValue();
        }
    }
}
