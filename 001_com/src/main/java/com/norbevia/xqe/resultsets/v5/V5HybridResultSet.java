/*
 * Adapts an IV5ResultSet to the hybrid result set contract by forwarding the V5 edge, cell and XML
 * calls to the wrapped set. Tabular and axis-based requests throw UnsupportedOperationException.
 * The one exception is tabular rowset info, which is forwarded only when the wrapped set is itself
 * an XResultSetBase. The wrapped set is held until releaseImpl releases it and clears the field,
 * so the forwarding methods may only be called before release. Caching is reported as off, and
 * cache hints are ignored.
 */
package com.norbevia.xqe.resultsets.v5;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.StringBuilderWriter;
import com.norbevia.xqe.util.xml.XMLWriter;

public class V5HybridResultSet extends XResultSetBase implements IHybridResultSet {

      /**
       * The wrapped V5 result set that serves every edge, cell and XML call; it is null once
       * releaseImpl has run.
       */
      IV5ResultSet mV5ResultSet;

    public V5HybridResultSet(XDataContext dataContext, IV5ResultSet v5ResultSet, Integer theNodeId) {
        super(dataContext, theNodeId);
        mV5ResultSet = v5ResultSet;
    
    }

    public boolean isTabular() {
        return false;
    }
    
    public boolean isV5() {
        return true;
    }

    public long getRowCount() {
        throw new UnsupportedOperationException();
    }

    public IScrollableIterator getScrollableTabularIterator() {
        throw new UnsupportedOperationException();
    }

    public ITabularIterator getTabularIterator() {
        throw new UnsupportedOperationException();
    }

    public IRowsetInfo getTabularRowsetInfo() {
      // Only an XResultSetBase can supply rowset info; any other IV5ResultSet falls through to the
      // exception below.
      if (mV5ResultSet instanceof XResultSetBase) {
          return ((XResultSetBase) mV5ResultSet).getTabularRowsetInfo();
      }
      throw new UnsupportedOperationException();
    }

    public void releaseImpl() {
        // The null check makes a second release a no-op, and clearing the field stops the wrapped
        // set from being released twice.
        if (mV5ResultSet != null) {
            mV5ResultSet.release();
            mV5ResultSet = null;
        }
    }
    
    public XIterator getAxisIterator(int axisNumber) {
        throw new UnsupportedOperationException();
    }

    public long getAxisSize(int axisNumber) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null instead of throwing like the other axis methods, so callers must handle a null
     * array.
     */
    public IDimension[] getDimensions(int axis) {
        return null;
    }

    public int getNumAxes() {
        throw new UnsupportedOperationException();
    }

    public int getNumDataItemForSummary(int rowsetID) {
        throw new UnsupportedOperationException();
    }

    public int getNumTabularMeasures() {
        throw new UnsupportedOperationException();
    }

    public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The generic cell iterator is the wrapped set's V5 cell iterator, with no mapping across
     * dimensions.
     */
    public XCellIterator getCellIterator() {   
        return this.getV5CellIterator(); // TODO -- handle multi-dimensions 
    }
    
    public XScrollableCellIterator getScrollableCellIterator() {
        return this.getScrollableV5CellIterator(); // TODO -- handle multi-dimensions
    }

    public ITuple getSlicer() {
        throw new UnsupportedOperationException();
    }

    public long getV5EdgeSize(RSAPIEdge edge) {
        return mV5ResultSet.getV5EdgeSize(edge);
    }

    public XIterator getV5EdgeIterator(RSAPIEdge edge) {
        return mV5ResultSet.getV5EdgeIterator(edge);
    }

    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge) {
        return mV5ResultSet.getScrollableV5EdgeIterator(edge);
    }

    public XCellIterator getV5CellIterator() {
        return mV5ResultSet.getV5CellIterator();
    }

    public XScrollableCellIterator getScrollableV5CellIterator() {
        return mV5ResultSet.getScrollableV5CellIterator();
    }

    public void toXML(XMLWriter out) {
        mV5ResultSet.toXML(out);        
    }    
    
    /**
     * Builds a trace that records at every level with a one-space indent and writes into an
     * in-memory buffer. The trace is passed to toXML as the XMLWriter, so the returned string is
     * exactly what the wrapped set writes.
     */
    public String dumpToString()
    {
        XQETrace trace = new XQETrace();
        trace.setNodeIDGenerator(new XQEIDGenerator());
        trace.setTraceLevelAll();
        trace.setIndentString(" ");
        StringBuilderWriter buffer = new StringBuilderWriter(new StringBuilder());
        trace.addStream(buffer);
        toXML(trace);
        return buffer.toString();
    }
    
    @Override
    public boolean isCaching() {
        return false;
    }

    /**
     * Cache hints are ignored because this result set never caches, which matches isCaching
     * returning false.
     */
    @Override
    public void optimizeCache(LinkedStack<CacheHints> circ) {
        return;
    
    }

}
