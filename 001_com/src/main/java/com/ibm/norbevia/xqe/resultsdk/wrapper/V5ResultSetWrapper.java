package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.edgeupdate.XEdgeUpdateForResult;
import com.norbevia.xqe.runtree.v5.edgeupdate.XEdgeUpdateSpec;
import com.norbevia.xqe.runtree.v5.edgeupdate.XSuppressByOrdinalSpec;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.ICellIterator;
import com.ibm.norbevia.xqe.resultsdk.IEdge;
import com.ibm.norbevia.xqe.resultsdk.IEdgeIterator;
import com.ibm.norbevia.xqe.resultsdk.IResultSet;

import java.util.List;

/**
 * This class wraps the V5 ResultSet class and exposes it as an
 * IResultSet.
 *
 */
public class V5ResultSetWrapper implements IResultSet {
    
    private IV5ResultSet    mV5ResultSet;
    private String          mConversationID;
    // the way our edges work is determine by the dataset which we hold here
    private RSAPIDataset    mRsapiDataset = null;
    // axis data for us to return the edge objects
    private RSAPIEdge[]     mEdges = null;
    // holds the size of each edge
    private long[]          mEdgeSizes = null;
    private XEdgeUpdateForResult    mEdgeUpdateSpecs;
    private List<XSuppressByOrdinalSpec> mSuppressSpecs;

    // For tracing detail
    
    private XQETrace mTrace = null;
    private boolean  mTraceStarted = false;
    private boolean  mTraceResultSet = false;
    private boolean  mTraceOriginalResultSet = false;
    private boolean  mTraceElementStarted = false;
            
    /**
     * Creates a wrapper around IV5ResultSet
     * 
     */
    public V5ResultSetWrapper(
            IV5ResultSet        v5ResultSet, 
            RSAPIDataset        rsapiDataset,
            XEdgeUpdateForResult         edgeUpdateSpecs,
            List<XSuppressByOrdinalSpec>         suppressSpecs,
            String              conversationID,
            XQETrace            trace) {
        
        mV5ResultSet = v5ResultSet;
        mRsapiDataset = rsapiDataset;
        mEdges = rsapiDataset.getEdges();
        mEdgeSizes = new long[mEdges.length];
        
        // edge sizes are taken from the V5 result set
        for (int i = 0; i < mEdgeSizes.length; i++) {
            // Sizes are read once here, so later changes to the underlying result set are not seen
            // by the ordinal arithmetic.
            mEdgeSizes[i] = mV5ResultSet.getV5EdgeSize(mEdges[i]);
        }
        mEdgeUpdateSpecs = edgeUpdateSpecs;
        mSuppressSpecs = suppressSpecs;
        mConversationID = conversationID;
        mTrace = trace;
        if (mTrace != null) {
            mTrace.beginElement("ResultSet");
            mTrace.attribute("conversationID", mConversationID);
            // getQueryName reads mRsapiDataset, which is why the dataset is assigned before
            // tracing starts.
            mTrace.attribute("queryName", getQueryName());
            mTraceStarted = true;
        }
    }
    
    public static final int THREE = 3;
    
    /**
     * A minimal constructor that only sets the edge sizes.
     * @param edgeSizes the sizes of the various edges for this result set.
     */
    public V5ResultSetWrapper(long[] edgeSizes) {
        // Only the sizes are set here. Methods that touch edges, the dataset, the specs or the
        // trace will fail on an instance built this way; the ordinal conversions are the
        // exception.
        mEdgeSizes = edgeSizes;
    }

    
    @Override
    public IEdgeIterator getEdgeIterator() {
        // Any open per-element trace entry is closed before a new iterator or edge is handed out,
        // so trace elements never nest across calls.
        if (mTraceElementStarted) {
            mTrace.endElement();
            mTraceElementStarted = false;
        }
        return new V5EdgeIteratorWrapper(this, mEdges);
    }
    
    @Override
    public ICellIterator getCellIterator() {
        if (mTraceElementStarted) {
            mTrace.endElement();
            mTraceElementStarted = false;
        }
        // List reports are not exposed as cells, so callers get null instead of a cell iterator.
        if (mRsapiDataset.isListReport()) {
            return null;
        }
        else {
            return new V5CellIteratorWrapper(this);
        }
    }
    
    @Override
    public long[] getEdgeOrdinals(long cellOrdinal) {
      // Maps a flat cell ordinal back to one ordinal per edge, with edge 0 varying fastest. With
      // edge sizes {3, 4, 5}, c starts at 3*4 = 12, so cell 29 gives edge2 = 2 (remainder 5), then
      // c = 12/4 = 3, edge1 = 1 (remainder 2), and edge0 = 2.
      long[] edgeOrdinals = new long[mEdgeSizes.length];
      //Product of the sizes of all edges below the current one
      int c=1;
      //Start with the product of the sizes of all edges except the last one
      for(int i=mEdgeSizes.length-2;i>=0;i--){
          //Consider only non-empty edges
          if (mEdgeSizes[i]>0){
              // Zero-sized edges are skipped so that an empty edge does not collapse the product
              // to zero. The int cast truncates once the product of the edge sizes exceeds the int
              // range.
              c = (int)(c * mEdgeSizes[i]);
          }
      }

      /*
       * Set each edge ordinal starting from the last edge and working
       * backwards; the first edge varies fastest.
       */

      for (int i=mEdgeSizes.length-1;i>0;i--){
          //The ordinal of this edge is floor( ordinal / product of lower edge sizes)
          edgeOrdinals[i] = cellOrdinal / c;

          //Remove this edge's contribution from ordinal
          cellOrdinal -= c * edgeOrdinals[i];
          //calculate the product for the next lower edge
          if (mEdgeSizes[i-1]>0){
              // This reverses the product built above, skipping zero sizes in the same way, so c
              // always equals the product of the non-empty edges below edge i.
              c = (int)(c / mEdgeSizes[i-1]);
          }
      }
      // Left over ordinal is result for the first edge
          edgeOrdinals[0]= cellOrdinal;

      return edgeOrdinals;
    }
    
    @Override
    public long getCellOrdinal(final long[] edgeOrdinals) {
        // This is the inverse of getEdgeOrdinals: the result is the sum of each ordinal times the
        // product of the non-empty edge sizes below it. For sizes {3, 4, 5} and ordinals {2, 1,
        // 2}, that gives 2 + 3*1 + 12*2 = 29.
        long cellOrdinal = edgeOrdinals[0];
        long totalEdgeSize = 1;
        for (int i = 1; i < edgeOrdinals.length; i++) {
            if (mEdgeSizes[i - 1] != 0) {
                totalEdgeSize *= mEdgeSizes[i - 1];
            }
            cellOrdinal += (totalEdgeSize * edgeOrdinals[i]);
        }
        return cellOrdinal;
    }
    
    @Override
    public int getNumEdges() {
        return mEdges.length;
    }
    
    @Override
    public IEdge getEdge(int ordinal) {
        // Out-of-range ordinals return null rather than throwing.
        if (ordinal < 0 || ordinal >= mEdges.length) {
            return null;
        }
        if (mTraceElementStarted) {
          mTrace.endElement();
          mTraceElementStarted = false;
        }
        return new V5EdgeWrapper(this, mEdges[ordinal]);
    }
    
    @Override
    public String getQueryName(){
        return mRsapiDataset.getRefQueryName();
    }

    /**
     * Returns the V5 ResultSet data object directly. This method is ONLY
     * to be used from within the XQE Result SDK implementation
     * (com.ibm.norbevia.xqe.resultsdk.*). All other users of the result SDK
     * APIs should only use the APIs exposed in the SDK interfaces.
     */
    IV5ResultSet getV5ResultSet(){
        return mV5ResultSet;
    }
    
    void addEdgeUpdate(XEdgeUpdateSpec updateSpec){
        mEdgeUpdateSpecs.addUpdateSpec(updateSpec);
    }
    
    void suppressRow(final int edgeNumber, final long rowNumber){
    	mSuppressSpecs.add(new XSuppressByOrdinalSpec(edgeNumber, rowNumber));
    }
    
/* Tracing Utilities */
    
    
    public XQETrace getTrace(){
    	return mTrace;
    }
    
    /**
     * If a per-element entry is still open, it is closed before the "ResultSet" element opened in
     * the constructor. Nothing is done when no trace was supplied.
     */
    public void endTrace(){
    	if (mTraceStarted){
    		if (mTraceElementStarted){
    			mTrace.endElement();
    			mTraceElementStarted = false;
    		}
    		mTrace.endElement();
    		mTrace.close();
    	}
    }
    
    public boolean hasTracingStarted(){
    	return mTraceStarted;
    }

    public void startTraceElement(){
    	// Only a single element can be open at any one time
    	if (mTraceElementStarted){
    		mTrace.endElement();
    	}
		// This only marks the state; the caller is expected to write the element itself. The flag
		// assumes mTrace is non-null.
		mTraceElementStarted = true;
    }

    List<XEdgeUpdateSpec> getEdgeUpdates(int edgeNumber, long rowNumber){
        List<XEdgeUpdateSpec> updates = null;
        XEdgeUpdateForResult.XEdgeUpdateSpecForEdge edgeUpdates = mEdgeUpdateSpecs.getSpecsForEdge(edgeNumber);
        
        // Returns null when the edge has no update specs.
        if (edgeUpdates != null){
            updates = edgeUpdates.getSpecsForRow(rowNumber);
        }
        return updates;
    }
    
    void removeInvalidEdgeUpdates(int edgeNumber, long rowNumber, int rowsetId){
        List<XEdgeUpdateSpec> rowUpdates = getEdgeUpdates(edgeNumber, rowNumber);
        if (rowUpdates != null) {
            // Iterating backwards keeps the remaining indexes valid while removing entries. The
            // list returned by the spec is changed in place.
            for (int i = rowUpdates.size()-1; i >= 0; i--) {
                XEdgeUpdateSpec updateSpec = rowUpdates.get(i);
                if (updateSpec.getRowsetId() == rowsetId) {
                    rowUpdates.remove(i);
                }
            }
        }
    }

    /*
     * Get the RSAPIEdgeRowset object for a given edge ordinal and rowset id.
     */
    public RSAPIEdgeRowset getRSAPIRowset(int edgeOrdinal, int rowsetId){
        return mRsapiDataset.getEdge(edgeOrdinal).getRowset(rowsetId);
    }
    
    @Override
    public boolean getTraceResultSet() {
       return mTraceResultSet;
    }

    @Override
    public void setTraceResultSet(boolean traceOn) {
        mTraceResultSet = traceOn;       
    }
    
    @Override
    public void setTraceOriginalResultSet(boolean traceOn) {
      mTraceOriginalResultSet = traceOn;
    }

    @Override
    public boolean getTraceOriginalResultSet() {
      return mTraceOriginalResultSet;
    }

}
