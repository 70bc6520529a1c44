package com.norbevia.xqe.rsapi;

/**
 * Chooses the iterator type from the sign of the start row: positive rows read forward, negative
 * rows read backward from the end.
 */
public final class RSAPIEdgeIteratorFactory
{
    private RSAPIEdgeIteratorFactory() {
    }

    protected static RSAPIEdgeIterator getEdgeIterator(RSAPIEdge edge, RSAPIResultSet resultSet, int startRowNumber,
                                                       int numRows, boolean includeContext, boolean allRows)
    {
        RSAPIEdgeIterator edgeIterator;
        // A starting row of 0 is treated as the first row
        if(startRowNumber == 0)
            startRowNumber = 1;
        // After the zero adjustment this branch sees every start of 1 or more; for example, 0
        // becomes 1 and reads forward from the first row.
        if(startRowNumber > 0) 
        {
        	// Positive starting row number: reuse a cached forward iterator if possible,
        	// otherwise create a new forward iterator
        	edgeIterator = resultSet.getIteratorFromCache(edge.getOrdinal(), startRowNumber, numRows);
        	if(edgeIterator == null)
        		edgeIterator = new RSAPIFwdEdgeIterator(edge, resultSet, startRowNumber, numRows, includeContext, allRows);
        }
        else
        {
        	// Negative starting row number: create a backward iterator
        	edgeIterator = new RSAPIBwdEdgeIterator(edge, resultSet, startRowNumber, numRows, includeContext, allRows);
        }
        return edgeIterator;
    }
}
