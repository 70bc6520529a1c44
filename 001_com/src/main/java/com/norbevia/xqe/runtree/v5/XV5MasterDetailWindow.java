/*
 * Wraps the cube result of this runtime-tree node's single child in a view for one side of a
 * master/detail window, chosen by the first window specification. When the node is the master, the
 * view shows only one axis, taken from the end of the child's axes. When it is the detail, the
 * view hides the last axis and finds the tuple on it whose members match the resolved parameter
 * values. It then exposes only that tuple's block of cells, renumbered from zero. Specs are read
 * from XML in capture, kept in mV5MasterDetailWindowSpecs, and saved and reloaded through persist
 * and restore; executeImpl needs them in place before it runs.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.olap.XCubeResultSet;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.PushBackIterator;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds the window specifications that the inner result-set classes read, together with getId(),
 * from the enclosing node.
 */
public class XV5MasterDetailWindow extends XNode{
	
	private static final long	serialVersionUID	= 0L;
	
	public static final String		NODE_TYPE_NAME = "XV5MasterDetailWindow";
	
	/**
	 * Element and attribute names shared by capture, dumpExtraInfo and spec persistence, so XML
	 * read in and XML written out use the same spelling.
	 */
	private static final String V5_MASTER_DETAIL_WINDOW_SPEC = "V5MasterDetailWindowSpec";
	private static final String MASTERID = "MasterId";
	private static final String DETAILID = "DetailId";
	private static final String COMBINEDID = "CombinedId";
	private static final String MYWINDOWID = "MyWindowId";
	
	public static final boolean DEBUG = false;
	
	
	public static final String HASEXTRAEDGE = "HasExtraEdge";
	
	
	/**
	 * Specifications captured or restored for this node; executeImpl uses only the first, and the
	 * detail view refuses to build unless there is exactly one.
	 */
	private List<XV5MasterDetailWindowSpec>	mV5MasterDetailWindowSpecs	= new ArrayList<XV5MasterDetailWindowSpec>();

	/**
	 * Attribute name read by capture, and property name used when persisting a spec's parameter
	 * names.
	 */
	private static final String PARAMETER_NAME = "parameterName";


	/**
	 * Master view: presents the child result as a single axis that points at one axis near the end
	 * of the base result; setAxisNumber must run before any axis method.
	 */
	private class XV5MasterDetailWindowMasterResultSet extends XCubeResultSet {
		
		private int			numAxes				= -1;
		private int 		masterAxisNumber;

		XV5MasterDetailWindowMasterResultSet(XDataContext context, ICubeResultSet sourceResult) {

			super(context, sourceResult, getId());

			// Claim master has only one axis.
			numAxes = 1;
			// Stays -1 until setAxisNumber picks the base axis; executeImpl calls it right after
			// construction.
			masterAxisNumber = -1;
	
			XQEDebugLog.out.printf("executing XV5MasterDetailWindowMasterResultSet id: %d\n",getId());
		}

		@Override
		public XIterator getAxisIterator(int axisNumber) {
			// Only axis 0 exists in this view, and every request for it is redirected to the
			// chosen base axis.
			if (axisNumber != 0) {
				throw new IllegalStateException();
			}

			return getBaseResultSet().getAxisIterator(masterAxisNumber);
		}

		@Override
		public long getAxisSize(int axisNumber) {

			if (axisNumber != 0)
				throw new IllegalStateException();

			return getBaseResultSet().getAxisSize(masterAxisNumber);
		}

		@Override
		public XScrollableIterator getScrollableAxisIterator(int axisNumber){
			if (axisNumber != 0) {
				throw new IllegalStateException();
			}

			return getBaseResultSet().getScrollableAxisIterator(masterAxisNumber);
		}

		/**
		 * @return the numAxes
		 */
		@Override
		public int getNumAxes() {
			return numAxes;
		}
		
		/**
		 * Picks the base axis shown as axis 0, skipping the last base axis when there is an extra
		 * edge. Example: a base result with 3 axes gives axis 1 when hasExtraEdge is true and axis
		 * 2 otherwise.
		 */
		public void setAxisNumber(boolean hasExtraEdge) {
			if (hasExtraEdge){
				masterAxisNumber = getBaseResultSet().getNumAxes() - 2;
			} else{
				masterAxisNumber = getBaseResultSet().getNumAxes() - 1;
			}
		}
	}

	
	/**
	 * Detail view: hides the last base axis and keeps only the cells of the one tuple on it that
	 * matches the parameter values; the remaining axes keep their base numbers and sizes.
	 */
	private class XV5MasterDetailWindowDetailResultSet extends XCubeResultSet {
		
		private int			numAxes				= -1;
		private XMappingView mMappingView;
		int[] edgeSizes;
		/**
		 * Index of the hidden base axis, always the last one; its tuples are the ones matched
		 * against the parameters.
		 */
		private int edgeNumToRemove;
		
		XV5MasterDetailWindowDetailResultSet(XDataContext context, ICubeResultSet sourceResult) {

			super(context, sourceResult, getId());
			List<String> parameterNames = null;
			List<V5ParameterValueItem> parameterValues = new ArrayList<V5ParameterValueItem>();
	
			// The parameter names come from the sole spec, so zero or several specs are treated as
			// an internal error.
			if (mV5MasterDetailWindowSpecs.size() != 1){
				throwInternalError("Expecting to get exactly 1 specification for this XNode");
			}
			
			XV5MasterDetailWindowSpec spec = mV5MasterDetailWindowSpecs.get(0);
			parameterNames = spec.getParamNames();
			
			edgeNumToRemove = getBaseResultSet().getNumAxes() - 1;
			IDataType dt = null;
			// Collects the first value item of each resolved parameter, in name order; unknown or
			// unresolved names are skipped, so the shorter list only matches tuples of that
			// shorter length. dt ends as the type of the last resolved parameter, or null if none
			// resolved.
			for(String parameterName : parameterNames){
				Parameter parameter= context.getParameter(parameterName);
				if (parameter != null && parameter.isResolved())
				{
					V5ParameterValueItem itemValue = (V5ParameterValueItem)parameter.getParameterValueItems().get(0);
					parameterValues.add(itemValue);
					dt = parameter.getDataType();
				}
			}
			
			// If setup throws, release() is called before the exception is rethrown, so a
			// half-built view does not keep its base resources.
			try{
				initialize(sourceResult);
				computeNumOfCells(parameterValues, dt);

			}
			catch (RuntimeException e) {
				release();
				throw e;
			}
		}

		/**
		 * numAxes is one less than the base count because the last axis is hidden; edgeSizes still
		 * records every base axis size, the hidden one included.
		 */
		private void initialize(ICubeResultSet sourceResultSet) {
			this.numAxes = getBaseResultSet().getNumAxes() - 1;
			edgeSizes = new int[this.numAxes + 1];

			for (int edgeNum = 0; edgeNum < this.numAxes + 1; edgeNum++) {
				edgeSizes[edgeNum] = (int) getBaseResultSet().getAxisSize(edgeNum);
			}

			if (mMappingView == null) {
				mMappingView = new XMappingView();
			}
		}
		
		/**
		 * Base ordinal of the first cell of the matched block: the tuple's position on the hidden
		 * axis times the cells per block. Example: visible axes of sizes 3 and 4 give 12 cells, so
		 * a match at position 2 starts at 24; no match keeps position -1 and yields -12, which
		 * both iterators treat as empty.
		 */
		public long mapV5CellOrdinal(){
			//return the original start ordinal
			return (mMappingView.mOrdinalMasterEdge * mMappingView.mUpdatedNumCells);
		}

		/**
		 * Result of the matching, filled once during construction: where the chosen block lies and
		 * how many cells it has.
		 */
		private final class XMappingView {
			// Ordinal of the master edge tuple matching the parameters
			private int				mOrdinalMasterEdge	= -1;
			// Define the size of the new result set
			protected int	mUpdatedNumCells;

			/**
			 * Chooses caption matching when any spec has master id -1 or the parameter type is a
			 * member caption type, finds the matching tuple, then sets the block size to the
			 * product of the visible axis sizes. Example: sizes 5 and 2 give 10; any empty visible
			 * axis gives 0, which empties both cell iterators.
			 */
			private void computeUpdatedNumOfCells(List<V5ParameterValueItem> parameterValues, IDataType dt) {
				
				XV5MasterDetailWindowSpec suppressSpecColumnAxe = null;
				boolean bCaption  = false;

				// The loop leaves the last spec in suppressSpecColumnAxe; with the single spec the
				// constructor requires, that is the only one.
				for (XV5MasterDetailWindowSpec spec : mV5MasterDetailWindowSpecs) {
					suppressSpecColumnAxe = spec;
					if (spec.mIdMaster == -1 || dt instanceof MemberCaptionType){
						bCaption = true;
					}
				}
				
				getMasterEdgeOrd(suppressSpecColumnAxe, parameterValues, bCaption);
				int sm = 1;
				
				for(int i = 0;i < numAxes;i++){
					sm *= (int) getBaseResultSet().getAxisSize(i);
				}
				mUpdatedNumCells = sm;
			}


			/**
			 * Walks the hidden axis from its start and stores the index of the first matching
			 * tuple; on an empty axis or no match, mOrdinalMasterEdge keeps -1. The finally block
			 * releases the iterator on every path, the early returns included.
			 */
			private void getMasterEdgeOrd(XV5MasterDetailWindowSpec suppressSpec, List<V5ParameterValueItem> parameterValues, boolean bCaption){
				if(suppressSpec == null){
					return;
				}
				ICubeResultSet baseResult = getBaseResultSet();
				long axisSize = baseResult.getAxisSize(edgeNumToRemove);
				if (axisSize == 0){
					return;
				}

				XIterator columnIter = baseResult.getAxisIterator(edgeNumToRemove);

				try{
					do{
						// The bound is checked on the index before next() advances it, so the loop
						// never reads past the last tuple.
						if (columnIter.getIndex() + 1 >= axisSize){
							return; // This indicates there are no ordinals in the master edge matching the value of the parameters
						}
						ITuple memberTup = (ITuple)columnIter.next();
						if (!doesTupleMatchParameters(memberTup, parameterValues, bCaption)){
							continue;
						}
						
						mOrdinalMasterEdge = (int)columnIter.getIndex();
						break;
					}while(true);
				}
				finally{
					columnIter.release();
				}
			}
			
			
			
			/**
			 * Compares the tuple's members position by position with the parameter values; a tuple
			 * whose length differs from the number of values never matches.
			 */
			private boolean doesTupleMatchParameters(ITuple memberTup, List<V5ParameterValueItem> parameterValues, boolean bCaption) {
				if (memberTup.size() != parameterValues.size()){
					return false;
				}

				boolean foundTuple = true;
				String memberValue = null;
				String parameterValue = null;
				int i = 0;
				// The compared pair depends on the mode: caption against external value; for a
				// context member wrapping a DMR member, its V5 unique name against internal value;
				// otherwise unique name against external value.
				for (IMember member : memberTup.getMembers()){
					if (bCaption){
						memberValue = member.getCaption();
						parameterValue = parameterValues.get(i).getExternalValue();
					}
					else if (member.isContextMember() && ((ContextMember)member).getMember().isDMR()){
						memberValue = ((ContextMember)member).getMember().getV5UniqueName();
						parameterValue = parameterValues.get(i).getInternalValue();
					}
					else{					
						memberValue = member.getUniqueName();
						parameterValue = parameterValues.get(i).getExternalValue();
					}
					// A member with no value ends the comparison: false if a value item exists at
					// this position, otherwise true without checking later members.
					if (memberValue == null){
						if (parameterValues.get(i) != null){
							foundTuple = false;
						}
						break;
					}
					// Example: members with unique names A and B against external values A and C
					// match at position 0 and fail at position 1, returning false.
					if (!memberValue.equals(parameterValue)){
				
						foundTuple = false;
						break;
					}
					i++;
				}

				return foundTuple;
			}
		}

		/**
		 * Fixes the block position and size before any iterator is created, since both iterators
		 * read them in their constructors.
		 */
		private void computeNumOfCells(List<V5ParameterValueItem> parameterValues, IDataType dt) {

			mMappingView.computeUpdatedNumOfCells(parameterValues, dt);
		}


		/**
		 * Each call wraps a fresh base cell iterator and yields only the matched block.
		 */
		@Override
		public XCellIterator getCellIterator() {
			return new XCellMappingCellIterator(this, nodeId);
		}


		@Override
		public XScrollableCellIterator getScrollableCellIterator() {
			return new XScrollableCellMappingCellIterator(this, nodeId);
		}


		/**
		 * Random-access iterator over the block; only hasNext and byOrdinal do work, translating
		 * view ordinals into base ordinals, while the other navigation methods throw
		 * UnsupportedOperationException.
		 */
		private final class XScrollableCellMappingCellIterator extends XScrollableCellIterator {
		    protected long baseStartOrdinal = -1;
		    
			private XScrollableCellIterator sourceCellIterator;
			
			private boolean empty = false;
			
			private XScrollableCellMappingCellIterator(XV5MasterDetailWindowDetailResultSet owner, Integer theNodeId) {
				super(owner.getDataContext(), theNodeId);

				baseStartOrdinal = owner.mapV5CellOrdinal();
				// With no cells per block or no matching tuple there is nothing to show, so no
				// base iterator is opened and sourceCellIterator stays null.
				if (owner.mMappingView.mUpdatedNumCells == 0 || baseStartOrdinal < 0)
				{
					empty = true;
				}
				else
				{
					sourceCellIterator = getBaseResultSet().getScrollableCellIterator();
				}
			}


	        @Override
			public boolean hasNext() {
				if (empty){
					return false;
				}
				return sourceCellIterator.hasNext();
			}

				/** 
			 * @see com.norbevia.xqe.resultset.interfaces.ICellIterator#byOrdinal(long)
			 */
			@Override
			public ICell byOrdinal(long ordinal) {
				// Shifts a view ordinal into the block. Example: with start 24, view ordinal 5
				// reads base ordinal 29; negative ordinals and an empty view return null.
				if (empty || ordinal < 0)
				{
					return null;
				}
				return sourceCellIterator.byOrdinal(ordinal+baseStartOrdinal);
			}
			
			@Override
			public boolean absolute(long index) {
				throw new UnsupportedOperationException();
			}


			@Override
			public ICell current() {
				throw new UnsupportedOperationException();
			}


			@Override
			public boolean hasPrevious() {
				throw new UnsupportedOperationException();
			}


			@Override
			public ICell previous() {
				throw new UnsupportedOperationException();
			}


			@Override
			public boolean reset() {
				return true; //nothing to do.
			}


			@Override
			public ICell nextImpl() {
				throw new UnsupportedOperationException();
			}


			@Override
			public void release() {
				// sourceCellIterator is null for an empty view, hence the check before passing the
				// release on.
				if(sourceCellIterator!=null){
					sourceCellIterator.release();
				}
			}

		}

		
		/**
		 * Sequential iterator over the block: it skips base cells before the block, then returns
		 * cells until one falls at or past the block end, giving each a view ordinal. The
		 * push-back wrapper lets it read one cell ahead and return that cell to the stream.
		 */
		private final class XCellMappingCellIterator extends XCellIterator {
		    XV5MasterDetailWindowDetailResultSet mOwnerResultSet;
		    PushBackIterator mBaseCellIter; //use the push back iterator in order to come back when reaching the next master edge
		    protected long baseStartOrdinal = -1;
		    
		    protected boolean eod = false;
			
			private XCellMappingCellIterator(XV5MasterDetailWindowDetailResultSet owner, Integer theNodeId) {
				super(owner.getDataContext(), theNodeId);
				mOwnerResultSet = owner;
				mBaseCellIter = new PushBackIterator(getBaseResultSet().getCellIterator());             
				baseStartOrdinal = mOwnerResultSet.mapV5CellOrdinal();
				// Positions the base iterator before the block; the empty-view check that follows
				// can still set eod.
				positionBaseCellIterator();
				
				if (owner.mMappingView.mUpdatedNumCells == 0 || baseStartOrdinal < 0)
				{
					eod = true;
				}
			}
			
			private void positionBaseCellIterator()
			{
				// Reads and discards base cells until the base index reaches the cell just before
				// the block; a null cell means the base ran out, so the view ends.
				while (!eod && mBaseCellIter.getIndex() < baseStartOrdinal - 1){
					ICell cell = mBaseCellIter.next();
					if (cell == null)
					{
						eod = true;
					}
				}
				
				// If the last cell read already lies at or past the block start, it belongs to the
				// view and is pushed back so the first next() returns it.
				if (baseStartOrdinal >= 0 && mBaseCellIter.getIndex() >= baseStartOrdinal)
				{
					mBaseCellIter.pushBack();
				}
			}
			
	        @Override
			public boolean hasNext() {
	        	if (eod){
	        		return false;
	        	}

	        	// Even if it is at the end we still need to record that back in the object.
	        	if (!mBaseCellIter.hasNext()){
	        		eod = true;
	        		return false;
	        	}
	        	
				// Reads one cell ahead and pushes it back below, so hasNext never consumes a cell.
				ICell cell = mBaseCellIter.next();
	   	
				if (cell == null)
				{
					eod = true;
					return false;
				}

				mBaseCellIter.pushBack();
				
				// A cell at or past start plus block size belongs to the next tuple. Example:
				// start 24 with 12 cells per block ends the view at base ordinal 36; eod is not
				// set, so later calls see the same cell again.
				if (cell.getOrdinal() >= (baseStartOrdinal + mOwnerResultSet.mMappingView.mUpdatedNumCells)){
	   				return false;
	   			}
	   			
				return true;
			}

			@Override
			public void release() {
				mBaseCellIter.release();
				eod = true;
			}

	        /** 
	         * @return Returns the index. Will be mapped.
	         */
	        @Override
			public long getIndex() {
				// Index in view terms: the base index minus the block start.
				return mBaseCellIter.getIndex() - baseStartOrdinal;
			}

			
			/**
			 * @return the next cell value, or null once the cells of this
			 *         detail are exhausted.
			 */
			@Override
			public ICell nextImpl() {	
				if (!mBaseCellIter.hasNext()){
					eod = true;
					return null;
				}
				
				ICell cell = mBaseCellIter.next();
	        	
				if (cell == null){
					eod = true;
					return null;
				}

				// The first cell past the block is pushed back, and null ends the iteration
				// without setting eod.
				if (cell.getOrdinal() >= (baseStartOrdinal + mOwnerResultSet.mMappingView.mUpdatedNumCells)){
					mBaseCellIter.pushBack();
					return null;
				}
				
				long origOrdinal = cell.getOrdinal();
				
				// Renumbers the base cell in place so view ordinals start at 0; with start 0 the
				// ordinals already agree. Example: base ordinal 29 with start 24 becomes 5.
				if (baseStartOrdinal > 0){
					cell.setOrdinal(origOrdinal - baseStartOrdinal);
				}
	
				
				return cell;
			}


			@Override
			public boolean hasPipelineIterator() {

				return false;
			}
		}


		/**
		 * Axis iterator that reads the base axis with the same number and stops after that axis's
		 * size.
		 */
		private final class XAxisMappingAxisIterator extends XIterator {
			protected int mNumRows;
			XIterator columnIter;
			
			
		    protected boolean eod = false;

			private XAxisMappingAxisIterator(XDataContext context, int axisNum, Integer theNodeId) {
				super(context, theNodeId);
				// Delegate straight through to the base axis
				mNumRows = (int)getBaseResultSet().getAxisSize(axisNum);
				
				columnIter = getBaseResultSet().getAxisIterator(axisNum);
				
				if (mNumRows > 0) {
					eod = false;
				}
			}

			@Override
			public Object nextImpl() {
				
				if (eod){
					return null;
				}

	            // currentIndex counts tuples handed out; reaching mNumRows resets it to -1 and
	            // sets eod, so later calls return null without touching the base iterator.
	            if ((currentIndex + 1) < mNumRows){
	                this.currentIndex = this.currentIndex + 1;
					return columnIter.next();
	            }
	            
	            currentIndex = -1;
	            eod = true;
	            
				return null;	
			}


			@Override
			public void release() {
				// With mNumRows at 0, a later nextImpl call ends at once instead of reading the
				// released base iterator.
				mNumRows = 0;
				if (columnIter != null)
					columnIter.release();
			}

		}

		@Override
		public XIterator getAxisIterator(int axisNumber) {
			// Visible axes are base axes 0 to numAxes - 1 under the same numbers, because only the
			// last base axis is hidden; any other number, or a view with no axes, throws
			// IllegalStateException.
			if (numAxes <= 0 || axisNumber < 0 || axisNumber >= numAxes) {
				throw new IllegalStateException();
			}

			return new XAxisMappingAxisIterator(getDataContext(), axisNumber, nodeId);
		}

		@Override
		public long getAxisSize(int axisNumber) {
		
			if (numAxes <= 0 || axisNumber < 0 || axisNumber >= numAxes) 
				throw new IllegalStateException();
			
			return getBaseResultSet().getAxisSize(axisNumber);
		}

		/**
		 * @return the numAxes
		 */
		@Override
		public int getNumAxes() {
			return numAxes;
		}
	}
	
	
	
	
	/**
	 * Persistent description of one master/detail window: the master, detail, combined and own
	 * window ids, the parameter names whose values pick the detail block, and whether an extra
	 * last edge follows the master axis.
	 */
	public static final class XV5MasterDetailWindowSpec implements IXQEPersist
	{
		private int			mIdMaster;
		private int 		mIdDetail;
		private int 		mIdCombined;
		private int			mIdMyWindow;
		private List<String> mParamNames;
		private boolean hasExtraEdge;
		
		public XV5MasterDetailWindowSpec(){
			// do nothing, required by persistence
		}
		
		protected XV5MasterDetailWindowSpec(	int idMaster,
												int idDetail,
												int idCombined,  
												int idMyWindow,
												List<String> paramNames,   
												boolean hasExtraMeasureEdge)
		{
			mIdMaster = idMaster;
			mIdDetail = idDetail;
			mIdCombined = idCombined;
			mIdMyWindow = idMyWindow;
			mParamNames = paramNames;
			hasExtraEdge = hasExtraMeasureEdge;
		}
		
		protected int getMasterId(){
			return mIdMaster;
		}
		protected int getDetailId(){
			return mIdDetail;
		}
		protected int getCombinedId(){
			return mIdCombined;
		}
		protected int getMyWindowId(){
			return mIdMyWindow;
		}
		protected List<String> getParamNames(){
			return mParamNames;
		}
		/**
		 * The node is the master when its own window id equals the master id; executeImpl builds
		 * the detail view for any other id without calling isDetail.
		 */
		public boolean isMaster(){
			return mIdMyWindow == mIdMaster;
		}
		public boolean isDetail(){
			return mIdMyWindow == mIdDetail;
		}
		
		protected boolean hasExtraEdge()
		{
			return hasExtraEdge;
		}
		
		/**
		 * Writes ids and flag as attributes and the parameter names as a child property inside one
		 * element; nothing is written when beginElement returns false.
		 */
		public void persist(XQEPersistContext ctx, String optionalName) {
			if (ctx.beginElement(this, optionalName, -1)) {
				persistAttributeProperties(ctx);
				persistElementProperties(ctx);
				ctx.endElement();
			}
		};
		

		public void persistAttributeProperties(XQEPersistContext ctx) {
			ctx.property(MASTERID, mIdMaster);
			ctx.property(DETAILID,mIdDetail);
			ctx.property(COMBINEDID,mIdCombined);
			ctx.property(MYWINDOWID,mIdMyWindow);
			ctx.property(HASEXTRAEDGE,hasExtraEdge);
		}

		
		public void persistElementProperties(XQEPersistContext ctx) {
			// A null name list is not written, so restore leaves mParamNames null on a freshly
			// built spec.
			if (mParamNames != null)
				ctx.elementProperty(PARAMETER_NAME, mParamNames);
		}

		public void restore(XQERestoreContext ctx, Element node) {
			restoreAttributes(ctx, node);

			restoreChildren(ctx, node);
		};

		/**
		 * Each attribute is matched by name; unknown names are ignored, and a value not of the
		 * expected Integer or Boolean type fails with ClassCastException.
		 */
		public void restoreAttributes(XQERestoreContext ctx, Element node) {
			int size = node.attributeCount();
			for (int i = 0; i < size; i++) {
				Attribute att = node.attribute(i);
				restoreAttributeProperty(ctx, att, node);
			}
		};

		/** Utility method to restore an attribute property. */
		protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att,
											Element node) {
			String attName = att.getName();
			if (attName.equals(MASTERID)) {
				Object val = ctx.attributeValue(att);
				mIdMaster = ((Integer) val).intValue();
			}
			else if (attName.equals(DETAILID)) {
				Object val = ctx.attributeValue(att);
				mIdDetail = ((Integer) val).intValue();
			}
			else if (attName.equals(COMBINEDID)) {
				Object val = ctx.attributeValue(att);
				mIdCombined = ((Integer) val).intValue();
			}
			
			else if (attName.equals(MYWINDOWID)) {
				Object val = ctx.attributeValue(att);
				mIdMyWindow = ((Integer) val).intValue();
			}
			else if (attName.equals(HASEXTRAEDGE)) {
				Object val = ctx.attributeValue(att);
				hasExtraEdge = ((Boolean) val).booleanValue();
			}
		}

		/** Utility method to restore all the children of an element. */
		@SuppressWarnings("unchecked")
		protected void restoreChildren(XQERestoreContext ctx, Element node) {
			// Restore member variable.
			java.util.List<Element> childList = node.elements();
			int nChildren = childList.size();
			for (int i = 0; i < nChildren; i++) {
				Element child = childList.get(i);
				// Only children with a non-empty namespace URI are treated as properties; the rest
				// are skipped.
				if (!child.getNamespace().getURI().isEmpty())
					restoreElementProperty(ctx, child, node);
			}
		}

		/** Utility method to restore an element property. */
		@SuppressWarnings("unchecked")
		protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
			// The pname attribute names the property; only the parameter-name list is recognised
			// here.
			String pname = node.attributeValue("pname");
			if (pname.equals(PARAMETER_NAME)) {
				Object val = ctx.elementValue(node);
				
				mParamNames = (List<String>) val;
			}
		}
	}

	/**
	 * Appends a spec; the id argument becomes the window id that isMaster compares with idMaster.
	 */
	public void addMasterDetailWindowSpec(int idMaster, int idDetail, int idCombined, int id, List<String> paramNames, boolean hasExtraEdge)
	{
		XV5MasterDetailWindowSpec v5MasterDetailWindowSpec = new XV5MasterDetailWindowSpec(idMaster, idDetail, idCombined, id, paramNames, hasExtraEdge);
		mV5MasterDetailWindowSpecs.add(v5MasterDetailWindowSpec); 
	}
	@Override
	protected IValue executeImpl(XDataContext context)
	{

		// The timer covers the whole execution and is stopped in the finally block even when the
		// child or a view constructor throws.
		ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree", getNodeTypeName(), ZipiContext.getQRDName());
		try {
		ICubeResultSet cubeResultSet = null;
		IHybridResultSet resultSet = null;

		// The child runs before the specs are checked, so it executes even when there is no spec,
		// in which case null is returned.
		cubeResultSet = (ICubeResultSet) ((IExecutable) getChild(0)).execute(context);
		
		Iterator iterator = mV5MasterDetailWindowSpecs.iterator();
		if (iterator.hasNext()) // only the first specification is used
		{
			XV5MasterDetailWindowSpec spec = (XV5MasterDetailWindowSpec)iterator.next();
			
			if (spec.isMaster())
			{
				XV5MasterDetailWindowMasterResultSet xMasterResultSet = null;
				xMasterResultSet = new XV5MasterDetailWindowMasterResultSet(context, cubeResultSet);
				// Must follow construction: the master view's axis methods use masterAxisNumber,
				// which is -1 until set here.
				xMasterResultSet.setAxisNumber(spec.hasExtraEdge());
				resultSet = new CubeHybridResultSet(context, xMasterResultSet, getId(), CacheHints.cacheNone());
			}
			else
			{
				// The detail view does its parameter matching in its constructor, so the block
				// stays fixed for the life of this result set.
				resultSet = new CubeHybridResultSet(context, new XV5MasterDetailWindowDetailResultSet(context, cubeResultSet), getId(), CacheHints.cacheCellsAlways());
			}
			
		}

		return resultSet;
		} finally {
			if (zipiTimer != null) {
					zipiTimer.stop();
			}
		}
	}

	
	@Override
	public int getType() {
		return XNodeTypeEnum.XV5MASTERDETAILWINDOW; 
	}
	
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	@Override
	public boolean isOfCategory(int category) {
		// True for this node's own category; every other category is left to XNode.
		if (category == XNodeTypeEnum.XV5MASTERDETAILWINDOW) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		
		// Each V5MasterDetailWindowSpec child becomes one spec; ids go through Integer.parseInt,
		// so a missing or non-numeric id throws NumberFormatException, while a missing
		// HasExtraEdge reads as false.
		List<Element> v5MasterDetailWindowSpecsList = CollectionCast.uncheckedCast(inputNode.elements(V5_MASTER_DETAIL_WINDOW_SPEC));
		ListIterator<Element> it = v5MasterDetailWindowSpecsList.listIterator();
		
		while (it.hasNext()) {
			int idMaster;
			int idDetail;
			int idCombined;
			int idMyWindow;
			List<String> paramNames;
			boolean hasExtraEdge;
			
			Element anElement = it.next();
			idMaster = Integer.parseInt(anElement.attributeValue(MASTERID));
			idDetail = Integer.parseInt(anElement.attributeValue(DETAILID));
			idCombined = Integer.parseInt(anElement.attributeValue(COMBINEDID));
			idMyWindow = Integer.parseInt(anElement.attributeValue(MYWINDOWID));
			paramNames = new ArrayList<String>();
			// Only one parameter name is read per spec element, from its parameterName attribute.
			paramNames.add(anElement.attributeValue(PARAMETER_NAME));
			hasExtraEdge = Boolean.parseBoolean(anElement.attributeValue(HASEXTRAEDGE));
			
			addMasterDetailWindowSpec(idMaster, idDetail, idCombined, idMyWindow, paramNames, hasExtraEdge);
			// Each handled element is removed through the iterator before super.capture processes
			// inputNode.
			it.remove();
		}
		super.capture(env, inputNode);
	}
	
	/**
	 * @param trace
	 * @param includeRuntimeSpecifics
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		// Writes one trace element per spec, using the same attribute names capture reads.
		for (XV5MasterDetailWindowSpec v5DemoSpec : mV5MasterDetailWindowSpecs)
		{
			trace.beginElement(V5_MASTER_DETAIL_WINDOW_SPEC, -1);
			trace.attribute(MASTERID, Integer.toString(v5DemoSpec.getMasterId()));
			trace.attribute(DETAILID, Integer.toString(v5DemoSpec.getDetailId()));
			trace.attribute(COMBINEDID, Integer.toString(v5DemoSpec.getCombinedId()));
			trace.attribute(MYWINDOWID, Integer.toString(v5DemoSpec.getMyWindowId()));
			trace.attribute(PARAMETER_NAME, v5DemoSpec.getParamNames());
			trace.attribute(HASEXTRAEDGE, Boolean.toString(v5DemoSpec.hasExtraEdge()));
			
			trace.endElement(-1);
		}
	}

	/**
	 * Persists the child nodes and the window specifications.
	 */
	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		// The spec list is stored as one element property named after the spec element;
		// restoreElementProperty reads it back under that name.
		if (mV5MasterDetailWindowSpecs != null)
		{
			ctx.elementProperty(V5_MASTER_DETAIL_WINDOW_SPEC, mV5MasterDetailWindowSpecs);
		}
	}
	
	/** Utility method to restore an element property. */
	@Override
	@SuppressWarnings("unchecked")
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		String pname = node.attributeValue("pname");
		// Restoring replaces the whole spec list; every other property is handed to XNode.
		if (pname.equals(V5_MASTER_DETAIL_WINDOW_SPEC)) {
			Object val = ctx.elementValue(node);
				mV5MasterDetailWindowSpecs = (List<XV5MasterDetailWindowSpec>) val;
		}
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
}
