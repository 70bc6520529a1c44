/*
 * Collects rows in memory for a tabular result and hands them out through an iterator. When sort
 * keys are given, rows go into a TreeSet ordered by a RowComparator over the rowset columns, so
 * they come out sorted; otherwise an ArrayList keeps insertion order. Columns map to their indexes
 * so that single-selection flags can be set per column. releaseImpl empties both the rows and that
 * map.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.ScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * 
 * Simple table implementation.  Uses a sorted set when sort keys are given,
 * otherwise a list.
 * 
 *
 */
public class Table extends ResultSetValue implements ITabularResultSet
{
	static final long serialVersionUID = 1L;
	
	private final IRowsetInfo rowsetInfo;
	private final Collection<IRow> rows;
	private final boolean[] singleSelections;
	/**
	 * Filled once in the constructor from the rowset info; lookups use the descriptors' equals and
	 * hashCode.
	 */
	private final HashMap<IColumnInfo, Integer> columnInfoToIndex = new HashMap<IColumnInfo, Integer>();
	private boolean uniqueRows;
	
    public Table( final XDataContext xDataContext, final IRowsetInfo theRowsetInfo, Integer theNodeId ) {
    	this( xDataContext, theRowsetInfo, null, theNodeId );
    }

    public Table( XDataContext xDataContext, final IRowsetInfo theRowsetInfo, final OrderBy[] sorts, Integer theNodeId ) {
    	super( xDataContext, theNodeId, xDataContext.getEnvironment().getMultiRequestContext().getResourceTracker() );
    	rowsetInfo = theRowsetInfo;
    	// Sized from the column count at construction, one flag per column.
    	singleSelections = new boolean[ rowsetInfo.getNumColumns() ];
    	for( int i = 0; i < rowsetInfo.getNumColumns(); i++ )
    		columnInfoToIndex.put( rowsetInfo.getColumnInfo(i), XQEIntegerPool.getInteger( i ));
    	// A TreeSet keeps only one of any rows the comparator rates equal, so two rows that match
    	// on every sort key collapse into one.
    	if( sorts != null )
    	   rows = new TreeSet<IRow>( new RowComparator( rowsetInfo, sorts ));
    	else
    		rows = new ArrayList<IRow>();
    }
    
    public boolean isUniqueRows() {
		return uniqueRows;
	}
    
    public void addRow( final IRow row ) {
    	rows.add( row );
    }
    
    public void addRow( Value[] row ) {
		rows.add( DataValueFactory.createRowValue( row ) );
    }

    /**
     * Only String and Double elements are converted to values; an element of any other type,
     * including null, leaves a null entry at that position in the row.
     */
    public void addRow( Object[] row ) throws XQERuntimeException {
    	Value dValue = null;
    	Value[] dRow = new Value[row.length];
    	for (int i=0;i<row.length;i++){
    		dValue = null;
    		if(row[i] instanceof String)
    			dValue = DataValueFactory.createStringValue();
    		else if(row[i] instanceof Double)
    			dValue = DataValueFactory.createDoubleValue();
        	if (dValue != null) {
        		dValue.set(row[i]);
        		dRow[i] = dValue;
        	}
    	}
		rows.add( DataValueFactory.createRowValue( dRow ));
    }
    
	public IRowsetInfo getTabularRowsetInfo() {
 		return rowsetInfo;
    }

	public long getRowCount() {
		return -1;
	}

	public void setSingleSelection( ColumnInfo columnInfo, boolean sanityCheck ) {
		// Throws when the descriptor is not one of this table's columns, which is checked by
		// equality against the map.
		if( !this.columnInfoToIndex.containsKey( columnInfo ))
			throw new RuntimeException( "ColumnInfo "+columnInfo+" not valid for table." );
		Integer index = columnInfoToIndex.get( columnInfo );
		singleSelections[index] = true;
	}
	
	public void setUniqueRows(boolean theUniqueRows) {
		uniqueRows = theUniqueRows;
	}

	public ITabularIterator getTabularIterator() {
		// Each call creates a new iterator that starts at the first row.
		return new SimpleTabularIterator( rowsetInfo, nodeId );
	}

	public IScrollableIterator getScrollableTabularIterator() {
		return new ScrollableIterator( getDataContext(), getTabularIterator(), nodeId );
	}

	private final class SimpleTabularIterator extends XTabularIterator {
		private long rowIndex;
		private Iterator<IRow> it;

		private SimpleTabularIterator( final IRowsetInfo theRowsetInfo, Integer id ) {
			super(null, id);
			it = rows.iterator();
			rowIndex = 0;
		}

		/**
		 * Returns null once the underlying iterator is exhausted, turning NoSuchElementException
		 * into the end-of-rows signal.
		 */
		public Object nextImpl() {

			IRow row;
			try {
				row = it.next();
			} catch( NoSuchElementException e ) {
			    row = null;
			}
		    return row;
		 }
		
		public long getIndex() {
			return rowIndex;
		}
		public XDataContext getDataContext() {
			return Table.this.getDataContext();
		}
		public void release() {
		}
	}
	
	public void releaseImpl() {
		// After this, setSingleSelection throws for every column because the index map is empty.
		rows.clear();
		columnInfoToIndex.clear();
	}

	public boolean isVectorized() {
		return false;
	}
	
}
