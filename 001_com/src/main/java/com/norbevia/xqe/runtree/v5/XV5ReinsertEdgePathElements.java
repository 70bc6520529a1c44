package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeElementPosition;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.ValueSetReplicas;
import com.norbevia.xqe.runtree.ScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.FastLongBigArray;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Element;

/**
 * reinserts missing edge path elements details into a result set.
 */
public class XV5ReinsertEdgePathElements extends XNode {

    private static final long serialVersionUID = 0;
    
	private static final String ELEMENT_EDGE_ORDINALS = "edgeOrdinals"; //$NON-NLS-1$
	
	private List<Integer> edgeOrdinals=new ArrayList<Integer>();	

    /**
     * Returns the XNode type.
     * 
     * @return the XNode type.
     * 
     * @see com.norbevia.xqe.runtree.XNode#getType()
     */
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XV5REINSERTEDGEPATHELEMENTS;
    }

    /**
     * executes and returns the IV5ResultSet for XV5ReinsertEdgePathElements.
     * 
     * @param ctxExt
     *        The data context used when executing and creating new data values.
     * 
     * @return A V5HybridResultSet representing the result of processing this
     *         node.
     * 
     * @see com.norbevia.xqe.resultsets.ContextBase
     * @see com.norbevia.xqe.data.values.IRowSet
     */
	@Override
    protected IValue executeImpl(XDataContext ctxExt) {
        IV5ResultSet sourceResultSet = (IV5ResultSet) ((IExecutable) getChild(0))
            .execute(ctxExt);

        V5ResultSet v5Result = new XV5ReinsertEdgePathElementsResultSet(ctxExt,
            this, sourceResultSet);
        return new V5HybridResultSet(ctxExt, v5Result, getId());

    }

    /**
     * Adds an edge ordinal.
     * 
     * @param edgeOrdinal
     *        An Integer object containing the edge ordinal.
     * 
     */
    public void addEdgeOrdinal(Integer edgeOrdinal) {
        edgeOrdinals.add(edgeOrdinal);
    }

    /**
     * Returns a boolean indicating whether the edge is found in the List of
     * edgeOrdinals
     * 
     * @param mEdgeOrdinal
     *        the edge ordinal
     * 
     * @return true if found; false otherwise
     * 
     */
    public boolean isApplicableEdge(int mEdgeOrdinal){
        for(Integer currSpec : edgeOrdinals){
            if(currSpec.intValue() == mEdgeOrdinal){
                return true;
            }
        }
        return false;
    }

    /**
     * Captures the runtime information of this node.
     * 
     * @param env
     *        The current session environment.
     * @param In
     *        The element containing the runtime information.
     * 
     */
    @Override
    public void capture(PlanningEnvironment env, Element In)
    {
        super.capture(env, In);
    }

    /**
     * Provides a hook for trace objects to add extra information.
     * 
     * @param trace
     *        The trace object from which to retrieve trace settings.
     * @param includeRuntimeSpecifics
     *        A boolean indicating whether trace information specific to this
     *        runtime environment should be included.
     * 
     * @see com.norbevia.xqe.runtree.XNode#dumpExtraInfo
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        trace.attribute(ELEMENT_EDGE_ORDINALS, edgeOrdinals);
    }

    /**
     * <p>
     * The XV5ReinsertEdgePathElementsResultSet class is responsible for processing all
     * the data rows and inserting the additional element required by the
     * attached LINQREPORTS spec
     * </p>
     */
    private final class XV5ReinsertEdgePathElementsResultSet extends V5ResultSet
    {
        /**
         * the edge sizes after the reinsertion of elements
         */
        protected long[] updatedEdgeSizes = null;
        /**
         * a mapping array from new coordinate to original coordinate. 
         */
        private FastLongBigArray[] ordinalMap = null;
        /**
         * iterator of all the edges
         */
        XIterator[] iterators = null;

        /**
         * Builds a new XV5ReinsertEdgePathElementsResultSet object.
         * 
         * @param dataContext
         *        The data context used when executing and creating new data values.
         * @param node
         *        XV5ReinsertEdgePathElements that owns this result set. 
         * @param v5ResultSet
         *        the source resultset
         * 
         */
        XV5ReinsertEdgePathElementsResultSet(XDataContext dataContext, XV5ReinsertEdgePathElements node,
                IV5ResultSet v5ResultSet) {
            super(dataContext, node, v5ResultSet);
            // Sizes start out as the base sizes and only grow as processV5Row and nextImpl record
            // higher new coordinates; they are never reduced.
            updatedEdgeSizes = new long[mEdges.length];
            // Map entries stay null until the first row of that edge is processed, and
            // mapV5EdgeOrdinal treats null as an identity mapping.
            ordinalMap =new FastLongBigArray[mEdges.length];
            for (int i = 0; i < mEdges.length; i++) {
                updatedEdgeSizes[i] = mBaseV5ResultSet.getV5EdgeSize(mEdges[i]);
            }
        }

        @Override
        public XIterator getV5EdgeIterator(RSAPIEdge aRSAPIEdge) {
            // Iterators are kept per positional index so that mapV5EdgeOrdinal can later drive the
            // same instance that the consumer is reading.
            if(iterators == null){
                iterators = new XIterator[mEdges.length];
            }
            XIterator it = null;
            for (int i = 0; i < mEdges.length; ++i) {
                if (mEdges[i] != null && mEdges[i].getOrdinal() == aRSAPIEdge.getOrdinal()) {
                    // Only edges listed in edgeOrdinals get reinsertion; all other edges are
                    // served by the base result set as they are.
                    if(((XV5ReinsertEdgePathElements)mNode).isApplicableEdge(mEdges[i].getOrdinal())){
                        iterators[i] = new V5ReinsertEdgePathElementsIterator(getDataContext(), (XV5ReinsertEdgePathElements)mNode,
                                XV5ReinsertEdgePathElementsResultSet.this, mEdges[i], mNode);
                    }else{
                        iterators[i] = mBaseV5ResultSet.getV5EdgeIterator(mEdges[i]);
                    }
                    it = iterators[i];
                    break;
                }
            }
            return it;
        }

        @Override
        public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge aRSAPIEdge) {
            // Applicability is tested here with the positional ordinal, whereas getV5EdgeIterator
            // tests getOrdinal; the two agree only when both ordinals coincide for the edge.
            if(aRSAPIEdge==null || !((XV5ReinsertEdgePathElements)mNode).isApplicableEdge(aRSAPIEdge.getPositionalOrdinal())){
                return getBaseResultSet().getScrollableV5EdgeIterator(aRSAPIEdge);
            }
            // The scrollable wrapper is built over a fresh forward iterator from
            // getV5EdgeIterator, which also replaces the iterator recorded for this edge.
            return new ScrollableIterator(getDataContext(), getV5EdgeIterator(aRSAPIEdge),nodeId,aRSAPIEdge);
        }
        
        @Override
		public long getV5EdgeSize(RSAPIEdge aRSAPIEdge){
            int edgeNum = aRSAPIEdge.getPositionalOrdinal();
            // Indexed by positional ordinal; this assumes the positional ordinals lie in the range
            // 0 to mEdges.length - 1.
            return updatedEdgeSizes[edgeNum];
        }
        
        @Override
        public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal){
            int edgePositionalOrdinal = edge.getPositionalOrdinal();
            
            // No row of this edge has gone through the reinsertion iterator yet, so new and base
            // coordinates are still identical.
            if(ordinalMap[edgePositionalOrdinal] == null){
                return oldOrdinal;
            }

            long baseOrdinal = ordinalMap[edgePositionalOrdinal].get(oldOrdinal);
            // -1 means the new coordinate has not been produced yet: the edge iterator is driven
            // forward, with caching on, until the coordinate appears or the edge ends, so the rows
            // read ahead stay available to the normal consumer.
            if(baseOrdinal == -1){
                for (int i = 0; i < mEdges.length; ++i) {
                    // Only an edge whose reinsertion iterator has already been created can be
                    // advanced; for any other edge -1 is returned unchanged.
                    if (mEdges[i] != null && mEdges[i].getOrdinal() == edge.getOrdinal() && ((XV5ReinsertEdgePathElements)mNode).isApplicableEdge(edge.getOrdinal()) && iterators !=null && iterators[i] !=null) {
                        ((V5ReinsertEdgePathElementsIterator)iterators[i]).setCacheRows(true);
                        while(baseOrdinal==-1){
                            IRow aRow = (IRow)iterators[i].nextImpl();
                            // The lookup is repeated after each read because a single nextImpl
                            // call may add the wanted mapping; the loop stops at the end of the
                            // edge, and baseOrdinal stays -1 if the coordinate is never reached.
                            baseOrdinal = ordinalMap[edgePositionalOrdinal].get(oldOrdinal);
                            if(aRow==null){
                                break;
                            }
                        }
                        ((V5ReinsertEdgePathElementsIterator)iterators[i]).setCacheRows(false);
                    }
                }            
            }
            return baseOrdinal;
        }

        public XCellIterator getV5CellIterator() {
            return new V5ScrollableMappedCellIterator(getDataContext(),
                    this, 
                    getBaseResultSet().getScrollableV5CellIterator(), 
                    XV5ReinsertEdgePathElements.this.getId());
        }

        public XScrollableCellIterator getScrollableV5CellIterator() {
            return new V5ScrollableMappedCellIterator(getDataContext(),
                    this, 
                    getBaseResultSet().getScrollableV5CellIterator(), 
                    XV5ReinsertEdgePathElements.this.getId());
        }
        
        /**
         * Release any resources.
         * 
         * @see com.norbevia.xqe.runtree.XNode#releaseImpl
         */
        public void releaseImpl() {
            super.releaseImpl();
            ordinalMap = null;
            iterators = null;
        }

        public class V5ReinsertEdgePathElementsIterator extends XIterator
        {
            /**
             * Parent XNode: useful for trace
             */
            protected XNode parentXNode;
            /**
             * The iterator of the baseResultSet
             */
            private IIterator baseV5EdgeIterator;
            /**
             * The edge on which the iterator works
             */
            private RSAPIEdge rsapiEdge;
            /**
             * Ordinal coordinate of the last row that was read
             */
            protected long oldCoordinate = -1;
            /**
             * Ordinal coordinate of the last row that was output
             */
            protected long newCoordinate = -1;
            /**
             * Detail row to be processed next: this is used to fill the spaces between parent rows
             */
            IRow lastBaseRow =  null;
            /**
             * Context for the last group that was output: default and grouphead rows will not affect this, but group 
             * (foot and body) rows will change it (to the row that was last output)
             */
            SortedMap<Integer, List<IValue>> lastRowContext = new TreeMap();
            /**
             * Footers need to be flushed at the end, this is set to true when baseV5EdgeIterator is exhausted
             */
            boolean flushPendingFooter = false;
            /**
             * In some cases the spec may hold a current row from outer edges, in those cases, this flag must be set to 
             * true, making nextImpl to cache all the rows it reads from the base iterator.
             */
            private boolean cacheRows = false;
            /**
             * The cached row list used if cacheRows is true
             */
            private List<IRow> cachedRows = new ArrayList<IRow>();;

            /**
             * Builds a new V5ReinsertEdgePathElementsIterator object
             * 
             * @param ctxExt
             *        The data context used when executing and creating new data values.
             * @param xode
             *        XV5ReinsertEdgePathElements that owns this iterator.
             * @param rs
             *        The parent v5 resultset
             * @param aRSAPIEdge
             *        The edge on which the iterator works
             * @param paraentXNode
             *        The parent XNode  
             * 
             */
            V5ReinsertEdgePathElementsIterator(XDataContext ctxExt, XV5ReinsertEdgePathElements xode,
                    V5ResultSet rs, RSAPIEdge aRSAPIEdge, XNode paraentXNode)
            {
                super(ctxExt, xode.getId());
                this.rsapiEdge = aRSAPIEdge;
                this.baseV5EdgeIterator = rs.getBaseResultSet().getV5EdgeIterator(aRSAPIEdge);
                this.parentXNode = paraentXNode;

            }

            /**
             * Releases all resources for this iterator.
             * 
             * @see com.norbevia.xqe.runtree.XNode#release()
             */
            public void release()
            {
                if (baseV5EdgeIterator != null) {
                    try {
                        baseV5EdgeIterator.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        baseV5EdgeIterator = null;
                    }
                }
            }

            /**
             * Reinserts the replicated elements into the given row and records
             * the mapping of its coordinate.
             * 
             * @return The updated row.
             * 
             */
            public IRow processV5Row(IRow aV5Row) {
                List<IValue> columns = new ArrayList<IValue>();

                /*
                 Some of the columns have replicated sets and thus have
                 a rowset associated with them. Note that some replicated sets do not contain any data item
                 therefore, as we loop through the columns, we cannot assume that a replica will contain 
                 all the ancestor rowsets. Also, all replicated sets do not require reinsertion of headers, 
                 footers or body elements. 
                  */
                reinsertReplicasTopDown(columns, aV5Row); 

                // create the new row with updated columns
                RowValue updatedRow = DataValueFactory
                .createRowValue(columns.toArray(new IValue[columns.size()]));
           
                // update the ordinalMap
                if(ordinalMap[rsapiEdge.getPositionalOrdinal()] ==null){
                    ordinalMap[rsapiEdge.getPositionalOrdinal()] = new FastLongBigArray();
                }
                // Each output row takes the next new coordinate and maps it to the base coordinate
                // it came from. Example: base rows 0 and 1 with one header inserted before row 1
                // give new 0 to base 0, new 1 to base 1 (the header, built from the held-back row)
                // and new 2 to base 1.
                ordinalMap[rsapiEdge.getPositionalOrdinal()].put(++newCoordinate, oldCoordinate);
                
                // update the mappedEdgeSize
                if(updatedEdgeSizes[rsapiEdge.getPositionalOrdinal()] < newCoordinate) {
                    updatedEdgeSizes[rsapiEdge.getPositionalOrdinal()] = newCoordinate;
                }
                return updatedRow;
            }
            
            /*
             * Reinsert replicated elements
             * 
             * First, compare each rowset against its replicated elements
             * We can compare by rowset id as long as all the elements referenced by the rowset are linked
             */
            private void reinsertReplicasTopDown(List<IValue> columns, IRow aV5Row) {
                RSAPIEdgeRowset headerRowSet = null;
                RSAPIEdgeRowset footerRowSet = null;

                // need to look at the original row: an actual rowset for every columns
                for (int j = 0; j < aV5Row.getNumColumns(); j++) {
                    columns.add(aV5Row.getColumn(j));
                    // Every edge column must be a ContextBase, because rowset and data item index
                    // are read from it; anything else is rejected.
                    if (!(aV5Row.getColumn(j) instanceof ContextBase)) {
                        throw new IllegalStateException();
                    }
                    RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset) ((ContextBase) aV5Row.getColumn(j)).getRowset();
                    if (columnRowset != null) {
                        // If several columns belong to header or footer rowsets, the last one in
                        // column order is the one kept.
                        if (columnRowset.isHeaderRowset()) {
                            headerRowSet = columnRowset;
                        }
                        if (columnRowset.isFooterRowset()) {
                            footerRowSet = columnRowset;
                        }
                    }
                }

                // Loop through the original row and inserts any missing elements in the right place without changing the order
                List<IValue> newColumns = new ArrayList<IValue>();
                List<Integer> pendingReplicasWithinDetailValueSet = null;
                columnLoop: 
                for(int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                    IValue column = columns.get(columnIndex);
                    
                    // avoid processing the same rowset twice
                    if(!newColumns.contains(column)) {
                        RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset)((ContextBase)column).getRowset();
                        if(columnRowset.getReplicasOfThis() != null){
                            // scan only distinct rowsets for replicas, but also scan
                            // rowsets that contain replicas for data items ahead of them in the 
                            // same rowset  
                            if(columnIndex > 0){
                                RSAPIEdgeRowset prevColumnRowset = (RSAPIEdgeRowset)((ContextBase)columns.get(columnIndex - 1)).getRowset();
                                if(columnRowset.getRowsetId() == prevColumnRowset.getRowsetId() && 
                                        (pendingReplicasWithinDetailValueSet == null || 
                                                !pendingReplicasWithinDetailValueSet.contains(
                                                        XQEIntegerPool.getInteger(((ContextBase)column).getDataItemIndex())))){
                                    continue;
                                }
                            }
                            // The context id is the column position; lastRowContext is keyed by
                            // it, so lower keys are outer groups and lastKey() is the innermost
                            // open group.
                            Integer contextId = XQEIntegerPool.getInteger(columnIndex);
                            
                            // store the context leading to this rowset:
                            // it will be part of information for replicas
                            List<IValue> currContext = new ArrayList<IValue>();
                            // The context covers columns 0 through columnIndex inclusive. Copies
                            // are stored so that later insertions into columns do not change the
                            // saved context.
                            for(int m = 0; m < columnIndex+1; m++){
                                IValue valueCopy = (IValue)columns.get(m).copy();;
                                currContext.add(valueCopy);
                            }

                            // iterate through the replicas of this rowset
                            boolean skipRow = false;
                            boolean skipColumnIndex = false;
                            
                            replicaBlock:
                            for(int replicasIndex = 0; replicasIndex < columnRowset.getReplicasOfThis().size(); replicasIndex++){
                                ValueSetReplicas valueSetReplicas = columnRowset.getReplicasOfThis().get(replicasIndex);
                                    
                                // check if we have already insert the base value of this replica
                                if(valueSetReplicas.getSourceDataItemOrdinal() != -1 && 
                                        valueSetReplicas.getSourceDataItemOrdinal() != ((ContextBase)column).getDataItemIndex()){
                                    // the replica belongs to another data item of the same rowset:
                                    // remember it so that the column of that data item gets scanned too
                                    if(pendingReplicasWithinDetailValueSet == null){
                                        pendingReplicasWithinDetailValueSet = new ArrayList<Integer>();
                                    }
                                    pendingReplicasWithinDetailValueSet.add(XQEIntegerPool.getInteger(valueSetReplicas.getSourceDataItemOrdinal()));
                                    continue;
                                }
                                
                                // contexts of the current record and replicas must be the same up to the
                                // context id 
                                boolean insertReplicasInHeaderRow = false;
                                boolean insertReplicasInFooterRow = false;
                                boolean insertReplicasInGroupbodyRow = false;
                                List<RSAPIEdgeElementPosition> rsapiEdgeElementPositions = null;

                                // header case
                                // if we have a headerSet and the replicas came from the headerSet's parent rowset
                                if(headerRowSet != null && headerRowSet.getParentRowset() != null && 
                                        headerRowSet.getParentRowset().getRowsetId() == valueSetReplicas.getParentRowsetId()){
                                    
                                    // see if there is any new group body or footer that we should print before printing
                                    // the new headers
                                    if(valueSetReplicas.getGroupBodyDataItemRefs() != null || 
                                            valueSetReplicas.getGroupFooters() != null){
                                        boolean currentAndHeaderDiff = 
                                            areDifferentContexts(currContext, 
                                                valueSetReplicas.getGroupHeaderContext(),true);
                                        if(currentAndHeaderDiff){
                                            // Without a stored context for this level, no previous
                                            // group exists, so nothing is owed and the header path
                                            // below is taken.
                                            if(lastRowContext.get(contextId) != null){
                                                List<RSAPIEdgeElementPosition> targetList = 
                                                    valueSetReplicas.getGroupBodyDataItemRefs();
                                                List<IValue> targetContext = 
                                                    valueSetReplicas.getGroupBodyDataItemRefsContext();
                                                rsapiEdgeElementPositions = 
                                                    getRSAPIEdgeElementPositionsWhenDifferentContext(
                                                            lastRowContext.get(contextId),
                                                            targetList,
                                                            targetContext);
                                                if(rsapiEdgeElementPositions != null){
                                                    insertReplicasInGroupbodyRow = true;
                                                }else{
                                                    targetList = 
                                                        valueSetReplicas.getGroupFooters();
                                                    targetContext = 
                                                        valueSetReplicas.getGroupFooterContext();
                                                    rsapiEdgeElementPositions = 
                                                        getRSAPIEdgeElementPositionsWhenDifferentContext(
                                                                lastRowContext.get(contextId),
                                                                targetList,
                                                                targetContext);
                                                    if(rsapiEdgeElementPositions != null){
                                                        insertReplicasInFooterRow = true;
                                                    }
                                                }
                                            }
                                            // A body or footer for the previous group replaces
                                            // this row: the columns and context are rewound to the
                                            // stored previous group, and the current base row is
                                            // held back in lastBaseRow to be replayed on the next
                                            // call.
                                            if(rsapiEdgeElementPositions != null){
                                                resetColumns(columns, contextId);
                                                column = columns.get(columnIndex); 
                                                resetCurrentContext(currContext, contextId);
                                                if(insertReplicasInFooterRow){
                                                    removeFromLastRowContext(contextId);
                                                }
                                                lastBaseRow = aV5Row;
                                            }
                                        }
                                        // The context is stored only when this row continues as a
                                        // header, so the next group change can be detected against
                                        // it.
                                        if((!insertReplicasInGroupbodyRow && !insertReplicasInFooterRow)){
                                            putInLastRowContext(currContext, contextId);
                                        }
                                    }
                                    // No owed row was found, so the replica's own headers are
                                    // used; they must target exactly the header rowset of this
                                    // row, otherwise the row is left without further replicas.
                                    if(rsapiEdgeElementPositions==null){
                                        rsapiEdgeElementPositions = valueSetReplicas.getGroupHeaders();
                                        if(rsapiEdgeElementPositions == null){
                                            skipRow = true;
                                            break replicaBlock;
                                        }
                                        RSAPIEdgeRowset replicaRowset = rsapiEdgeElementPositions.get(0).getEdgeRowset();
                                        if(replicaRowset != headerRowSet){
                                            skipRow = true;
                                            break replicaBlock;
                                        }
                                    }
                                } else if(footerRowSet != null && footerRowSet.getParentRowset() != null && 
                                        footerRowSet.getParentRowset().getRowsetId() == valueSetReplicas.getParentRowsetId()){
                                    // footer case
                                    if(valueSetReplicas.getGroupBodyDataItemRefs() != null ||
                                            valueSetReplicas.getGroupHeaders() != null){
                                        boolean currentAndFooterDiff = 
                                            areDifferentContexts(currContext, 
                                                valueSetReplicas.getGroupFooterContext(),false);
                                        // Unlike the header case, this branch runs when the
                                        // contexts are equal.
                                        if(!currentAndFooterDiff){
                                            List<RSAPIEdgeElementPosition> targetList = 
                                                valueSetReplicas.getGroupHeaders();
                                            List<IValue> targetContext = 
                                                valueSetReplicas.getGroupHeaderContext();
                                            rsapiEdgeElementPositions = 
                                                getRSAPIEdgeElementPositionsWhenDifferentContext(
                                                        currContext,
                                                        targetList,
                                                        targetContext);
                                            if(rsapiEdgeElementPositions != null){
                                                insertReplicasInHeaderRow = true;
                                            }else{
                                                targetList = 
                                                    valueSetReplicas.getGroupBodyDataItemRefs();
                                                targetContext = 
                                                    valueSetReplicas.getGroupBodyDataItemRefsContext();
                                                rsapiEdgeElementPositions = 
                                                    getRSAPIEdgeElementPositionsWhenDifferentContext(
                                                            currContext,
                                                            targetList,
                                                            targetContext);
                                                if(rsapiEdgeElementPositions != null){
                                                    insertReplicasInGroupbodyRow = true;
                                                }
                                            }
                                        }
                                    }
                                    if(rsapiEdgeElementPositions == null){
                                        rsapiEdgeElementPositions = valueSetReplicas.getGroupFooters();
                                        if(rsapiEdgeElementPositions == null){
                                            skipRow = true;
                                            break replicaBlock;
                                        }
                                        RSAPIEdgeRowset replicaRowset = rsapiEdgeElementPositions.get(0).getEdgeRowset();
                                        if(replicaRowset != footerRowSet){
                                            skipRow = true;
                                            break replicaBlock;
                                        }
                                    }
                                }else{
                                    // if the only replica is the footer (new header) then old header will now be last row header
                                    // if that's the case then the next row will be a group body as defined in the next block (unless another footer/new header gets added)
                                    // but that also puts the current row out of order and will need to indicate that the current row has to get flushed out
                                    boolean isSelfReplicaFooter = false;
                                    // Not already a summary row. A self replica footer is one
                                    // whose footer groups on the replica's parent rowset or on
                                    // this column's own rowset, so it closes the group this column
                                    // opens.
                                    List<RSAPIEdgeElementPosition> footerReplicas = valueSetReplicas.getGroupFooters();
                                    int footerParentRowsetId = -1;
                                    if (footerReplicas != null && footerReplicas.get(0).getEdgeRowset().getParentRowset() != null){
                                        footerParentRowsetId = footerReplicas.get(0).getEdgeRowset().getParentRowset().getRowsetId();
                                    }
                                    if (footerReplicas != null) {
                                        RSAPIEdgeRowset groupingRowset = 
                                            footerReplicas.get(0).getEdgeRowset().getGroupingRowset();
                                        isSelfReplicaFooter = groupingRowset != null &&
                                            valueSetReplicas.getParentRowsetId() == groupingRowset.getRowsetId();
                                        if(!isSelfReplicaFooter){
                                            isSelfReplicaFooter = groupingRowset != null && 
                                                columnRowset.getRowsetId() == groupingRowset.getRowsetId();
                                        }
                                    }
                                    // self defined replica
                                    if(isSelfReplicaFooter){
                                        // While flushing at the end of the edge, self footers are
                                        // emitted bottom-up. When any are added, footerRowSet is
                                        // refreshed from the rewritten columns so the checks that
                                        // follow treat the row as a footer.
                                        if(flushPendingFooter){
                                            skipRow = reinsertFootersBottomUp(columns, aV5Row);
                                            if(skipRow){
                                                for (int k = 0; k < columns.size(); k++) {
                                                    RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset) ((ContextBase) columns.get(k)).getRowset();
                                                    if (aRowset.isFooterRowset()) {
                                                        footerRowSet = aRowset;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else{
                                            // Find the column of the footer's parent rowset;
                                            // without a parent id the index stays -1 and no footer
                                            // is forced.
                                            int parentColIndex = -1;
                                            if(footerParentRowsetId != -1){
                                                for(parentColIndex =0; parentColIndex<columns.size(); parentColIndex++){
                                                    IValue col = columns.get(parentColIndex);
                                                    RSAPIEdgeRowset colRowset = (RSAPIEdgeRowset)((ContextBase)col).getRowset();
                                                    if(colRowset.getRowsetId() == footerParentRowsetId){
                                                        break;
                                                    }
                                                }
                                            }
                                            
                                            // With a parent id that matches no column, the loop
                                            // ends at columns.size(), and no footer is forced.
                                            if(parentColIndex >-1 && parentColIndex < columns.size()){
                                                boolean notYetFooterRow = footerRowSet == null;
                                                // The footer is forced only when the row is not
                                                // already a footer, every column of the footer
                                                // rowset is a replica, and a previous context exists
                                                // whose prefix up to the parent column differs from
                                                // the current one.
                                                boolean allFooterReplicasAreForErroneousColumns = footerReplicas.size() == footerReplicas.get(0).getEdgeRowset().getNumColumns();
                                                if(notYetFooterRow && allFooterReplicasAreForErroneousColumns && lastRowContext.get(contextId) != null){
                                                    List<IValue> lastContext = lastRowContext.get(contextId);
                                                    List<IValue> tmpLastContext = new ArrayList<IValue>();
                                                    for(int m = 0; m<parentColIndex+1; m++){
                                                        tmpLastContext.add(lastContext.get(m));
                                                    }
                                                    
                                                    List<IValue> tmpContext = new ArrayList<IValue>();
                                                    for(int m = 0; m<parentColIndex+1; m++){
                                                        tmpContext.add(currContext.get(m));
                                                    }
                                            
                                                    if(areDifferentContexts(tmpLastContext, tmpContext, true)){
                                                        skipRow = reinsertFootersBottomUp(columns, aV5Row);
                                                        if(skipRow){
                                                            for (int k = 0; k < columns.size(); k++) {
                                                                RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset) ((ContextBase) columns.get(k)).getRowset();
                                                                if (aRowset.isFooterRowset()) {
                                                                    footerRowSet = aRowset;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }else {
                                        // if there are pending footers to be flushed at a level lower than in which this body/summary is in
                                        // flush that footer out before printing this one
                                        if(!lastRowContext.isEmpty() && lastRowContext.lastKey() > contextId){
                                            boolean areDifferentContexts =
                                                areDifferentContexts( currContext,
                                                    valueSetReplicas.getGroupBodyDataItemRefsContext(),false);
                                            if(valueSetReplicas.getGroupBodyDataItemRefs() == null || 
                                                    !areDifferentContexts){
                                                List<IValue> lastContext =  
                                                    lastRowContext.get(lastRowContext.lastKey());
                                                if(lastContext != null){
                                                    // While flushing, any pending footer at all is
                                                    // emitted first, and this replica is abandoned for
                                                    // this row.
                                                    if(flushPendingFooter && havePendingFooters(columns, lastContext) != -1 ){
                                                        skipRow = reinsertFootersBottomUp(columns, aV5Row);
                                                        if(skipRow){
                                                            for (int k = 0; k < columns.size(); k++) {
                                                                RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset) ((ContextBase) columns.get(k)).getRowset();
                                                                if (aRowset.isFooterRowset()) {
                                                                    footerRowSet = aRowset;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        break replicaBlock;
                                                    }else{
                                                        if(areDifferentContexts(columns, lastContext, false)){
                                                            int innerMostFooterId = havePendingFooters(columns, lastContext);
                                                            int outerMostHeaderId = havePendingHeaders(columns, lastContext);
                                                            // Outside the flush, pending footers are emitted
                                                            // only when no header is pending too; otherwise the
                                                            // header order takes precedence.
                                                            if(innerMostFooterId != -1 && outerMostHeaderId == -1){
                                                                skipRow = reinsertFootersBottomUp(columns, aV5Row);
                                                                if(skipRow){
                                                                    for (int k = 0; k < columns.size(); k++) {
                                                                        RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset) ((ContextBase) columns.get(k)).getRowset();
                                                                        if (aRowset.isFooterRowset()) {
                                                                            footerRowSet = aRowset;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                break replicaBlock;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if(skipRow){
                                            break replicaBlock;
                                        }

                                        boolean replicasHasSummary = 
                                            valueSetReplicas.getGroupHeaders() != null || 
                                                valueSetReplicas.getGroupFooters() != null;
                                        
                                        // if the current row is not summary and we got summary replicas
                                        // add them to the current row depending if 
                                        // current columns minus the last column is different from the last 
                                        // row output minus the last column
                                        // if so, then this group body is not the same as last so we need to insert summary
                                        if(headerRowSet == null && footerRowSet == null && replicasHasSummary){
                                            List<RSAPIEdgeElementPosition> targetList = null;
                                            List<IValue> targetContext = null;
                                            // When nothing is stored for this level, the contexts
                                            // count as different, but the stored-context check
                                            // below still blocks any footer.
                                            boolean currentAndLastDiff = 
                                                areDifferentContexts(
                                                    currContext, 
                                                    lastRowContext.get(contextId), false);
                                            if(lastRowContext.get(contextId) != null){
                                                if(valueSetReplicas.getGroupFooters() != null && (currentAndLastDiff || flushPendingFooter)){
                                                    targetList = valueSetReplicas.getGroupFooters();
                                                    if(!isSelfReplicaFooter){
                                                        targetContext = valueSetReplicas.getGroupFooterContext();
                                                        rsapiEdgeElementPositions = 
                                                            getRSAPIEdgeElementPositionsWhenDifferentContext(
                                                                lastRowContext.get(contextId),
                                                                targetList,
                                                                targetContext);
                                                        if(rsapiEdgeElementPositions != null){
                                                            insertReplicasInFooterRow = true;
                                                            if(!flushPendingFooter) {
                                                                // The base row is held back only outside the flush;
                                                                // during the flush the synthetic row is not
                                                                // replayed.
                                                                lastBaseRow = aV5Row;
                                                            }
                                                            resetColumns(columns, contextId);
                                                            column = columns.get(columnIndex); 
                                                            resetCurrentContext(currContext, contextId);
                                                            removeFromLastRowContext(contextId);
                                                        }
                                                    }
                                                }
                                            }
                                            if(rsapiEdgeElementPositions == null){
                                                targetList = valueSetReplicas.getGroupHeaders();
                                                boolean isSelfReplicaHeader = false;
                                                if (targetList != null) {
                                                    RSAPIEdgeRowset groupingRowset = 
                                                        targetList.get(0).getEdgeRowset().getGroupingRowset();
                                                    isSelfReplicaHeader = groupingRowset != null &&
                                                        valueSetReplicas.getParentRowsetId() == groupingRowset.getRowsetId();
                                                    if(!isSelfReplicaHeader){
                                                        isSelfReplicaHeader = groupingRowset != null && 
                                                            columnRowset.getRowsetId() == groupingRowset.getRowsetId();
                                                    }
                                                }
                                                // Self headers are not inserted here; they are
                                                // represented by the grouping column itself.
                                                if(!isSelfReplicaHeader){
                                                    targetContext = valueSetReplicas.getGroupHeaderContext();
                                                    rsapiEdgeElementPositions = 
                                                        getRSAPIEdgeElementPositionsWhenDifferentContext(
                                                                currContext,
                                                                targetList,
                                                                targetContext);
                                                    if(rsapiEdgeElementPositions != null){
                                                        insertReplicasInHeaderRow = true;
                                                        // The base row is replayed after the header, and the
                                                        // current context is stored so the matching footer
                                                        // can be detected later.
                                                        lastBaseRow = aV5Row;
                                                        putInLastRowContext(currContext, contextId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    
                                    if(rsapiEdgeElementPositions == null){
                                        rsapiEdgeElementPositions = valueSetReplicas.getGroupBodyDataItemRefs();
                                        
                                        // When the replica has footers and this row is not a
                                        // footer yet, the current context is remembered so a later
                                        // group change can trigger those footers.
                                        boolean noFooter = valueSetReplicas.getGroupFooters() == null;
                                        if(!noFooter && footerRowSet == null){
                                            putInLastRowContext(currContext, contextId);
                                        }
                                        
                                        if(rsapiEdgeElementPositions == null){
                                            continue;
                                        }
                                        // A body without footers and an unchanged context no
                                        // longer needs the stored context, so it is dropped to
                                        // keep lastKey() pointing at a level that is still open.
                                        if(noFooter && !areDifferentContexts(currContext,lastRowContext.get(contextId), false)){
                                            removeFromLastRowContext(contextId);
                                        }
                                    }
                                }
                                
                                RSAPIEdgeRowset replicaRowset = 
                                    rsapiEdgeElementPositions.get(0).getEdgeRowset();
                                
                                // Once the row turns into a summary, trailing columns outside the
                                // summary rowset are removed and the row's header or footer role
                                // is switched to the replica's rowset.
                                if(insertReplicasInHeaderRow || insertReplicasInFooterRow){
                                    cleanSummaryRow(columns, replicaRowset);
                                    if(insertReplicasInHeaderRow ){
                                        headerRowSet = replicaRowset;
                                        footerRowSet = null;
                                    }
                                    if(insertReplicasInFooterRow ){
                                        footerRowSet = replicaRowset;
                                        headerRowSet = null;
                                    }
                                }
                                
                                // if header and footer we cannot add detail
                                if((replicaRowset.isHeaderRowset() || headerRowSet == null) &&
                                        (replicaRowset.isFooterRowset() || footerRowSet == null)){
                                
                                    // if external header then we cannot add internal header
                                    // if external footer then we cannot add internal footer
                                    if ((replicaRowset.isHeaderRowset() && headerRowSet != replicaRowset) ||
                                            (replicaRowset.isFooterRowset() && footerRowSet != replicaRowset)){
                                        skipRow = true;
                                        break replicaBlock;
                                    }

                                    // loop through the replicas and insert as needed
                                    // the replica if found that its not the last column but it replaces group head like "(all"
                                    // then nothing should be added
                                    for(RSAPIEdgeElementPosition replicaPosition : rsapiEdgeElementPositions){

                                        // find the right spot to add the replica
                                        boolean done = false;
                                        // The insertion point is searched to the right of the
                                        // template column: inside the same rowset, items are
                                        // ordered by data item ordinal; across rowsets, by rowset
                                        // id.
                                        for(int j = columnIndex+1; j < columns.size(); j++){
                                            IValue innerColumn = columns.get(j);
                                            RSAPIEdgeRowset innerColumnRowset = (RSAPIEdgeRowset)((ContextBase)innerColumn).getRowset();

                                            // same rowset ID: we need to get inside the rowset to decide
                                            // where the data item of the replica needs to be inserted
                                            if(replicaRowset.getRowsetId() == innerColumnRowset.getRowsetId()){
                                                int innerColumnDataItemOrdinal = ((ContextBase)innerColumn).getDataItemIndex();
                                                int replicaDataItemOrdinal = replicaPosition.getDataItemOrdinal();
                                                
                                                // An index of -1 marks a column without a data item;
                                                // when it is the last column, the replica goes after
                                                // it.
                                                if(innerColumnDataItemOrdinal == -1
                                                        && replicaDataItemOrdinal > -1 && j+1 == columns.size()){
                                                    addColumnToRow(columns, newColumns,
                                                        column, replicaPosition, j+1);
                                                    updateValueSetReplicasContext(
                                                            currContext, valueSetReplicas, replicaRowset);
                                                    done = true;
                                                    break;
                                                    // replica data item is next, add it after (or replace it)
                                                }else if(replicaDataItemOrdinal > innerColumnDataItemOrdinal && 
                                                        j+1 == columns.size()){
                                                    addColumnToRow(columns, newColumns, 
                                                   column, replicaPosition, j+1);
                                                    updateValueSetReplicasContext(
                                                        currContext, valueSetReplicas, replicaRowset);
                                                    done = true;
                                                    break;
                                                    // replica data item is further away, try next column  
                                                }else if(replicaDataItemOrdinal > innerColumnDataItemOrdinal){
                                                    continue;
                                                    // replica data item is before this one,
                                                    // insert it and finish
                                                }else if(replicaDataItemOrdinal < innerColumnDataItemOrdinal){
                                                    addColumnToRow(columns, newColumns,
                                                        column, replicaPosition, j);
                                                    updateValueSetReplicasContext(
                                                        currContext, 
                                                        valueSetReplicas, 
                                                        replicaRowset);
                                                    done = true;
                                                    break;
                                                }
                                            }else{
                                                // breadth first sibling rowsets should add the rowset
                                                // before inserting since we can only add once in two rowsets
                                                if(areSibling(replicaRowset, innerColumnRowset)){
                                                    done = true;
                                                    break;
                                                }
                                                // replica rowset appears after this element, ignore
                                                if(replicaRowset.getRowsetId() > innerColumnRowset.getRowsetId()){
                                                    continue;
                                                    // replica rowset appears before this element, add new element and finish
                                                }else if (replicaRowset.getRowsetId() < innerColumnRowset.getRowsetId()){
                                                    // insert replica data item
                                                    addColumnToRow(columns, newColumns,
                                                        column, replicaPosition, j);
                                                    updateValueSetReplicasContext(
                                                        currContext, valueSetReplicas, replicaRowset);
                                                    done = true;
                                                    break;
                                                }
                                            }
                                            
                                            if(done){
                                                break;
                                            }
                                        }
                                        // No later column is ahead of the replica, so it is
                                        // appended at the end of the row.
                                        if(!done){
                                            addColumnToRow(columns, newColumns,
                                                column, replicaPosition, columns.size());
                                            updateValueSetReplicasContext(
                                                currContext, valueSetReplicas,
                                                replicaRowset);
                                        }
                                    }
                                    
                                    // Once the summary rowset holds all of its columns, no further
                                    // replica of this rowset is needed for this row.
                                    if(footerRowSet != null){
                                        int aRowSetId = footerRowSet.getRowsetId();
                                        int columnsCount = getNumOfColumsForRowsetId(columns, aRowSetId);
                                        if(footerRowSet.getNumColumns() == columnsCount){
                                            break replicaBlock;
                                        }
                                    }
                                    if(headerRowSet == null){
                                        continue;
                                    }
                                    
                                    int aRowSetId = headerRowSet.getRowsetId();
                                    int columnsCount = getNumOfColumsForRowsetId(columns, aRowSetId);
                                    
                                    if(headerRowSet.getNumColumns() == columnsCount){
                                        break replicaBlock;
                                    }
                                }else{
                                    // the replica does not fit this summary row: stop with this rowset
                                    break replicaBlock;
                                }
                            }
                            
                            // skipColumnIndex is never set to true, so only skipRow can end the
                            // column scan early.
                            if(skipColumnIndex){
                                continue;
                            }else if(skipRow){
                                break columnLoop;
                            }
                        }
                    }
                }
                
                // A summary row must not keep the columns of the rowset it groups; they are
                // removed after all insertions. The columns are scanned from the end so that no
                // column is skipped after a removal.
                if(footerRowSet != null || headerRowSet != null){
                    RSAPIEdgeRowset summaryRowset = footerRowSet;
                    if(summaryRowset == null){
                        summaryRowset = headerRowSet;
                    }
                    for (int j = columns.size() - 1; j >= 0; j--) {
                        RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset) ((ContextBase) columns.get(j)).getRowset();
                        if (aRowset.getRowsetId() == summaryRowset.getGroupingRowset().getRowsetId() ) {
                            columns.remove(j);
                        }
                    }
                }
                // newColumns is cleared so that erroneous columns are checked against every
                // column, including those inserted above.
                newColumns.clear();
                insertErroneousColumns(columns,newColumns);
                RSAPIEdgeRowset lastColumnRowset = (RSAPIEdgeRowset) ((ContextBase) columns.get(columns.size() - 1)).getRowset();
                // A top-level footer closes every group, so no stored context stays valid after
                // it.
                if (lastColumnRowset.isFooterRowset() && lastColumnRowset.getParentRowset() == null){
                    lastRowContext.clear();
                }
            }

            /**
             * clean a summary row by removing, from the end of the row, the columns that
             * do not belong to the summary rowset
             */
            private void cleanSummaryRow(List<IValue> columns, RSAPIEdgeRowset summaryRowset) {
                int columnSize = columns.size();
                for (int j = columnSize-1; j>-1; j--) {
                    RSAPIEdgeRowset currColRowset  = (RSAPIEdgeRowset)((ContextBase) columns.get(j)).getRowset();
                    // Scanning from the end, removal stops at the summary's parent rowset, or at
                    // the grouping rowset when that column refers to a data item, is the first
                    // column, or starts a run of its rowset. Because of operator precedence the
                    // null check on the parent applies only to the first comparison.
                    if(currColRowset != null && summaryRowset.getParentRowset() != null && (currColRowset.getRowsetId() == summaryRowset.getParentRowset().getRowsetId()) || 
                            currColRowset != null && currColRowset.getRowsetId() == summaryRowset.getGroupingRowset().getRowsetId() && 
                            (currColRowset.getRefDataItem() != null || j == 0 || ((ContextBase)columns.get(j-1)).getRowset().getRowsetId() != currColRowset.getRowsetId())){
                        break;
                    }
                    // The summary rowset's own columns are kept; anything else trailing them is
                    // removed.
                    if(currColRowset != null && currColRowset.getRowsetId() == summaryRowset.getRowsetId()){
                        continue;
                    }
                    columns.remove(j);
                }
                
            }

            /**
             * Insert erroneous data items in the columns list
             * 
             * @param columns
             *        A reference to the list of columns of the row to which the
             *        missing columns will be inserted.
             * @param newColumns
             *        The list of columns that have been inserted to this row
             */
            private void insertErroneousColumns(List<IValue> columns, List<IValue> newColumns){
                //  Insert erroneous columns should we encounter them
                // don't allow replicating twice
                List<IValue> processedColumns = new ArrayList<IValue>();
                RSAPIEdgeRowset footerRowset =  null;
                for(int colIndex1 = 0; colIndex1 < columns.size(); colIndex1++) {
                    IValue aColumn = columns.get(colIndex1);
                    RSAPIEdgeRowset aColumnRowset = (RSAPIEdgeRowset) ((ContextBase) aColumn).getRowset();
                    if(footerRowset == null && aColumnRowset != null && aColumnRowset.isFooterRowset()){
                        footerRowset = aColumnRowset;
                    }
                    
                    if(aColumnRowset!= null && aColumnRowset.getErroneousOrdinals() != null && !aColumnRowset.getErroneousOrdinals().isEmpty()){
                        // Columns inserted in this pass are not expanded again.
                        if(newColumns.contains(aColumn)){
                            continue;
                        }
                        // don't allow replicating twice
                        if(processedColumns.contains(aColumn)){
                            continue;
                        }
                        processedColumns.add(aColumn);
                        
                        List<Integer> erroneousColumns = aColumnRowset.getErroneousOrdinals();
                        for(Integer erroneousColumn : erroneousColumns){
                            ContextValue contextValue = new ContextValue();
                            contextValue.setRowset(aColumnRowset);
                            contextValue.setDataItemIndex(erroneousColumn);
                            contextValue.setEdgeOrdinal(aColumnRowset.getEdge().getOrdinal());
                            // An error-state null value is created once per erroneous ordinal; the
                            // same instance may be placed in a new column or into an existing
                            // empty ContextValue.
                            Value val = DataValueFactory.createNullValue();
                            val.setState(ValueState.ERROR);
                            contextValue.setValue(val);
                            // insert the column next to other data items from the same 
                            // rowset whose index is higher
                            boolean notInserted = true;
                            for(int colIndex2 = 0; colIndex2 < columns.size(); colIndex2++) {
                                IValue column = columns.get(colIndex2);
                                RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset) ((ContextBase) column).getRowset();
                                int columnDataItemOrdinal = ((ContextBase)column).getDataItemIndex();
                                
                                // for the same rowset mark the matching column as erroneous, or set the
                                // erroneous column before the first column of a higher index
                                if(columnRowset != null && columnRowset.getRowsetId() == aColumnRowset.getRowsetId() && columnDataItemOrdinal == erroneousColumn.intValue()){
                                    // An existing ContextValue is only marked as erroneous in
                                    // place; any other column type is replaced by the new error
                                    // column at the same position.
                                    if(column instanceof ContextValue){
                                        if(((ContextValue)column).getValue() != null){
                                            ((Value)((ContextValue)column).getValue()).setState(ValueState.ERROR);
                                        }else{
                                            ((ContextValue)column).setValue(val);
                                        }
                                    }else{
                                        columns.add(colIndex2, contextValue);
                                        newColumns.add(contextValue);
                                        updateValueSetReplicasContext(columns, aColumnRowset);
                                        // The new column sits at colIndex2, so the replaced one is
                                        // now at colIndex2 + 1; it is removed by identity.
                                        columns.remove(column);
                                    }
                                    notInserted = false;
                                    break;
                                }else if(columnRowset != null && columnRowset.getRowsetId() == aColumnRowset.getRowsetId() && columnDataItemOrdinal > erroneousColumn.intValue()){
                                    columns.add(colIndex2, contextValue);
                                    newColumns.add(contextValue);
                                    updateValueSetReplicasContext(columns, aColumnRowset);
                                    notInserted = false;
                                    break;
                                }
                            }
                            
                            // if no place was found then append the new erroneous column
                            // at the end of the row
                            if(notInserted){
                                columns.add(contextValue);
                                newColumns.add(contextValue);
                                updateValueSetReplicasContext(columns, aColumnRowset);
                            }
                        }
                    } 
                }
            }

            /**
             * update the contexts of the replicas of the grouping rowset of the given rowset
             * with the columns that precede that rowset
             * 
             * @param columns
             * @param aColumnRowset
             */
            private void updateValueSetReplicasContext(List<IValue> columns, RSAPIEdgeRowset aColumnRowset){
                RSAPIEdgeRowset groupingRowset = aColumnRowset.getGroupingRowset();
                if(groupingRowset != null){
                    List<ValueSetReplicas> replicasOfThis = groupingRowset.getReplicasOfThis();
                    if(replicasOfThis != null && !replicasOfThis.isEmpty()){
                        for(ValueSetReplicas valueSetReplicas : replicasOfThis){
                            RSAPIEdgeRowset aParentRowset = aColumnRowset.getParentRowset();
                            // Only replicas whose parent matches the rowset's parent are updated;
                            // -1 stands for a rowset without a parent.
                            if((valueSetReplicas.getParentRowsetId() == -1 && aParentRowset == null)||
                                    (aParentRowset != null && valueSetReplicas.getParentRowsetId() == aParentRowset.getRowsetId())){
                                List<IValue> currContext = new ArrayList<IValue>();
                                // The stored context is every column to the left of the first
                                // column of this rowset.
                                for(int colIndex = 0; colIndex < columns.size(); colIndex++){
                                    RSAPIRowset rowset = ((ContextBase)columns.get(colIndex)).getRowset();
                                    if(rowset != null && rowset.getRowsetId() == aColumnRowset.getRowsetId()){
                                        break;
                                    }
                                    currContext.add(columns.get(colIndex));
                                }
                                updateValueSetReplicasContext(currContext, valueSetReplicas, aColumnRowset);
                            }
                        }
                    }
                }
            }

            /**
             * count the columns that belong to the given rowset
             * 
             * @param columns
             * @param aRowSetId
             * @return the number of columns of that rowset
             */
            private int getNumOfColumsForRowsetId(List<IValue> columns, int aRowSetId) {
                int columnsCount = 0;
                for (IValue aColumn : columns) {
                    RSAPIEdgeRowset aColumnRowset = (RSAPIEdgeRowset) ((ContextBase) aColumn).getRowset();
                    if(aColumnRowset != null && aColumnRowset.getRowsetId() == aRowSetId){
                        columnsCount++;
                    }
                }
                return columnsCount;
            }

            /**
             * find the innermost footer that is still pending for the given context
             * 
             * @param columns
             * @param lastContext
             * @return the rowset id of the pending footer, or -1 if there is none
             */
            private int havePendingFooters(List<IValue> columns, List<IValue> lastContext) {
                // did we open any new group and if so, do we have any missing footer elements
                List<IValue> currContext;
                // Scanning from the innermost column outwards, the first footer whose stored
                // context differs from the given context is reported.
                for(int columnIndex = columns.size()-1; columnIndex >-1; columnIndex--) {
                    IValue column = columns.get(columnIndex);
                    RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset) ((ContextBase) column).getRowset();
                    if(columnRowset != null && columnRowset.getReplicasOfThis() != null){
                        currContext = new ArrayList<IValue>();
                        // The prefix is capped by the length of lastContext, so a context shorter
                        // than the row is compared only over what it has.
                        for(int m = 0; m < columnIndex+1 && m < lastContext.size(); m++){
                            IValue valueCopy = lastContext.get(m);
                            currContext.add(valueCopy);
                        }
                    
                        for(int replicasIndex = columnRowset.getReplicasOfThis().size()-1; replicasIndex >-1;  replicasIndex--){
                            ValueSetReplicas valueSetReplicas = columnRowset.getReplicasOfThis().get(replicasIndex);
                            List<RSAPIEdgeElementPosition>  footerList = valueSetReplicas.getGroupFooters();
                            if(footerList != null){
                                RSAPIEdgeRowset footerRowset = footerList.get(0).getEdgeRowset();
                                RSAPIEdgeRowset groupingRowset = footerRowset.getGroupingRowset();
                                // Footers grouping on this very column are self footers and are
                                // left to the self footer path.
                                if(columnRowset.getRowsetId() != groupingRowset.getRowsetId()){
                                    List<IValue> footerContext  = valueSetReplicas.getGroupFooterContext();
                                    if(areDifferentContexts(currContext, footerContext, false)){
                                        return footerRowset.getRowsetId();
                                    }
                                }
                            }
                        }
                    }
                }
                return -1;
            }
            
            private int havePendingHeaders(List<IValue> columns, List<IValue> lastContext) {
                // did we open any new group and if so, do we have any missing header elements
                List<IValue> currContext;
                // Headers are scanned from the outermost column inwards, the opposite order to
                // footers, so the outermost pending header is found.
                for(int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                    IValue column = columns.get(columnIndex);
                    RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset) ((ContextBase) column).getRowset();
                    if(columnRowset != null && columnRowset.getReplicasOfThis() != null){
                        currContext = new ArrayList<IValue>();
                        for(int m = 0; m < columnIndex+1 && m < lastContext.size(); m++){
                            IValue valueCopy = lastContext.get(m);
                            currContext.add(valueCopy);
                        }
                    
                        for(int replicasIndex = 0; replicasIndex < columnRowset.getReplicasOfThis().size();   replicasIndex++){
                            ValueSetReplicas valueSetReplicas = columnRowset.getReplicasOfThis().get(replicasIndex);
                            List<RSAPIEdgeElementPosition>  headerList = valueSetReplicas.getGroupHeaders();
                            if(headerList != null){
                                RSAPIEdgeRowset groupingRowset = headerList.get(0).getEdgeRowset().getGroupingRowset();
                                // Self headers (grouping on the replica's parent) are not counted
                                // as pending.
                                if(groupingRowset == null || valueSetReplicas.getParentRowsetId() != groupingRowset.getRowsetId()){
                                    List<IValue> headerContext  = valueSetReplicas.getGroupHeaderContext();
                                    if(areDifferentContexts(currContext, headerContext, false)){
                                        return headerList.get(0).getEdgeRowset().getRowsetId();
                                    }
                                }
                            }
                        }
                    }
                }
                return -1;
            }

            
            /**
             * reinsert pending footers at the end of the row (bottom up)
             * 
             * @param columns the current row columns
             * @param aV5Row the current row
             * @return whether or not a summary row was added
             */
            private boolean reinsertFootersBottomUp(List<IValue> columns, IRow aV5Row){
                RSAPIEdgeRowset headerRowSet = null;
                RSAPIEdgeRowset footerRowSet = null;
                
                for (int j = 0; j < aV5Row.getNumColumns(); j++) {
                    RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset) ((ContextBase) aV5Row.getColumn(j)).getRowset();
                    if (columnRowset != null) {
                        if (columnRowset.isHeaderRowset()) {
                            headerRowSet = columnRowset;
                        }
                        if (columnRowset.isFooterRowset()) {
                            footerRowSet = columnRowset;
                        }
                    }
                }
                
                // Loop through the original row and inserts any missing elements in the right place without changing the order
                List<IValue> newColumns = new ArrayList<IValue>();
                
                // Reports whether a footer rowset was actually inserted; callers treat true as
                // "this row became a footer row".
                boolean footersAdded = false;
                // Footers are handled from the innermost column outward, so inner groups close
                // before outer ones.
                for(int columnIndex = columns.size()-1; columnIndex >-1; columnIndex--) {
                    IValue column = columns.get(columnIndex);
                    
                    // avoid processing the same rowset twice
                    RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset)((ContextBase)column).getRowset();
                    
                    if(newColumns.contains(column) || columnRowset.getReplicasOfThis() == null ){
                        continue;
                    }
                    
                    // scan only distinct rowsets for replicas
                    if(columnIndex != 0){
                        RSAPIEdgeRowset prevColumnRowset = (RSAPIEdgeRowset)((ContextBase)columns.get(columnIndex - 1)).getRowset();
                        if(columnRowset.getRowsetId() == prevColumnRowset.getRowsetId()){
                            continue;
                        }
                    }
                    
                    
                    List<IValue> currContext = new ArrayList<IValue>();
                    Integer contextId = XQEIntegerPool.getInteger(columnIndex);
                    for(int m = 0; m < columnIndex+1; m++){
                        IValue valueCopy = (IValue)columns.get(m).copy();;
                        currContext.add(valueCopy);
                    }
    
                    // iterate through the replicas of this rowset
                    boolean skipRow = false;
                    boolean skipColumnIndex = false;
                    int pendingOuterFooter = -1;
                    replicaBlock:
                    for(int replicasIndex = 0; replicasIndex < columnRowset.getReplicasOfThis().size(); replicasIndex++){
                        ValueSetReplicas valueSetReplicas = columnRowset.getReplicasOfThis().get(replicasIndex);
                            
                        // contexts of the current record and replicas must be the same up to the
                        // context id 
                        boolean insertReplicasInFooterRow = false;
                        List<RSAPIEdgeElementPosition> rsapiEdgeElementPositions = null;
                        
                        boolean headerCase = false;
                        int parentRowsetId = valueSetReplicas.getParentRowsetId();
                        RSAPIEdgeRowset headerParentRowset = null;
                        if(headerRowSet != null){
                            headerParentRowset = headerRowSet.getParentRowset();
                            headerCase = headerParentRowset == null && parentRowsetId == -1;
                            if(!headerCase){
                                headerCase = headerParentRowset != null && headerParentRowset.getRowsetId() == parentRowsetId;
                            }
                        }   
                        RSAPIEdgeRowset footerParentRowset = null;
                        boolean footerCase = false;
                        if(footerRowSet != null){
                            footerParentRowset = footerRowSet.getParentRowset();
                            footerCase = footerParentRowset == null && parentRowsetId == -1;
                            if(!footerCase){
                                footerCase = footerParentRowset != null && footerParentRowset.getRowsetId()==parentRowsetId;
                            }
                        }
                        
                        // A header row must never reach the bottom-up footer pass.
                        if(headerCase){
                            throw new IllegalStateException();
                            
                        } else if(footerCase){
                            // footer case : by now we've only processed footers
                            // on the way down
                            if(rsapiEdgeElementPositions==null){
                                rsapiEdgeElementPositions = valueSetReplicas.getGroupFooters();
                                if(rsapiEdgeElementPositions == null){
                                    skipRow = true;
                                    break replicaBlock;
                                }
                                RSAPIEdgeRowset replicaRowset = rsapiEdgeElementPositions.get(0).getEdgeRowset();
                                if(replicaRowset != footerRowSet){
                                    skipRow = true;
                                    break replicaBlock;
                                }
                            }
                        } else {
                            // either we had no footerSet or the row has more than
                            // one footer row, in that case, the first scan down had
                            // only processed the outside footers coming with 
                            // the group bodies
                            boolean applicableFooters = false;
                            List<RSAPIEdgeElementPosition> groupFooters = valueSetReplicas.getGroupFooters();
                            if(groupFooters != null){
                                // Footers apply when the row has no footer yet, or when they
                                // target the footer rowset it already has.
                                applicableFooters = footerRowSet == null;
                            }
                            if(!applicableFooters && groupFooters != null){
                                applicableFooters = groupFooters.get(0).getEdgeRowset().getRowsetId() == footerRowSet.getRowsetId();
                            }
                            
                            if(applicableFooters){
                                List<IValue> prevFooterContext = valueSetReplicas.getGroupFooterContext();
                                List<IValue> currFooterContext = lastRowContext.get(contextId);
                                boolean currentAndLastDiff = 
                                    areDifferentContexts(prevFooterContext, 
                                        currFooterContext, false);
                                // A footer is owed only when a context is stored for this level
                                // and either the footer's recorded context changed or the edge is
                                // being flushed.
                                boolean getFooter = (currFooterContext != null && groupFooters != null && (currentAndLastDiff || flushPendingFooter));
                                if(getFooter){
                                    rsapiEdgeElementPositions = 
                                        getRSAPIEdgeElementPositionsWhenDifferentContext(
                                                currFooterContext,
                                                groupFooters,
                                                prevFooterContext);

                                    if(rsapiEdgeElementPositions != null){
                                        // if we are processing a footer of a group that appears outside this one,
                                        // look at all other footer replicas inside this one to see if one of them is the 
                                        // current replica scope, then we can only insert once we have finish exhausting these
                                        // otherwise we'll put them out of order
                                        if (columnRowset.getParentRowset() != null && columnRowset.getParentRowset().getRowsetId() == valueSetReplicas.getParentRowsetId()) {
                                            int pos = contextId-1;
                                            if (pos > 0 && prevFooterContext != null && prevFooterContext.get(pos-1) instanceof ContextMember && 
                                                currFooterContext.get(pos-1) instanceof ContextMember && 
                                                ((ContextMember)prevFooterContext.get(pos-1)).getUniqueName().equals(((ContextMember)currFooterContext.get(pos-1)).getUniqueName())) {
                                                pendingOuterFooter = valueSetReplicas.getParentRowsetId();
                                                continue;
                                            }
                                            pendingOuterFooter = findInnerMostPendingFooter(replicasIndex+1, contextId, columnRowset);
                                            if (pendingOuterFooter != -1) {
                                                continue;   
                                            }
                                        }
                                        insertReplicasInFooterRow = true;
                                        if(!flushPendingFooter) {
                                            lastBaseRow = aV5Row;
                                        }
                                        resetColumns(columns, contextId);
                                        // columns has just been rewound, so the template column is
                                        // taken again at the context position.
                                        column = columns.get(contextId.intValue()); 
                                        resetCurrentContext(currContext, contextId);
                                        removeFromLastRowContext(contextId);
                                    }
                                }
                            }
                            
                            if(rsapiEdgeElementPositions == null){
                                rsapiEdgeElementPositions = valueSetReplicas.getGroupBodyDataItemRefs();
                                if(rsapiEdgeElementPositions == null){
                                    continue;
                                }
                            
                                // group body only with an unchanged context: drop the stored context
                                boolean noFooter = valueSetReplicas.getGroupFooters() == null;
                                // The stored context is dropped only when no later replica still
                                // has a pending footer that depends on it.
                                int temp = findInnerMostPendingFooter(replicasIndex+1, contextId, columnRowset);
                                if(noFooter && temp== -1 && !areDifferentContexts(currContext,lastRowContext.get(contextId), false)){
                                    removeFromLastRowContext(contextId);
                                }
                                if(!noFooter){
                                    putInLastRowContext(currContext, contextId);
                                }
                            }
                        }
                      
                        // loop through the replicas and insert as needed
                        // the replica if found that its not the last column but it replaces group head like "(all"
                        // then nothing should be added
                        for(RSAPIEdgeElementPosition replicaPosition : rsapiEdgeElementPositions){

                            RSAPIEdgeRowset replicaRowset = replicaPosition.getEdgeRowset();
                            
                            if(insertReplicasInFooterRow ){
                                // Only one footer rowset can be emitted per row: a footer with the
                                // lower rowset id is put back for a later row.
                                if(footerRowSet != null && footerRowSet != replicaRowset){
                                    // compare rowsets
                                    if(footerRowSet.getRowsetId() > replicaRowset.getRowsetId()){
                                        // put the current one back in
                                        putInLastRowContext(currContext, contextId);

                                        continue;
                                    }else{
                                        //remove the one that was stored
                                        removeFromLastRowContext(contextId);
                                        continue;
                                    }
                                }
                                footerRowSet = replicaRowset;
                                headerRowSet = null;
                                cleanSummaryRow(columns, footerRowSet);
                            }
                            
                            // A header row must never receive non-header replicas in the bottom-up
                            // pass.
                            if(!replicaRowset.isHeaderRowset() && headerRowSet != null){
                                throw new IllegalStateException();
                            }
                            
                            // A detail replica cannot be placed on a footer row whose rowset lies
                            // outside the footer's parent.
                            boolean cond = !replicaRowset.isFooterRowset() && footerRowSet != null;
                            if(cond){
                                footerParentRowset = footerRowSet.getParentRowset();
                                cond = replicaRowset.getRowsetId() != -1 && footerParentRowset == null;
                                if(!cond){
                                    cond = footerParentRowset != null && replicaRowset.getRowsetId() > footerParentRowset.getRowsetId();
                                }
                            }
                            
                            // if external header then we cannot add internal header
                            // if external footer then we cannot add internal footer
                            if (cond || (replicaRowset.isHeaderRowset() && headerRowSet != replicaRowset) || (replicaRowset.isFooterRowset() && footerRowSet != replicaRowset)){
                                continue;
                            }
                            
                            // find the right spot to add the replica
                            boolean done = false;
                            for(int j = columnIndex+1; j < columns.size(); j++){
                                IValue innerColumn = columns.get(j);
                                RSAPIEdgeRowset innerColumnRowset = (RSAPIEdgeRowset)((ContextBase)innerColumn).getRowset();

                                // same rowset ID: we need to get inside the rowset to decide
                                // where the data item of the replica needs to be inserted
                                if(replicaRowset.getRowsetId() == innerColumnRowset.getRowsetId()){
                                    int innerColumnDataItemOrdinal = ((ContextBase)innerColumn).getDataItemIndex();
                                    int replicaDataItemOrdinal = replicaPosition.getDataItemOrdinal();
                                    
                                        if(innerColumnDataItemOrdinal == -1 
                                                && replicaDataItemOrdinal > -1 && j+1 == columns.size()){
                                            addColumnToRow(columns, newColumns,
                                                column, replicaPosition, j+1);
                                            // footerRowSet is switched to the first footer rowset
                                            // actually inserted, and later checks in this call are
                                            // made against it.
                                            if(!footersAdded && replicaRowset.isFooterRowset()){
                                                footerRowSet = replicaRowset;
                                                footersAdded = true;
                                            }
                                            updateValueSetReplicasContext(currContext, valueSetReplicas, replicaRowset);
                                            done = true;
                                            break;
                                            // replica data item is next, add it after (or replace it)
                                        }else if(replicaDataItemOrdinal > innerColumnDataItemOrdinal && 
                                                j+1 == columns.size()){
                                            addColumnToRow(columns, newColumns, 
                                           column, replicaPosition, j+1);
                                            if(!footersAdded && replicaRowset.isFooterRowset()){
                                                footerRowSet = replicaRowset;
                                                footersAdded = true;
                                            }
                                            updateValueSetReplicasContext(currContext,
                                                valueSetReplicas, replicaRowset);
                                            done = true;
                                            break;
                                            // replica data item is further away, try next column  
                                        }else if(replicaDataItemOrdinal > innerColumnDataItemOrdinal){
                                            continue;
                                            // replica data item is before this one,
                                            // insert it and finish
                                        }else if(replicaDataItemOrdinal < innerColumnDataItemOrdinal){
                                            addColumnToRow(columns, newColumns,
                                                column, replicaPosition, j);
                                            if(!footersAdded && replicaRowset.isFooterRowset()){
                                                footerRowSet = replicaRowset;
                                                footersAdded = true;
                                            }
                                            updateValueSetReplicasContext(currContext,
                                                valueSetReplicas, replicaRowset);
                                            done = true;
                                            break;
                                        }
                                }else{
                                    // breadth first sibling rowsets should add the rowset
                                    // before inserting since we can only add once in two rowsets
                                    if(areSibling(replicaRowset, innerColumnRowset)){
                                        done = true;
                                        break;
                                    }
                                    // replica rowset appears after this element, ignore
                                    if(replicaRowset.getRowsetId() > innerColumnRowset.getRowsetId()){
                                        continue;
                                    // replica rowset appears before this element, add new element and finish
                                    }else if (replicaRowset.getRowsetId() < innerColumnRowset.getRowsetId()){
                                        // insert replica data item
                                        addColumnToRow(columns, newColumns,
                                            column, replicaPosition, j);
                                        if(!footersAdded && replicaRowset.isFooterRowset()){
                                            footerRowSet = replicaRowset;
                                            footersAdded = true;
                                        }
                                        updateValueSetReplicasContext(currContext,
                                            valueSetReplicas, replicaRowset);
                                        done = true;
                                        break;
                                    }
                                }
                                
                                if(done){
                                    break;
                                }
                            }
                            if(!done){
                                addColumnToRow(columns, newColumns,
                                    column, replicaPosition, columns.size());
                                if(!footersAdded && replicaRowset.isFooterRowset()){
                                    footerRowSet = replicaRowset;
                                    footersAdded = true;
                                }
                                updateValueSetReplicasContext(currContext, valueSetReplicas,
                                    replicaRowset);
                            }
                        }
                    }
                    
                    if(skipColumnIndex){
                        continue;
                    }else if(skipRow){
                        // skipRow stops the whole bottom-up pass at once and returns whatever has
                        // been added so far.
                        return footersAdded;
                    }
                }
                return footersAdded;
            }


            /**
             * put the current context in the map of lastRowContext at the specified
             * column Id.
             * 
             * @param currContext
             *        The list of columns of the current context to be inserted in
             *        the lastRowContext.
             * @param contextId
             *        The identifier used when inserting currContext.  
             */
            private void putInLastRowContext(List<IValue> currContext, Integer contextId) {
                lastRowContext.put(contextId, currContext);
            }

            /**
             * remove the context entry from the last row context list
             * 
             * @param contextId tells at which position in the associative array
             * to remove the row.
             */
            private void removeFromLastRowContext(Integer contextId) {
                lastRowContext.remove(contextId);
            }

            /**
             * find the inner most rowset reference by a pending footer
             * for this replica set
             * 
             * @param replicasIndex specific replica index
             * @return id of matching inner most rowset
             */
            private int findInnerMostPendingFooter(int replicasIndex, Integer contextId, RSAPIEdgeRowset columnRowset) {
                for(;replicasIndex < columnRowset.getReplicasOfThis().size(); replicasIndex++){
                    List<RSAPIEdgeElementPosition> rsapiEdgeElementPositions = null;
                    ValueSetReplicas valueSetReplicas = columnRowset.getReplicasOfThis().get(replicasIndex);
                    
                    if(valueSetReplicas.getGroupFooters() != null){
                        List<IValue> targetContext = null;
                        List<IValue> currContext = lastRowContext.get(contextId);
                        List<IValue> lastContext = valueSetReplicas.getGroupFooterContext();
                        boolean currentAndLastDiff = 
                            areDifferentContexts(currContext, 
                                lastContext, true);
                        
                        // The footer check is repeated here because the result depends on the
                        // stored context as well as on flushPendingFooter.
                        if(currContext != null && valueSetReplicas.getGroupFooters() != null && 
                                (currentAndLastDiff || flushPendingFooter)){
                            List<RSAPIEdgeElementPosition> targetList = valueSetReplicas.getGroupFooters();
                            rsapiEdgeElementPositions = getRSAPIEdgeElementPositionsWhenDifferentContext(currContext, 
                                targetList, lastContext);
                            if(rsapiEdgeElementPositions != null && 
                                    (columnRowset.getParentRowset() == null || columnRowset.getParentRowset().getRowsetId() != valueSetReplicas.getParentRowsetId() || 
                                    contextId.intValue() <= 0 ||
                                    !(currContext.get(contextId.intValue()-1) instanceof ContextMember) ||
                                    !(lastContext.get(contextId.intValue()-1) instanceof ContextMember) ||
                                    !((ContextMember)currContext.get(contextId.intValue()-1)).getUniqueName().equals(((ContextMember)lastContext.get(contextId.intValue()-1)).getUniqueName()))){
                                // targetContext is always null here, so any stored context makes
                                // this test true.
                                if(areDifferentContexts(currContext, targetContext, false)){
                                return valueSetReplicas.getParentRowsetId();
                            }
                        }
                    }
                    }
                }
                return -1;
            }

            /**
             * reset the current context to the context for the specified context id
             * basically the previous group
             * 
             * @param currContext Current list of columns.
             * @param contextId The key that indicates where a set of
             * columns are stored in the lastRowContext array.
             */
            private void resetCurrentContext(List<IValue> currContext, Integer contextId) {
                List<IValue> storedContext = new ArrayList<IValue>(lastRowContext.get(contextId));
                currContext.clear();
                // The stored values are reused without copying; resetColumns later puts these same
                // objects back into the row.
                for (IValue value : storedContext) {
                    IValue valueCopy = value;
                    currContext.add(valueCopy);
                }
            }
            
            /**
             * reset the columns to the context for the specified context id
             * basically the previous row
             * 
             * @param columns The list of columns of the current context.
             * @param contextId The key to be used to get the valules contained 
             * in the list of columns.
             */
            private void resetColumns(List<IValue> columns, Integer contextId) {
                if(lastRowContext.get(contextId) == null){
                    return;
                }
                for(int m = 0; m < lastRowContext.get(contextId).size(); m++){
                    ContextBase currContextValue = (ContextBase)lastRowContext.get(contextId).get(m);
                    for(int k =0; k<columns.size(); k++){
                        ContextBase currColumn = (ContextBase)columns.get(k);
                        // A stored value replaces the row column that has the same rowset (by
                        // identity or by id) and the same data item index, matching the first such
                        // column only.
                        if((currColumn.getRowset() == currContextValue.getRowset() ||  
                                ( currColumn.getRowset() != null && currContextValue.getRowset() != null &&
                                    (currColumn.getRowset().getRowsetId() == currContextValue.getRowset().getRowsetId()))) &&
                                (currColumn.getDataItemIndex() == currContextValue.getDataItemIndex())){
                            columns.set(k, (IValue)currContextValue);
                            break;
                        }
                    }
                }
            }

            /**
             * update the valueSetReplicas context based on the type of zone
             * 
             * @param currContext Contains the new replica groups to be replaced.
             * @param valueSetReplicas
             * @param replicaRowset
             */
            private void updateValueSetReplicasContext(List<IValue> currContext, ValueSetReplicas valueSetReplicas,
                    RSAPIEdgeRowset replicaRowset) {
                if(replicaRowset.isHeaderRowset()){
                    valueSetReplicas.setGroupHeaderContext(currContext);
                } else if(replicaRowset.isFooterRowset()){
                    valueSetReplicas.setGroupFooterContext(currContext);
                }else{
                    valueSetReplicas.setGroupBodyDataItemRefsContext(currContext);
                }
            }
            
            /**
             * <p>
             * Verifies is the replicas for the current rowset need to be
             * inserted as per the currently processed row context and the
             * replica context.
             * </p>
             * 
             * @param currContext
             *        The list of columns of the current context to be compared 
             *        to the context stored in the lastRowContext.
             * @param targetList
             *        A List of replicas to be inserted in targetPreviousContext.
             * @param targetPreviousContext
             *        A List of values representing the previous context to be 
             *        compared to the context of the current row.
             * @return A List of replicas to be inserted if the current context
             *        is different that the context stored in the lastRowContext. If
             *        it is the same, the value returned is null.
             */
            private List<RSAPIEdgeElementPosition> getRSAPIEdgeElementPositionsWhenDifferentContext(
                List<IValue> currContext, 
                List<RSAPIEdgeElementPosition> targetList, 
                List<IValue> targetPreviousContext) {
                List<RSAPIEdgeElementPosition> rsapiEdgeElementPositions = null;
                if(targetList != null && ! targetList.isEmpty()){
                    RSAPIEdgeRowset targetRowset = targetList.get(0).getEdgeRowset();
                    if(targetPreviousContext == null ){
                        // With no recorded context, the replicas have never been emitted, so they
                        // are always due.
                        rsapiEdgeElementPositions = targetList;
                    }else{
                        List<IValue> prevContextCpy = targetPreviousContext;
                        List<IValue> currContextCpy = currContext;
                        // For summary targets, columns of the grouping rowset are left out of both
                        // contexts, since a summary does not carry the grouped member itself.
                        if(targetRowset.isFooterRowset() || targetRowset.isHeaderRowset()){
                            prevContextCpy = new ArrayList<IValue>();
                            for(IValue value : targetPreviousContext){
                                RSAPIRowset rowset = ((ContextBase)value).getRowset();
                                if(rowset != null && rowset.getRowsetId() != targetRowset.getGroupingRowset().getRowsetId()){
                                    prevContextCpy.add(value);
                                }
                            }
                            if(currContext != null){
                                currContextCpy = new ArrayList<IValue>();
                                for(IValue value : currContext){
                                    RSAPIRowset rowset = ((ContextBase)value).getRowset();
                                    if(rowset != null && rowset.getRowsetId() != targetRowset.getGroupingRowset().getRowsetId()){
                                        currContextCpy.add(value);
                                    }
                                }
                            }
                        }

                        boolean diffContext = true;
                        diffContext = areDifferentContexts(currContextCpy, prevContextCpy,true);
                        if(diffContext){
                            rsapiEdgeElementPositions = targetList;
                        }
                    }
                }
                return rsapiEdgeElementPositions;
            }

            /**
             * Verifies whether the two contexts are different.
             * 
             * @param context1
             *        A list of values representing the first context to be 
             *        compared with the second.
             * @param context2
             *        A list of values representing the second context to be 
             *        compared with the first.
             * @param checkSize
             *        A boolean indicating whether or not the contexts sizes 
             *        have to be equal.
             * @return true if the contexts are different, false otherwise.
             */
            private boolean areDifferentContexts(
                List<IValue> context1,
                List<IValue> context2, 
                boolean checkSize) {
                // Exactly one null context counts as a change; two null contexts count as equal.
                if(context1 == null && context2 != null){
                    return true;
                } else if(context2 == null && context1 != null){
                    return true;
                } else if (context2 == null && context1 == null){
                    return false;
                }
                
                int size = context2.size();
                // With checkSize true, any difference in length is a change; with checkSize false,
                // only the shared prefix is compared.
                if(context2.size() != context1.size()){
                    if(checkSize){
                        return true;
                    }
                    if(context2.size() > context1.size()){
                        size = context1.size();
                    }else{
                        size = context2.size();
                    }
                }
                
                boolean diffContext = false;
                for(int j = 0; j < size; j++){
                    // Members are compared by unique name and values by equals; a member facing a
                    // non-member is a change, and any other pair of types is treated as equal.
                    if(context1.get(j) instanceof ContextMember && ! (context2.get(j) instanceof ContextMember)){
                        diffContext = true;
                        break;
                    }else if (context2.get(j) instanceof ContextMember && ! (context1.get(j) instanceof ContextMember)){
                        diffContext = true;
                        break;
                    }else if(context1.get(j) instanceof ContextMember && context2.get(j) instanceof ContextMember){
                        String mun1 = ((ContextMember)context1.get(j)).getUniqueName();
                        String mun2 = ((ContextMember)context2.get(j)).getUniqueName();
                        if(!mun1.equals(mun2)){
                            diffContext = true;
                            break;
                        }
                    }
                    if(context1.get(j) instanceof ContextValue && context2.get(j) instanceof ContextValue){
                        if(! ((ContextValue)context1.get(j)).getValue().equals(((ContextValue)context2.get(j)).getValue())){
                            diffContext = true;
                            break;
                        }
                        
                    } 
                }
                return diffContext;

            }
            
            /**
             * checks whether one rowset is found in the sibling chain of the other
             * 
             * @param rowSet1
             * @param rowSet2
             * @return true if the rowsets are siblings
             */
            private boolean areSibling(RSAPIEdgeRowset rowSet1, RSAPIEdgeRowset rowSet2) {
                
                RSAPIEdgeRowset siblingRowset = rowSet2.getSiblingRowset();
                // Both sibling chains are walked, because the sibling link is followed in one
                // direction only.
                while(siblingRowset != null){
                    if(siblingRowset == rowSet1){
                        return true;
                    }
                    siblingRowset = siblingRowset.getSiblingRowset();
                }
                siblingRowset = rowSet1.getSiblingRowset();
                while(siblingRowset != null){
                    if(siblingRowset == rowSet2){
                        return true;
                    }
                    siblingRowset = siblingRowset.getSiblingRowset();
                }
                return false;
            }
            
            /**
             * inserts a new column built from the template column for the given replica position
             * 
             * @param columns
             * @param newColumns
             * @param templateColumn
             * @param replicaPosition
             * @param newColumnIndex
             */
            private void addColumnToRow(
                List<IValue> columns, 
                List<IValue> newColumns, 
                IValue templateColumn, 
                RSAPIEdgeElementPosition replicaPosition, 
                int newColumnIndex) {
                
                RSAPIEdgeRowset templateRowset = null;
                RSAPIEdgeRowset newRowset = replicaPosition.getEdgeRowset();
                if(templateColumn instanceof ContextMember){
                    ContextMember templateCMember = (ContextMember)templateColumn;
                    templateRowset = (RSAPIEdgeRowset)templateCMember.getRowset();
                    ContextMember newColumn = new ContextMember();
                    // The new member may be swapped for the member named by the rowset's dynamic
                    // property, so the replica shows a different display member than the template.
                    newColumn.setMember(getMemberFromDynamicProperty(newRowset, templateCMember.getMember()));
                    newColumn.setCalculatedMemberCaption(templateCMember.getCalculatedMemberCaption());
                    newColumn.setCalculatedMemberName(templateCMember.getCalculatedMemberName());
                    columns.add(newColumnIndex, newColumn);
                    if(newRowset.isFooterRowset() || newRowset.isHeaderRowset() ){
                        newColumn.setQueryCalculation(templateCMember.isQueryCalculation());
                        newColumn.setSummary(true);
                    }
                    newColumn.setRowset(newRowset);
                    // For a crosstab space without cell values, group body measures are copied,
                    // and data items of the spacer with matching names are flagged as group body
                    // measures.
                    if(newRowset.isCrosstabSpace() == RSAPIEdgeRowset.CrosstabSpaceType.NOCELLVALUE && templateCMember.getGroupBodyMeasures() != null){
                        newColumn.copyGroupBodyMeasures(templateCMember);
                        RSAPIDataItem [] spacerDataItems = newRowset.getDataItems();
                        RSAPIDataItem [] templateDataItems = templateCMember.getRowset().getDataItems();
                        if(templateDataItems != null && spacerDataItems != null){
                            for(RSAPIDataItem templateDataItem : templateDataItems){
                                if(templateDataItem.isGroupbodyMeasure()) {
                                    for(RSAPIDataItem spacerDataItem : spacerDataItems){
                                        if(templateDataItem.getName().equals(spacerDataItem.getName())){
                                            spacerDataItem.setIsGroupbodyMeasure(true);
                                        }
                                    }                                    
                                }
                            }
                        }
                        newColumn.setIsCrosstabSpacer(0);
                    }
                    newColumn.setDataItemIndex(replicaPosition.getDataItemOrdinal());
                    newColumns.add(newColumn);
                }else if(templateColumn instanceof ContextValue){
                    templateRowset = (RSAPIEdgeRowset)((ContextValue)templateColumn).getRowset();
                    ContextValue newColumn = new ContextValue();
                    columns.add(newColumnIndex, newColumn);
                    newColumn.setRowset(newRowset);
                    newColumn.setDataItemIndex(replicaPosition.getDataItemOrdinal());
                    newColumn.setValue(((ContextValue)templateColumn).getValue());
                    newColumn.setContextMember(((ContextValue)templateColumn).getContextMember());
                    newColumns.add(newColumn);
                }else{
                    throw new IllegalStateException();
                }
                
                // When a self-contained header (no footer, no data items, no nested rowset) of
                // another rowset is inserted, the held-back base row is dropped instead of being
                // replayed.
                if(lastBaseRow != null && newRowset.isHeaderRowset() && newRowset.getGroupingRowset().getFooterRowset() == null && 
                    newRowset.getGroupingRowset().getDataItems().length == 0 && newRowset.getGroupingRowset().getNestedRowset() == null &&
                    newRowset.getGroupingRowset().getRowsetId() != templateRowset.getRowsetId()){
                    lastBaseRow = null;
                }
            }

            /**
             * Retrieve the display member given a dynamic property description on a rowset.
             * 
             * @param newRowset contains the dynamic property name
             * @param member that data access returned
             * @return member whose name is the dynamic property associated with newRowset, or the 
             * original member in all other cases
             */
            private IMember getMemberFromDynamicProperty(RSAPIEdgeRowset newRowset, IMember member) {
                String dynamicPropName = newRowset.getReplacedWithDynamicPropertyName();
                if (dynamicPropName == null) {
                    return member;
                } else {
                    // Only DMR members can resolve dynamic properties; any other member type is
                    // returned unchanged.
                    if (member instanceof DMRMember) {
                        return ((DMRMember)member).getMemberFromDynamicProperty(dynamicPropName);
                    } else {
                        return member;
                    }
                }
            }

            /**
             * this function will return the next rowset item in the collection.
             * 
             * @return
             * null at the end of the current shadow rowset
             * 
             * @see com.norbevia.xqe.runtree.XIterator#nextImpl
             */
            public Object nextImpl()
            {
                // once caching is off, first return the rows cached while it was on
                if(!isCacheRows() && !cachedRows.isEmpty()){
                    // Rows buffered while caching was on are handed out first, in read order,
                    // before anything new is read; a cached null marks the end of the edge and is
                    // returned as such.
                    IRow nextRow = cachedRows.remove(0);
                    return nextRow;                    
                }
                
                openIteratorTrace(parentXNode, rsapiEdge.getOrdinal(), rsapiEdge.getName(), true);
                openNextImplTrace(++callId);
                IRow srcRow = null;
                // When a row was held back by an earlier call (a summary row was emitted in its
                // place), it is replayed here without advancing the base iterator or
                // oldCoordinate, so several output rows can map to the same base coordinate.
                if(lastBaseRow == null){
                    srcRow = (IRow) baseV5EdgeIterator.next();
                    ++oldCoordinate;
                    traceRow("inRow", srcRow); //$NON-NLS-1$
                }else{
                    srcRow = lastBaseRow;
                    lastBaseRow = null;
                }
                
                // The base iterator is exhausted but groups are still open: a synthetic row is
                // built from the innermost stored context so that the remaining footers can be
                // emitted before the edge ends.
                if(srcRow == null && !lastRowContext.isEmpty()){
                    
                    Integer innermostColumnId = lastRowContext.lastKey();
                    List<IValue> innermostContext = lastRowContext.get(innermostColumnId);
                    if(havePendingFooters(innermostContext, innermostContext) != -1){
                        srcRow = DataValueFactory.createRowValue(innermostContext.toArray(new IValue[innermostContext.size()]));
                        // From here on footer insertion no longer requires a context change; the
                        // flag is never cleared, so every later call also takes the flush path.
                        flushPendingFooter = true;
                    }
                
                    if(srcRow == null){
                        IValue column = innermostContext.get(0);
                        RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset)((ContextBase)column).getRowset();
                        if(columnRowset != null && columnRowset.getReplicasOfThis() != null){
                            for(int replicIndex = 0; replicIndex < columnRowset.getReplicasOfThis().size(); replicIndex++){
                                ValueSetReplicas valueSetReplicas = columnRowset.getReplicasOfThis().get(replicIndex);
                                boolean isSelfReplicaFooter = false;
                                if (valueSetReplicas.getGroupFooters() != null) {
                                    RSAPIEdgeRowset groupingRowset = 
                                        valueSetReplicas.getGroupFooters().get(0).getEdgeRowset().getGroupingRowset();
                                    isSelfReplicaFooter = groupingRowset != null &&
                                        valueSetReplicas.getParentRowsetId() == groupingRowset.getRowsetId();
                                    if(!isSelfReplicaFooter){
                                        isSelfReplicaFooter = groupingRowset != null && 
                                            columnRowset.getRowsetId() == groupingRowset.getRowsetId();
                                    }
                                }
                                List<RSAPIEdgeElementPosition>  footerList = valueSetReplicas.getGroupFooters();
                                if(isSelfReplicaFooter && footerList != null){
                                    Integer outermostColumnId = lastRowContext.firstKey();
                                    List<IValue> outertmostContext = lastRowContext.get(outermostColumnId);
                                    // The row is built from the innermost context, while the array
                                    // is sized from the outermost one; toArray grows the array
                                    // when the innermost context is longer.
                                    srcRow = DataValueFactory.createRowValue(
                                                innermostContext.toArray(
                                                    new IValue[outertmostContext.size()])
                                                );
                                    flushPendingFooter = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // End of the edge: a final mapping entry is still recorded so the trailing
                // coordinate has a base ordinal, but only if the map already exists, that is, only
                // if at least one row was produced.
                if(srcRow == null){
                    if(ordinalMap[rsapiEdge.getPositionalOrdinal()] !=null){
                        ordinalMap[rsapiEdge.getPositionalOrdinal()].put(++newCoordinate, oldCoordinate);
                    }
                    if(updatedEdgeSizes[rsapiEdge.getPositionalOrdinal()] < newCoordinate) {
                        updatedEdgeSizes[rsapiEdge.getPositionalOrdinal()] = newCoordinate;
                    }

                    // A null is cached as well, so that a consumer draining the cache after
                    // mapV5EdgeOrdinal still sees the end of the edge.
                    if(isCacheRows()){
                      cachedRows.add(null);
                    }
                    closeNextImplTrace();
                    closeIteratorTrace();
                    return null;
                }
                IRow outRow = processV5Row(srcRow);
                traceRow("outRow", outRow); //$NON-NLS-1$
                closeNextImplTrace();
                if(isCacheRows()){
                    cachedRows.add(outRow);
                }
                return outRow;
            }

            /**
             * returns a boolean indicating if the row should be cached.
             * 
             * @return
             *  true: if rows should be cached; false otherwise.
             */
            public boolean isCacheRows() {
                return cacheRows;
            }

            /**
             * sets a boolean indicating if the row should be cached.
             * 
             * @param value
             *  true: if rows should be cached; false otherwise.
             */
            public void setCacheRows(boolean value) {
                this.cacheRows = value;
            }
        }
    }    

    /**
     * Persistence global function, persists edgeOrdinals
     * 
     * @param ctx
     *        XQEPersistContext object.
     */
    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);

        if (edgeOrdinals != null) {
            ctx.elementProperty(ELEMENT_EDGE_ORDINALS,
            		edgeOrdinals);
        }
    }

    /**
     * Restore or read back edgeOrdinals from input node.
     * 
     * @param ctx
     *        XQERestoreContext object
     * @param In
     *        The input node to read persisted edgeOrdinals.
     * @param inputNode
     *        The inputNode
     */
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element In,
        Element inputNode)
    {
        // read pname attribute
        String pname = In.attributeValue("pname"); //$NON-NLS-1$
        if (pname.equals(ELEMENT_EDGE_ORDINALS)) {
            Object val = ctx.elementValue(In);
            // The persisted list replaces the current one as a whole; isApplicableEdge reads its
            // elements as Integer.
            edgeOrdinals = (List) val;

        } else {
            super.restoreElementProperty(ctx, In, inputNode);
        }
    }	
}
