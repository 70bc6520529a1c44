package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.HResultSetException;
import com.norbevia.xqe.resultsets.tabular.DimensionColumnInfo;
import com.norbevia.xqe.resultsets.tabular.MeasureColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.util.CubeResultSetWriter;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.ScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.olap.decoration.EdgeOrdinalMapping;
import com.norbevia.xqe.runtree.olap.decoration.OLAPDecorationAxisIterator;
import com.norbevia.xqe.runtree.v5.V5OnHybridEdgeIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * providing access to an {@link ICubeResultSet} using a set of {@link IIterator} objects.
 * 
 */
public class CubeHybridResultSet extends XResultSetBase implements IHybridResultSet 
{

    private final static String ELEMENT_OLAPINFO = "OlapInfo";
    private final static String ELEMENT_CUBEINFO = "CubeInfo";
    private final static String ELEMENT_CUBE = "Cube";
    private final static String ELEMENT_CUBENAME = "CubeName";
    private final static String ELEMENT_AXESINFO = "AxesInfo";
    private final static String ELEMENT_AXISINFO = "AxisInfo";
    private final static String ELEMENT_HIERARCHYINFO = "HierarchyInfo";
    private final static String ELEMENT_CELLINFO = "CellInfo";
    private final static String ELEMENT_VALUE = "Value";
    private final static String ELEMENT_AXES = "Axes";
    private final static String ELEMENT_AXIS = "Axis";
    private final static String ATTRIBUTE_SLICERAXIS = "SlicerAxis";
    private final static String ELEMENT_TUPLES = "Tuples";
    private final static String ELEMENT_CELLDATA = "CellData";
    private final static String ELEMENT_UNAME = "UName";
    private final static String ELEMENT_CAPTION = "Caption";
    private final static String ELEMENT_LNAME = "LName";
    private final static String ELEMENT_LNUM = "LNum";
    private final static String ATTRIBUTE_NAME = "name";
    private final static String ATTRIBUTE_UNIQUE_NAME = "uniqueName";

	static final long serialVersionUID = 1L;

	/**
     * the CubeIterators that will provide access to the values.
     */
    private ICubeResultSet dimensionalResult;
    
    /**
     * Original dimensionalResult
     */
    private ICubeResultSet originalDimensionalResult;

    /**
     * used to control when the call to {@link ICubeResultSet#optimizeCache(LinkedStack)} is done.
     */
    private CubeCache cache = null;

    /**
     * cached result of getColumnInfoCollection to improve speed.
     */
    private RowsetInfo rowSetInfo = null;

  	/**
  	 * should the content be cached
  	 */
  	private CacheHints cacheHints;

    private long v5EdgeSizes[];
    private long tabularRowsSize = -1;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * Build the cache
     */
    private void buildCache() {
    	// The cache is built at most once. Afterwards dimensionalResult points at the cache, while
    	// originalDimensionalResult keeps the source.
    	if (cache != null) return;

    	LinkedStack<CacheHints> stack = new LinkedStack<CacheHints>();
    	stack.push(cacheHints);

    	// Build a cache, set up a reference and tell the child to optimize the cache
  		cache = new CubeCache(getDataContext(), originalDimensionalResult, nodeId, cacheHints);
    	// The hints are pushed before the source is asked to optimize, so the source can combine
    	// them with its own hints.
    	originalDimensionalResult.optimizeCache(stack);    
    	dimensionalResult = cache;
    }

    /**
     * {@inheritDoc}
     */
    public IRowsetInfo getTabularRowsetInfo() 
    {

        // if the result has already been computed, return it
        if (rowSetInfo != null) {
            return rowSetInfo;
        }

        // create the object for the columnInfoCollection
        RowsetInfo columnInfoCollection = new RowsetInfo();

        // for each column
        IIterator tabIterator = new MDTabularIterator(getDataContext(), nodeId);
        IRow aRow = null;
        try {
            // Summary rows are skipped; the column layout is taken from the first detail row. If
            // there are no detail rows, the info has no columns.
            do {
                aRow = (IRow)tabIterator.next();
            } while (aRow != null && aRow.isSummary());
        } finally {
            tabIterator.release();
        }

        if (aRow != null) {
            IValue[] values = aRow.getColumns();
            for (int i=0; i<values.length; i++) {
                ContextBase contextItem = (ContextBase)values[i];

                // A member column comes from its dimension; a value column comes from its context
                // member together with the value's data type.
                if (contextItem.contextIsAMember())  // is it a member?
                {
                	IMember aMember = (IMember)contextItem;
                    columnInfoCollection.addColumnInfo(new DimensionColumnInfo(aMember.getDimension()));
                } else {
                	ContextValue aValue = (ContextValue) contextItem;
                    IDataType vt = DataTypeFactory.getContextValueType(aValue.getValue().getDataType());
                    columnInfoCollection.addColumnInfo(new MeasureColumnInfo(aValue.getContextMember(), vt));
                }
            }
        }

        // cache our result
        rowSetInfo = columnInfoCollection;

        return rowSetInfo;
    }

    /**
     * A simple base iterator class for tabular iterators.
     *
     */
    private final class MDTabularIterator extends XTabularIterator
    {
        private long axisPositions[];
        private long axisSizes[];
        private ITuple[] currentTuples;
        private XIterator[] axisIterators;
        private XScrollableCellIterator cellIterator;
        private List<IValue> rowItems = new ArrayList<IValue>();
        private List<IValue> measures = new ArrayList<IValue>();
        private boolean eod = false;
        private IRow resultRow = null;

        private MDTabularIterator(XDataContext xDataContext, Integer theNodeId) {
            super(xDataContext, theNodeId);

            // set our position
            int numAxes= CubeHybridResultSet.this.getNumAxes();

            // if we have no axes, then we are at eod
            if (numAxes == 0) {
                eod = true;
                return;
            }

            try {
                // construct the array that represents the row becoming in work
                axisPositions= new long[numAxes];
                axisIterators = new XIterator[numAxes];
                axisSizes= new long[numAxes];
                currentTuples = new ITuple[numAxes];

                for (int i=0; i<numAxes; i++) {
                    axisIterators[i]= CubeHybridResultSet.this.getAxisIterator(i);
                    currentTuples[i] = (ITuple)axisIterators[i].next();
                    axisSizes[i]= -1;
                }

                // are we done.  this will occur when the first axis is eod
                if (currentTuples[0] == null) {
                    // Only the first axis is checked; if it is empty there are no rows at all.
                    eod = true;
                }

                // setup cell iterator
                cellIterator = CubeHybridResultSet.this.getScrollableCellIterator();
            } catch (RuntimeException e) {
                release();
                throw e;
            }
        }

        /**
         * Compute the ordinal of the cell, given our current position across
         * the axes.
         * @return
         */
        private long computeCellOrdinal() {
            return calculateOffset( axisIterators.length - 1 );
        }

        private long calculateOffset(int edgeOrdinal) {
            long axisPosition = axisPositions[edgeOrdinal];
            XDataContext dataContext = axisIterators[edgeOrdinal].getDataContext();
            
            // A coordinate mapping, when present, replaces the iterator position with the
            // cell-space ordinal; an unmapped position is used directly.
            EdgeOrdinalMapping edgeOrdinalMapping = dataContext.getCoordinateMappings( null, edgeOrdinal );
            if( edgeOrdinalMapping != null ) {
                axisPosition = edgeOrdinalMapping.lookup( axisPosition );
            }
            
            if (edgeOrdinal == 0) {
                return axisPosition;
            }
            
            int previousEdgeOrdinal = edgeOrdinal-1;
            long offset = 0;
            
            long tupleOrdinal = axisPosition;

            // Only ordinals above zero add to the offset; position 0 on this edge contributes
            // nothing, so the sum reduces to the lower edges alone.
            if (tupleOrdinal > 0) {
                // 1) Start with 1 so not to perturb our calculations.
                offset = 1; 
                
                // 2) The offset on this edge is the tuple ordinal multiplied by
                // the product of the sizes of all lower edges.
                for (int i=previousEdgeOrdinal; i>=0; i--) {
                    // The stride of this edge is the product of all lower edge sizes. With sizes 3
                    // and 4 on edges 0 and 1, edge 2 at position 2 adds 2*3*4 = 24, and edge 1 at
                    // position 1 adds 1*3 = 3.
                    offset *= axisSizes[i];
                }
                offset *= tupleOrdinal;
            }

            // The ordinal is built recursively from edge 0 upward; edge 0 is the fastest varying,
            // so its mapped position is added as is.
            return calculateOffset(previousEdgeOrdinal) + offset;

        }

        /**
         * get a cell given an ordinal.
         * @param cellOrdinal
         * @return
         */
        private ICell getCell(long cellOrdinal) {
            return cellIterator.byOrdinal(cellOrdinal);
        }
        
        /**
         * advance to the next position on the tuple at the specified edge.  
         * If we ever move ahead a position that is at eod, we will reset the 
         * tuple iterator for that position and advance the next edge. Moving
         * past the last edge marks eod.
         * @param edgeOrdinal
         */
        private void advanceToNextTuple(int edgeOrdinal) {
            if (edgeOrdinal >= axisIterators.length) {
                eod = true;
                return;
            }
            
            currentTuples[edgeOrdinal] = (ITuple)axisIterators[edgeOrdinal].next();
            if(currentTuples[edgeOrdinal] != null) {
                axisPositions[edgeOrdinal]++;
            } else {
                // When an edge runs out, its size becomes known as the last position plus one, and
                // the edge restarts at position 0 on a fresh iterator.
                axisSizes[edgeOrdinal] = axisPositions[edgeOrdinal] + 1;
                axisPositions[edgeOrdinal] = 0;
                if (axisIterators[edgeOrdinal] != null) {
                    axisIterators[edgeOrdinal].release();
                }
                axisIterators[edgeOrdinal] = CubeHybridResultSet.this.getAxisIterator(edgeOrdinal);
                currentTuples[edgeOrdinal] = (ITuple)axisIterators[edgeOrdinal].next();
                // Carry into the next edge, as in an odometer; moving past the last edge sets eod.
                advanceToNextTuple(edgeOrdinal+1);
            }
        }

		/**
		 * @param aTuple
		 * @param aRowItems
		 * @param aMeasures
		 */
		private void consumeTuple(ITuple aTuple, List<IValue> aRowItems, List<IValue> aMeasures) {
			boolean containsCalculation = false;

			// if we have a calculation, we need to ensure that we don't 
			// project its values as columns in the tabular rowset
            int pos= OLAPDecorationAxisIterator.containsCalculation(aTuple);
            if (pos != -1) {
                containsCalculation = true;
            }
            
			// loop through all our members
			boolean summaryMemberConsumed = false;
			for (int j=0; j<aTuple.size();j++) {

				IMember aMember = aTuple.getMember(j);                    
				if (aMember.isContextMember()) {
					ContextMember contextMember = (ContextMember)aMember;
					do {    
						// -2 marks a member covering all data items
						if (contextMember.getDataItemIndex() == -2) {
							ContextValue contextValue = new ContextValue(DoubleValue.NULL_VALUE);
							contextValue.assignContextFromMember(contextMember);
							contextValue.getContextMember().setSummary(true);
							aMeasures.add(contextValue);
							// we have an all case "record" which is a total row
							// this layout can only have one cell, so we can quits now
							return;
						}
						
						contextMember = contextMember.getContextMember();
					} while (contextMember != null);
					
					contextMember = (ContextMember)aMember;
					// When the tuple holds a calculation, only summary members and
					// query-calculated measures project a value; otherwise every measure does.
					if (projectsValue( contextMember, containsCalculation )) {
                        if( contextMember.isSummary() ) {
                        	summaryMemberConsumed = true;
                        }
						long cellOrdinal = computeCellOrdinal();
						ICell aCell = getCell(cellOrdinal);
						
						IValue aValue = null;
						// A missing cell is replaced by a null string for text members and a null
						// double for everything else, so the column still gets a typed value.
						if (aCell == null) {
                			IDataType dt = contextMember.getMember().getDataType();
                			if ( null != dt && (dt.isTextType()) ) {
                				aValue = StringValue.NULL_VALUE;
                			}
                			else {
                				aValue = DoubleValue.NULL_VALUE;
                			}
						}
						else {
							aValue = aCell.getValue();
						}

						// Plain cell values are wrapped so the member context can be attached to
						// them.
						if (!(aValue instanceof ContextValue)) {
							aValue = new ContextValue(aValue);
						}
						
						((ContextValue)aValue).assignContextFromMember(contextMember);
						aMeasures.add(aValue);
					} else {
                        // Once a summary member has projected a value, the later non-projecting
                        // members of this tuple are no longer used as row items.
                        if (! summaryMemberConsumed) {
                            // we have got a tuple which does not project a value and 
                            // so its not  a total  record.
                            // this tuple will have members that are suitable to use as 
                            // the parent level to link to the fact row.
                            // add it to the list if this is not the primary facts dimension.
							ILevel level = aMember.getLevel();  // skip any calcs
							// Members from the measures dimension and calculated members without a
							// level never become row columns.
							if (level != null && level.getDimension() != null && !level.getDimension().isMeasuresDimension()) {
								aRowItems.add(aMember);
							}
						}                            
					}
				}
			}
		}

		/**
		 * @param contextMember
		 * @param containsCalculation
		 */
		private boolean projectsValue(ContextMember contextMember, boolean containsCalculation) {
			// A member without a rowset never projects a value.
			if (contextMember.getRowset() == null) return false;
			
			if (containsCalculation) {
				if (contextMember.isSummary()) return true;
				if (contextMember.isQueryCalculation()) {
					if (contextMember.isMeasure()) return true;
				}
				return false;
			}
			else {
				return contextMember.isMeasure();
			}
			
		}

		/* (non-Javadoc)
		 * @see com.norbevia.xqe.runtree.XIterator#nextImpl()
		 */
		public Object nextImpl() {
            if (eod) {
				return null;
			}
			boolean isSummaryRow = false;
			boolean inSummaryRow = false;
			rowItems.clear();
			measures.clear();
			int numTabularMeasures = CubeHybridResultSet.this.getNumTabularMeasures();
			while(true) {
				isSummaryRow = false;
				if (eod) {
					// Reaching the end of the axes in the middle of a row means the data ended
					// before a row was complete.
					throw new HResultSetException(XQEMessageKeys.DEC_InsufficientDataForTabularRow);
				}
				// More measures gathered than expected means tuples were combined wrongly; this is
				// reported as an internal error.
				if (measures.size() > numTabularMeasures) {
					String errMsg= "measures.size() > numTabularMeasures";
					throw new HResultSetException( XQEMessageKeys.DEC_InternalError_INTERNAL, errMsg );
				}

				List<IValue> tmpRowItems = new ArrayList<IValue>();
				List<IValue> tmpMeasures = new ArrayList<IValue>();

				// consume tuples from all tuple iterators
				for (int i=0; i<currentTuples.length; i++) {
					if (currentTuples[i] != null) {
						consumeTuple(currentTuples[i], tmpRowItems, tmpMeasures);
					}
				}
				// some record comparison logic to work for the lol stuff
				// this code assumes that the first measure on a tuple set should
				// be used to tell us if two tuple sets should be combined or not
				boolean inRow = rowItems.size() == tmpRowItems.size();
				// last chance to be out of the record is member comparison
				for (int i=0; inRow && i<rowItems.size(); i++) {
					ContextMember oldMember = (ContextMember) rowItems.get(i);
					ContextMember newMember = (ContextMember) tmpRowItems.get(i);
					inRow = oldMember.sameAs(newMember);
				}
				if (tmpMeasures.size() > 0 && measures.size() > 0) {
					ContextValue newMeasure = (ContextValue) tmpMeasures.get(0);
					for (int i=0;inRow && i<measures.size();i++) {
						ContextValue oldMeasure = (ContextValue) measures.get(i);
						if (oldMeasure.getRowset() != null) {
							inRow = oldMeasure.getRowset().equals(newMeasure.getRowset());
						}
					}
				}

		        if (inRow) {
		            // last chance to be out of the record is measure comparison.
		            if (! inSummaryRow && !measures.isEmpty() && !tmpMeasures.isEmpty()) { // switching from detail record to total record
		                // Moving from detail measures to a post-summarized measure starts a new
		                // row.
		                ContextValue potentialSummaryValue = (ContextValue) tmpMeasures.get(0);
		                if (potentialSummaryValue.isSummary()) { // and our first measure is a post summarized
		                	inRow = false;
		                }
		            }
		            // A tuple set whose measures match the gathered ones exactly repeats a column,
		            // so it starts a new row instead of being appended.
		            boolean duplicateRow = inRow && measures.size() == tmpMeasures.size();
		            for (int i=0;duplicateRow && i<measures.size();i++) {
                        duplicateRow =  ((ContextValue)measures.get(i)).getContextMember().sameAs(((ContextValue)tmpMeasures.get(i)).getContextMember());
		            }
		            if (duplicateRow) {
		            	inRow = false;
		            }
		        }
		        
		        if (! inRow) {
		        	// A row boundary is honoured only after at least one tuple set has been taken;
		        	// the first set is always consumed.
		        	if (! rowItems.isEmpty()) {
		        		break;
		        	}
		        }
		        // if we are in a summary actually compute the status
                if (tmpMeasures.size() == 1 && ((ContextValue)tmpMeasures.get(0)).isSummary() ) {
                    numTabularMeasures= 
                    	getNumDataItemForSummary( ((ContextValue)tmpMeasures.get(0)).getRowset().getRowsetId() );                    
                    isSummaryRow = true;
                    // set the inSummary row flag as soon as 
                    // we start adding summmary cells.
                    inSummaryRow = true;
                }
                
		        // we have entered a new summary section. 
		        if ( inSummaryRow && !isSummaryRow) {
		            break;
		        }

				rowItems.clear();
				rowItems.addAll(tmpRowItems);
				measures.addAll(tmpMeasures);
				
	            // The position advances only after the tuple set has been added to the row; a
	            // break above leaves it in place, so the next call reads it again.
	            advanceToNextTuple(0);
	            // A row is complete once the expected number of measures is reached, if none are
	            // expected, or at the end of data.
	            if( numTabularMeasures==0 || measures.size()==numTabularMeasures || eod ) {
	            	break;
	            }
			}

            int membersOnRow = rowItems.size();
			int measuresOnRow = measures.size();
			// ok, we have are all our items, so construct the row.
            if( resultRow!=null && (membersOnRow + measuresOnRow) == resultRow.getNumColumns() && !inSummaryRow ) {
            	//
            	// Check the column layout of the previous row
            	//
            	// 1. Check if the number of columns in the layout if changed
            	// 2. Check if the column (member or measure) if changed
            	//
				//
            	// The row layout is relative static for the entire resultset unless the regression function
            	// is called as a measure.
            	// In this case, the summary row and the detail row have different column and measure layout
            	//
            	if( resultRow != null ) {
            		// an optimization to check if the IValue[] of the current row layout
            		// can be reused.
            		boolean columnsChanged = false;
            		
            		for( int i=0; !columnsChanged && i<(membersOnRow+measuresOnRow); i++ ) {
            			ContextBase newMember = null;
            			if( i<membersOnRow ) {
            				newMember = (ContextBase) rowItems.get(i);
            			}
            			else {
            				newMember = (ContextBase) measures.get(i-membersOnRow);
            			}
            			ContextBase storedMember = (ContextBase)resultRow.getColumns()[i];
            			// A column changes when its data item index or summary flag differs from
            			// the stored column in that position.
            			if ((newMember.getDataItemIndex() != storedMember.getDataItemIndex())
            					|| (newMember.isSummary() != storedMember.isSummary())) {
            				columnsChanged = true;
            			}            			
            		}
            		if( columnsChanged ) {
                		//
                		// the member or the measure is changed. Can't reuse the existing IRow
                		//
                		resultRow = constructRow();
            		}
            		else {
            			// Reuse the existing IRow but copy the value over
                		setupResultRowValues();
            		}
            	}
            }
            else {
            	resultRow = constructRow();
            }
			return resultRow;
		}
		
		/**
		 * This method will fill up the row with copies of row items and measures.
		 * Avoid creating a new IRow instance as we copy the values
		 * 
		 * at this point, we have a set of rowitems to act as the column layout 
		 * for the row.  we will now use this to layout the measures cell 
		 * objects for this row.
		 */
    	private void setupResultRowValues() {
			int membersOnRow = rowItems.size();
	    	IValue[] values = resultRow.getColumns();

	    	// add the members used to construct the row layout
			for (int i=0; i<membersOnRow; i++) {
				values[i] = rowItems.get(i);
			}
			
			// we ignore the summary setting on the measures here and just consume the ones in the tuple set.
			String listDelimiter = ", ";
			IValue cellValue = null;            
			// Each measure column of the reused row is filled with a copy of the current measure
			// whose data item index and name both match the stored column.
			for (int i=membersOnRow; i<values.length; i++) {      
				ContextMember valueContextMember = ((ContextValue)values[i]).getContextMember();
				int j=0;
				for ( j=0; j<measures.size(); j++) {
					ContextMember currMeasure = ((ContextValue)measures.get(j)).getContextMember(); 
					if (valueContextMember.getDataItemIndex() == currMeasure.getDataItemIndex()
						 && valueContextMember.getName().equals(currMeasure.getName())) {
						cellValue = measures.get(j);
						values[i] = (IValue) cellValue.copy();
						break;
					}
				}
				// No value was found for this column among the current measures.
				if (j == measures.size()) {
					// Throw an exception here saying insufficient number of
					// measures
					StringBuilder sb = new StringBuilder();
					for ( j=0; j<measures.size(); j++) {
						ContextMember currMeasure = ((ContextValue)measures.get(j)).getContextMember(); 
						if (sb.length() > 0) {
							sb.append(listDelimiter);
						}
						sb.append(currMeasure.getName());
					}
					StringBuilder sb2 = new StringBuilder();
					for ( int k=0; k<membersOnRow; k++) {						
						if (k>0) {
							sb2.append(listDelimiter);
						}
						sb2.append(((ContextMember)values[k]).getName());
					}
					throw new HResultSetException( XQEMessageKeys.EXE_InsufficientNumberOfMeasures,
							valueContextMember.getName(), sb2.toString(), sb.toString() );
				}
			}
		}
    	
    	/**
    	 * This method will construct a new row every time it is invoked
    	 * @return a new IRow instance
    	 */
		private IRow constructRow() {
			int membersOnRow = rowItems.size();
			int measuresOnRow = measures.size();
			IValue[] values = new IValue[membersOnRow+measuresOnRow];
			IRow aRow = DataValueFactory.createRowValue(values);
		    
			// add the members used to construct the row layout
			for (int i=0; i<membersOnRow; i++) {
				IValue aValue = rowItems.get(i);
				values[i] = aValue;
			}
			
			// we ignore the summary setting on the measures here and just consume the ones in the tuple set.
            int listIndex = 0;      
			// The measures are copied in list order, so the column order follows the order in
			// which the tuples were consumed.
			for (int i=membersOnRow; i<values.length; i++) {
				ContextValue aValue = (ContextValue) measures.get(listIndex++);
				values[i] = (IValue) aValue.copy();
			}

			return aRow;
		}

        /**
         * release the resource held for this iterator
         */
        public void release() {
            if (axisIterators != null) {
                for (int i=0; i<axisIterators.length; i++) {
                    if (axisIterators[i] != null) {
                        try {
                            axisIterators[i].release();
                        } catch (Exception ex) {
                            mErrorLogger.log(ex);
                        } finally {
                            axisIterators[i] = null;
                        }
                    }
                }
                axisIterators = null;
            }
            
            if (cellIterator != null) {
                try {
                    cellIterator.release();
                } catch (Exception ex) {
                    mErrorLogger.log(ex);
                } finally {
                    cellIterator = null;
                }
            }
            measures.clear();
            resultRow = null;
            rowItems.clear();  
            
            // flush our saved version
            CubeHybridResultSet.this.rowSetInfo = null;
        }
    }

    /**
     * Create a CubeHybridResultSet.
     * @param xDataContext this should be a MDResultSetContext
     * @param olapResult
     */
    public CubeHybridResultSet(XDataContext xDataContext, ICubeResultSet olapResult, Integer theNodeId, CacheHints hints) 
    {
        super(xDataContext, theNodeId);
        // set up the iteration objects that we want to provide access to
        dimensionalResult = olapResult;
        originalDimensionalResult = olapResult;
		cacheHints = hints;
        v5EdgeSizes= new long[dimensionalResult.getNumAxes()];
        for (int i=0;i<v5EdgeSizes.length;i++) {
            v5EdgeSizes[i] = -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getNumAxes() {
        return dimensionalResult.getNumAxes();
    }

    /**
     * {@inheritDoc}
     */
    public XIterator getAxisIterator(int axisNumber) {
		// Cached axes are read through the scrollable cache; other axes stream from the current
		// result.
		if (cacheHints.isAxisCached(axisNumber)) {
		  return getScrollableAxisIterator(axisNumber);		  
		} else {
			return dimensionalResult.getAxisIterator(axisNumber);
		}
    }

	public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
		buildCache();
		if (cacheHints.isAxisCached(axisNumber)) {
			return cache.getScrollableAxisIterator(axisNumber);
		} else {
			// the axis is not cached, ask the original result
			return originalDimensionalResult.getScrollableAxisIterator(axisNumber);
		}
	}

    /**
     * {@inheritDoc}
     */
    public long getV5EdgeSize(RSAPIEdge edge) 
    {
        int axisNumber= edge.getHybridResultSetEdgePosition();
        if (axisNumber >= 0) {
            boolean isCrosstab = edge.getDataset().isCrossTabReport();
            // crosstab report
            if (isCrosstab) {
                // Crosstab edge sizes are computed once per axis and stored; -1 means not yet
                // known.
                if( v5EdgeSizes[axisNumber] == -1 ) {
                    v5EdgeSizes[axisNumber]= getAxisSize(axisNumber);
                }                
            }
            else { // tabular rpt
                // For a tabular report, the size is found by running a full tabular iteration once
                // and counting the rows.
                if (tabularRowsSize == -1) {
                    tabularRowsSize = 0;
                    ITabularIterator iterator = getTabularIterator();
                    try {
                        Object o = iterator.next();
                        while (o != null) {
                            tabularRowsSize++;
                            o = iterator.next();
                        }
                    } finally {
                        iterator.release();
                    }
                }
                return tabularRowsSize;
            }            
            return v5EdgeSizes[axisNumber];
        }
        // Edges that have no position in the hybrid result have size 0.
        return 0;       
    }

    /**
     * {@inheritDoc}
     */
    public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge) 
    {
        return new ScrollableIterator(getDataContext(), getV5EdgeIterator(edge), nodeId, edge);
    }

    /**
     * {@inheritDoc}
     */
    public XIterator getV5EdgeIterator(RSAPIEdge edge) 
    {
        IIterator iterator= null;
        boolean isCrosstab = edge.getDataset().isCrossTabReport();
        if (isCrosstab) {
            // crosstab report
            int edgeInx = edge.getHybridResultSetEdgePosition(); 
            // A crosstab edge without a hybrid position gets a null inner iterator.
            if( edgeInx != -1 ) {
                iterator= new TabularAxisIterator(getAxisIterator(edgeInx), nodeId);
            }
        }
        else {
            // tabular report
            iterator = getTabularIterator();
        }
        return new V5OnHybridEdgeIterator(getDataContext(), nodeId, edge, iterator);
    }
    
    /**
     * {@inheritDoc}
     */
    public XCellIterator getV5CellIterator() {
        return getCellIterator();
    }

    /**
     * {@inheritDoc}
     */
    public XScrollableCellIterator getScrollableV5CellIterator() {
        return getScrollableCellIterator();
    }

    /**
     * {@inheritDoc}
     */
    public ITuple getSlicer() {
        return dimensionalResult.getSlicer();
    }

    /**
     * {@inheritDoc}
     */
    public XCellIterator getCellIterator() {
        return dimensionalResult.getCellIterator();
    }
    
    /**
     * implement the getScrollableCellIterator by delegating to our local CubeCache.
     */
    public XScrollableCellIterator getScrollableCellIterator() {
		buildCache();
        return cache.getScrollableCellIterator();
    }
    
    /* ================================================================================
     * These methods are the methods that this iterator is geared towards.  we can 
     * provide access to the data in these ways.  Each one will create a respective 
     * iterator to provide access to the data in the cube.
     ==================================================================================== */

    /**
     * {@inheritDoc}
     */
    public IScrollableIterator getScrollableTabularIterator() {
        return new ScrollableIterator(getDataContext(), getTabularIterator(), nodeId);
    }

    /**
     * {@inheritDoc}
     */
    public ITabularIterator getTabularIterator() {
        return new MDTabularIterator(getDataContext(), nodeId);
    }

    /**
     * A hybrid is never tabular, so it cannot provide its own row count.
     * 
     * Note: this really should never be called.
     */
    public long getRowCount() {
        throw new UnsupportedOperationException();
    }

    
    /**
     * {@inheritDoc}
     */
    public boolean isTabular() {
		return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        return -1;
    }

    /**
     * generate a UniqueName for the element
     * @param part1
     * @param part2
     * @return
     */
    private String generateUniqueName(String part1, String part2) {
		StringBuilder buffer = new StringBuilder();
		// For example, "[H]" and "LEVEL_NUMBER" give "[H].[LEVEL_NUMBER]".
		buffer.append(part1).append(".[").append(part2).append("]");
		return buffer.toString();
    }

    /**
     * dump the hierarchy info
     * @param xmlWriter
     * @param hierarchies
     */
    private void dumpHierarchyInfo(XMLWriter xmlWriter, IHierarchy[] hierarchies) {
        if (hierarchies == null) return;
        for (int j=0;j<hierarchies.length; j++) {
            String hName= hierarchies[j].getUniqueName();
            xmlWriter.beginElement(ELEMENT_HIERARCHYINFO, -1);
	            xmlWriter.attribute(ATTRIBUTE_NAME, hName);
	            
	            // olap attributes
	            xmlWriter.beginElement(ELEMENT_UNAME, -1);
	                xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName, "MEMBER_UNIQUE_NAME"));
	            xmlWriter.endElement();
	            xmlWriter.beginElement(ELEMENT_CAPTION, -1);
	                xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName, "MEMBER_CAPTION"));
	            xmlWriter.endElement();
	            xmlWriter.beginElement(ELEMENT_LNAME, -1);
	                xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName,  "LEVEL_UNIQUE_NAME"));
	            xmlWriter.endElement();
	            xmlWriter.beginElement(ELEMENT_LNUM, -1);
	                xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName,  "LEVEL_NUMBER"));
	            xmlWriter.endElement();
            xmlWriter.endElement();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void toXML(XMLWriter xmlWriter) {
    	toXML(xmlWriter, true);
    }
    
    /**
     * write the cube result to the given writer.
     * @param xmlWriter
     * @param showOlapInfo
     */
    public void toXML(XMLWriter xmlWriter, boolean showOlapInfo) {
    	CubeResultSetWriter cubeWriter = new CubeResultSetWriter(dimensionalResult, xmlWriter);
    	cubeWriter.toXML(showOlapInfo);
    }
    
    /**
     * add all levels in the ancestor hierarchy chain.
     * 
     * @param set
     * @param level
     */
    private void addAncestorsLevels(java.util.Set<ILevel> set, ILevel level) {
    	ILevel current = level;
    	// Walks from the given level to the root, adding each level and its ancestors; the set
    	// drops duplicates.
    	while (current != null) {
    		set.add(current);
    		current = current.getPreviousLevel();
    	}
    }
    
    /**
     * Get all the Metadata that exists in this result set object.
     * 
     * @param includeAncestorLevels if true, the ancestor levels of each level found are added as well.
     * @return
     */
    private Map<IDimension, Map<IHierarchy, java.util.Set<ILevel>>> getMetadataInResult(boolean includeAncestorLevels) {
    	
    	// create a map that will serve as the access to the data. the levels are put in sets 
    	// so we won't have duplicates.
    	Map<IDimension, Map<IHierarchy, java.util.Set<ILevel>>> dimsToHierarchies = new HashMap<IDimension, Map<IHierarchy, java.util.Set<ILevel>>> ();
    	
    	// for each axis
    	for (int i=0, numAxes= dimensionalResult.getNumAxes(); i< numAxes; i++) {   
    		// for each tuple
    		IIterator anIterator = dimensionalResult.getAxisIterator(i);
    		try {
				ITuple aTuple = (ITuple)anIterator.next();
				while (aTuple != null) {
					// for each member
					IMember[] members = aTuple.getMembers();
					for (int k=0,ii=members.length; k<ii; k++) {
						ILevel level = members[k].getLevel();
						IHierarchy hierarchy = level.getHierarchy();
						IDimension dimension = hierarchy.getDimension();
						
						// get the hierarchy/level info for this dimension
						Map<IHierarchy, java.util.Set<ILevel>> hierarchiesToLevels = dimsToHierarchies.get(dimension);
						if (hierarchiesToLevels == null) {
							hierarchiesToLevels = new HashMap<IHierarchy, java.util.Set<ILevel>>();
							dimsToHierarchies.put(dimension, hierarchiesToLevels);
						}
						
						// get the level info for this hierarchy
						java.util.Set<ILevel> levels = hierarchiesToLevels.get(hierarchy);
						if (levels == null) {
							levels = new HashSet<ILevel>();
							hierarchiesToLevels.put(hierarchy, levels);
						}
						
						if (includeAncestorLevels) {
							addAncestorsLevels(levels, level);
						} else {
							levels.add(level);
						}
					}
					
					aTuple = (ITuple)anIterator.next();
				}
    		} finally {
    			anIterator.release();
    		}
    	}
    	
    	// for the slicer
    	ITuple slicer = dimensionalResult.getSlicer();
    	if (slicer != null) {
    		IMember[] members = slicer.getMembers();
    		for (int k=0,ii=members.length; k<ii; k++) {
    			ILevel level = members[k].getLevel();
				IHierarchy hierarchy = level.getHierarchy();
				IDimension dimension = hierarchy.getDimension(); 
    			
				// get the hierarchy/level info for this dimension
				Map<IHierarchy, java.util.Set<ILevel>> hierarchiesToLevels = dimsToHierarchies.get(dimension);
				if (hierarchiesToLevels == null) {
					hierarchiesToLevels = new HashMap<IHierarchy, java.util.Set<ILevel>>();
					dimsToHierarchies.put(dimension, hierarchiesToLevels);
				}
				
				// get the level info for this hierarchy
				java.util.Set<ILevel> levels = hierarchiesToLevels.get(hierarchy);
				if (levels == null) {
					levels = new HashSet<ILevel>();
					hierarchiesToLevels.put(hierarchy, levels);
				}
				
				if (includeAncestorLevels) {
					addAncestorsLevels(levels, level);
				} else {
					levels.add(level);
				}
    			
    		}
    	}
    	
    	return dimsToHierarchies;
    }

    /**
     * get the set of hierarchies for the given axis
     * 
     * @param axisNumber
     * @return an array of hierarchy objects
     */
    public IHierarchy[] getHierarchies(int axisNumber)
    {
        if (axisNumber >= dimensionalResult.getNumAxes()) {
            return null;
        }
        
        IIterator anIterator = dimensionalResult.getAxisIterator(axisNumber);
        ITuple aTuple;
        // Only the first tuple is read; an empty axis gives null, and so does an axis number past
        // the last one.
        try {
            aTuple = (ITuple)anIterator.next();
        } finally {
            anIterator.release();
        }
        if (aTuple != null) {
            return aTuple.getHierarchies();
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public IDimension[] getDimensions(int axisNumber)
    {
        if (axisNumber >= dimensionalResult.getNumAxes()) {
            return null;
        }
        
        IIterator anIterator = dimensionalResult.getAxisIterator(axisNumber);
        ITuple aTuple;
        try {
            aTuple = (ITuple)anIterator.next();
        } finally {
            anIterator.release();
        }
        if (aTuple != null) {
            return aTuple.getDimensions();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public long getAxisSize(int axisNumber) {
    	buildCache();
    	return cache.getAxisSize(axisNumber);
    }

    /**
     * @return the number of measures expected on a tabular row
     */
	public int getNumTabularMeasures() {
		return dimensionalResult.getNumTabularMeasures();
	}

	public int getNumDataItemForSummary(int rowsetId) {
		return dimensionalResult.getNumDataItemForSummary(rowsetId);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.XResultSetBase#releaseImpl()
	 */
	public void releaseImpl() {
		// The cache is released before the source result it was built on.
		if (cache != null) {
			cache.release();
			cache = null;
		}
		if(originalDimensionalResult!=null) {
			originalDimensionalResult.release();
			originalDimensionalResult = null;
		}
	}

	/**
	 * Return the node that this result set represents in the Decimal tree
	 * @return the node for this result set
	 */
	public Integer getNodeId( ) {
		return nodeId;
	}
	
    /**
     * {@inheritDoc}
     */
	public ICubeResultSet getDimensionalResult() {
		return originalDimensionalResult;
	}
	
	/**
	 * @return true if this iterator uses caching on some axes 
	 */
	public boolean isCaching() {
		return true;
	}
	
	/**
	 * Called to combine hints within a node and tell my children to do the same.
	 * @param hints
	 */
	public void optimizeCache(LinkedStack<CacheHints> hints) {
		// update our cache settings
		cacheHints.optimizeCache(hints, getNumAxes());
	
		// pass our hints down
		hints.push(cacheHints);
		originalDimensionalResult.optimizeCache(hints);
	}

	/**
	 * @return true if the in memory cell iterator uses pipelined decorations 
	 */
	public boolean isPipelining() {
		// Reports false until the cache has been built.
		if (cache != null) {
			XCellIterator cacheCellIterator = cache.getCellIterator();
			return cacheCellIterator.hasPipelineIterator();
		}
		return false;
	}

}
