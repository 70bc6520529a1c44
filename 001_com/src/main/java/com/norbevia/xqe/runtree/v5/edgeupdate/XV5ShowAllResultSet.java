package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.ScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.v5.V5ResultSet;
import com.norbevia.xqe.runtree.v5.V5ScrollableMappedCellIterator;
import com.norbevia.xqe.util.FastLongBigArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Result set that wraps a base V5 result set and, for the one edge named by the show-all spec,
 * fills in members from showAllMemberList that the base rows lack; other edges are delegated to
 * the base result set.
 */
public class XV5ShowAllResultSet extends V5ResultSet
{

    private XV5ShowAllSpec mShowAllSpec;
    List<IMember> showAllMemberList;   //All the members for show all 
    
    
    /**
     * Per-edge sizes indexed by positional ordinal; they start as the base edge sizes and only
     * grow as the show-all iterator produces more coordinates than the base had.
     */
    protected long [] updatedEdgeSizes = null;
    private boolean hasUpdatedEdgeSizes = false; 
    /**
     * Per-edge map from the new (show-all) coordinate to the base coordinate; it stays null for an
     * edge until a show-all iterator has produced a row for it, and a null entry means ordinals
     * pass through unchanged.
     */
    private FastLongBigArray[] ordinalMap = null;
    /**
     * Last iterator handed out for each edge slot, kept so mapV5EdgeOrdinal can drive the same
     * iterator further when the map has no entry yet.
     */
    XIterator [] iterators = null;
    
    
    XV5ShowAllResultSet(XDataContext context,
        AbstractXV5EdgeUpdate xV5EdgeUpdate, IV5ResultSet sourceResultSet,
        XV5ShowAllSpec theShowAllSpec, List<IMember> memberList)
    {
        super(context, xV5EdgeUpdate, sourceResultSet);
        mShowAllSpec = theShowAllSpec;
        showAllMemberList = memberList;
        updatedEdgeSizes = new long[mEdges.length];
        ordinalMap = new FastLongBigArray[mEdges.length];
        for(int i=0; i < mEdges.length;i++ )
        {
                // Seeded with the base size so edges without show-all report their size as is.
                updatedEdgeSizes[i] = mBaseV5ResultSet.getV5EdgeSize(mEdges[i]);
        }   
    }
    
    
    @Override
    public void releaseImpl(){
       
        super.releaseImpl();
        ordinalMap = null; 
        iterators = null; 
        showAllMemberList = null; 
        updatedEdgeSizes = null;
        hasUpdatedEdgeSizes = false;
    }

    public Integer getId()
    {
        return mNode.getId();
    }

    @Override
    public long getV5EdgeSize( RSAPIEdge edge)
    {
       int edgeNum = edge.getPositionalOrdinal();
       // Until a show-all iterator has reached the end of its rows, the size is computed by draining a
       // fresh iterator; with caching on, the drained rows stay available to later nextImpl calls
       // on that iterator.
       if(hasUpdatedEdgeSizes == false)
       {
           XIterator it = getV5EdgeIterator(edge);
           if(it instanceof XV5ShowAllIterator) 
           {
               XV5ShowAllIterator showallIt = (XV5ShowAllIterator)it;
               showallIt.setCachingRows(true);
               // Each nextImpl call updates ordinalMap and updatedEdgeSizes as a side effect,
               // which is the only reason this loop exists.
               Object row = it.nextImpl();
               while(null != row)
               {
                    row = it.nextImpl();
               }
               showallIt.setCachingRows(false);
           
           }
       }  
       return updatedEdgeSizes[edgeNum];
    }

    @Override
    public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal)
    {
        int edgePositionalOrdinal = edge.getPositionalOrdinal();
        // No map means no show-all rows were produced on this edge, so new and base ordinals
        // coincide.
        if (ordinalMap[edgePositionalOrdinal] == null) 
            return oldOrdinal; 
        // A result of -1 is treated as not yet mapped.
        long baseOrdinal = ordinalMap[edgePositionalOrdinal].get(oldOrdinal);
        
        //if user requests a ordinal that out of range of iterator size and 
        //has not been cached yet, we need to increment the iterator to fill the map
        if(baseOrdinal == -1){
            for(int i=0;i<mEdges.length;i++)
            {
                if(mEdges[i]!=null)
                             {
                                if(mEdges[i].getOrdinal() == edge.getOrdinal())
                        {
                            //if there is showALL on the current edge, we need to increment the iterator 
                            if(mShowAllSpec != null && mShowAllSpec.getEdgeNum() == edge.getPositionalOrdinal())
                            {
                                    if(iterators != null && iterators[i]!=null) {
                                        ((XV5ShowAllIterator)iterators[i]).setCachingRows(true);
                                        // Advance the stored show-all iterator until the requested
                                        // ordinal is mapped or the stream ends; at end of stream
                                        // the method still returns -1. Caching keeps the consumed
                                        // rows for the caller's own iteration.
                                        while(baseOrdinal == -1){
                                            IRow aRow = (IRow) iterators[i].nextImpl();
                                            baseOrdinal = ordinalMap[edgePositionalOrdinal].get(oldOrdinal);
                                            if (aRow == null) {
                                                break;
                                            }
                                        }
                                        ((XV5ShowAllIterator)iterators[i]).setCachingRows(false);
                                    }
                            }
                        }
                    }
            }
        }
        return baseOrdinal;
        
    }

    @Override
    public XCellIterator getV5CellIterator()
    {
        // Cells come from the base result set; the mapped cell iterator translates coordinates
        // through this result set, so edge ordinals must be mapped before cells are read.
        return new V5ScrollableMappedCellIterator(getDataContext(), this,
            getBaseResultSet().getScrollableV5CellIterator(), getId());
    }

    @Override
    public XScrollableCellIterator getScrollableV5CellIterator()
    {
        return new V5ScrollableMappedCellIterator(getDataContext(), this,
            getBaseResultSet().getScrollableV5CellIterator(), getId());
    }
    
// The show all edge gets its own show all iterator; other edges use the 
// edge iterator of the base result set     
    @Override
    public XIterator getV5EdgeIterator(RSAPIEdge edge)
    {
		// A new iterator replaces any earlier one in its slot on every call, so mapV5EdgeOrdinal
		// always advances the most recently created iterator.
		if (iterators == null) {
        	iterators = new XIterator[mEdges.length]; 
        }
        XIterator it = null;
        for(int i= 0; i < mEdges.length; i ++ ) {
            	if(mEdges[i]!=null) {
	                if(mEdges[i].getOrdinal() == edge.getOrdinal()) {	                
	                    if(mShowAllSpec != null && mShowAllSpec.getEdgeNum() == edge.getPositionalOrdinal()) {
	                    	// A fresh show-all iterator starts with coordinates at -1 but writes
	                    	// into the shared ordinalMap, overwriting entries from earlier
	                    	// iterators with the same values.
	                    	iterators[i] = new XV5ShowAllIterator(getDataContext(), (XV5ShowAll)mNode, this,mEdges[i]);
	                    	
	                    }
	                    else {
	                    	iterators[i] = mBaseV5ResultSet.getV5EdgeIterator(mEdges[i]);
	                    }
	                    it = iterators[i];
	                	break;
	                }
            	}
        }
        return it;
    }
    
    
    @Override
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
    {

        // Only the show-all edge gets a scrollable wrapper over the show-all iterator; all other
        // edges scroll the base result set directly.
        if(edge != null && mShowAllSpec != null && mShowAllSpec.getEdgeNum() == edge.getPositionalOrdinal())
        {
            return new ScrollableIterator(getDataContext(), getV5EdgeIterator(edge),nodeId, edge);
        }
        return getBaseResultSet().getScrollableV5EdgeIterator(edge);
    }

    
 //This iterator implements the ShowALL functionality by inserting the missing members 
 //(with null values in the following columns) in the axis tuple when a member is not present. For example:
 // 0     {0}
 // 0     {1}
 // 1     {0}
 // 1     {1}
 //where 1 may not have a {0} member and we need to put null tuples for showALL(edgeX);
 //The iterator looks ahead rowSet and puts the missing members in each of its tuples and 
 //push the next rowSet row "ahead" and on the next next call return that row
    
public class XV5ShowAllIterator extends XIterator
    {
        /**
         * Rows are produced one per nextImpl call; base rows that must wait behind injected
         * missing members are held in pendingRowValues in arrival order.
         */
        protected XNode parentXNode;
        private IIterator baseV5EdgeIterator;
        private RSAPIEdge rsapiEdge;
        /**
         * oldCoordinate is the base edge coordinate and newCoordinate the output coordinate; both
         * start at -1 so the first row maps 0 to 0.
         */
        protected long oldCoordinate = -1;
        protected long newCoordinate = -1;
        /**
         * Index of the column whose data item name matches the spec; -1 until found, and while -1
         * rows pass through untouched.
         */
        int targetColumnIdx = -1;
        List<RowValue> pendingRowValues = new ArrayList<RowValue>();
        
        RowValue stLastPorcessedRowValue;
        /**
         * Indexes into showAllMemberList for the current context: last member emitted (real or
         * injected), last member seen in a base row, and count of rows rendered minus one.
         */
        int stLastInsertedMemberIdx = -1;
        int stLastSeenMemberIdx = -1;
        int stLastRenderedMemberIdx = -1;
        /**
         * True when the next row begins a new context, meaning a new combination of the columns
         * before the target column.
         */
        boolean stNewContext = true;
        private boolean isCachingRows = false;
        /**
         * While caching is on, emitted rows are also kept here; once it is off they are replayed
         * first, in order, before more base rows are read.
         */
        private List<RowValue> cachedRows = new ArrayList<RowValue>();
        

        XV5ShowAllIterator(XDataContext dataContext, XV5ShowAll owner,V5ResultSet sourceResultSet, RSAPIEdge aRSAPIEdge)
        {
            super(dataContext, owner.getId());
            rsapiEdge = aRSAPIEdge;
            baseV5EdgeIterator = sourceResultSet.getBaseResultSet().getV5EdgeIterator(aRSAPIEdge);
            parentXNode = owner;
        }
        
        
        @Override
        public void release(){
            if(baseV5EdgeIterator != null)
            {
                try
                {
                    baseV5EdgeIterator.release();
                }
                catch (Exception ex)
                {
                    mErrorLogger.log(ex);
                }
                finally
                {
                    baseV5EdgeIterator = null;
                }
            }
            pendingRowValues = null; 
            cachedRows = null; 
        }
        
        
        @Override
        public Object nextImpl()
        {
               // Replay rows cached while an edge size or ordinal lookup drained this iterator, so
               // the caller sees each row exactly once.
               if(isCachingRows() == false && cachedRows.isEmpty()==false){
                   RowValue nextRow = cachedRows.remove(0);
                   return nextRow;
               }
                RowValue rowValue = (RowValue)baseV5EdgeIterator.next();

                if(-1 == targetColumnIdx && rowValue != null)
                {
                    //Note: in rare cases column in the rowset row may not match the edge 
                    // e.g. select{[A]...},{[X]} for ([A]%show all([A])
                    // [A] show all([A]) is not in [X] so the right hand side rows will contain X calculation columns 
                    // only and we need to ignore them when finding the targetColumn otherwise will cause index out of 
                    // bound exception in the next if
                    IValue[] columns = rowValue.getColumns();
                    
                    // Search stops at the first column whose data item name matches the spec's
                    // name; columns without a rowset or data item index are skipped.
                    for(int columnIndex=0; columnIndex<columns.length; columnIndex++)
                    {
                        ContextBase rowColumn = (ContextBase)columns[columnIndex];
                        
                        if(rowColumn.getDataItemIndex() > -1 && rowColumn.getRowset() != null)
                        {
                            RSAPIDataItem rsapiDataItem = rowColumn.getRowset().getDataItem(rowColumn.getDataItemIndex());
                            if(mShowAllSpec.getDataItemName().equals(rsapiDataItem.getName()))
                            {
                                targetColumnIdx = columnIndex;
                                break;
                            }
                        }
                    }
                }
                
                if(-1 == targetColumnIdx)
                {
                    return rowValue;
                }
                
                // Rows shorter than the target index belong to another part of the edge and pass
                // through unmapped.
                if(rowValue != null && rowValue.getColumns().length - 1  <  targetColumnIdx) 
                {
                    //Note: in rare cases column in the rowset row may not match the edge 
                    // e.g. select{[A]...},{[X]} for ([A]%show all([A])
                    // [A] show all([A]) is not in [X] so the right hand side rows will contain X calculation columns only
                    // and once the left hand side rows are exhausted we will get to a point where the right hand side rows
                    // have less columns than targetIndex
                    // we will NOT transform the right side rows but just pass them on
                    return rowValue;
                }
                
                stLastPorcessedRowValue = processRowValue(rowValue);
                if (null != stLastPorcessedRowValue)
                    stLastRenderedMemberIdx++;
                
                int edgeOrdinal = rsapiEdge.getPositionalOrdinal();
                if( ordinalMap[edgeOrdinal] == null)
                    ordinalMap[edgeOrdinal] = new FastLongBigArray();
                // Every call records a mapping, including the end-of-stream call, so newCoordinate
                // counts calls and injected rows map to the base coordinate of the context they
                // were injected into.
                ordinalMap[edgeOrdinal].put(++newCoordinate, oldCoordinate);
                // The size only moves up, and the flag is set once the stream ends so getV5EdgeSize
                // stops draining iterators.
                if(updatedEdgeSizes[edgeOrdinal] < newCoordinate)
                 {
                     updatedEdgeSizes[edgeOrdinal] = newCoordinate;
                 }
                if(stLastPorcessedRowValue == null)
                    hasUpdatedEdgeSizes = true;
                
                if(isCachingRows()){
                   cachedRows.add(stLastPorcessedRowValue); 
                }
                return stLastPorcessedRowValue;
            
        }
       

    
    
    
    /**
     * State machine: returns either a copied base row or a synthetic row for a member missing from
     * the current context, holding back the incoming row when a synthetic row goes out first. Null
     * means the stream has ended.
     */
    private RowValue processRowValue(RowValue rowValue) {
        //NOTE: make sure if you are returning rowValue return it as is. 
        if(rowValue == null 
                && pendingRowValues.isEmpty() 
                && stLastRenderedMemberIdx == showAllMemberList.size() - 1)
        {
            // End of input with every member rendered and nothing pending: the stream ends, and
            // the base coordinate still advances.
            oldCoordinate++;
            return rowValue;
        } 
        
        if (stNewContext) {
            //NEW CONTEXT (found at least 1 row on the right hand side stream, first time in this method or hit end of the context or end of input)
            oldCoordinate++;
            stNewContext = false;
            stLastSeenMemberIdx = -1;
            stLastInsertedMemberIdx = -1;
            stLastRenderedMemberIdx = -1;
            RowValue currRowValue = rowValue;
            if(pendingRowValues.isEmpty() == false)
                currRowValue = pendingRowValues.get(0); 
            IValue[] columns = currRowValue.getColumns();
            ContextBase targetColumn = (ContextBase) columns[targetColumnIdx];
            String targetColumnUN = getColumnUniqueName(targetColumn);

            IMember missingMember = null; 
            int k=-1;
            //find which members preceeds this first row member (remember the the first one for inserting if we end up with missing rows)
            for (IMember showAllMember : showAllMemberList) {
                k++;
                if (showAllMember.getUniqueName().equals(targetColumnUN)) {
                    stLastSeenMemberIdx = k;
                    // Only the first matching member sets the inserted index, so a missing member
                    // found earlier keeps its earlier position.
                    if(stLastInsertedMemberIdx <= -1) 
                        stLastInsertedMemberIdx = stLastSeenMemberIdx; 
                    break;
                }
                //If none has been inserted yet and no members of interest have been seen so far 
                //but there is a member of interest we are initializing the last seen member idx with that(to prepare for 
                //injecting in case eventually we do not get a row for the right side)
                else if(stLastInsertedMemberIdx == -1)
                {
                    // The first member that comes before the first seen member becomes the first
                    // row to inject; later preceding members are injected by the next branches.
                    missingMember = showAllMember; 
                    stLastInsertedMemberIdx = k;
                    if(stLastSeenMemberIdx > -1) 
                        break; 
                }
            }
            if(null !=missingMember){
                //we are still uncertain as if we have the first members or the last 
                IValue[] newValues = createValueArrayForMissingRow(currRowValue, targetColumn,missingMember);
                stLastPorcessedRowValue = DataValueFactory.createRowValue(newValues);
                // A null rowValue here means end of input, so there is nothing more to hold back.
                if(rowValue != null)
                {
                    //we will render next time the right hand side but not it first. 
                    //copy value so not to overwrite on rollover by the rtree
                    IValue[] newValues2 = copyValues(rowValue);
                    RowValue pendingRowValue = DataValueFactory.createRowValue(newValues2);
                    pendingRowValues.add(pendingRowValue);
                }
                return stLastPorcessedRowValue; 

            } 
            else
            {
                //missingMember is null
                // that means the first seen member was the first of our list and we are not injecting any rows in place of it
                if(rowValue == null ){
                    stLastPorcessedRowValue = pendingRowValues.remove(0);                    
                }
                else   //clone it always from base row   
                {
                    IValue[] newValues2 = copyValues(rowValue);
                    stLastPorcessedRowValue = DataValueFactory.createRowValue(newValues2);                    
                }
                return stLastPorcessedRowValue; 
            }
        }
        //PREVIOUS IS NOK && current is NOK|| one less
        else if(stLastInsertedMemberIdx+ 1 < stLastSeenMemberIdx)
        {     
            RowValue currRowValue = stLastPorcessedRowValue ;
            IValue[] columns = stLastPorcessedRowValue.getColumns();
            ContextBase targetColumn = (ContextBase) columns[targetColumnIdx];
            IMember missingMember = showAllMemberList.get(++stLastInsertedMemberIdx);
            IValue[] newValues = createValueArrayForMissingRow(currRowValue, targetColumn,missingMember);
            if(rowValue != null )
            {
                //we will render next time the right hand side but not it first. 
                //copy value, so not to overwrite from rtree on rollover 
                IValue[] newValues2 = copyValues(rowValue);
                RowValue pendingRowValue = DataValueFactory.createRowValue(newValues2);
                pendingRowValues.add(pendingRowValue);
            }                        
            stLastPorcessedRowValue = DataValueFactory.createRowValue(newValues);
            return stLastPorcessedRowValue; 
        } 
        // PREVIOUS IS OK && current is ok || nulls
        else if(stLastInsertedMemberIdx + 1 == stLastSeenMemberIdx) 
        {
            stLastInsertedMemberIdx  ++;
            stLastPorcessedRowValue = pendingRowValues.remove(0);
            if(rowValue != null)
            {
                //we will render next time the right hand side but not it first. 
                //copy value, so not to overwrite from rtree on rollover
                IValue[] newValues2 = copyValues(rowValue);
                RowValue pendingRowValue = DataValueFactory.createRowValue(newValues2);
                pendingRowValues.add(pendingRowValue);
            }
            return stLastPorcessedRowValue; 

        }
        
        // stLastInsertedMemberIdx + 1 > stLastSeenMemberIdx
        else
        { 
            if(rowValue == null 
               && pendingRowValues.isEmpty() 
               && stLastRenderedMemberIdx == showAllMemberList.size() - 1){
                return rowValue; //end the stream
            }

            // Repeats the check above and never changes the outcome.
            if(rowValue == null 
                    && pendingRowValues.isEmpty() 
                    && stLastRenderedMemberIdx == showAllMemberList.size() - 1){                    
                       return rowValue; 
                }
            
            
            
            IValue[] prevColumns = stLastPorcessedRowValue.getColumns();
            RowValue nextRowValue = rowValue;
            if(pendingRowValues.isEmpty() == false)
                nextRowValue = pendingRowValues.get(0);

            IValue[] nextColumns = null; 
            if(null != nextRowValue)
            {
                nextColumns = nextRowValue.getColumns();
                //Note: in rare cases column in the rowset row may not match the edge 
                // seen columns in nextRowValue below target column  
                if(prevColumns.length != nextColumns.length)
                    return rowValue; 
            }
            
            boolean sameContext = true;
            if(null != nextColumns)
            {
                // The context is the sequence of unique names of all columns before the target
                // column; any difference starts a new context.
                for (int i= 0; i < targetColumnIdx; i++) 
                {
                    String prevColUN = getColumnUniqueName((ContextBase)prevColumns[i]);
                    String nextColUN = getColumnUniqueName((ContextBase)nextColumns[i]);
                    if(prevColUN.equals(nextColUN)==false){
                        sameContext = false; 
                        break;
                    }
                }
            }
            else         
            {
                //when nextColums are null we know that this is the last member we remaining in the context to process
                nextColumns = prevColumns;
            }
 
            
            if(sameContext )
            {
                //still in same context
                ContextBase targetColumn = (ContextBase) nextColumns[targetColumnIdx];
                String targetColumnUN = getColumnUniqueName(targetColumn);
                int previousLastSeenMemberIdx = stLastSeenMemberIdx; 
                stLastSeenMemberIdx = -1 ;
                IMember missingMember = null;
                
                int k = -1;
                //determine the member of interest in the current context
                for (IMember showAllMember : showAllMemberList) {
                    k++;
                    // Search only past the last emitted member, so a member is never matched twice
                    // in one context.
                    if(k > stLastInsertedMemberIdx 
                       && showAllMember.getUniqueName().equals(targetColumnUN))
                    {
                        //found next from the right hand side
                        stLastSeenMemberIdx  = k;
                        // A seen member directly after the last emitted one resets the inserted
                        // index to -1, which sends control into the branch below to emit the real
                        // row.
                        if(stLastInsertedMemberIdx == stLastSeenMemberIdx -1){
                            stLastInsertedMemberIdx = -1;    
                        }
                        break;
                    } 
                }

                //If we did not insert at least one member from the context and this is a current context member therefore 
                //with showAll semantics this row must be rendered
                //Special branch 
                //our next row from the right hand side  
                if(stLastInsertedMemberIdx == -1){
                    stLastInsertedMemberIdx  = stLastSeenMemberIdx; 
                    nextRowValue = rowValue;  
                    if(pendingRowValues.isEmpty() == false){
                        stLastPorcessedRowValue = pendingRowValues.remove(0);
                        if(rowValue != null )
                        {
                            //we will render next time the right hand side but not it first. 
                            //copy value, so not to overwrite on the the rnext() call 
                            IValue[] newValues2 = copyValues(rowValue);
                            RowValue pendingRowValue = DataValueFactory.createRowValue(newValues2);
                            pendingRowValues.add(pendingRowValue);
                        }
                    }
                    else
                    {
                        IValue[] newValues = copyValues(nextRowValue);
                        stLastPorcessedRowValue = DataValueFactory.createRowValue(newValues); 
                    }
                    return stLastPorcessedRowValue;
                }
                else if(stLastSeenMemberIdx == -1 && previousLastSeenMemberIdx ==stLastInsertedMemberIdx){
                    // no further member of interest in this context; check the next column's hierarchy
                    if(nextColumns.length > targetColumnIdx + 1
                            && nextColumns[targetColumnIdx + 1] instanceof ContextMember 
                            && ((ContextMember)nextColumns[targetColumnIdx + 1]).getHierarchy().equals(        
                            ((ContextMember)nextColumns[targetColumnIdx]).getHierarchy())){
                        //we had rendered one or more missing members and there is nothing more in this hierarchy(the next level up)                     
                        //should pull up the next level one step and get out
                        stLastSeenMemberIdx = previousLastSeenMemberIdx;
                        if(pendingRowValues.isEmpty() == false)
                            nextRowValue = pendingRowValues.remove(0);
                        stLastSeenMemberIdx = previousLastSeenMemberIdx;
                        if(null == nextRowValue)
                            return null;
                        IValue[] newValues2 = copyValues(nextRowValue);
                        stLastPorcessedRowValue = DataValueFactory.createRowValue(newValues2);
                        return stLastPorcessedRowValue;                                                                                 
                    }
                }

                //still in same context: inject the next member
                IValue[] columns = stLastPorcessedRowValue.getColumns();
                ContextBase targetColumn1 = (ContextBase) columns[targetColumnIdx];
                missingMember =showAllMemberList.get(++stLastInsertedMemberIdx);
                IValue[] newValues = createValueArrayForMissingRow(stLastPorcessedRowValue, targetColumn1,missingMember);
                if(rowValue != null)
                {
                    //we will render next time the right hand side but not it first. 
                    //copy values to ensure you do not corrupt getNext row
                    IValue[] newValues2 = copyValues(rowValue);
                    RowValue pendingRowValue = DataValueFactory.createRowValue(newValues2);
                    pendingRowValues.add(pendingRowValue);
                }                        
                stLastPorcessedRowValue = DataValueFactory.createRowValue(newValues);
                return stLastPorcessedRowValue;
            }
            else
            { 
                if(rowValue != null )
                {
                    //we will render next time the right hand side but not it first. 
                    //copy values, so not to overwrite on rollover using base rtree/row etc
                    IValue[] newValues2 = copyValues(rowValue);
                    RowValue pendingRowValue = DataValueFactory.createRowValue(newValues2);
                    pendingRowValues.add(pendingRowValue);
                }
                //new context but has existing members we may want to push through first
                //two stages ensure the end of the context
                if(stLastInsertedMemberIdx < showAllMemberList.size() - 1 ){    
                    IValue[] columns = stLastPorcessedRowValue.getColumns();
                    ContextBase targetColumn1 = (ContextBase) columns[targetColumnIdx];
                    IMember missingMember1 =showAllMemberList.get(++stLastInsertedMemberIdx);
                    IValue[] newValues = createValueArrayForMissingRow(stLastPorcessedRowValue, targetColumn1,missingMember1);
                    stLastPorcessedRowValue = DataValueFactory.createRowValue(newValues);
                    return stLastPorcessedRowValue;
                    
                }
                else{

                    stNewContext = true;
                    stLastPorcessedRowValue = processRowValue(null);
                    return stLastPorcessedRowValue;
                }
            } 
        }
   }


    private String getColumnUniqueName(ContextBase targetColumn) {
        String mun = null; 
        // Unique name for member columns, the value's text for value columns, otherwise null.
        if(targetColumn instanceof ContextMember)
        {
            mun = (((ContextMember)targetColumn).getMember()).getUniqueName();
        }
        else if(targetColumn instanceof ContextValue)
        {
            mun = ((ContextValue)targetColumn).getValue().toString();
        }
        return mun;
    }

    /**
     * Copies the context columns to the left of the target, puts the missing member in the target
     * column, and fills the columns to the right with null values. Those null columns keep the
     * rowset and data item index of the source columns so that downstream lookups still resolve.
     */
    private IValue[] createValueArrayForMissingRow(RowValue rowValue,
        ContextBase targetColumn, IMember missingMember)
    {
        IValue[] newValues = new IValue[rowValue.getColumns().length];
        
        for(int i=0;i<targetColumnIdx;i++)
        {
            ContextBase currCol = (ContextBase)rowValue.getColumn(i);
            if(currCol instanceof ContextMember)
                newValues[i] = ((ContextMember)((ContextMember)rowValue.getColumn(i)).copy());
            else if(currCol instanceof ContextValue)
            {
                newValues[i] = ((ContextValue)((ContextValue)rowValue.getColumn(i)).copy());
            }
        }
        
        if(targetColumn instanceof ContextMember)
        {
            newValues[targetColumnIdx] =  EdgeMappingUtils.createContextMember
                                   ( ((ContextMember)targetColumn), missingMember);
        }
        else if(targetColumn instanceof ContextValue)
        {
            //Copy original Context  
            newValues[targetColumnIdx] = (ContextValue)((ContextValue)targetColumn).copy();
            //Now overwrite associated value with
            //wrapped missing member name along with all other states
            StringValue sValue = DataValueFactory.createStringValue();
            // Value-type targets carry the member's name, not its unique name, as a string.
            sValue.set(missingMember.getName());
            ((ContextValue)newValues[targetColumnIdx]).setValue(sValue);    
                
        }
        //the remaining columns get null values aligned with the columns of the base row
        for(int i=targetColumnIdx + 1;i<rowValue.getColumns().length;i++)
        {
            IValue nullValue = NullValue.NULLVALUE;
            ContextBase nullContextValue = new ContextValue(nullValue);
            if(rowValue.getColumn(i) instanceof ContextBase){
                if  (rowValue.getColumn(i) instanceof ContextValue){
                    //carry over the context member of value columns
                    nullContextValue.setContextMember(((ContextBase)rowValue.getColumn(i)).getContextMember());
                }
                //NOTE: keep the same rowSet & dataItemIndex as on the rows rendered on the right hand side 
                nullContextValue.setRowset(((ContextBase)rowValue.getColumn(i)).getRowset());   
                nullContextValue.setDataItemIndex(((ContextBase)rowValue.getColumn(i)).getDataItemIndex());
            }   
            newValues[i] = (IValue)nullContextValue;
        }
        return newValues;
    }
    
    /**
     * Deep-copies ContextMember and ContextValue columns; other column types stay null in the
     * copy.
     */
    private IValue[] copyValues(RowValue rowValue) {
        
        if (null == rowValue)
            return null;
        
        IValue[] newValues = new IValue[rowValue.getColumns().length];
        for(int i=0;i<rowValue.getColumns().length;i++)
        {
            
            if(rowValue.getColumn(i) instanceof ContextMember){
                newValues[i] =((ContextMember)((ContextMember)rowValue.getColumn(i)).copy()) ;
            }
            else if ((rowValue.getColumn(i) instanceof ContextValue))
            {
                newValues[i] =((ContextValue)((ContextValue)rowValue.getColumn(i)).copy()) ;
            }
            
        }
        return newValues;       
    }
    
    

    public boolean isCachingRows() {
		return isCachingRows;
	}

	public void setCachingRows(boolean value) {
		    isCachingRows = value;
	}



}
    
    
}
