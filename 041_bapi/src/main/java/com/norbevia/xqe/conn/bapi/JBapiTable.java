package com.norbevia.xqe.conn.bapi;

//-------------------------------------------------------------------------
public class JBapiTable extends JBapiComplex {

	//+++ constants
	private static final String COL_SEP_STR  = "; ";
	private static final String NEW_LINE_STR = "\n";
	private static final String OF_BP_STR    = " of ";
	
	/**
	 * Cached row count; -1 until getNumRows() has been called, after which it holds the count from
	 * the most recent call.
	 */
	private int     mTableRows    = -1;
	/**
	 * Set only by the copy constructor when the copy produced a positive handle; release() frees
	 * native memory only when this is true.
	 */
	private boolean mIsStandAlone = false;

	//------------------------------------
	public JBapiTable(long hTable, String name) {
		super();
		mName    = name;
		mPHandle = hTable;
	}

	//------------------------------------
	public JBapiTable (JBapiTable refTable) {
		super();
		mName         = refTable.mName;
		
		// The copy gets its own native table, so later changes to either table do not touch the
		// other.
		try {
			mPHandle = CBTableCopyConstructor(refTable.mPHandle);
		} catch (JBapiException e) {throw new JBapiException("getFieldName: " + e.getMessage());}
		
		// A zero or negative handle means no copy was made; the table then stays non-owning and
		// release() returns false.
		if (mPHandle > 0) {
			mIsStandAlone = true;
		}
	}

	//------------------------------------
	/**
	 * Clears all memory allocations associated with the object.
	 * Only tables created by the copy constructor are released. The JBapiTable
	 * instance must not be used again afterwards.
	 * @return true if the table was released
	 */
	public final boolean release() {

		boolean bRC = false;
		if (mIsStandAlone) {
			// Zeroing the handle after the first release makes a second release() return false
			// instead of freeing the same native table twice.
			if (mPHandle != 0) {
				CBTableRelease(mPHandle);
				mPHandle = 0;
				
				bRC = true;
			}
		}
		
		return bRC;
	}
	
	//------------------------------------
	public final String getTableName() {
		return mName;
	}

	//------------------------------------
	/** Returns number of rows in JBapiTable, updates mTableRows
	 */
	public final  int     getNumRows() {
		// Asks the native table every time rather than trusting mTableRows, because appends,
		// deletes and clears can change the count between calls.
		mTableRows = CBTableRowCount(mPHandle);
		return mTableRows;
	}

	/**
	 * Deletes all rows from JBapiTable.
	 *  @throws JBapiException
	 */
	//------------------------------------
	public final void clearContent() throws JBapiException {
		// Only the message is kept when rethrowing; the prefix names the Java method so the
		// failing wrapper can be read from the message text.
		try	{ CBTableClear(mPHandle);
		} catch (JBapiException e) {throw new JBapiException("clearContent: " + e.getMessage());}
	}

	//------------------------------------
	/**
	 *  copies a number of rows of the source table to a new location in the target table. 
	 *  If bAppend=true or if the target table is empty, the function appends a number of nRows rows from the source table to the target table. 
	 *  In this case, nRows=nMaxRows defines the number of rows to be appended. 
	 *  nMaxRows specifies the maximum number of rows to be copied.
	 *  @return the number of rows copied by this method. 
	 *  @see CBTableCopyRowsFrom
	 */
	public final int copyRowsFrom(JBapiTable refTable, int nMaxRows, boolean bAppend, boolean bForce) {
		// Example: with bAppend false and a non-empty target, rows are placed at the current
		// target position; with bAppend true, or an empty target, up to nMaxRows rows go onto the
		// end.
		try	{ return CBTableCopyRowsFrom( mPHandle, refTable.mPHandle, nMaxRows, bAppend, bForce);
		} catch (JBapiException e) {throw new JBapiException("copyRowsFrom: " + e.getMessage());}
	}

	//------------------------------------
	public final void deleteRow() throws JBapiException {
		try {
			CBTableDeleteRow(mPHandle);
		} catch (JBapiException e) {throw new JBapiException("deleteRow: " + e.getMessage());}
	}

	//------------------------------------
	/** moves to the end of the JBapiTable and appends new row.
	 */
	public final void appendRow() throws JBapiException {	
		try {
			CBTableAppendRow(mPHandle);
		} catch (JBapiException e) {throw new JBapiException("appendRow: " + e.getMessage());}
	}

	//------------------------------------
	/**
	   Moves JBapiTable to a row specified. Returns current row.
	 */
	public final int moveTo(int nRow) throws JBapiException{
		// The row number returned is the native current row, which is not always nRow; callers
		// should use the returned value.
		try {
		  return CBTableMoveTo (mPHandle, nRow);
		} catch(JBapiException e) {
		  throw new JBapiException("moveTo: "+e.getMessage());
		}
	  }

	//-------------------------
	/** moves JBapiTable to the first entry in the table.
	 *  @throws JBapiException
	 *  @return the number of the row to which the method moved. If the table is empty, the method returns 0. 
	 */
	public final int moveToFirst() throws JBapiException {
		try	{ return CBTableMoveToFirst(mPHandle);
		} catch (JBapiException e) {throw new JBapiException("moveToFirst: " + e.getMessage());}
	}

	//--------------------------------
	/** moves JBapiTable to the last entry in the table.
	 *  @throws JBapiException
	 *  @return the number of the row to which the method moved. If the table is empty, the method returns 0.
	 */
	public final int moveToLast() throws JBapiException {
		try	{ return CBTableMoveToLast(mPHandle);
		} catch (JBapiException e) {throw new JBapiException("moveToLast: " + e.getMessage());}
	}

	//-------------------------------
	/** increments the row pointer by 1. The method reads the entry that follows the current entry.
	 *  @throws JBapiException
	 *  @return the row number to which the method has incremented the pointer. Note that the row count begins with 1. 
	 *  If the return value is 0, the method pointed beyond the end of table.
	 */
	public final int moveToNext() throws JBapiException {
		try	{ return CBTableMoveToNext(mPHandle);
		} catch (JBapiException e) {throw new JBapiException("moveToNext: " + e.getMessage());}
	}

	//--------------------------------------------
	/** decrements the row pointer by 1. The method reads the entry that precedes the current entry.
	 *  @throws JBapiException
	 *  @return returns the row number to which the method pointed. If the return value is 0, the method was positioned prior to the first row.
	 */
	public final int moveToPrevious() throws JBapiException {
		try	{ return CBTableMoveToPrevious(mPHandle);
		} catch (JBapiException e) {throw new JBapiException("moveToPrevious: " + e.getMessage());}
	}

	//-----------------------------------
	/** increments (or decrements) the row pointer to the next entry with the same key values. 
	 *  @param bChild if set to JBapiReturnValues.TABLE_CHILD_INDEX, the search is for the parent entry,
	 *  if set to JBapiReturnValues.TABLE_PARENT_INDEX, the search is for a child's entry 
	 *  @param bRestart just like bBackward
	 *  @return the row number to which the method has incremented the pointer. If the return value is 0, the method pointed beyond the end of the table. Repeated calls to the function walk out of the range of key values and point beyond the end of the table.
	 */
	public final int moveToNextIndex(boolean bChild, boolean bRestart) throws JBapiException {
		// A return of 0 means the pointer is past the end, so a loop over matching keys stops when
		// it gets 0.
		try	{ return CBTableMoveToNextIndex(mPHandle, bChild, bRestart);
		} catch (JBapiException e) {throw new JBapiException("moveToNextIndex: " + e.getMessage());}
	}

	//------------------------------------
	/** moves JBapiTable pointer to the next entry in which the field with the number nField has the value cSearch.
	 *  @param iSearch - integer search object
	 *  since a JBapiException is thrown, we can use this method as if it would take direcly count returned by CBTableMoveToSearchInt:
	 *  <font color="blue"><pre><code>
		try {
			// fieldNo = 1 (1st column)
			// searchString = "3" (search in column 1 for 3 which might be counter) 
			// bRestart = true (start with header/first row, not current one)
			// bBackward = false (forward search, not backward)
			int rowCount = actTable.moveToSearchInt( 1, 3, true, false);
			// move to position #4 since counting starts with zero
			// (zero's moveTo() = next row)
			actTable.moveTo( 4);
		} catch (JBapiException e) {
			throw new JBapiException( "get_row: " + e.getMessage());
		}
		</code></pre></font>
	 *  @param nField index of the field's name
	 *  @param bBackward see bChild on the param list of {@link #moveToNextIndex(boolean, boolean)}
	 *  @param bRestart see bRestart on the param list of {@link #moveToNextIndex(boolean, boolean)}
	 *  @return the row number to which the method has incremented the pointer.
	 *  	<br> If the return value is 0, the method pointed to a position beyond the end of the table.
	 *  	<br>Repeated calls to the function walk out of the range of key values and point beyond the end of the table.
	 */
	public final int moveToSearchInt(int nField, int iSearch, boolean bBackward, boolean bRestart) throws JBapiException {
		// The arguments are passed in the same order as the native signature, so the third Java
		// argument is treated as bBackward and the fourth as bRestart; reordering either list
		// silently swaps their meaning.
		try	{ return CBTableMoveToSearchInt(mPHandle, nField, iSearch, bBackward, bRestart);
		} catch (JBapiException e) {throw new JBapiException("moveToSearchInt: " + e.getMessage());}
	}
	
	//------------------------------------
	/** moves JBapiTable pointer to the next entry in which the field with the number nField has the value cSearch.
	 *  @param nField index of the field's name
	 *  @param cSearch object to search
	 *  @param bBackward search backward instead of forward
	 *  @return the row number to which the method has incremented the pointer.
	 *  <br> If the return value is 0, the method pointed to a position beyond the end of the table.
	 *  @see	#moveToSearchNext(int)
	 *  @see	#moveToSearchInt(int, int, boolean, boolean)
	 */
	public final int moveToSearch(int nField, String cSearch, boolean bBackward) throws JBapiException {
		try	{ return CBTableMoveToSearch(mPHandle, nField, cSearch, bBackward);
		} catch (JBapiException e) {throw new JBapiException("moveToSearch: " + e.getMessage());}
	}

	//------------------------------------
	/** Starting from the ("top" current record,) current content of JBapiTable searches for the next record having a value provided by the previous call of {@link #moveToSearch(int, String, boolean) moveToSearch()}.
	 *  @param nField index of the field's name
	 *  @return the row number to which the method has incremented the pointer.
	 *  <br> If the return value is 0, the method pointed to a position beyond the end of the table.
	 *  @throws JBapiException
	 *  @see	 #moveToSearch(int, String, boolean)
	 *  @see	 #moveToSearchInt(int, int, boolean, boolean)
	 */
	public final int moveToSearchNext(int nField) throws JBapiException {
		// Relies on the search value stored by an earlier moveToSearch on this same table; without
		// that call there is nothing to continue from.
		try	{ return CBTableMoveToSearchNext(mPHandle, nField);
		} catch (JBapiException e) {throw new JBapiException("moveToSearchNext: " + e.getMessage());}
	}
	
	//------------------------------------
	/** Returns the contents of specified field of a active row.
	 *  @param fieldName name of the string field to return
	 *  @return string of the field's content
	 *  @throws JBapiException
	 */
	public final String getField(String fieldName) throws JBapiException {
		try	{ return CBTableGetField(mPHandle, fieldName );
		} catch (JBapiException e) {throw new JBapiException("getField: " + e.getMessage());}
	}

	//------------------------------------
	/** writes a string value to a field of JBapiTable's active row.
	 *  @param fieldName
	 *  @param value
	 */
	public final void setField(String fieldName, String value) throws JBapiException {
		try	{CBTableSetField(mPHandle, fieldName, value);
		} catch (JBapiException e) {throw new JBapiException("setField: " + e.getMessage());}
	}

	//------------------------------------
	/** Returns the contents of specified field of a active row.
	 *  method works faster than getField() but does not return error messages. 
	 *  Please note that Unicode or gzip interpretation selected with SetFieldInteractionType cannot be used with these fields.
	 *  @param fieldName name of the string field to return
	 *  @return string of the field's content
	 *  @throws JBapiException
	 */
	public final String getFieldFast(String fieldName) throws JBapiException {
		// The rethrown message uses the "getField: " prefix, so failures from getField() and
		// getFieldFast() produce identical message text.
		try	{ return CBTableGetFieldFast(mPHandle, fieldName );
		} catch (JBapiException e) {throw new JBapiException("getField: " + e.getMessage());}
	}

	//------------------------------------
	public final String[] getFieldArray( String cFieldName, int nStartRow, int nEndRow) throws JBapiException {
        // nStartRow and nEndRow are passed to the native call without any checks, so range
        // validation depends entirely on the native side.
        try	{ return CBTableGetFieldArray( mPHandle, cFieldName, nStartRow, nEndRow);
        } catch (JBapiException e) {throw new JBapiException("getFieldArray: " + e.getMessage());}
    }

    //------------------------------------
    /**
     * save active table into a MS Excel. Column names of saved table are not related to columns 
     * of the actual table and normally are generated as "f1"..."f#", while number # is a consecutive number of column.
     * @param sFileName	
     * @param cFieldSep	
     * @param addRowNums
     * @param bStrConv	
     * @throws JBapiException
     */
	public final int saveTable(String sFileName, char cFieldSep, boolean addRowNums, boolean bStrConv) throws JBapiException {
		// Field names are never written, because bFldNames is always passed as false; that is why
		// saved columns get generated names instead of the table's own names.
		return CBTableSaveTable(mPHandle, sFileName, cFieldSep, false, addRowNums, bStrConv);}

	//------------------------------------
	/**
	 *  returns an open handle to the JBapiTable at the current row.
	 *  @return open handle to the JBapiTable; 0x0 on errors.   
	 */
	public final long getHandle(boolean funcHandle, boolean update) throws JBapiException {
		// The handle points at the current row, so any move before this call changes which row the
		// handle refers to.
		try { return CBTableGetHandle( mPHandle, funcHandle, update );
		} catch( JBapiException e ) { throw new JBapiException( "getHandle: " + e.getMessage()); }
	}

	// --------------------------------------------------------
	/**
	 * @internal
	 * a brute-force method to dump the active table.
	 */
	public final String traceToString(int maxRows) {
		// Caps the dump at the real row count; for example, maxRows 50 on a 12-row table prints 12
		// rows and a header reading "(12 of 12 rows)".
		if (maxRows > getNumRows()) {maxRows = getNumRows();}
		StringBuffer ret = new StringBuffer("BAPI Table Dump: ");
		ret.append(mName); ret.append(" ("); ret.append(maxRows); ret.append(OF_BP_STR); ret.append(getNumRows()); ret.append(" rows)");
		ret.append(NEW_LINE_STR);
		// With no field description at index 0, mFldArray cannot be read, so only the title line
		// is returned.
		if (null == getFieldDesc(0)) {
			return ret.toString();
		}
		
		// header
		for (int i = 0; i < mFldArray.length; i++) {
			ret.append(mFldArray[i].fldName); ret.append(COL_SEP_STR);
		}
		ret.append(NEW_LINE_STR);
		// rows
		for (int j = 0; j < maxRows; j++) {
			// The loop moves the table's current row and leaves it at the last row visited, so
			// callers lose their position after a dump.
			moveTo(j);
			for (int c = 0; c < mFldArray.length; c++) {
				ret.append(getFieldByIndex(c)); ret.append(COL_SEP_STR);
			}
			ret.append(NEW_LINE_STR);
		}
		
		return ret.toString();
	}
	//--------------------------------------------------------

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++
	private static native long CBTableCopyConstructor( long hTable ) throws JBapiException;
	//-----------------------------------------------------
	private static native int CBTableCopyRowsFrom(long hTable, long hRefTable, int nMaxRows, boolean bAppend, boolean bForce) throws JBapiException;
	//+++JBapiTable private functions stuff ++++++++++++++++
	
	private native static int CBTableRelease         (long hTable   ) throws JBapiException;
	private native static int CBTableRowCount        (long hTable   ) throws JBapiException;
	private native static void CBTableClear          (long hTable   ) throws JBapiException;
	
	private native static void CBTableDeleteRow      (long hTable   ) throws JBapiException;
	private native static void CBTableAppendRow(long hTable)
			throws JBapiException;
	private native static int  CBTableMoveTo(long nHandle, int nRow)
	    	throws JBapiException;
	private native static int  CBTableMoveToFirst    (long nHandle  ) throws JBapiException;
	private native static int  CBTableMoveToLast     (long nHandle  ) throws JBapiException;
	private native static int  CBTableMoveToNext     (long nHandle  ) throws JBapiException;
	
	private native static int  CBTableMoveToPrevious (long hTable   ) throws JBapiException;
	private native static int  CBTableMoveToNextIndex(long hTable, boolean bChild, boolean bRestart ) throws JBapiException;
	
	//----- moveToSearch...
	private native static int  CBTableMoveToSearch    (long hTable, int fieldIndex, String cSearch, boolean bBackward) throws JBapiException;
	private native static int  CBTableMoveToSearchNext(long hTable, int fieldIndex ) throws JBapiException;
	private native static int  CBTableMoveToSearchInt(long hTable, int fldIndex, int iSearch, boolean bBackward, boolean bRestart ) throws JBapiException;
	
	
	private native static void CBTableSetField       (long hTable, String fieldName, String fieldStr) throws JBapiException;
	private native static String CBTableGetField       (long hTable, String fieldName    ) throws JBapiException;
	private native static String CBTableGetFieldFast   (long hTable, String fieldName    ) throws JBapiException;
	private native static String[] CBTableGetFieldArray (long hTable, String fieldName, int nStartRow, int nEndRow) throws JBapiException;
	
	private native static int CBTableSaveTable    (long hTable, String fn, char fldSep, boolean bFldNames, boolean bAddRowNums, boolean bStrConv) throws JBapiException;
	
	private static native long CBTableGetHandle(long hTable, boolean funcHandle, boolean update) throws JBapiException;
	
}
