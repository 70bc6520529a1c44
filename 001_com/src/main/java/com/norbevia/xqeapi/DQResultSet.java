/*
 * Iterates the rows of the first edge of a partial dataset as IRow values, and exposes column
 * metadata for list results. The two-argument constructor opens the edge iterator. hasNext closes
 * that iterator once it is exhausted, and release frees both the iterator and the partial dataset.
 */
package com.norbevia.xqeapi;

import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRowset;

import java.util.Iterator;

public class DQResultSet implements Iterator<IRow>
{
    protected DQSession session;               // The session in which this result set is valid

    private RSAPIPartialDataset partialDataset;
    private RSAPIEdgeIterator edgeItr;

    //
    //==== Constructors ========================================================
    //

    DQResultSet(DQSession theSession)
    {
        //
        // This is not meant as a public method.

        session = theSession;
    }

    DQResultSet(DQSession theSession,RSAPIPartialDataset aPartialDataset)
    {
        this (theSession);

        partialDataset = aPartialDataset;
        // Only edge 0 is iterated, so rows of any further edges are not returned by this iterator.
        edgeItr = partialDataset.edgeIterator(0);
    }

    //
    //==== Public methods are listed first =====================================
    //
    @Override
    public boolean hasNext()
    {
    	boolean hasNext = edgeItr.hasNext();
    	// Closing here ends the iterator as soon as the rows run out, before release is called.
    	if (!hasNext) {
    		edgeItr.close();
    	}
        return hasNext;
    }

    @Override
    public IRow next()
    {
    	return edgeItr.next();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    public DQResultSetMetaData getMetadata()
    {
    	RSAPIDataset dataset = partialDataset.getMasterDataset();
    	RSAPIEdge[] edges = dataset.getEdges();
    	// Metadata is built from one edge and its first rowset, so a dataset with more than one
    	// edge is rejected.
    	if (edges.length > 1) {
    		throw new UnsupportedOperationException("Only list reports are supported.");
    	}
    	RSAPIRowset[] rowsets = edges[0].getRowsets();
    	return new DQResultSetMetaData(rowsets[0]);
    }

    //
    // This method should be used to tidy up resources.
    //
    public void release()
    {
    	edgeItr.release();
    	partialDataset.release();
    }
}
