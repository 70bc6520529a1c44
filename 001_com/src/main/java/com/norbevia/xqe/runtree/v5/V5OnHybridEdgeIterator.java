package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultsets.BaseIterator;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns rows from a hybrid source iterator into V5 rows of contexts; for OLAP datasets the
 * contexts are reordered by the edge's rowset order.
 */
public class V5OnHybridEdgeIterator extends XIterator {

    private IIterator mIterator;

    private boolean mEod = false;

    private List<ContextBase> mResults;

    private RSAPIEdge mEdge;

    private Map<Integer, Integer> mRowsetParents;

    // cache of RowValues, indexed by number of results
    private Map<Integer, RowValue> mV5RowCache;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);


    /*
     * Runtime execution constructor.
     * @param theContext The runtime data context
     * @param id The identifier of the node in plan graph
     * @param edge The edge whose rowsets are used for ordering
     * @param iterator The source iterator of hybrid rows
     */
    public V5OnHybridEdgeIterator(XDataContext theContext, Integer id, RSAPIEdge edge, IIterator iterator) {
        super(theContext, id );
        try{
            mEdge = edge;
            mIterator = iterator;
            // Rows are cached by column count and reused, so a returned row is overwritten by the
            // next call with the same count and must not be kept.
            mV5RowCache = new HashMap<Integer, RowValue>();
            if (mIterator == null) {
                // No source iterator, so there is nothing to return
                mEod = true;
            }
            initializeRowsetParents();
        }
        catch (RuntimeException e) {
            this.release();
            throw e;
        }
    }

    private void initializeRowsetParents() {
        if (mEdge == null){
            return;
        }
        mRowsetParents = new HashMap<Integer, Integer>();
        RSAPIEdgeRowset[] rows = mEdge.getRowsets();
        for( RSAPIEdgeRowset r: rows ) {
            if (r.getParentRowset() != null) {
                // Root rowsets map to -1, which ends the ancestor walk in rowIsDescendant.
                mRowsetParents.put(XQEIntegerPool.getInteger(r.getRowsetId()), XQEIntegerPool.getInteger(r.getParentRowset().getRowsetId()));
            }
            else {
                mRowsetParents.put(XQEIntegerPool.getInteger(r.getRowsetId()), XQEIntegerPool.getInteger(-1));
            }
        }
    }

    @Override
    public Object nextImpl() {
        if (mEod) {
            return null;
        }

        // A fresh list each call, because transferContextToRow may replace mResults with a
        // sublist.
        mResults = new ArrayList<ContextBase>();
        IRow hybridRow = (RowValue) this.mIterator.next();
        if( hybridRow == null ) {
            return null;
        }
        // Iterating over hybridRow object to get valid column values, those are not NULL
        for (int i = 0; i < hybridRow.getNumColumns(); i++) {

            IValue v = hybridRow.getColumn(i);
            if (v == NullValue.NULLVALUE || v == null) {
            	// Skipping NULL Value Column
                continue;
            }

            if (v instanceof ContextBase) {
                ContextBase contextBase = (ContextBase) v;

                RSAPIDataset dataset = this.mEdge.getDataset();

                // OLAP contexts go through ordered insertion; other contexts are appended in
                // column order.
                if (dataset.isForOLAPQuery() || dataset.isForRelationalOLAPQuery()) {
                    transferContextToRow(contextBase);
                }
                else {
                    mResults.add(contextBase);
                }
            } else { // Though it's not ContextBase, move it on to the result list anyway
                // Plain values are wrapped so every entry in mResults is a ContextBase.
                ContextValue sContextValue = new ContextValue(v);
                mResults.add(sContextValue);
            }

        } // End of for() loop

        // A row whose columns are all null ends iteration instead of yielding an empty row.
        if (mResults.size() == 0) {
            mEod = true;
            return null;
        }

        currentIndex++;
        
        RowValue v5Row = null;
	    Integer key = XQEIntegerPool.getInteger(mResults.size());
        
        v5Row = mV5RowCache.get(key);
        if (v5Row == null) {
            IValue[] values = new IValue[mResults.size()];
            mResults.toArray(values);
            v5Row = DataValueFactory.createRowValue(values);
            mV5RowCache.put(key, v5Row);
        } else {
            // Overwrites the cached row's columns in place; the sizes match because the cache key
            // is the result count.
            mResults.toArray(v5Row.getColumns());
        }

        return v5Row;
    }

    public long positionOnRow(long detailRowNumber, boolean fromTop) {
        if( mIterator instanceof BaseIterator ) {
            return ((BaseIterator)mIterator).positionOnRow(detailRowNumber, fromTop);
        }
        return -1;
    }

    /**
     * Inserts the context and its relevant members into the result list in rowset order.
     * @param contextBase the context to transfer
     */
    private void transferContextToRow(ContextBase contextBase) {
        // EARLY EXIT: for nulls
        if (contextBase == null) {
            return;
        }

        // EARLY EXIT: if any member is empty total.
        for (ContextBase aMember : mResults) {
            if (isEmptySummary(aMember)) {
                return;
            }
        }

        RSAPIEdgeRowset baseRowset = (RSAPIEdgeRowset) contextBase.getRowset();

        // Member levels are transferred first, recursively, so their rowsets are already placed
        // before this context is inserted.
        if (contextBase.getContextMember() != null) {
            if (contextBase.contextIsAMember()) {
                // take action based on the member
                transferContextToRow(contextBase.getContextMember());
            }
            else if (contextBase.isSummary()) {
                if (isEmptySummary(contextBase)) {
                    transferContextToRow(contextBase.getContextMember());
                }
                else {
                    ContextBase contextMember = contextBase.getContextMember();

                    // A query calculation member is skipped in favour of the member beneath it.
                    if (contextMember.getContextMember() != null && contextMember.isQueryCalculation()) {
                        contextMember = contextMember.getContextMember();
                    }

                    RSAPIEdgeRowset cxtRowset = (RSAPIEdgeRowset) contextMember.getRowset();

                    if (((contextBase.getContextMember().isSummary())
                                && (null != cxtRowset) && (!cxtRowset.isFooterRowset()) && (!cxtRowset.isDetailRowset())
                        )
                        || ((contextMember != null) && (baseRowset != null) && (cxtRowset != null)
                                && (rowIsDescendant(cxtRowset.getRowsetId(), baseRowset.getRowsetId())))) {
                        transferContextToRow(contextMember);
                    }
                }
            }
        }

        // if we are at member level and it's not an empty summary, then stop processing.
        if (contextBase.contextIsAMember() && contextBase.isSummary() && !isEmptySummary(contextBase)) {
            return;
        }

        // Contexts with no rowset are ignored
        if (baseRowset == null) {
            return;
        }

        // find the place to insert the cell into mResults
        for (ContextBase aMember : mResults) {
            // The DataItemIndex compare allows multiple cells per rowset
            if (aMember.getRowset() == baseRowset && aMember.getDataItemIndex() == contextBase.getDataItemIndex()) {
                // Found a duplicate context, it is ignored
                return;
            }

            // Insert before the first rowset that comes later in QRD order
            if (baseRowset.compareQRDOrderTo((RSAPIEdgeRowset) aMember.getRowset()) < 0) {
                // put this cell before the location index
                int index = mResults.indexOf(aMember);
                mResults.add(index, contextBase);

                // An empty summary drops itself and all subsequent contexts
                if (isEmptySummary(contextBase)) {
                    // The list is cut at the insertion index, which removes the empty summary just
                    // added and everything after it.
                    mResults = mResults.subList(0, index);
                }

                // stop looking for the place to insert
                return;
            }
        }

        // It wasn't put in front of any rowset so goes at the end
        mResults.add(contextBase);
    }

    /**
     * @param contextBase the context to check
     * @return true if the context or one of its members is an empty summary
     */
    private boolean isEmptySummary(ContextBase contextBase) {
        // Only summaries can be empty; a data item index of -2 on the context or any of its nested
        // members marks the empty set.
        if (!contextBase.isSummary()) {
            return false;
        }

        if (contextBase.getDataItemIndex() == -2) {
            // empty set
            return true;
        }

        ContextMember aContextMember = contextBase.getContextMember();
        while (aContextMember != null) {
            if (aContextMember.getDataItemIndex() == -2) {
                return true;
            }
            aContextMember = aContextMember.getContextMember();
        }

        return false;
    }

    /**
     * @param parentRowsetId the possible ancestor rowset
     * @param rowsetId the rowset to check
     * @return true if parentRowsetId is an ancestor of rowsetId
     */
    private boolean rowIsDescendant(int parentRowsetId, int rowsetId) {
        // Walks up the parent chain from rowsetId; a rowset id with no entry in mRowsetParents
        // throws on unboxing.
        while (rowsetId != -1) {
            if (mRowsetParents.get(rowsetId) == parentRowsetId) {
                return true;
            }
            rowsetId = mRowsetParents.get(rowsetId);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XIterator#release()
     */
    @Override
    public void release() {
        // Release failures are logged, not thrown, and the source reference is always cleared so
        // release can safely run twice.
        try {
            if (mIterator != null) {
                try {
                    mIterator.release();
                }
                catch (Exception ex) {
                    mErrorLogger.log(ex);
                }
            }
        }
        finally {
            mIterator = null;
        }
    }

}
