package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * XV5CellUpdateResultSet extends AbstractXV5CellUpdateResultSet and overrides cell and row handlers
 * to apply cell update rules to a cell, provided a captured cell
 * member matches the preset members for cell within the report. This is
 * accomplished by maintaining a hash map (cellSpecToRowIndexMap) between captured
 * member and its corresponding row index. If there is a match, the matching
 * rule is applied to the current cell.
 */
public class XV5CellUpdateResultSet extends AbstractXV5CellUpdateResultSet
{
	/**
	 * Starts at -1 per edge so the first check on an edge scans from row 0; it only grows, so rows
	 * already scanned are never offered to acceptRow again.
	 */
	private long[] lastRowIndices = null;                  // store the last row index used in the last check, per edge

	public XV5CellUpdateResultSet(XDataContext context, XNode node, IV5ResultSet sourceResult)
	{
		super (context, node, sourceResult);

		try
		{
			// retrieve the XRSAPIDataset node, which is the ancestor of the current node
			RSAPIDataset rsapiDataset = (RSAPIDataset)mNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
			RSAPIEdge[] edges = rsapiDataset.getEdges();
			int numEdges = edges.length;
			edgeSizes = new long[edges.length];
			lastRowIndices = new long[edges.length];

			for (int edgeNum = 0; edgeNum < numEdges; edgeNum++)
			{
				// the last edge keeps an unknown size (-1)
				lastRowIndices[edgeNum] = -1;    // Default
				long edgeSize = -1;
				// The last edge gets no size because convertCellOrdinalToRowIndex gives it
				// whatever ordinal remains after dividing out the other edges.
				if (edgeNum < numEdges - 1)
				{
				    edgeSize = sourceResult.getV5EdgeSize(edges[edgeNum]);
				}
				edgeSizes[edgeNum] = edgeSize;
			} //for edgeNum
		} // try
		catch (RuntimeException e)
		{
			// Releases what the superclass constructor set up before rethrowing, so a failed
			// construction leaves nothing open.
			release();
			throw e;
		}
	}

    /**
     * process single cell
     *
     * @param cell the cell to process
     *
     * @return the supplied cell
     */
    @Override
    public ICell processV5Cell(ICell cell)
    {
    	checkForCellUpdates(cell);
    	return cell;
    }

	/**
     * process single row
     *
     * @param edge edge which is being processed
     * @param iRow iRow of the row
     * @param rowValue the RowValue to process
     *
     * @return the supplied row
     */
    @Override
    public RowValue processV5Row(RSAPIEdge edge, long iRow, RowValue rowValue)
    {
    	// for non-crosstab reports check if any column of the row needs to be updated
    	if(!edge.getDataset().isCrossTabReport()&& rowValue != null)
    	{
    		checkForRowUpdates(rowValue);
    	}
        return rowValue;
    }

    @Override
    public long mapV5CellOrdinal (long thisOrdinal)
    {
        return thisOrdinal;
    }

	private void checkForRowUpdates(RowValue aRow)
	{
		if (aRow == null)
		{
			return;
		}

		Iterator<AbstractXV5CellUpdateRule> itRule = ((XV5CellUpdate) mNode).cellUpdateRuleList.iterator();

		while (itRule.hasNext())
		{
			AbstractXV5CellUpdateRule aRule = itRule.next();

	    	IValue []columns = aRow.getColumns();

			for (int i=0; i<columns.length; i++)
			{
		    	if (aRule.isMatchingRule(columns[i]))
		    	{
		    		aRule.apply(columns[i]);
		    	}
			}
    	}
	}

	private void checkForCellUpdates(ICell cell)
	{
		if (cell == null)
		{
			return;
		}
    	// get current row index
    	long[] currentRowIndex = convertCellOrdinalToRowIndex(cell.getOrdinal());

    	// Step 1: For each new row encountered by one of the axes, do the following
    	// 1. check if that row contains any of the cells to be updated
    	// 2. if found, add that cell specification to a HashMap with
    	//    its corresponding row index
    	HashMap<XV5CellSpec, ArrayList<Long>> cellSpecToRowIndexMapTmp = new HashMap<XV5CellSpec, ArrayList<Long>>();

    	// retrieve the XRSAPIDataset node, which is the ancestor of the current node
    	RSAPIDataset rsapiDataset = (RSAPIDataset)mNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
    	RSAPIEdge[] edges = rsapiDataset.getEdges();
    	int numEdges = edges.length;

		for (int edgeNum = 0; edgeNum < numEdges; edgeNum++)
		{                                          // for each edge
			long rowIndex = currentRowIndex[edgeNum];

			// Only rows beyond the last one scanned are visited, so each row on an edge is passed
			// to acceptRow at most once even though cells are checked one by one.
			if (rowIndex > lastRowIndices[edgeNum])
			{
                /*
                 *  need to traverse the nodes whose row index is less than current one;
                 *    (from last row index used in last check to current index)
                 *  check to find if they contain any of the cells to be updated
                 */
                IScrollableIterator edgeIterator = mBaseV5ResultSet.getScrollableV5EdgeIterator(edges[edgeNum]);

                try
                {
                    // Positions absolutely for each index from the row after the last scanned one
                    // up to and including the current row.
                    for (long startingIndex = lastRowIndices[edgeNum] + 1; startingIndex <= rowIndex; startingIndex++)
					{
                        edgeIterator.absolute(startingIndex);
                        RowValue aRow = (RowValue) edgeIterator.current();

						if (aRow != null)
						{
							((AbstractXV5CellUpdate)mNode).acceptRow (aRow, startingIndex, cellSpecToRowIndexMapTmp);
						}
					}
                }
                finally
                {
                    // Released in finally so the iterator is freed even when positioning or
                    // acceptRow throws.
                    edgeIterator.release();
                }

                lastRowIndices[edgeNum] = rowIndex;                       // remember the last row index used in this check

				// cellSpecToRowIndexMapTmp now contains all new cells
				// add the rows indices of these newly found cells to the original map
				// this is important because some cell may get more that one rowindices
				// especially a summary cell, i.e., sum(QUANTITY) on row edge
				for (XV5CellSpec aCellSpec: cellSpecToRowIndexMapTmp.keySet())
				{
					ArrayList<Long> rowIndexList = cellSpecToRowIndexMap.get(aCellSpec);
					if (rowIndexList == null)
					{
						// The list from the temporary map is stored as is, not copied; the
						// temporary map is not changed after this loop, so sharing the list is
						// harmless.
						cellSpecToRowIndexMap.put(aCellSpec, cellSpecToRowIndexMapTmp.get(aCellSpec));         // this is a new cell found
					}
					else
					{
						// A cell spec can gather several row indices, for example a summary cell
						// that appears on more than one row of an edge.
						rowIndexList.addAll (cellSpecToRowIndexMapTmp.get(aCellSpec));
					}

				}
			}
		}                                                                 // for each edge

		// Step 2: If one of the rules specifies a matching cell in the report,
		// then that rule will be applied to that cell

		// first build a map whose key is a rule and its value is a set of rows indices
		// of cells to which this rule should be applied

		Map<AbstractXV5CellUpdateRule, List<Long>[]> ruleToRowIndexListMap = buildRuleToRowIndexSetMap (cellSpecToRowIndexMap, numEdges);

		// for each rule
		// check if current cell to be matched --> if yes apply it
		Iterator<AbstractXV5CellUpdateRule> itRule = ((AbstractXV5CellUpdate) mNode).cellUpdateRuleList.iterator();

		while (itRule.hasNext())
		{
			AbstractXV5CellUpdateRule aRule = itRule.next();
			// The current cell's per-edge position is checked against the row-index lists
			// collected for this rule; a rule with no entry gets null.
			if (aRule.isMatchingRule(currentRowIndex, ruleToRowIndexListMap.get(aRule)))
			{
				aRule.apply(cell);
			}
		}
    }

    /**
     * convert cell ordinal into row index
     *
     * @param cellOrdinal
     * @return long[]
     */
    protected long[] convertCellOrdinalToRowIndex (long cellOrdinal)
	{
		long[] currentRowIndex = new long[edgeSizes.length];

		// Mixed-radix decoding with the first edge varying fastest. With edge sizes {3, -1} and
		// ordinal 7, edge 0 gets 7 % 3 = 1 and edge 1 gets 7 / 3 = 2.
		for (int edgeIndex = 0; edgeIndex < edgeSizes.length - 1; edgeIndex++)
		{
			currentRowIndex[edgeIndex] = 0;     // the position on this edge

			// An edge with size 0 or unknown takes position 0 and does not divide the ordinal,
			// which avoids division by zero.
			if (edgeSizes[edgeIndex] > 0)
			{
				currentRowIndex[edgeIndex] = cellOrdinal % edgeSizes[edgeIndex];
				cellOrdinal /= edgeSizes[edgeIndex];
			}
		}

		// The last edge takes the quotient left over, so its size never needs to be known.
		currentRowIndex[edgeSizes.length - 1] = cellOrdinal;

		return currentRowIndex;
	}
}
