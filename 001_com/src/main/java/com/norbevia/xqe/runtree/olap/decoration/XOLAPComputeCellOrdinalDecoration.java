package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.Cell;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.olap.XCellMapping;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class XOLAPComputeCellOrdinalDecoration extends XOLAPEdgeDecoration {
	private static final long serialVersionUID = 0L;

	private static XQELogger mErrorLogger = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	private int numAxesInBaseResult = 0;

	@Override
	public int getType() {
		return XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION;
	}
	
	private final class ScrollableCellIterator extends XScrollableCellIterator {

		private ScrollableCellIterator(ComputeCellOrdinalResultSet result, Integer theNodeId, XScrollableCellIterator sourceIterator)
		{
			super(result.getDataContext(), theNodeId);

			try
			{
				resultSet = result;

				ICubeResultSet sourceResult = resultSet.getBaseResultSet();

				scrollableCellIterator = sourceIterator;
				isEmpty = !scrollableCellIterator.hasNext();
				

				
				// number of axes in the result
				int numAxes = result.getNumAxes();
				int numAxesMinusOne = numAxes - 1;
				
				axisSizes = new long[numAxes];
				originalAxisSizes = new long[numAxes];
				
				axisIterator = sourceResult.getScrollableAxisIterator(XOLAPComputeCellOrdinalDecoration.this.getEdgeOrdinal());
				

				// collect the following data per axis
				for (int i = 0; i < numAxesMinusOne; i++) 
				{
					// the number of tuples on the source axis
					axisSizes[i] = sourceResult.getAxisSize(i);
					originalAxisSizes[i] = loadSourceTupleCount(i);
				}
				// do not need to setup any information on the last axis
			}
			catch (RuntimeException e)
			{
				release();
				throw e;
			}
		}

		private ComputeCellOrdinalResultSet resultSet;
		private long[] axisSizes;
		private long[] originalAxisSizes;
		private XScrollableCellIterator scrollableCellIterator;
		private boolean isEmpty = false;

		private XScrollableIterator	axisIterator;

		@Override
		public ICell nextImpl()
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean absolute(long index) {
			throw new UnsupportedOperationException();
		}

		//
		// Returns the number of tuples on the source axis
		//
		private long loadSourceTupleCount(int axisOrdinal)
		{
			XOLAPEdgeDecoration childNode = 
					(XOLAPEdgeDecoration)XOLAPComputeCellOrdinalDecoration.this.getChild(0);
			long sourceTupleCount = childNode.getSourceTupleCount(axisOrdinal);

			if (sourceTupleCount == -1) {
				// decoration has not determined the size of this axis
				sourceTupleCount = resultSet.getBaseResultSet().getAxisSize(axisOrdinal);
			}
			return sourceTupleCount;
		}


		/**
		 * Given a cell ordinal, return the cell's axis ordinals (position)
		 * ---------------------------------------
		 * For example, a Y, X Axes with 4, 6 tuples
		 * Cell ordinal  Y axis ord X axis ord
		 * 0             0         0
		 * 1             0         1
		 * 2             0         2
		 * 3             0         3
		 * 4             0         4
		 * 5             0         5
		 * 6             1         0
		 * 7             1         1
		 * etc
		 * ---------------------------------------
		 * 
		 * @param cellOrdinal
		 * @return long[]
		 */
		private long[] computeEdgeOrdinalsFromCellOrdinal(long cellOrdinal)
		{
			long[] axisOrdinals = new long[axisSizes.length];
			long remainder = cellOrdinal;

			// for every axis, starting from the highest dimension to the fastest varying dimension (dimension 0)
			for (int i = axisSizes.length-1; (i > 0); i--)
			{
				long previousAxesSize = 1;

				// compute the last dimension index
				for (int j = i-1; j >= 0; j--)
				{
					// skip axes without a known size
					if (axisSizes[j] > 0)
					{
						previousAxesSize *= axisSizes[j];
					}
				}

				axisOrdinals[i] = (remainder / previousAxesSize);

				remainder -= (axisOrdinals[i] * previousAxesSize);
			}

			axisOrdinals[0] = remainder;

			return axisOrdinals;
		}


		/**
		 * Given a cell's axis ordinals (position), return the cell ordinal
		 * 
		 * @param edgeOrdinals
		 */
		private long computeCellOrdinalFromEdgeOrdinals(long[] edgeOrdinals)
		{
			long ordinal = 0;

			// This is the inverse of the split above but uses originalAxisSizes, the child's
			// source tuple counts, so mapped ordinals land in the provider's cell space. With
			// original sizes {6, 4} and edge ordinals {1, 1}, the result is 1*6 + 1 = 7.
			for (int i = originalAxisSizes.length-1; i  > 0; i--)
			{
				long previousAxesSize = 1;

				// compute the last dimension index
				for (int j = i-1; j >= 0; j--)
				{
					// Unlike the split above, no size is skipped here, so a zero original size
					// drops every higher axis from the sum.
					previousAxesSize *= originalAxisSizes[j];
				}

				ordinal += (previousAxesSize * edgeOrdinals[i]);
			}
			ordinal += edgeOrdinals[0];


			return ordinal;
		}


		@Override
		public ICell byOrdinal(long cellOrdinal) {
			//Locate the tuples ordinals along each axis
			long[] edgeOrdinals = computeEdgeOrdinalsFromCellOrdinal(cellOrdinal);

			//map the edge ordinals
			long[] mappedEdgeOrdinals = new long[edgeOrdinals.length];
			for(int i=0; i< mappedEdgeOrdinals.length; i++) {
				mappedEdgeOrdinals[i] = resultSet.tupleOrdinalMaps[i].lookup(edgeOrdinals[i]);
			}

			//Compute a new cell ordinal for the provider result set, using
			//the mapped edge ordinals
			long providerCellOrdinal = computeCellOrdinalFromEdgeOrdinals(mappedEdgeOrdinals);

			//Check that the edge value for cellOrdinal is valid
			axisIterator.absolute(edgeOrdinals[XOLAPComputeCellOrdinalDecoration.this.getEdgeOrdinal()]);
			ITuple aTuple = (ITuple)axisIterator.current();
			if (aTuple == null)
				return null;

			//request the cell data for providerCellOrdinal from the provider result
			ICell aCell =  scrollableCellIterator.byOrdinal(providerCellOrdinal);
			if (aCell == null)
				return null;

			// The value is wrapped under the caller's ordinal, not the provider's, so callers see
			// the ordinal they asked for.
			return new Cell(cellOrdinal, aCell.getValue());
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
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean hasNext() {
			return !isEmpty;
		}
		
		@Override
		public void release()
		{
			super.release();
			if (axisIterator != null)
			{
				try
				{
					axisIterator.release();
				}
				catch (Exception ex)
				{
					mErrorLogger.log(ex);
				}
			}
			if (scrollableCellIterator != null)
			{
				try
				{
					scrollableCellIterator.release();
				}
				catch (Exception ex)
				{
					mErrorLogger.log(ex);
				}
			}

			axisIterator = null;
			scrollableCellIterator = null;
		}

		@Override
		public boolean hasPipelineIterator() {
			  return scrollableCellIterator.hasPipelineIterator();
		}
	}
	
	
	
	private final class MappedCellIterator extends XCellIterator {

		private MappedCellIterator(ComputeCellOrdinalResultSet result, Integer theNodeId, boolean hasNonDetailGroupBody)
		{
			super(result.getDataContext(), theNodeId);

			try
			{
				resultSet = result;

				// number of axes in the result
				int numAxes = resultSet.getNumAxes();
				if (numAxes == 0) {
					eod = true;
					return;
				}

				axisPositions = new long[numAxes];

				//
				// The iterator per axis
				//
				axisIterators = new XScrollableIterator[numAxes];

				axisSizes = new long[numAxes];

				currentTuples = new ITuple[numAxes];

				ICubeResultSet sourceResult = resultSet.getBaseResultSet();
				// With a non-detail group body, the shared forward maps are walked by axis
				// positions. Otherwise each map is reversed, and ordinals from the source cell
				// stream are translated directly.
				if (hasNonDetailGroupBody) {
					tupleOrdinalMaps = result.tupleOrdinalMaps;
				} else {
					usingReverseTupleMap = true;	//Indicates that we pull values from source result
					tupleOrdinalMaps = new EdgeOrdinalMapping[result.tupleOrdinalMaps.length];
					for(int i=0; i < result.tupleOrdinalMaps.length; i++) {
						tupleOrdinalMaps[i] = 
								result.tupleOrdinalMaps[i].createReverseMapping();
					}
				}
				cellIterator = sourceResult.getCellIterator();
				int numAxesMinusOne = numAxes - 1;
				for (int i = 0; i < numAxes; i++) 
				{
					axisIterators[i] = sourceResult.getScrollableAxisIterator(i);
					currentTuples[i] = (ITuple)axisIterators[i].next();
					// The last axis needs no size because ordinals never multiply by it. It is
					// marked -1, and an empty last axis means no cells at all.
					if (i == numAxesMinusOne) {
						// do not need to setup any information on the last axis
						axisSizes[i] = -1;
						if (currentTuples[i] == null) {
							// source iterator is empty
							eod = true;
							return;
						}
					} else {
						// the number of tuples on the source axis
						long axisSize = sourceResult.getAxisSize(i);
						// An empty lower axis means end of data. The loop keeps going so every
						// axis iterator is still opened and can be released.
						if (axisSize == 0) {
							eod = true;
						}else {
							// calculate the number of tuples on the destination axis
							loadSourceTupleCount(i);
						}
					}
				}

				// A pipelined source is not probed with hasNext here, so it is not consumed ahead
				// of time.
				if (!cellIterator.hasPipelineIterator() && !cellIterator.hasNext())
				{
					eod = true;
				}

			}
			catch (RuntimeException e)
			{
				release();
				throw e;
			}
		}

		private long[] axisPositions;
		private long[] axisSizes;
		private ITuple[] currentTuples;
		private XScrollableIterator[] axisIterators;
		private XCellIterator cellIterator;		//Source cell iterator
		private boolean eod = false;			//indicates end of data
		private ICell cellCache;

		//A counter of cell value returned
		private long currentCellOrdinal = -1;
		//
		//Currently fetched cell value
		//
		
		@Override
		public long getIndex(){
			return currentCellOrdinal;
		}
		
		private boolean hasNext = false;
		private boolean nextCalled = true;
		private boolean hasNextCalled = false;
		private ICell nextCell = null;
		
		/**
		 * hasNext prefetches one cell and holds it until next takes it, so repeated hasNext calls
		 * do not skip cells.
		 */
		@Override
		public boolean hasNext(){
			hasNextCalled = true;
			if(nextCalled){
				nextCalled = false;
				nextCell = fetchNext();
				if(nextCell == null)
					hasNext = false;
				else
					hasNext = true;
			}
			return hasNext;
		}

		@Override
		public ICell nextImpl() {		
			// If next is called without hasNext, it triggers the fetch itself, so both calling
			// patterns return the same sequence.
			if(!hasNextCalled)
				hasNext();
			if(!hasNext)
				return null;
			nextCalled = true;
			hasNextCalled = false;
			return nextCell;
		}
		
		private DecorationResultSet resultSet;

		//
		// Mapping of axes ordinal from the result provided to the
		// XOLAPComputeCellOrdinalDecoration's result (this result), to
		// the axes ordinals of the result provided to the 
		// child decoration
		private EdgeOrdinalMapping[] tupleOrdinalMaps;

		//
		//flag that indicates that tupleOrdinalMaps is a reverse mapping of given
		//tupleOrdinalMap, used when the dataset has no non-detail group body.
		//
		private boolean usingReverseTupleMap = false;

		//
		// Retrieves the next cell from the source iterator,
		// or null when it has no more values
		//
		private ICell getNextCell() {
			if(cellIterator.hasNext()) {		
				return cellIterator.next();
			}else {
				return null;
			}
		}

		private ICell fetchNext() {
			ICell aCell = null;

			while(aCell == null){
				if (usingReverseTupleMap) {
					//we are using the ordinal returned by the source data iteration
					//to create the new ordinal
					//get the cell from cellIterator

					if (eod)
						return null;

					aCell = getNextCell();
					if (aCell == null) {
						//no more value returned
						eod = true;
						return null;
					}
					long cellOrdinal = computeCellOrdinalFromSourceCellOrdinal(
							aCell.getOrdinal());
					// Source cells with no mapped position (-1) are dropped, and the loop reads
					// the next one.
					if (cellOrdinal == -1) {
						//no mapped ordinal for this cell
						aCell = null;
						continue;
					}else {
						if (((ComputeCellOrdinalResultSet)resultSet).theCellMappingResultSet != null) {
							((ComputeCellOrdinalResultSet)resultSet).theCellMappingResultSet.adjustCellValue(cellOrdinal, currentTuples);
						}
						currentCellOrdinal = cellOrdinal;

						return new Cell(currentCellOrdinal, aCell.getValue());
					}
				}else {
					//use the positions on the axes
					//get the cell from cellIterator if required
					if (eod && (currentTuples == null))
						return null;

					ITuple aTuple = currentTuples[XOLAPComputeCellOrdinalDecoration.this.getEdgeOrdinal()];
					if (eod && (aTuple == null))
						return null;

					//get current cell ordinal

					long cellOrdinal = computeCellOrdinal();
					// The cell mapper is given the current tuples before the value is read. This
					// happens even when the position turns out to have no cell.
					if (((ComputeCellOrdinalResultSet)resultSet).theCellMappingResultSet != null) {
						((ComputeCellOrdinalResultSet)resultSet).theCellMappingResultSet.adjustCellValue(cellOrdinal, currentTuples);
					}

					// remap the cell ordinal
					currentCellOrdinal++;

					//
					//pull the cell value from source result
					//
					aCell = getCell(cellOrdinal);
					if (aCell == null) {
						advanceToNextTuple(0);
					}else {
						advanceToNextTuple(0);

						return new Cell(currentCellOrdinal, aCell.getValue());
					}
				}
			}
			return null;		//No more values
		}

		/**
		 * This relies on the source cells arriving in ascending ordinal order. cellCache holds the
		 * first cell not yet passed, and cells with lower ordinals are skipped for good. This
		 * means ordinals must be requested in increasing order.
		 */
		private ICell getCell(long cellOrdinal) {
			if (cellCache == null) {
				//Initial, use the provider cell iterator by ordinal.
				if (cellIterator.hasNext())
					cellCache = cellIterator.next();
				else cellCache = null;
			}
			while ((cellCache != null) && (cellCache.getOrdinal() < cellOrdinal)) {
				if (cellIterator.hasNext())
					cellCache = cellIterator.next();
				else cellCache = null;
			}
			if (cellCache == null)
				return null;
			if (cellCache.getOrdinal() == cellOrdinal) {
				return cellCache;
			}else {
				return null;
			}
		}

		//
		//
		// Go to the next tuple on the axis specified
		//
		//
		private void advanceToNextTuple(int edgeOrdinal)
		{
			if (edgeOrdinal >= axisIterators.length) 
			{
				eod = true;
				return;
			}

			//
			// get next on the axis specified, edgeOrdinal
			//
			currentTuples[edgeOrdinal] = (ITuple)axisIterators[edgeOrdinal].next();
			if (currentTuples[edgeOrdinal] != null)
			{
				axisPositions[edgeOrdinal]++;
				return;
			}

			//
			// move to the next axis
			//
			advanceToNextTuple(edgeOrdinal + 1);

			// The exhausted axis is rewound only if the carry succeeded. At end of data it is left
			// at null, which fetchNext uses to stop.
			if (!eod)
			{
				//
				// restart this axis from its first tuple
				//
				axisPositions[edgeOrdinal] = 0;
				axisIterators[edgeOrdinal].reset();
				currentTuples[edgeOrdinal] = (ITuple)axisIterators[edgeOrdinal].next();
			}

			return;
		}


		//
		//
		// Load the number of tuples on the source axis into axisSizes
		//
		private void loadSourceTupleCount(int axisOrdinal)
		{
			XOLAPEdgeDecoration childNode = 
					(XOLAPEdgeDecoration)XOLAPComputeCellOrdinalDecoration.this.getChild(0);
			long sourceTupleCount = childNode.getSourceTupleCount(axisOrdinal);

			if (sourceTupleCount == -1) {
				// decoration has not determined the size of this axis
				sourceTupleCount = resultSet.getBaseResultSet().getAxisSize(axisOrdinal);
			}
			axisSizes[axisOrdinal] = sourceTupleCount;
		}


		private long computeCellOrdinal()
		{
			return calculateOffset(axisIterators.length - 1);
		}
		
		private long[] computeEdgeOrdinalsFromCellOrdinal(long cellOrdinal) {
			int numAxes = resultSet.getNumAxes();
			long[] axisOrdinals = new long[numAxes];
			long remainder = cellOrdinal;
			for(int i=numAxes-1; i > 0; i--) {
				long previousAxesSize = 1;
				for(int j=i-1; j >= 0; j--) {
					if (axisSizes[j] > 0) {
						previousAxesSize = previousAxesSize * axisSizes[j];
					}
				}
				axisOrdinals[i] = remainder / previousAxesSize;
				remainder = remainder - axisOrdinals[i] * previousAxesSize;
			}
			axisOrdinals[0] = remainder;
			return axisOrdinals;
		}

		//Recursive method for calculating cell offset.
		//Go through each axes from 0 to current axis ordinal on that axes
		private long calculateOffset(int edgeOrdinal) {
			if (edgeOrdinal == 0)
				return this.tupleOrdinalMaps[0].lookup(axisPositions[0]);
			int previousEdgeOrdinal = edgeOrdinal-1;
			long offset = 0;
			long tupleOrdinal = this.tupleOrdinalMaps[edgeOrdinal].lookup(axisPositions[edgeOrdinal]);
			//
			// only tuples past the first contribute an offset
			if(tupleOrdinal > 0) {
				offset = 1;
				for(int i=previousEdgeOrdinal; i >= 0; i--) {
					offset = offset * axisSizes[i];
				}
				offset = offset * tupleOrdinal;
			}
			return calculateOffset(previousEdgeOrdinal) + offset;
		}
		
		//Non recursive method for calculating offset.
		//
		private long calculateOffset(long[] cellEdgeOrdinals) {
			long finalOffset = 0;
			for(int edgeOrdinal = axisSizes.length-1; edgeOrdinal >=0; edgeOrdinal --) {
				long offset = 0;
				if(edgeOrdinal == 0)
					return this.tupleOrdinalMaps[0].lookup(cellEdgeOrdinals[0]) + finalOffset;
				int previousEdgeOrdinal = edgeOrdinal-1;
				long tupleOrdinal = tupleOrdinalMaps[edgeOrdinal].lookup(cellEdgeOrdinals[edgeOrdinal]);
				if (tupleOrdinal > 0) {
					offset = 1;
					for(int i=previousEdgeOrdinal; i >= 0; i--) {
						offset = offset * axisSizes[i];
					}
					offset = offset * tupleOrdinal;
				}
				finalOffset += offset;
			}
			return finalOffset;
		}
		
		//
		//computeCellOrdinalFromSourceCellOrdinal
		//Compute cell offset from source cell ordinal.
		//This is used to remap the cell offset in the expanded space.
		//
		//@warning: This method works only when the axes sizes of the current
		//			node and of the source result are pre computed.
		//
		//
		private long computeCellOrdinalFromSourceCellOrdinal(long cellOrdinal) {
			//Compute cell edge ordinals
			long[] cellEdgeOrdinals = computeEdgeOrdinalsFromCellOrdinal(cellOrdinal);
			//compute cell offset for a new origin.
			long rcOrdinal = calculateOffset(cellEdgeOrdinals);
			return rcOrdinal;
		}

		@Override
		public void release()
		{
			if (axisIterators != null)
			{
				for (int i=0; i<axisIterators.length; i++)
				{
					if (axisIterators[i] != null)
					{
						try
						{
							axisIterators[i].release();
						}
						catch (Exception ex)
						{
							mErrorLogger.log(ex);
						}
					}
				}
				axisIterators = null;
			}

			if (cellIterator != null)
			{
				try
				{
					cellIterator.release();
				}
				catch (Exception ex)
				{
					mErrorLogger.log(ex);
				}
				cellIterator = null;
			}

			cellCache = null;

			currentTuples = null;
		}

		@Override
		public boolean hasPipelineIterator() {
		  return cellIterator.hasPipelineIterator();
		}
	}

	private class ComputeCellOrdinalResultSet extends DecorationResultSet {

		ComputeCellOrdinalResultSet(XDataContext context, ICubeResultSet result, XOLAPEdgeDecoration owner)
		{
			super(context, result, owner);

			int numAxes = result.getNumAxes();
			tupleOrdinalMaps = new EdgeOrdinalMapping[numAxes];
			
			XNode childNode = (XNode)owner.getChild(0);
			if (childNode.isDecorationNode()) {
				

				// Each axis takes the child decoration's coordinate mapping when one exists.
				// Otherwise it gets a mapping built with null, which every axis shares when the
				// child is not a decoration.
				for(int i=0; i<numAxes; i++) {
					tupleOrdinalMaps[i] = 
							context.getCoordinateMappings(childNode, i);
					if(tupleOrdinalMaps[i] == null)
						tupleOrdinalMaps[i] =new EdgeOrdinalMapping(null);
				}
			} else {
				EdgeOrdinalMapping edgeMap = new EdgeOrdinalMapping(null);
				for(int i=0; i<numAxes; i++) {
					tupleOrdinalMaps[i] = edgeMap;
				}
			}
			
			//Look downward if there is the cell value mapper.
			if (result instanceof CubeHybridResultSet) {
				CubeHybridResultSet theResult = (CubeHybridResultSet)result;
				// This descends through nested decoration and hybrid results to the first cell
				// mapper. The search stops at any other kind of result, or at a base that is not
				// hybrid.
				do {
					if (theResult.getDimensionalResult() instanceof XCellMapping.XCellMappingResultSet) {
						theCellMappingResultSet = (XCellMapping.XCellMappingResultSet)theResult.getDimensionalResult();
						break;
					}else if (theResult.getDimensionalResult() instanceof DecorationResultSet) {
						DecorationResultSet decoResult = (DecorationResultSet)theResult.getDimensionalResult();
						if ( (decoResult.getBaseResultSet() == null) ||
								!(decoResult.getBaseResultSet() instanceof CubeHybridResultSet)) {
							break;
						}else {
							theResult = (CubeHybridResultSet)decoResult.getBaseResultSet();
						}
					}else {
						break;
					}
				}while(theResult != null);
			}
		}
			

			private XCellMapping.XCellMappingResultSet theCellMappingResultSet;

			@Override
			public XCellIterator getCellIterator() {
				RSAPIDataset dataset = (RSAPIDataset)parentNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
				return new MappedCellIterator(this, XOLAPComputeCellOrdinalDecoration.this.getId(), dataset.hasNonDetailGroupBody());
			}

			@Override
			public XScrollableCellIterator getScrollableCellIterator() {
				IXQEQueryNode xCellMapping = XOLAPComputeCellOrdinalDecoration.this.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XCELLMAPPING, false);
				// Scrolling is refused below a cell mapper, and also when the base cells are
				// pipelined, because byOrdinal needs random access to the provider.
				if (xCellMapping != null) {
					//Do not implement the scroll for the case XOLAPCellMapping
					throw new UnsupportedOperationException();
					
				}
				
				ICubeResultSet baseResultSet = getBaseResultSet();

				XScrollableCellIterator baseScrollableCellIterator =
						baseResultSet.getScrollableCellIterator();

				if (baseScrollableCellIterator.hasPipelineIterator()) {
					baseScrollableCellIterator.release();
					throw new UnsupportedOperationException();
				}

				return new ScrollableCellIterator(this, XOLAPComputeCellOrdinalDecoration.this.getId(), baseScrollableCellIterator);
			}

			@Override
			public void releaseImpl() {
				// The maps are dropped before the base release. Iterators still open keep their
				// own references.
				this.tupleOrdinalMaps = null;
				super.releaseImpl();
			}

			protected EdgeOrdinalMapping[] tupleOrdinalMaps;
		}


		@Override
		protected DecorationResultSet executeImpl(XDataContext context, ICubeResultSet cubeResult)
		{
			// The axis count is remembered here so getCacheHints can size its hints later.
			numAxesInBaseResult = cubeResult.getNumAxes();
			return new ComputeCellOrdinalResultSet(context, cubeResult, this);
		}

		@Override
		public void release() {
			super.release();
		}
		
		@Override
		protected CacheHints getCacheHints() {
			CacheHints cacheHints = CacheHints.cacheCellsOnly();

			// Axes 0 through numAxes - 2 are cached, which are the axes whose sizes the ordinal
			// arithmetic reads. The last axis is left out.
			for (int i = 0; i <= (numAxesInBaseResult - 2); i++)
				cacheHints.setUseAxis(i);

			return cacheHints;
		}
	}
