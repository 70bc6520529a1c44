package com.ibm.norbevia.tm1;

/** Provides methods to access and update the contents of a cellset 
 * 
 * This is the primary class for managing cellsets returned by a call to
 * {@link Cube#executeView}. Each cellset is represented by a rowset and so
 * all the methods of the {@link Rowset} class are also available for
 * manipulating a cellset.
 * <p>
 * Cell values can be updated using the updateCell and updateCells methods
 * and written with flushUpdates.
 */
public class Cellset extends Rowset
{
	/**
	 * The undefined value for this cellset (which may be a cube's custom
	 * undefined value or TM1's undefined value).
	 */
	private double m_dUndefVal;

	/**
	 * The name of the cube that was the source of this cellset
	 */
	private String m_strCubeName;

	/**
	 * The number of axes on this cellset
	 */
	private long m_nNumAxes;

	/**
	 * Lazy loaded axes array.
	 */
	private Axis[] m_arrAxes;

	/** Internal constructor called only by the native library. User software
	 *  never creates a cellset or rowset objects by itself.
	 * 
	 * @param ptr the low-level cellset pointer
	 * @param fIsView the view flag passed on to the rowset
	 * @param arrFields the rowset fields
	 * @param lCaps the value passed on to the rowset
	 * @param dUndefVal the undefined value for the cellset
	 * @param strCubeName the cube name for this rowset
	 * @param nNumAxes the number of axes on the cellset
	 */
	protected Cellset(long ptr,
					  boolean fIsView,
					  Field[] arrFields,
					  long lCaps,
					  double dUndefVal,
					  String strCubeName,
					  long nNumAxes)
	{
		// The rowset keeps the pointer as m_nPointer, and every native call in this class passes
		// that pointer rather than reading it on the native side.
		super(ptr, fIsView, arrFields, lCaps);
		m_dUndefVal = dUndefVal;
		m_strCubeName = strCubeName;
		m_nNumAxes = nNumAxes;
		// Axes start unloaded; getAxes fetches them once from the native library and caches the
		// result here.
		m_arrAxes = null;
	}

	/**
	 * Get the undefined value of the cellset, which is either the
	 * cube's custom undefined value or TM1's standard undefined value.
	 * @return the undefined value
	 */
	public double getUndefVal()
	{
		return m_dUndefVal;
	}

	/** Get the cube name for this cellset
	 * @return the cube name
	 */
	public String getCubeName()
	{
		return m_strCubeName;
	}
	
	/**
	 * Gets the number of axes on this cellset
	 * @return the number of axes
	 */
	public long getAxisCount()
	{
		return m_nNumAxes;
	}
	
	/**
	 * Internal method to call low-level native function for initializing the
	 * axes on this cellset
	 * @param ptr pointer to low-level cellset
	 * @return axis array (possibly null)
	 */
	protected native Axis[] internalGetAxes(long ptr);

	/**
	 * Gets the array of axes owned by this cellset. The axes are loaded on
	 * first use. This method may return null.
	 * @return the array of axes
	 */
	public Axis[] getAxes()
	{
		// Lazy load on first call. If the native call returns null, the field stays null, so each
		// later call asks the native library again rather than caching a missing result.
		if (null == m_arrAxes)
			m_arrAxes = internalGetAxes(m_nPointer);
		// The cached array itself is returned, so a caller that changes its elements changes what
		// every later caller sees.
		return m_arrAxes;
	}

	/** Returns the ordinal of a given field. This ordinal can then be used
	 * in calls to the various getXXXField methods.
	 * 
	 * @param strField the name of the field in a rowset
	 * @return the zero-based index of this field
	 * @throws TM1Exception
	 */
	@Override
	public long getFieldIndex(String strField) throws TM1Exception
	{
		// Overridden so the lookup goes through the cellset's own native entry point instead of
		// the rowset's; the other cursor and field accessors below follow the same pattern.
		return getFieldIndexInternal(m_nPointer, strField);
	}
	
	/**
	 * Low-level implementation of getFieldIndex method.
	 * @param ptr the low-level cellset pointer
	 * @param strField the field name
	 * @return the zero-based ordinal
	 * @throws TM1Exception
	 */
	private native long getFieldIndexInternal(long ptr, String strField)
		throws TM1Exception;

	/** Resets a rowset so that it is positioned to 'before first' row. The next
	 * call to getNext() will position to the first row on the rowset.
	 * 
	 * @exception TM1Exception if it is impossible to reset the rowset.
	 */
	@Override
	public void reset() throws TM1Exception
	{
		// After a reset, the cursor sits before the first row, so getNext must be called before
		// any field is read.
		resetInternal(m_nPointer);
	}
	
	/**
	 * Low-level call to the native library to reset the rowset cursor.
	 * @param ptr pointer to the low-level rowset 
	 * @throws TM1Exception
	 */
	private native void resetInternal(long ptr) throws TM1Exception;
	
	/** Attempts to set the row of the rowset to the given absolute position.
	 * 
	 * @param lPos The row ordinal required
	 * @return true if successful/false if not
	 * @throws TM1Exception
	 */
	@Override
	public boolean seek(long lPos) throws TM1Exception
	{
		// A false result means the position could not be reached, and the return value should be
		// checked before reading fields.
		return seekInternal(m_nPointer, lPos);
	}
	
	/** Low-level implementation of seek method
	 * 
	 * @param ptr the cellset pointer
	 * @param lPos the row ordinal required
	 * @return true if found or false if not
	 * @throws TM1Exception
	 */
	private native boolean seekInternal(long ptr, long lPos)
			throws TM1Exception;

	/** Moves to the next row of the rowset.
	 * 
	 * @return true if a row was retrieved and the rowset is positioned there,
	 *         false if the end of the rowset was found.
	 * @throws TM1Exception
	 */
	@Override
	public boolean getNext() throws TM1Exception
	{
		// Field getters read from the row this cursor is on, so they are only meaningful after a
		// call that returned true.
		return getNextInternal(m_nPointer);
	}
	
	/**
	 * Low-level call to the native library to read the next row on the cellset
	 * @param ptr the pointer to the low-level cellset
	 * @return true if the row has been retrieved and false at end of rowset
	 * @throws TM1Exception
	 */
	private native boolean getNextInternal(long ptr) throws TM1Exception;
	
	/**
	 * Gets the type of a given field
	 * 
	 * @param lField the zero-based ordinal of the field being requested
	 * @return the field type
	 * @throws TM1Exception
	 */
	@Override
	public FieldType getFieldType(long lField) throws TM1Exception
	{
		return getFieldTypeInternal(m_nPointer, lField);
	}
	
	/**
	 * Low-level call to the native library to read the field type
	 * @param ptr the low-level cellset pointer
	 * @param lField the zero-based ordinal of the field
	 * @return the field type
	 * @throws TM1Exception
	 */
	private native FieldType getFieldTypeInternal(long ptr, long lField)
		throws TM1Exception;
	
	/**
	 * Get the value of a string field on the current row
	 * @param lField the zero-based ordinal of the field
	 * @return the value
	 * @throws TM1Exception
	 */
	@Override
	public String getStringField(long lField) throws TM1Exception
	{
		return getStringFieldInternal(m_nPointer, lField);
	}

	/**
	 * Low-level call to the native library to read the field value
	 * @param ptr the low-level cellset pointer
	 * @param lField the zero-based ordinal of the field
	 * @return the value
	 * @throws TM1Exception
	 */
	private native String getStringFieldInternal(long ptr, long lField)
			throws TM1Exception;
	
	/**
	 * Gets the value of a double field from the current row 
	 * @param lField the zero-based ordinal of the field
	 * @return the value
	 * @throws TM1Exception
	 */
	@Override
	public double getDoubleField(long lField) throws TM1Exception
	{
		return getDoubleFieldInternal(m_nPointer, lField);
	}
	
	/**
	 * Low-level call to the native library to read the field value
	 * @param ptr the pointer to the low-level cellset
	 * @param lField the zero-based ordinal of the field
	 * @return the value
	 * @throws TM1Exception
	 */
	private native double getDoubleFieldInternal(long ptr, long lField)
			throws TM1Exception;
	
	
	/**
	 * Gets the value of a long-integer field the current row
	 * @param lField the zero-based ordinal of the field
	 * @return the value 
	 * @throws TM1Exception
	 */
	@Override
	public long getIntegerField(long lField) throws TM1Exception
	{
		return getIntegerFieldInternal(m_nPointer, lField);
	}

	/**
	 * Low-level call to the native library to read the field value
	 * @param ptr the low-level cellset pointer
	 * @param lField the zero-based ordinal of the field
	 * @return the value
	 * @throws TM1Exception
	 */
	private native long getIntegerFieldInternal(long ptr, long lField)
			throws TM1Exception;
	
	/**
	 * Get the value of a boolean field on the current row
	 * @param lField the zero-based ordinal of the field
	 * @return the value
	 * @throws TM1Exception
	 */
	@Override
	public boolean getBooleanField(long lField) throws TM1Exception
	{
		return getBooleanFieldInternal(m_nPointer, lField);
	}

	/**
	 * Low-level call to the native library to read the field value
	 * @param ptr the low-level cellset pointer
	 * @param lField the zero-based ordinal of the field
	 * @return the value
	 * @throws TM1Exception
	 */
	private native boolean getBooleanFieldInternal(long ptr, long lField)
			throws TM1Exception;
	
	/** Retrieves a rowset containing the elements on a given axis.
	 * 
	 * @param nAxis The index of the axis to retrieve
	 * @return the axis rowset
	 * @throws TM1Exception
	 */
	public Rowset getAxisRowset(int nAxis) throws TM1Exception
	{
		// The axis index is an int here, while getAxisCount returns a long.
		return getAxisRowsetInternal(m_nPointer, nAxis);
	}
	
	/**
	 * Low-level call to the native library to retrieve an axis rowset
	 * @param ptr the pointer to the low-level cellset
	 * @param nAxis the index of the axis
	 * @return the axis rowset
	 * @throws TM1Exception
	 */
	private native Rowset getAxisRowsetInternal(long ptr, int nAxis)
			throws TM1Exception;
	
	/** Retrieves a rowset containing the elements on a given axis, limited
	 * to the given fields.
	 * 
	 * @param nAxis The index of the axis to retrieve
	 * @param arrFields the array of fields to use
	 * @return the axis rowset
	 * @throws TM1Exception
	 */
	public Rowset getAxisRowset(int nAxis, String [] arrFields)
		throws TM1Exception
	{
		// Same as the single-argument overload, but only the named fields are requested from the
		// native library.
		return getAxisRowsetInternal(m_nPointer, nAxis, arrFields);
	}

	/**
	 * Low-level call to the native library to retrieve an axis rowset
	 * @param ptr the pointer to the low-level cellset
	 * @param nAxis the index of the axis
	 * @param arrFields the array of fields to select
	 * @return the axis rowset
	 * @throws TM1Exception
	 */
	private native Rowset getAxisRowsetInternal(long ptr,
												int nAxis,
												String [] arrFields)
			throws TM1Exception;
	
	/** Retrieves the status of the current cell of this cellset
	 * 
	 * @return the cell status
	 * @throws TM1Exception
	 */
	public CellStatus getCellStatus() throws TM1Exception
	{
		// Reports on the cell the cursor is positioned at, so it depends on a prior getNext or
		// seek.
		return getCellStatusInternal(m_nPointer);
	}
	
	/**
	 * Low-level call to the native library to retrieve the current cell's status
	 * @param ptr the pointer to the low-level cellset
	 * @return the cell status 
	 * @throws TM1Exception
	 */
	private native CellStatus getCellStatusInternal(long ptr)
			throws TM1Exception;

	/** 
	 * Updates a cell on the cellset. The updated value is written when
	 * flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param value new value for the cell
	 * @throws TM1Exception
	 */
	public void updateCell(long lOrdinal, double value) throws TM1Exception
	{
		// The change is only staged; nothing reaches the server until flushUpdates runs on this
		// same cellset.
		updateCellInternal(m_nPointer, lOrdinal, value);
	}
	
	/**
	 * Internal call to the native library to implement updateCell
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param dVal the new value
	 * @throws TM1Exception
	 */
	private native void updateCellInternal(long ptr, long lOrdinal, double dVal)
			throws TM1Exception;

	/** 
	 * Updates a cell on the cellset.
	 * The updated value is written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param dVal new value for the cell
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	public void updateCell(long lOrdinal, double dVal, boolean interpretStringAsVal)
		throws TM1Exception
	{
		// The flag is passed straight through to the native call, which decides how string-cube
		// values are interpreted.
		updateCellInternal(m_nPointer, lOrdinal, dVal, interpretStringAsVal);
	}
	
	/**
	 * Internal call to the native library to implement updateCell
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param dVal the new value
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	private native void updateCellInternal(long ptr, long lOrdinal, double dVal,
		boolean interpretStringAsVal) throws TM1Exception;
	
	/** 
	 * Updates a cell on the cellset.
	 * The updated value is written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param strVal new value for the cell
	 * @throws TM1Exception
	 */
	public void updateCell(long lOrdinal, String strVal) throws TM1Exception
	{
		// The string value is staged in the same way as the numeric overload and is written by
		// flushUpdates.
		updateCellInternal(m_nPointer, lOrdinal, strVal);
	}
	
	/**
	 * Internal call to the native library to implement updateCell
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param strVal the new value
	 * @throws TM1Exception
	 */
	private native void updateCellInternal(long ptr, long lOrdinal,
		String strVal) throws TM1Exception;

	/** 
	 * Updates a cell on the cellset.
	 * The updated value is written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param strVal new value for the cell
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	public void updateCell(long lOrdinal, String strVal, boolean interpretStringAsVal)
		throws TM1Exception
	{
		updateCellInternal(m_nPointer, lOrdinal, strVal, interpretStringAsVal);
	}
	
	/**
	 * Internal call to the native library to implement updateCell
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param strVal the new value
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	private native void updateCellInternal(long ptr, long lOrdinal, 
										String strVal, boolean interpretStringAsVal)
		throws TM1Exception;
	
	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param strVal new value for the cells
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	public void updateCells(long lOrdinal, String strVal, boolean interpretStringAsVal)
		throws TM1Exception
	{
		// The interpretation flag is forwarded unchanged to the native library.
		updateCellsInternal(m_nPointer, lOrdinal, strVal, interpretStringAsVal);
	}
	
	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param strVal the new value
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lOrdinal,
		String strVal, boolean interpretStringAsVal) throws TM1Exception;
	
	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param strVal new value for the cells
	 * @throws TM1Exception
	 */
	public void updateCells(long lOrdinal, String strVal)
		throws TM1Exception
	{
		updateCellsInternal(m_nPointer, lOrdinal, strVal);
	}
	
	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param strVal the new value
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lOrdinal,
		String strVal) throws TM1Exception;
	
	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param arrData the new values
	 * @param strDimName the dimension name
	 * @throws TM1Exception
	 */
	public void updateCells(long lOrdinal, String [] arrData, String strDimName)
		throws TM1Exception
	{
		// The values in arrData and the dimension name are handed to the native library as given,
		// with no checks on the Java side.
		updateCellsInternal(m_nPointer, lOrdinal, arrData, strDimName);
	}

	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param arrData the new values
	 * @param strDimName the dimension name
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lOrdinal,
		String [] arrData, String strDimName) throws TM1Exception;

	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param arrData the new values
	 * @param strDimName the dimension name
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	public void updateCells(long lOrdinal, String [] arrData, String strDimName,
		boolean interpretStringAsVal) throws TM1Exception
	{
		updateCellsInternal(m_nPointer, lOrdinal, arrData, strDimName, interpretStringAsVal);
	}

	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param arrData the new values
	 * @param strDimName the dimension name
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lOrdinal,
		String [] arrData, String strDimName, boolean interpretStringAsVal)
		throws TM1Exception;

	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param strDimName the dimension name
	 * @param arrElements the elements
	 * @param strVal the new value
	 * @throws TM1Exception
	 */
	public void updateCells(long lOrdinal, String strDimName, String [] arrElements,
		String strVal) throws TM1Exception
	{
		// Unlike the overload above, the dimension name comes before the element array here, so
		// the order of the two string arguments matters.
		updateCellsInternal(m_nPointer, lOrdinal, strDimName, arrElements, strVal);
	}

	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param strDimName the dimension name
	 * @param arrElements the elements
	 * @param strVal the new value
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lOrdinal,
		String strDimName, String [] arrElements, String strVal)
		throws TM1Exception;

	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lOrdinal cell ordinal
	 * @param strDimName the dimension name
	 * @param arrElements the elements
	 * @param strVal the new value
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	public void updateCells(long lOrdinal, String strDimName, String [] arrElements,
		String strVal, boolean interpretStringAsVal) throws TM1Exception
	{
		updateCellsInternal(m_nPointer, lOrdinal, strDimName, arrElements, strVal,
			interpretStringAsVal);
	}

	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lOrdinal cell ordinal
	 * @param strDimName the dimension name
	 * @param arrElements the elements
	 * @param strVal the new value
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lOrdinal,
		String strDimName, String [] arrElements, String strVal,
		boolean interpretStringAsVal) throws TM1Exception;

	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lFirstOrdinal first cell ordinal
	 * @param lLastOrdinal last cell ordinal
	 * @param strVal the new value
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	public void updateCells(long lFirstOrdinal, long lLastOrdinal, String strVal,
		boolean interpretStringAsVal) throws TM1Exception
	{
		// The first and last ordinals bound the range of cells; their ordering is not checked in
		// Java.
		updateCellsInternal(m_nPointer, lFirstOrdinal, lLastOrdinal, strVal,
			interpretStringAsVal);
	}

	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lFirstOrdinal first cell ordinal
	 * @param lLastOrdinal last cell ordinal
	 * @param strVal the new value
	 * @param interpretStringAsVal indicates if String Cube values are
	 * 		interpreted as values or not
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lFirstOrdinal,
		long lLastOrdinal, String strVal, boolean interpretStringAsVal)
		throws TM1Exception;

	/**
	 * Updates cells on the cellset.
	 * The updated values are written when flushUpdates is called.
	 * 
	 * @param lFirstOrdinal first cell ordinal
	 * @param lLastOrdinal last cell ordinal
	 * @param strVal the new value
	 * @throws TM1Exception
	 */
	public void updateCells(long lFirstOrdinal, long lLastOrdinal, String strVal)
		throws TM1Exception
	{
		// Stages a value over a range of ordinals, just like the overload above but without the
		// interpretation flag.
		updateCellsInternal(m_nPointer, lFirstOrdinal, lLastOrdinal, strVal);
	}

	/**
	 * Internal call to the native library to implement updateCells
	 * @param ptr the cellset pointer
	 * @param lFirstOrdinal first cell ordinal
	 * @param lLastOrdinal last cell ordinal
	 * @param strVal the new value
	 * @throws TM1Exception
	 */
	private native void updateCellsInternal(long ptr, long lFirstOrdinal,
		long lLastOrdinal, String strVal) throws TM1Exception;

    /**
     * Flushes the pending cell updates.
     * @throws TM1Exception
     */
    public void flushUpdates() throws TM1Exception
    {
    	// Writes every update staged by updateCell and updateCells. Any update that is never
    	// flushed is not written.
    	flushUpdatesInternal(m_nPointer);
    }
    
    
    /**
     * Internal call to the native library to implement flushUpdates
     * @param ptr the cellset pointer
     * @throws TM1Exception
     */
    private native void flushUpdatesInternal(long ptr) throws TM1Exception;

    /**
     * Returns an array of values that are the pick list for the given field
     * on the current row.
     * @param lFieldIdx the zero-based ordinal of the field being requested
     * @return the pick list
     * @throws TM1Exception
     */
    public native String[] getPickListItems(long lFieldIdx) throws TM1Exception;
    
	/**
	 * Determines whether or not the current cell has a pick list.
	 * 
	 * @return true if a pick list exists, false if not
	 * @throws TM1Exception
	 */
    public native boolean hasPickList() throws TM1Exception;
    
	/**
	 * Detects whether the current cell has changed.
	 * 
	 * @return true if changed, false if not
	 * @throws TM1Exception
	 */
    public native boolean hasChanged() throws TM1Exception;
	
}
