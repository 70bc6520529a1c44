/*
 * Implements a run-tree node that hides the rows and columns of a crosstab or list result whose
 * measure values all match configured suppression conditions: nulls, zero, divide-by-zero or
 * overflow. The capture method reads the conditions from the plan XML. At execution the child's
 * result set is wrapped in a suppressing result set. That result set orders the edges by ordinal
 * and scans the base cells by ordinal to flag each row and column as suppressible or kept. It then
 * builds, per suppressed edge, an array mapping each kept position to its base ordinal. Edge
 * sizes, edge iterators and cell iterators are then served from these maps, while edges without
 * suppression delegate to the base result set.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.dom4j.Element;

public final class XV5Suppress extends XNode
{      
	private static final long serialVersionUID = 0L;
	//Capture Property
    private static final String SUPPRESS_SPEC = "SuppressSpec";
    /**
     * Attribute names of a SuppressSpec element, shared by capture and dumpExtraInfo so that trace
     * output uses the names the plan was read with.
     */
    private static final String EDGENUM = "EdgeNum";
    private static final String ZERO = "zero";
    private static final String DIV_BY_ZERO = "divByZero";
    private static final String NULLS = "nulls";
    private static final String OVERFLOW = "overflow";
    
    /**
     * Specs in capture order; the result set reads them during its construction, and their order
     * decides which spec applies when several name one edge.
     */
    private List<XSuppressSpec> mSuppressSpecs

        = new ArrayList<XSuppressSpec>();

    public int getType ()
    {
        return XNodeTypeEnum.XV5SUPPRESS;
    }

    /**
     * Executes child 0, which must yield an IV5ResultSet, wraps it in the suppressing result set
     * and wraps that again in a V5HybridResultSet tagged with this node's id; all suppression work
     * happens while the wrapper is being constructed.
     */
    protected IValue executeImpl(XDataContext context)
    {
        IV5ResultSet mInResultSet = (IV5ResultSet) ( (IExecutable) getChild(0) ).execute(context);
        V5ResultSet mOutResultSet = new XV5SuppressResultSet(context, this, mInResultSet);
        return new V5HybridResultSet(context, mOutResultSet, getId());
    }

    private final class XV5SuppressResultSet extends V5ResultSet
    {
    	
    	/**
    	 * Shared per-row and per-column suppression flags and counts; the suppressed edges copy
    	 * their sizes from it.
    	 */
    	private XSuppressionView mSuppressionView;
    	/**
    	 * Used only while building the view, by ordinal lookup; released in release.
    	 */
    	private XScrollableCellIterator mBaseCellIterator;
    	private int mNumEdges;
    	/**
    	 * True when base cell ordinals run down the rows first, so the cell at row i, column j has
    	 * ordinal j*rows+i instead of i*columns+j.
    	 */
    	boolean isColumnMajorOrder = false;
    	/**
    	 * axisOrdering[k] is the positional index of the edge with the k-th smallest ordinal; slot
    	 * 0 is treated as the column axis, slot 1 as the row axis and slot 2 as a further cell
    	 * edge.
    	 */
    	protected int[] axisOrdering;
    	
    	/**
    	 * One entry per positional edge; non-null only for an edge that has a suppress spec and is
    	 * the column or row axis, or the single edge of a list.
    	 */
    	protected XSuppressEdge[] mSuppressedEdges;
 
        /**
         * The steps must run in this order: initialize fixes axisOrdering and the view sizes, the
         * crosstab view must be filled before the edge objects copy its counts, and each edge must
         * size its ordinal array before it is filled. On any runtime failure, release frees the
         * iterators acquired so far and the exception is rethrown.
         */
        private XV5SuppressResultSet(XDataContext context, XNode node, IV5ResultSet inResultSet)
        {
            super(context, node, inResultSet);
            try {            
	            initialize(inResultSet);
	            setUpCrosstabView();
	            buildSuppressedAxis(inResultSet, context);
	            setupNewOrdinalsOnSuppressedAxis();
            } catch (RuntimeException ex){
            	release();
				throw ex;
            }
        }
        
        private void initialize(IV5ResultSet inResultSet) {
        	
        	mBaseCellIterator = inResultSet.getScrollableV5CellIterator();
        	
        	mNumEdges=mEdges.length; //number of edges of the result set
        	// Must run before isColumnMajorOrder and before the view is created, because both read
        	// axisOrdering.
        	setMdxEdgeOrder();           
            isColumnMajorOrder = isColumnMajorOrder();
            
            mSuppressedEdges = new XSuppressEdge[mNumEdges];
            
            // The view's constructor reads mNumEdges and axisOrdering, so it is created last.
            if (mSuppressionView == null)
                mSuppressionView = new XSuppressionView();
            }
        
        
        /**
         * Delegates to the base result set when it is an XResultSetBase; otherwise it reports
         * null.
         */
        public IRowsetInfo getTabularRowsetInfo ()
        {
        	if (mBaseV5ResultSet instanceof XResultSetBase)
        		return ((XResultSetBase) mBaseV5ResultSet).getTabularRowsetInfo();
        	else
        		return null;
        }

        
        /**
         * Example: two edges with axisOrdering {1,0} meet the second condition, so cells are read
         * column-major; {0,1} is row-major. A single edge never counts as column-major.
         */
        private boolean isColumnMajorOrder ()
        {
            
        	boolean isAnsSpec = false;
                
        	if ((axisOrdering.length > 1))
            {
            	if ((axisOrdering[0] == 2) || ((axisOrdering[0] == 1) & (axisOrdering[1] ==0)))   
            		isAnsSpec = true;
            }
        	
        	return isAnsSpec;
        }
        
        /**
         * Sorts the edge ordinals, then for each sorted ordinal finds the edge that carries it.
         * Example: ordinals {5,2,7} sort to {2,5,7}, giving axisOrdering {1,0,2}. If two edges
         * share an ordinal, both sorted slots get the later edge's index.
         */
        private void setMdxEdgeOrder  ()
        {
            int[] v5EdgeOrdering = new int[mNumEdges];
            axisOrdering = new int[mNumEdges];
            
            //Traverse edges and store all the Ordering into an array
            for ( int edgeNum = 0; edgeNum < mEdges.length; edgeNum++ )
            {
                RSAPIEdge edge = mEdges[edgeNum];
                v5EdgeOrdering[edgeNum] =  edge.getOrdinal();
                	
            }

            Arrays.sort(v5EdgeOrdering);
            
          //Find the Positional EdgeNumber of its sorted corresponding Ordinal 
            for (int i = 0; i < v5EdgeOrdering.length ; i++){       
            	for( int j = 0; j < mEdges.length; j++ )
            	{
            		if ( mEdges[j].getOrdinal()== v5EdgeOrdering[i])	
                		axisOrdering[i]=j;
            	}
            }
        }  
        
        //given each suppressSpec, build associated XSuppressedAxis for suppression
        private void buildSuppressedAxis(IV5ResultSet inResultSet, XDataContext context)
        {
            
            // Only the first spec for an edge creates its suppressed edge; later specs for that
            // edge are skipped here. A spec naming an edge past the first two in ordinal order
            // creates nothing, so that edge stays unsuppressed.
            Iterator<XSuppressSpec> it = mSuppressSpecs.iterator();

            while (it.hasNext())
            {
                XSuppressSpec suppressSpec = it.next();
                int edgeNum = suppressSpec.getEdgeNum();
                if (mSuppressedEdges[edgeNum]  == null)
                {
                	//1) if tabular, or on the column axis, add a suppressed column axis
                		if (mNumEdges == 1  || edgeNum == axisOrdering[0])
                		{
                			//should we deal with ax0, for nulls property?
                		
                        	mSuppressedEdges[edgeNum] = new SuppressedColumnEdge(mEdges[edgeNum]);
                		}    
                    //2) on the row axis, add a suppressed row axis
                    else if (edgeNum == axisOrdering[1])
                    {
                        // A row edge's constructor copies the kept-row count that the crosstab row
                        // pass has already computed.
                        mSuppressedEdges[edgeNum] = new SuppressedRowEdge(mEdges[edgeNum]);
                    }
                }
            }
        }

        /**
         * A suppressed edge reports the kept-member count fixed during construction; any other
         * edge reports the base size recorded in the suppression view.
         */
        public long getV5EdgeSize(RSAPIEdge edge){

        	//compute the number of suppressed rows if edge number found in list, else return regular pax size
        	int edgeNum =edge.getPositionalOrdinal();

        	if (mSuppressedEdges[edgeNum] == null)
        		return getUnsuppressedEdgeSize(edgeNum);

        	else
        		return mSuppressedEdges[edgeNum].getNumRows();

        }
        
        /**
         * Ordinals below the kept count map through mNewOrdinals to base ordinals; larger ones are
         * shifted past the base edge size. Example: with 3 of 10 members kept, ordinal 1 returns
         * mNewOrdinals[1] and ordinal 5 returns 5-3+10 = 12. Edges without suppression return the
         * ordinal unchanged.
         */
        public long mapV5EdgeOrdinal (RSAPIEdge edge, long oldOrdinal) {
        	int edgeNum =edge.getPositionalOrdinal();

        	long newOrdinal;
        	
            if (mSuppressedEdges[edgeNum] != null) {
            	
            	// get the number of non-suppressed items
              long ordinalOffSet = mSuppressedEdges[edgeNum].mNewOrdinals.length;
            	long unSupPaxSize = getUnsuppressedEdgeSize(edgeNum);
                
              if (oldOrdinal >= ordinalOffSet)
              	newOrdinal = oldOrdinal - ordinalOffSet + unSupPaxSize; 
              else
                newOrdinal = mSuppressedEdges[edgeNum].mNewOrdinals[(int) oldOrdinal];          	
              return newOrdinal;
              } 

			return oldOrdinal;
        }
        
        /**
         * Picks the base size by the edge's role: the single list edge and the row axis use the
         * row count, the column axis uses the column count, the third edge in ordinal order uses
         * the cell edge size, and any further edge gives 0.
         */
        long getUnsuppressedEdgeSize(int edgeNum) {
        	long unSuppressedEdgeSize = 0;
        	
            if (mNumEdges == 1 || edgeNum == axisOrdering[1] )          	
          		unSuppressedEdgeSize = mSuppressionView.mNumRows;
        	else 
        		if (edgeNum == axisOrdering[0]) 
                   	unSuppressedEdgeSize = mSuppressionView.mNumColumns;
        		else if (edgeNum == axisOrdering[2])
        			unSuppressedEdgeSize = mSuppressionView.cellEdgeSize;
        	
        	return unSuppressedEdgeSize;
        }

        /**
         * Releases each suppressed edge's base edge iterator and then the base cell iterator,
         * nulling each reference so a second call does not release it again, and finally lets the
         * superclass release its own state.
         */
        public void release ()
        {
            for (int edgeNum = 0; edgeNum < mNumEdges; edgeNum++)
            {
                if (mSuppressedEdges[edgeNum]  != null)
                {

                	mSuppressedEdges[edgeNum].mBaseIterator.release();
                	mSuppressedEdges[edgeNum] = null;
                }
            }
          
            if (mBaseCellIterator != null)
        	{
        		mBaseCellIterator.release();
        		mBaseCellIterator = null;
        	}

            super.release();
        }
        
        //keep track of suppressed rows, columns and cells views used by the children resultsets
        private final class XSuppressionView {
        	/**
        	 * Per-member flags: true marks a member whose tested cells all matched the spec, false
        	 * a kept member. A single-edge list uses only mColumnsView, indexed by row.
        	 */
        	private boolean mRowsView[];
        	private boolean mColumnsView[];  	
        	
        	/**
        	 * Base sizes of the row axis, the column axis and the third edge, read once from the
        	 * base result set.
        	 */
        	private long mNumRows;
            private long mNumColumns;
            private long cellEdgeSize;
        	
        	/**
        	 * Counts of kept columns and kept rows; the suppressed edges size their ordinal arrays
        	 * from these.
        	 */
        	private long mUpdatedNumCol;
        	private long mUpdatedNumRo;
        	
        	/**
        	 * Cleared when there is no row spec, so the column pass then tests every row instead
        	 * of skipping suppressed ones.
        	 */
        	boolean isRowsViewSetup = true;
           
        	/**
        	 * With one edge, that edge's size goes into mNumRows and sizes mColumnsView. Otherwise
        	 * the row and column axes size the two flag arrays and the third edge, if present,
        	 * sets cellEdgeSize. Sizes are cast to int for the arrays.
        	 */
        	private XSuppressionView() {
        		  // For tabular or one axis layout
        		if (mNumEdges == 1) {
        			mNumRows = getBaseResultSet().getV5EdgeSize(mEdges[axisOrdering[0]]);
        			mColumnsView = new boolean[(int)mNumRows]; 
        		}
        		else {   
                    mNumRows = getBaseResultSet().getV5EdgeSize(mEdges[axisOrdering[1]]);                  
                    mNumColumns = getBaseResultSet().getV5EdgeSize(mEdges[axisOrdering[0]]);
                    if (mEdges.length > 2) 
                    	cellEdgeSize = getBaseResultSet().getV5EdgeSize(mEdges[axisOrdering[2]]); 
                    else
                    	cellEdgeSize = 0;
                    
                    mRowsView = new boolean[(int)mNumRows];
                    mColumnsView = new boolean[(int)mNumColumns];
        		}
                      
            }
        	
            //find corresponding suppress specs for axis 0, axis 1, and set-up crosstab view
            private void setUpCrosstabView ()
            {
            	// If several specs name the same axis, the last one wins here. Rows are set up
            	// before columns because the column pass skips rows already flagged as suppressed.
            	XSuppressSpec suppressSpecRowAxe=null;
                XSuppressSpec suppressSpecColumnAxe = null; 
                XSuppressSpec suppressSpec;
            	Iterator<XSuppressSpec> it = mSuppressSpecs.iterator();
                while (it.hasNext()){ 
                	suppressSpec = it.next();
                	int edgeNum = suppressSpec.getEdgeNum();

                
                	if (edgeNum == axisOrdering[1])
                		suppressSpecRowAxe = suppressSpec;
                	else if (edgeNum == axisOrdering[0])
                		suppressSpecColumnAxe = suppressSpec;
                }

                setupRowsCrosstab(suppressSpecRowAxe);
                setupColumnCrosstab(suppressSpecColumnAxe);     
            }
            private void setupRowsCrosstab(XSuppressSpec suppressSpec)
            {
            	// With no row spec no row is flagged, and the cleared flag tells the column pass
            	// not to rely on mRowsView.
            	if (suppressSpec ==null){
            		isRowsViewSetup=false;
            		return;
            	}
            	// A crosstab with no columns still reads one cell per row, which is handled in a
            	// separate pass.
            	if (mNumColumns == 0)
            	{
            		setupRowsForEmptyColumnCrosstab(suppressSpec);
            		
            	}
            	else 
            	{
            		// With no rows, or with no measure rowset, every flag stays false, so every
            		// row is kept.
            		if (mNumRows == 0)
            			return;
            		
            		if (!mHasMeasureRowset)
            				return;
            		// Every row starts as suppressible; a single non-matching cell clears its
            		// flag.
            		for (int i = 0; i < mNumRows; i++)
            			mRowsView[i] = true;
            		
            		
            		
            		for (int i = 0; i < mNumRows; i++)
            		{
            			// Row i starts at ordinal i when column-major and at i*columns when
            			// row-major; each step then adds the row count or 1. Example: with 3 rows
            			// and 4 columns, row 2 reads 8..11 row-major and 2, 5, 8, 11 column-major.
            			int index = 0;
            			if (isColumnMajorOrder)
            				index = i; 
            			else
            				index = i*(int) mNumColumns;
            			
            			for (int j = 0; j < mNumColumns; j++)
            			{
            				ICell cell = mBaseCellIterator.byOrdinal(index);
                    		if (isColumnMajorOrder)
                    			index +=  (int) mNumRows;	
                    		else
                    			index ++;
            				// A context value is unwrapped to the Value it holds; a missing cell
            				// is tested as null.
            				Value val = null;
            				if (cell != null)
        					{
            					if (cell.getValue() instanceof ContextValue)
        						{
        							val = (Value) ((ContextValue) cell.getValue()) .getValue();
        						}
        						else 
        						{
        							val = (Value) cell.getValue();
        						}
        					}
    				
            				// The first cell that does not match keeps the row, counts it as kept
            				// and ends that row's scan.
            				if (!testMeasureValue(val, suppressSpec))
            				{
            					mRowsView[i] = false;
              					mUpdatedNumRo+=1;
              					// If one assumes that users write MDX
              					// or that report cannot contain more than one measure
              					// then it's ok to stop when parent row is suppressed
              					break;  
            				}
            			}
            		}
            	}
            }
            /**
             * Reads the cells at ordinals 0..rows-1, one per row, and keeps each row whose cell
             * does not match the spec. Unlike the crosstab pass, it does not require a measure
             * rowset.
             */
            private void setupRowsForEmptyColumnCrosstab(XSuppressSpec suppressSpec)
            {
            	 
            	
        		for (int i = 0; i < mNumRows; i++)
        			mRowsView[i] = true;
        		
        		
        		int index = 0;
        		for (int i = 0; i < mNumRows; i++)
        		{
        			ICell cell = mBaseCellIterator.byOrdinal(index);                  		
            		Value val = null;
        			if (cell != null)
    				{
        				if (cell.getValue() instanceof ContextValue)
    					{
    						val = (Value) ((ContextValue) cell.getValue()) .getValue();
    					}
    					else 
    					{
    						val = (Value) cell.getValue();
    					}
    				}
            		index++;
            		if (!testMeasureValue(val, suppressSpec))
        			{
        				mRowsView[i] = false;
        				mUpdatedNumRo+=1;
        			}        				
        		}        		
            }
            /**
             * Mirrors the row pass for columns. It returns with every column kept when there is no
             * column spec, no columns or no measure rowset; with no rows it uses the
             * one-cell-per-column pass.
             */
            private void setupColumnCrosstab(XSuppressSpec suppressSpecColumnAxe)
            {
            	if (suppressSpecColumnAxe ==null){
            		return;
            	}
            	if (mNumColumns == 0) {
            		
            		return ;  	
            	}
            	if (mNumRows == 0)
            	{
            		setupColumnForEmptyRowCrosstab(suppressSpecColumnAxe);
            		return;
            	}
            	if (!mHasMeasureRowset) 
            			return;
            	for (int j = 0; j < mNumColumns; j++)
            			mColumnsView[j] = true;

            
                for (int j = 0; j < mNumColumns; j++)
                {    
                	// Column j starts at ordinal j*rows when column-major and at j when row-major;
                	// each row step then adds 1 or the column count. Example: with 3 rows and 4
                	// columns, row-major column 1 reads 1, 5, 9.
                	int index = 0;
                	if (isColumnMajorOrder)
                		index =	 (index + j) * (int) mNumRows;
                	else 
                		index = (index + j);
                	
                	for (int i = 0; i < mNumRows; i++)
                    {
                		// Rows already flagged as suppressed are skipped, but the ordinal still
                		// advances so later rows stay aligned. A column stays suppressed when
                		// every tested cell matches or when all its rows are suppressed.
                		if (isRowsViewSetup && (mRowsView[i]))
            			{
                			if (isColumnMajorOrder)
                				index++;
                    		else
                    			index += (int) mNumColumns; 
            			}
                		else {
                			ICell cell = mBaseCellIterator.byOrdinal(index);
                    		if (isColumnMajorOrder)
                    			index ++;
                    		else
                    			index += (int) mNumColumns;
                    		Value val = null;
                    		if (cell != null)
        					{
                				if (cell.getValue() instanceof ContextValue)
        						{
        							val = (Value) ((ContextValue) cell.getValue()) .getValue();
        						}
        						else 
        						{
        							val = (Value) cell.getValue();
        						}
        					}
                    		// The first non-matching cell keeps the column and counts it.
                    		if (!testMeasureValue(val, suppressSpecColumnAxe))
                    		{
                    			mColumnsView[j] = false;
                    			mUpdatedNumCol+=1;
                    			break;
                    		}
                		}
                    }
                                 
                }
          
            }
            /**
             * Counterpart of the empty-column pass: reads ordinals 0..columns-1, one cell per
             * column.
             */
            private void setupColumnForEmptyRowCrosstab(XSuppressSpec suppressSpecColumnAxe)
            {
              		for (int i = 0; i < mNumColumns; i++)
            			mColumnsView[i] = true;
            		
            		
            		int index = 0;
            		for (int i = 0; i < mNumColumns; i++)
            		{
            			ICell cell = mBaseCellIterator.byOrdinal(index);                  		
                		Value val = null;
            			if (cell != null)
        				{
            				if (cell.getValue() instanceof ContextValue)
        					{
        						val = (Value) ((ContextValue) cell.getValue()) .getValue();
        					}
        					else 
        					{
        						val = (Value) cell.getValue();
        					}
        				}
                		index++;
                		if (!testMeasureValue(val, suppressSpecColumnAxe))
            			{
            				mColumnsView[i] = false;
            				mUpdatedNumCol+=1;
            			}     				        				
              		
            		}	
            }
            /**
             * Returns true when the value meets a condition the spec suppresses. A missing value
             * counts as a null, and NA, error and security-violation values return false so their
             * members are kept. Otherwise a null, divide-by-zero or overflow value matches when
             * its flag is set, and a numeric zero matches when mZero is set.
             */
            private boolean testMeasureValue(Value value, XSuppressSpec suppressSpec)
            {
            	if (value == null)
            	{
            		if (suppressSpec.mNulls)
    					return true;
            		else
            			return false;
            	}
            	else if ((value == null)|| (value.isNA())|| (value.isError())|| (value.isSecurityViolation()))
            		return false;
            	else { 
            		if ((value.isNull()) && suppressSpec.mNulls) //what if this is the 2nd and OLAP but non-ragged?
            			return true;
            		else if ((value.isDivByZero()) && (suppressSpec.mDivByZero))
            			return true;
            		else if ((value.isOverflow()) && (suppressSpec.mOverflow))
            			return true;
            		else if ((suppressSpec.mZero) && (value.isNumeric()) && ((NumericValue)value).isZero())
            			return true;
            		else 
            			return false;
                	}
            	}           
        }
        
    	/**
    	 * The crosstab view applies only with two or more edges; a single list edge builds its
    	 * view inside SuppressedColumnEdge instead.
    	 */
    	private void setUpCrosstabView ()
    	{
    		if (mNumEdges>1)
    			mSuppressionView.setUpCrosstabView();
    		               
    	}            

        /**
         * Runs only after every suppressed edge exists, because each edge fills its array from the
         * final view flags.
         */
        private void setupNewOrdinalsOnSuppressedAxis()
        {
        	for (int edgeNum = 0; edgeNum < mNumEdges; edgeNum++)
        	{
        		if (mSuppressedEdges[edgeNum] != null)
        			mSuppressedEdges[edgeNum].setupNewOrdinals();
        		
        	}
        }
    

        /*------------------------------------------------------*\
         *  getV5CellIterator, getV5EdgeIterator
        \*------------------------------------------------------*/

        public XCellIterator getV5CellIterator ()
        {
            // Each call opens a new base scrollable cell iterator and wraps it together with this
            // result set and the node id.
            return new V5ScrollableMappedCellIterator(getDataContext(),this, getBaseResultSet().getScrollableV5CellIterator(), XV5Suppress.this.getId());
        }
  
        public XScrollableCellIterator getScrollableV5CellIterator()
        {
        	return new V5ScrollableMappedCellIterator(getDataContext(),this, getBaseResultSet().getScrollableV5CellIterator(), XV5Suppress.this.getId());	        	

        }


        /**
         * Edges without suppression delegate straight to the base; a suppressed edge wraps a new
         * base scrollable edge iterator in a mapped iterator tied to this result set.
         */
        public XIterator getV5EdgeIterator (RSAPIEdge edge)
        {
            int edgeNum = edge.getPositionalOrdinal();
            if (mSuppressedEdges[edgeNum]  == null)
                return getBaseResultSet().getV5EdgeIterator(edge);
            else
            	return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), XV5Suppress.this.getId());
        }
        
        /**
         * Makes the same choice as getV5EdgeIterator but returns the scrollable form.
         */
        public IScrollableIterator getScrollableV5EdgeIterator (RSAPIEdge edge){
            
            int edgeNum = edge.getPositionalOrdinal();
            if (mSuppressedEdges[edgeNum]  == null)
                return getBaseResultSet().getScrollableV5EdgeIterator(edge);
            else{
            	return new V5ScrollableMappedEdgeIterator(getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator(edge), XV5Suppress.this.getId());
            } 
        }
        
        /**
         * State shared by suppressed edges: the kept count and an array mapping each kept position
         * to its base ordinal. Subclass constructors must set mUpdatedNumRows and allocate
         * mNewOrdinals before setupNewOrdinals runs.
         */
        private abstract class XSuppressEdge
    	{
            protected RSAPIEdge mEdge;
            protected long mUpdatedNumRows;
            /**
             * Opened from the base result set at construction and closed by the result set's
             * release.
             */
            protected IScrollableIterator mBaseIterator;
        	//real ordinals for suppressed items
        	protected Long[] mNewOrdinals;
        	
        	public long getNumRows (){
        		return mUpdatedNumRows;
        	}
        	
        	/**
        	 * Used only by the list edge: maps the id of an empty header or footer rowset to its
        	 * parent rowset's id.
        	 */
        	protected Map<Integer, Integer> mEmptyHeaderOrFooterWithParentRowsets = null;
        	
        	private XSuppressEdge ( RSAPIEdge edge) {
        		
      
        		mEdge = edge;
                mBaseIterator = getBaseResultSet().getScrollableV5EdgeIterator(mEdge);;
                
            }
        	
        	protected abstract void setupNewOrdinals();
        }
        
		private final class SuppressedColumnEdge extends XSuppressEdge
		{
		
        	/**
        	 * Set for a list edge when one of its rowsets is flagged as a measure rowset for
        	 * lists.
        	 */
        	boolean mHasMeasureColumn = false;
		
            /**
             * With several edges, the kept count comes from the crosstab column pass, or, without
             * a measure rowset, every column is kept. With one edge, the list view is built here
             * and rows are counted instead; with no measure column every row is kept.
             */
            private SuppressedColumnEdge( RSAPIEdge columnEdge )
            {
            	super(columnEdge);
            	if (mNumEdges > 1)
            	{ 
            	//the suppressed column layout uses a view from crosstab            
            	if (mHasMeasureRowset){ 
					mUpdatedNumRows = mSuppressionView.mUpdatedNumCol;  
				}
        		else
        		{
        			mUpdatedNumRows = mSuppressionView.mNumColumns;  
        			for (int i = 0; i < mUpdatedNumRows; i++)
        				mSuppressionView.mColumnsView[i] = false;
        			
        		}   	
				
            	mNewOrdinals = new Long[(int)mUpdatedNumRows];
            	}
            	else{
            		determineIfListHasMeasure(columnEdge);
            		setUpListSuppressionView();
            		if (mHasMeasureColumn)
            			mUpdatedNumRows = mSuppressionView.mUpdatedNumRo;   
            		else
            		{
            			mUpdatedNumRows = mSuppressionView.mNumRows;  
            			for (int i = 0; i < mSuppressionView.mNumRows; i++)
            				mSuppressionView.mColumnsView[i] = false;
            			
            		}
            		mNewOrdinals = new Long[(int)mUpdatedNumRows];
            	}
            }
            
            /**
             * Stops at the first rowset flagged as a measure rowset for lists; an edge with no
             * rowsets leaves the flag false.
             */
            private void determineIfListHasMeasure(RSAPIEdge columnEdge){
            	mHasMeasureColumn = false;
           	 	RSAPIEdgeRowset[] rS = columnEdge.getRowsets(); 

    			for (RSAPIEdgeRowset rowset : rS){    				
    				mHasMeasureColumn = rowset.isMeasureRowSetForList();      		
    				if(mHasMeasureColumn){    				
    					break;    					
    				}
    			}
            }
            private void setUpListSuppressionView()
            {
            	//set up suppression view for list

            	if  (!mHasMeasureColumn){
            		return;
            	}
            	
            	
        		// Only a spec on edge 0 is used; the first spec that names any other edge ends the
        		// method before any flag is set.
        		XSuppressSpec suppressSpecAxe0 = null; 
                XSuppressSpec suppressSpec;
            	Iterator<XSuppressSpec> it = mSuppressSpecs.iterator();

            	while (it.hasNext()){ 
            		suppressSpec = it.next();
            		int edgeNum = suppressSpec.getEdgeNum();

            		if (edgeNum == 0){  //implement with getOrdinal
            			suppressSpecAxe0 = suppressSpec;
            		}
            		else{ 
            			return; // --->>> this uses the positional order but the crosstab uses the real order.  
            		}
            	}
            	
            	
            	// Collects header and footer rowsets that have no columns but have a parent, so
            	// that their summary rows can follow the fate of the rows below them.
            	mEmptyHeaderOrFooterWithParentRowsets = new HashMap<Integer, Integer>();

            	for (int inx = 0; inx < mEdge.getNumRowsets(); inx++) {
            		RSAPIEdgeRowset rowset = mEdge.getRowset(inx);
            		if ((rowset.isFooterRowset() || rowset.isHeaderRowset())
            				&& rowset.getNumColumns() == 0) {
            			if (rowset.getParentRowset() != null) {
            				Integer emptyHeaderFooterId = XQEIntegerPool.getInteger(rowset.getRowsetId());
            				Integer rowsetParentId = XQEIntegerPool.getInteger((rowset.getParentRowset()).getRowsetId());
            				mEmptyHeaderOrFooterWithParentRowsets.put(emptyHeaderFooterId, rowsetParentId);
            			}
            		}
            	}

        		// Every row starts as suppressible; a row is kept when one of its measure columns
        		// fails the spec test.
        		for (int i = 0; i < mSuppressionView.mNumRows; i++){
        			mSuppressionView.mColumnsView[i] = true;
        		}
        		
        		int parentRowIndex = -1;
        		
        		// Scans the rows in base order by absolute position; each row must be a RowValue.
        		for (int index = 0; index < mSuppressionView.mNumRows; index++)
        		{
        			mBaseIterator.absolute(index);
        			RowValue row = (RowValue) mBaseIterator.current();
        			
        			// if it is a summary , store index in case the parent row is suppressed
        			if (row.isSummary() && mEmptyHeaderOrFooterWithParentRowsets.size() != 0){
        				for (int inx = 0; inx < row.getNumColumns(); inx++){
        					ContextBase col = (ContextBase) row.getColumn(inx);
        					Integer id = XQEIntegerPool.getInteger(col.getRowset().getRowsetId());
        					if (mEmptyHeaderOrFooterWithParentRowsets.containsKey(id)) 
        						parentRowIndex = index;
        				}
        			}
        			
        			   for (int inx = 0; inx < row.getNumColumns(); inx++)
        	           {
        	                IValue value = row.getColumn(inx);
        	                // Only columns whose data item has fact usage are tested; for index
        	                // -1, the rowset's referenced data item is checked instead.
        	                if (isColumnValueMeasure(value))
        	                {
        	                    Value val = (Value) ((ContextValue)value).getValue();        	                        	                    
        	                    if (!mSuppressionView.testMeasureValue(val, suppressSpecAxe0))
        	                    {
        	                    	// On the first non-matching measure, a row that is not the
        	                    	// pending parent is kept and counted.
        	                    	if (parentRowIndex != index)
        	                    		mSuppressionView.mColumnsView[index] = false;
        	                    	
        	                    // don't copy summary row when parent row is suppressed
        	                     	if (parentRowIndex != index)
        	                    		mSuppressionView.mUpdatedNumRo+=1;
        	                    	
        	                    	// A pending parent row is kept and counted together with the
        	                    	// next kept row, and is then cleared. Example: a header at 0,
        	                    	// detail rows 1 and 2 all zero under zero suppression, and row
        	                    	// 3 non-zero keep rows 0 and 3.
        	                    	if ((index != parentRowIndex) && (mEmptyHeaderOrFooterWithParentRowsets.size() != 0)
        	                     			&& (parentRowIndex != -1)){
        	                    		mSuppressionView.mColumnsView[parentRowIndex] = false;
         	                    		mSuppressionView.mUpdatedNumRo+=1;
        	                    		parentRowIndex = -1;
        	                    	}
		                   			break;
        	                    }
        	                }
        		         }    
        		   }

            }
            /**
             * A value that is not a context value is never a measure. For data item index -1 the
             * usage of the rowset's referenced data item decides; otherwise the usage of the
             * rowset's data item at that index decides. Only FACT usage counts.
             */
            private boolean isColumnValueMeasure(IValue value)
            {
                if (!(value instanceof ContextValue))
                    return false;
                ContextValue v = (ContextValue)value;
                if(v.getDataItemIndex()==-1){
                	RSAPIEdgeRowset rs = (RSAPIEdgeRowset) v.getRowset();
                	if(rs.getRefDataItem().getUsage()!=RSAPIUsage.FACT)
                		return false;
                }
                else{
                	RSAPIDataItem di = v.getRowset().getDataItem(v.getDataItemIndex());                    
                	if (di.getUsage() != RSAPIUsage.FACT)
                		return false;
                }
                return true;
            }
    		
    		// set up  mNewOrdinals array
    		public void setupNewOrdinals(){
    			
            	// Fills mNewOrdinals in ascending order with the index of each kept (false) flag.
            	// Example: flags {true,false,true,false} give {1,3}. The array length set in the
            	// constructor must equal the number of false flags.
            	int i = 0;
            	for (int j = 0; j < mSuppressionView.mColumnsView.length ; j++){
            		if (!mSuppressionView.mColumnsView[j]){
            			mNewOrdinals[i] =  new Long(j);
            			i++;
            		}

            	}
            }	
		}
		
		private final class SuppressedRowEdge extends XSuppressEdge
		{
            /**
             * Takes the kept-row count from the crosstab row pass when a measure rowset exists;
             * otherwise every row is kept and the count is the full row count.
             */
            SuppressedRowEdge( RSAPIEdge rowEdge )
            {
            	super(rowEdge);
            
			if (mHasMeasureRowset){
				mUpdatedNumRows = mSuppressionView.mUpdatedNumRo;   
			}
    		else
    		{
    			mUpdatedNumRows = mSuppressionView.mNumRows;  
    			for (int i = 0; i < mUpdatedNumRows; i++)
    				mSuppressionView.mRowsView[i] = false;
    			
    		}
			mNewOrdinals = new Long[(int)mUpdatedNumRows];
            }
                   
    		// set up  mNewOrdinals array
    		public void setupNewOrdinals(){
    			
            	// Builds the same kind of mapping as the column edge, but over the row flags.
            	int i = 0;
            	for (int j = 0; j < mSuppressionView.mRowsView.length ; j++){
            		if (!mSuppressionView.mRowsView[j]){
            			mNewOrdinals[i] =  new Long(j);
            			i++;
            		}

            	}
            }
		}
		
    }
    
    /**
     * Suppression conditions for one edge, identified by its positional number; each flag enables
     * suppression of one kind of value.
     */
    private final class XSuppressSpec
    {
        private int mEdgeNum;
        
        private boolean mZero;
        private boolean mDivByZero;
        private boolean mNulls;
        private boolean mOverflow;

        private XSuppressSpec (int theEdgeNum, boolean theNulls, boolean theDivByZero, boolean theZero, boolean theOverflow)
        {
            mEdgeNum = theEdgeNum;            
            mNulls = theNulls;
            mDivByZero = theDivByZero;
            mZero = theZero;
            mOverflow = theOverflow;
        }
        
        public int getEdgeNum() { return mEdgeNum; }           
        public boolean getZero() { return mZero; }        
        public boolean getDivByZero() { return mDivByZero; }
        public boolean getNulls() { return mNulls; }               
        public boolean getOverflow() { return mOverflow; }
    }

    /**
     * Appends a spec. Order matters: the first spec per edge creates that edge, while the last
     * spec per crosstab axis drives the cell test.
     */
    public void addSuppressSpec (int theEdgeNum, boolean nulls, boolean divByZero, boolean zero, boolean overflow)
    {
        XSuppressSpec suppressSpec = new XSuppressSpec(theEdgeNum, nulls, divByZero, zero, overflow);
        mSuppressSpecs.add(suppressSpec);
    }

    /**
     * Reads each SuppressSpec child. EdgeNum is parsed as an int, and Integer.parseInt throws
     * NumberFormatException when it is missing or not numeric; a missing flag attribute parses as
     * false. Each element is removed through the iterator after it is read, and the node is then
     * passed to the superclass capture.
     */
    public void capture (PlanningEnvironment env, Element inputNode)
    {
        List<Element> suppressSpecsList = inputNode.elements(SUPPRESS_SPEC);
        ListIterator<Element> it = suppressSpecsList.listIterator();
        int i = 0;
        while(it.hasNext())
        {
            Element anElement = it.next();
            int edgeNum = Integer.parseInt(anElement.attributeValue(EDGENUM));
            boolean nulls = (Boolean.valueOf(anElement.attributeValue(NULLS))).booleanValue();
            boolean divByZero= (Boolean.valueOf(anElement.attributeValue(DIV_BY_ZERO))).booleanValue();
            boolean zero = (Boolean.valueOf(anElement.attributeValue(ZERO))).booleanValue();
            boolean overflow = (Boolean.valueOf(anElement.attributeValue(OVERFLOW))).booleanValue();
            this.addSuppressSpec(edgeNum, nulls, divByZero, zero, overflow);
            it.remove();
            i += 1;
       }
        super.capture(env, inputNode);
    }

    /**
     * After the superclass's info, writes each spec as a SuppressSpec trace element using the same
     * attribute names that capture reads.
     */
    public void dumpExtraInfo (XQETrace trace)
    {
        super.dumpExtraInfo(trace);
        Iterator<XSuppressSpec> it = mSuppressSpecs.iterator();
        while(it.hasNext())
        {
            XSuppressSpec suppressSpec = it.next();
            trace.beginElement(SUPPRESS_SPEC, -1);
            trace.attribute(EDGENUM, Integer.toString(suppressSpec.getEdgeNum()));
            trace.attribute(NULLS, Boolean.toString(suppressSpec.getNulls()));
            trace.attribute(DIV_BY_ZERO, Boolean.toString(suppressSpec.getDivByZero()));
            trace.attribute(ZERO, Boolean.toString(suppressSpec.getZero()));
            trace.attribute(OVERFLOW, Boolean.toString(suppressSpec.getOverflow()));
            trace.endElement(-1);
         }
    }
}
