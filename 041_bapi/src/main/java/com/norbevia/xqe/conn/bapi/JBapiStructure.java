package com.norbevia.xqe.conn.bapi;

/**
 * <p/>
 * The class provides access for reading and updating structures.
 * <p/>
 * Structures contain a set of fields (with their values) and the structure
 * name.
 */
public class JBapiStructure extends JBapiComplex {

	private boolean mIsStandAlone = false;

	// wraps an existing native structure handle
	public JBapiStructure(long hStruct, String name) {
		mName = name;
		mPHandle = hStruct;
	}

	// Copy constructor; the copy owns its native handle
	public JBapiStructure(JBapiStructure refStruct) {
		mName = refStruct.mName;
		try {
			// The native copy gets its own handle, separate from the source, and it is freed
			// independently.
			mPHandle = CBStructCopyConstructor(refStruct.mPHandle);
		} catch (JBapiException exc) {
			throw new JBapiException("getFieldName: " + exc.getMessage());
		}

		// Ownership is taken only when the returned handle is positive. A zero or negative handle
		// leaves the copy not standalone, so release() will not free it.
		if (mPHandle > 0L) {
			this.mIsStandAlone = true;
		}
	}

	/**
	 * Frees the native memory only for handles created by the copy constructor. It always returns
	 * true, whether or not anything was freed.
	 */
	public final boolean release() {
		if (this.mIsStandAlone) {
			CBStructRelease(mPHandle);
		}
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// BEGIN of actual user API methods
	// ///////////////////////////////////////////////////////////////////////////
	/** Get the name of the JBapiStructure */
	public final String getStructureName() {
		return mName;
	}

	/**
	 * Get the value of a field from the structure object.
	 * 
	 * @param fldName
	 *            Name of the field containing the data
	 * @return A String object with the value of the field with name =
	 *         fldName
	 * @throws JBapiException
	 *             if the native call fails
	 * @see JBapiParamDesc
	 * @see #setField(String, String)
	 */
	public final String getField(String fldName) throws JBapiException {
		try {
			return CBStructGetField(mPHandle, fldName);
		} catch (JBapiException exc) {
			throw new JBapiException("getField: " + exc.getMessage());
		}
	}

	/**
	 * Set the value of a field in the structure.
	 * 
	 * @see JBapiParamDesc
	 * @see #getField(String)
	 * @param fldName
	 *            field name where the value should be stored
	 * @param value
	 *            value to be provided to the target SAP system
	 * @throws JBapiException
	 *             if the native call fails
	 */
	public final void setField(String fldName, String value) throws JBapiException {
		try {
			CBStructSetField(mPHandle, fldName, value);
		} catch (JBapiException exc) {
			throw new JBapiException("setField: " + exc.getMessage());
		}
	}

	/**
	 * Clears the content of the structure.
	 * 
	 * @param bSimpleParams
	 * @param bCharBased
	 */
	public final int resetContent(boolean bSimpleParams, boolean bCharBased) {
		try {
			return CBStructResetContent(mPHandle, bSimpleParams, bCharBased);
		} catch (JBapiException exc) {
			throw new JBapiException("resetContent: " + exc.getMessage());
		}
	}

	/**
	 * Gets the native handle of the structure.
	 * 
	 * @param funcHandle
	 * @param update
	 * @return the native handle
	 */
	public final long getHandle(boolean funcHandle, boolean update) throws JBapiException {
		// Every accessor passes mPHandle unchanged, so using a standalone copy after release()
		// passes an already freed handle to native code.
		try {
			return CBStructGetHandle(mPHandle, funcHandle, update);
		} catch (JBapiException exc) {
			throw new JBapiException("getHandle: " + exc.getMessage());
		}
	}

	public final int saveStructure(String fileName, boolean bAddQuotMarks, boolean bStrConv) throws JBapiException {
		return CBStructSaveStructure(mPHandle, fileName, bAddQuotMarks, bStrConv);
	}

	// //////////////////////////////////////////////////////////////////
	// Native methods mapping
	// //////////////////////////////////////////////////////////////////
	private static native long CBStructCopyConstructor(long hStruct) throws JBapiException;

	private static native int CBStructRelease(long hStruct) throws JBapiException;

	private static native void CBStructSetField(long hStruct, String fldName, String value) throws JBapiException;

	private static native String CBStructGetField(long hStruct, String fldName) throws JBapiException;

	private static native long CBStructGetHandle(long hStruct, boolean funcHandle, boolean update) throws JBapiException;

	private static native int CBStructResetContent(long hStruct, boolean bSimpleParams, boolean bCharBased) throws JBapiException;

	private static native int CBStructSaveStructure(long hStruct, String fileName, boolean bAddQuotMarks, boolean bStrConv)
			throws JBapiException;
}
