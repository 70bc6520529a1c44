/*
 * Wraps a native handle to an SAP structure or table and reads, writes and describes its fields
 * through static JNI calls that each take that handle. assignHandle sets the handle and drops
 * every cached result tied to the previous one: the field count, the field description array and
 * the per-name maps of child table and structure wrappers. Most methods catch a JBapiException
 * from the native side and throw a new one whose message is prefixed with the method name. The new
 * exception carries only that message, so a subclass such as JBapiCancelException arrives as a
 * plain JBapiException. Fields are addressed by zero-based index or by name, and numeric reads
 * come either from native typed getters or from parsing the field's string form in Java.
 */
package com.norbevia.xqe.conn.bapi;

import java.util.TreeMap;

/***
 * Common access to the fields of an SAP complex type (structure or table)
 * through its native handle.
 */
public class JBapiComplex {

	/**
	 * Starts empty and is replaced by the name passed to assignHandle; getName returns it.
	 */
	protected String   mName         = "";
	/**
	 * Handle passed as the first argument of every native call; it is 0 until assignHandle accepts
	 * a value, and assignHandle only accepts values greater than zero.
	 */
	protected long     mPHandle;

	/**
	 * Child wrappers cached by field name, created on first lookup and set back to null by
	 * assignHandle, so wrappers built for an old handle are never returned for a new one.
	 */
	private   TreeMap<String, JBapiTable>     mTableMap     = null;
	private   TreeMap<String, JBapiStructure> mStructureMap = null;

	/**
	 * Cached field count, where -1 means not yet queried; getNumFields and getFieldDesc fill it,
	 * and assignHandle resets it to -1.
	 */
	protected int            mFldCount    = -1;
	/**
	 * Field descriptions indexed by field position, built in one pass by getFieldDesc; null until
	 * then, and it stays null when the native count is zero or less.
	 */
	protected JBapiFieldDesc[]  mFldArray;

	public JBapiComplex() {
		mFldArray = null;
	}
	
	
	/**
	 * Zero and negative handles return false without touching any state, so the object keeps its
	 * previous handle and caches. On success every cache is cleared, because counts, descriptions
	 * and child wrappers belong to the old handle.
	 */
	public final boolean assignHandle(long paramHandle, String paramName)	{	
		if (paramHandle <= 0)
			return false;

		mPHandle = paramHandle;
		mName    = paramName;
		mFldCount     = -1;
		mFldArray     = null;
		mTableMap     = null;
		mStructureMap = null;
		return true;
	}


	/**
	 * The method has no throws clause yet throws JBapiException, which the compiler allows only
	 * because JBapiException is unchecked; the same holds for the other wrapping methods here.
	 */
	public final boolean isNested() {
		
		try {
			return CBComplIsNested(mPHandle);
		} catch (JBapiException e) {
			throw new JBapiException("isNested: " + e.getMessage());
		}
	}

	/***********************************************************************
	 *
	 * Get the native handle for this complex
	 *
	 **********************************************************************/

	public final long getHandle() {
		return mPHandle;
	}

	/**
	 * Queries the native count once and reuses it until assignHandle resets it; a native failure
	 * here propagates as is, without a method-name prefix.
	 */
	public final int getNumFields() {
		if (mFldCount < 0)
			mFldCount = CBCompFieldCount(mPHandle);
		
		return mFldCount;
	}
	
	/**
	 * The flag is passed unchanged to the native length query, and unlike the field count the
	 * result is not cached, so each call goes to the native side.
	 */
	public final int getStructLength(boolean bAsNUC) {
		int nLen = 0;
		
		try {
			nLen = CBCompGetStructLength(mPHandle, bAsNUC);
		} catch (JBapiException e) {
			throw new JBapiException("getStructLength: " + e.getMessage());
		}
		
		return nLen;
	}



	/***********************************************************************
	 *
	 * Get the field description object for the specific field.
	 * Returns null if the index is out of range.
	 *
	 **********************************************************************/
	final public JBapiFieldDesc getFieldDesc(int fldIndex) {
		// On the first call the native count is re-read and a description object is created and
		// filled by the native side for each position, e.g. a count of 3 fills positions 0, 1 and
		// 2; later calls reuse the array.
		try {
			if (mFldArray == null) {
				mFldCount = CBCompFieldCount(mPHandle);
				if (mFldCount > 0) {
					mFldArray = new JBapiFieldDesc[mFldCount];
					for (int n=0; n<mFldCount; n++) {
						mFldArray[n] = new JBapiFieldDesc();
						CBCompGetFieldDesc(mPHandle, n, mFldArray[n]);
					}
					
				}
			}
	
			// The range check uses the count from the build step. With a count of 0 the array
			// stays null, every index returns null, and the next call queries the native side
			// again.
			if (fldIndex<0 || fldIndex>=mFldCount)
				return null;
	
			return mFldArray[fldIndex];
		} catch (JBapiException e) {
			throw new JBapiException("getFieldDesc: " + e.getMessage());			
		}
	}
	
	
	/***********************************************************************
	 *
	 * Get the field name of this complex by position number 
	 * 
	 * @param fldNumber the position of the field
	 * 
	 * @return the field name
	 * 
	 **********************************************************************/
	final public String getFieldName(int fldNumber) throws JBapiException {
		// Unlike most accessors here, native failures propagate without a method-name prefix.
		return CBCompGetFieldName(mPHandle, fldNumber);
	}

	
	final public boolean copyDataFrom(long srcHandle, boolean bInclComplex, boolean bForce) {
		try {
			// Both flags go to the native copy unchanged; a native result of zero or less is
			// reported as false, and only a positive result counts as success.
			if (CBComplCopyDataFrom(mPHandle, srcHandle, bInclComplex, bForce) <= 0)
				return false;
		} catch (JBapiException e) {
			throw new JBapiException("copyDataFrom: " + e.getMessage());
		}

		return true;
	}
	
	
	/***********************************************************************
	 *
	 * Get a child table field of this complex.
	 * 
	 * The returned object is cached by field name, subsequent calls 
	 * will return the same object. 
	 * 
	 **********************************************************************/
	
	
	final public JBapiTable getTableField(String fieldName) {
		long      hCurrent    = 0;
		JBapiTable retObj = null;

		try {
			// The native lookup runs on every call, even when a wrapper is already cached, so a
			// missing field still fails here; a zero handle is treated as failure.
			hCurrent = CBComplGetNestedTable(mPHandle, fieldName);
		} catch (JBapiException e) {
			throw new JBapiException("getTableField: " + e.getMessage());
		}

		if (hCurrent == 0)
			throw new JBapiException("getTableField: No handle retrieved!");
			
		if (mTableMap == null)
			mTableMap	= new TreeMap<String, JBapiTable>();
		
		// TreeMap compares names in natural String order, so lookups are case-sensitive. The
		// cached wrapper keeps the handle from the call that created it, and a handle returned by
		// a later lookup of the same name is not applied to it.
		retObj = mTableMap.get(fieldName);
		if (retObj == null) {
			retObj = new JBapiTable(hCurrent, fieldName);
			mTableMap.put(fieldName, retObj);
		}
	
		return retObj;
	}


	/**
	 * Get a child structure field of this complex.
	 * 
	 * The returned object is cached by field name, subsequent calls 
	 * will return the same object. 
	 * 
	 * @param fieldName - the fieldname of the nested structure 
	 * @return the sub structure object
	 */
	final public JBapiStructure getStructureField(String fieldName) {
		long          hCurrent    = 0;
		JBapiStructure retObj = null;

		try {
			hCurrent = CBComplGetNestedStructure(mPHandle, fieldName);
		} catch (JBapiException e) {
			throw new JBapiException("getStructureField: " + e.getMessage());
		}

		if (hCurrent == 0)
			throw new JBapiException("getStructureField: No handle retrieved!");
			
		if (mStructureMap == null)
			mStructureMap = new TreeMap<String, JBapiStructure>();
		
		// Same caching as getTableField but in a separate map, so one name looked up both ways
		// yields one wrapper of each kind.
		retObj = mStructureMap.get(fieldName);
		if (retObj == null) {
			retObj = new JBapiStructure(hCurrent, fieldName);
			mStructureMap.put(fieldName, retObj);
		}
	
		return retObj;
	}

	
	/***********************************************************************
	 *
	 * Return the field data as a string.
	 *
	 **********************************************************************/
	final public String getFieldByIndex(int fldIndex) throws JBapiException {
		try {
			return CBComplGetFieldByIndex(mPHandle, fldIndex);
		} catch (JBapiException e) {
			throw new JBapiException("getFieldByIndex: " + e.getMessage());
		}
	}
	
	/***********************************************************************
	 *
	 * getFieldByIndexX
	 * 
	 * Access the field value using an index value. The field data is
	 * written into the buffer provided by the caller; the native result
	 * is returned.
	 *
	 **********************************************************************/
	final public int getFieldByIndexX(int fldIndex, char[] pDest) throws JBapiException {
		try {
			// pDest.length is read before the native call, so a null buffer fails with
			// NullPointerException rather than a JBapiException. The native side is given the full
			// array capacity, and its int result is returned unchanged.
			return CBComplGetFieldByIndexX(mPHandle, fldIndex, pDest, pDest.length);
		} catch (JBapiException e) {
			throw new JBapiException("getFieldByIndexX error: " + e.getMessage());
		}
	}
	
	
	/***********************************************************************
	 *
	 * getFieldIntByIndex
	 * 
	 * Access the field value as an integer using an index value.
	 *
	 **********************************************************************/
	final public int getFieldIntByIndex(int fldIndex) {
		try {
			return CBComplGetIntByIndex(mPHandle, fldIndex);
		} catch (JBapiException e) {
			throw new JBapiException("getFieldIntByIndex error: " + e.getMessage());
		}

	}
	
	
	final public int getFieldInt(String fldName) throws JBapiException {
		try {
			return CBCompGetFieldInt(mPHandle, fldName);
		} catch (JBapiException e) {
			throw new JBapiException("getFieldInt: " + e.getMessage());
		}
	}


	final public long getFieldLongByIndexX(int fldIndex) throws JBapiException {
		long ret = 0;
		long tempValue;
		String val = null;
		
		try {
			// Reads the string form and parses it as a base-10 long: "00042" gives 42, while "4.2"
			// or a value with surrounding blanks throws NumberFormatException. That exception is
			// rethrown as a JBapiException carrying only the parser's message.
			val = CBComplGetFieldByIndex(mPHandle, fldIndex);
			tempValue = Long.parseLong(val);
			ret = tempValue; 
		} catch (NumberFormatException nfe) {
			throw new JBapiException(nfe.getMessage());
		} catch (JBapiException e) {
			throw new JBapiException("getFieldLongByIndexX error: " + e.getMessage());
		}
		return ret;
	}
	
	
	/***********************************************************************
	 *
	 * getFieldFloatByIndex
	 * 
	 * Access the field value as a double using an index value.
	 *
	 **********************************************************************/
	final public double getFieldFloatByIndex(int fldIndex) {
		try {
			return CBComplGetFloatByIndex(mPHandle, fldIndex);
		} catch (JBapiException e) {
			throw new JBapiException("getFieldFloatByIndex error: " + e.getMessage());
		}

	}
	
	
	final public double getFieldFloatByIndexX(int fldIndex) throws JBapiException {
		double ret = 0;
		double tempValue = 0L;
		String val = null;
		
		try {
			// Same approach as getFieldLongByIndexX but with Double.parseDouble, which accepts
			// e.g. "1E3" (giving 1000.0) and ignores leading and trailing whitespace; here parse
			// failures also get the method prefix.
			val = CBComplGetFieldByIndex(mPHandle, fldIndex);
			tempValue = Double.parseDouble(val);
			ret = tempValue; 
		} catch (NumberFormatException nfe) {
			throw new JBapiException("getFieldFloatByIndexX error: "+ nfe.getMessage());
		} catch (JBapiException e) {
			throw new JBapiException("getFieldFloatByIndexX error: "+ e.getMessage());
		}
		return ret;	
	}
	

	final public int getFieldBool(String fldName) throws JBapiException {
		try {
			return CBComplGetFieldBool(mPHandle, fldName);
		} catch (JBapiException e) {
			throw new JBapiException("getFieldBool: " + e.getMessage());
		}
	}

	
	/**
	 * Errors from this index variant carry the prefix getFieldBool, the same as the by-name
	 * variant.
	 */
	final public int getFieldBoolByIndex(int fldIndex) throws JBapiException {
		try {
			return CBComplGetFieldBoolByIdx(mPHandle, fldIndex);
		} catch (JBapiException e) {
			throw new JBapiException("getFieldBool: " + e.getMessage());
		}
	}
	

	final public void setFieldByIndex(int fldIndex, String value) throws JBapiException {
		try {
			CBComplSetFieldByIndex(mPHandle, fldIndex, value);
		} catch (JBapiException e) {
			throw new JBapiException("setFieldByIndex: " + e.getMessage());
		}
	}

	
	/***********************************************************************
	 * 
	 * setFieldIntByIndex
	 * 
	 * Set the field at the given index with an integer value.
	 *
	 **********************************************************************/
	
	final public int setFieldIntByIndex(int fldIndex, int value) {
		try {
			// The native int result is returned unchanged, and no cached state is touched, so
			// later reads always go to the native side.
			return CBComplSetIntByIndex(mPHandle, fldIndex, value);
		} catch (JBapiException e) {
			throw new JBapiException("setFieldIntByIndex error: " + e.getMessage());
		}

	}
	
	
	final public void setFieldInt(String fldName, int value) throws JBapiException {
		try {
			CBCompSetFieldInt(mPHandle, fldName, value);
		} catch (JBapiException e) {
			throw new JBapiException("setFieldInt: " + e.getMessage());
		}
	}
	
	/***********************************************************************
	 * 
	 * setFieldFloatByIndex
	 * 
	 * Set the field at the given index with a double value.
	 *
	 **********************************************************************/
	
	final public int setFieldFloatByIndex(int fldIndex, double value) {
		try {
			return CBComplSetFloatByIndex(mPHandle, fldIndex, value);
		} catch (JBapiException e) {
			throw new JBapiException("setFieldFloatByIndex error: " + e.getMessage());
		}
	}


	final public void setFieldBool(String fldName, int bValue) throws JBapiException {
		try {
			CBComplSetFieldBool(mPHandle, fldName, bValue);
		} catch (JBapiException e) {
			throw new JBapiException("setFieldBool: " + e.getMessage());
		}
	}

	final public void setFieldBoolByIndex(int fldIndex, int bValue) throws JBapiException {
		try {
			CBComplSetFieldBoolByIdx(mPHandle, fldIndex, bValue);
		} catch (JBapiException e) {
			throw new JBapiException("setFieldBoolByIndex: " + e.getMessage());
		}
	}
	
	
	final public long getRFCHandle(boolean bParent, boolean bUpdate)	{
		try {
			return CBComplGetRFCHandle(mPHandle, bParent, bUpdate);
		} catch (JBapiException e) {
			throw new JBapiException("getRFCHandle error: " + e.getMessage());
		}

	}

	public String getName() {
		return mName;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Native call definition declarations
	//
	///////////////////////////////////////////////////////////////////////////

	native private static boolean				 CBComplIsNested 	    (long handle) 					throws JBapiException;
	/**
	 * Every native method is static and receives the wrapped handle explicitly, so the only
	 * Java-side state per object is the handle, the name and the caches above.
	 */
	native private static long 					 CBComplGetNestedTable  (long handle, String fieldName)	throws JBapiException;
	native private static long 					 CBComplGetNestedStructure  (long handle, String fieldName)	throws JBapiException;
	native private static int 					 CBCompGetStructLength   (long handle, boolean bAsNUC)   throws JBapiException;
	native private static int    			     CBCompGetFieldDesc      (long handle, int fldIndex, JBapiFieldDesc pFieldDesc) throws JBapiException;
	native private static int 					 CBCompFieldCount        (long handle)                   throws JBapiException;
	native private static String                 CBCompGetFieldName      (long handle, int fldNumber)    throws JBapiException;
		
	native private static void                   CBCompSetFieldInt       (long handle, String fldName, int value) throws JBapiException;
	native private static int                    CBCompGetFieldInt       (long handle, String fldName)   throws JBapiException;
	native private static String                 CBComplGetFieldByIndex  (long handle, int fldIndex)  throws JBapiException;
	native private static int 					 CBComplGetFieldByIndexX(long handle, int fldIndex, char[] dest, int destLength) throws JBapiException;
	native private static int 					 CBComplGetIntByIndex	(long handle, int fldIndex)  throws JBapiException;
	native private static double 				 CBComplGetFloatByIndex (long handle, int fldIndex)  throws JBapiException;
	native private static void 					 CBComplSetFieldByIndex	(long handle, int fldIndex, String value) throws JBapiException;
	native private static int 					 CBComplSetIntByIndex	(long handle, int fldIndex, int value) throws JBapiException; 
	native private static int 				 	 CBComplSetFloatByIndex	(long handle, int fldIndex, double value) throws JBapiException; 
	native private static long                   CBComplCopyDataFrom    (long handle, long srcHandle, boolean inclComplex, boolean force) throws JBapiException;
	native private static long                   CBComplGetRFCHandle    (long handle, boolean parent, boolean update) throws JBapiException;

	native private static int                 	 CBComplGetFieldBool       (long handle, String fldName)           throws JBapiException;
	native private static int                    CBComplGetFieldBoolByIdx  (long handle, int fldIndex)             throws JBapiException;
	native private static void                   CBComplSetFieldBool       (long handle, String fldName, int bValue) throws JBapiException;
	native private static void                   CBComplSetFieldBoolByIdx  (long handle, int fldIndex, int bValue)   throws JBapiException;

}
