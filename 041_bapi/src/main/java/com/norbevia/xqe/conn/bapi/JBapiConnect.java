package com.norbevia.xqe.conn.bapi;

/**
 * The JBapiConnect is the class that represents a connection to a SAP system
 * 
 * The connection is managed through native (JNI) calls.
 *
 */
public class JBapiConnect {
	
	private static final long serialVersionUID = 1005L;

	/**
	 * Used by the no-argument constructor. The other constructor stores its argument as given,
	 * which may be null.
	 */
	public static final String DEF_ENCODING = "utf-16le";
	
	/******************************************************
	 * 
	 *  instance variables
	 *  
	 ******************************************************/
	
	private String mCnctString = null;
	private String mCharSetName = null;				
	private JBapiConnectAttribs mCnctAttrs = null;
	/**
	 * A value of 0 means not connected. connect overwrites it without disconnecting any earlier
	 * handle.
	 */
	private long   mHCnct 		 = 0;		
	private boolean mIsInvalid	 = false;	

	/***********************************************************************
	 * 
	 * Constructor - Creates the JBapiConnect object without connection
	 * 
	 * Default Internal encoding is "utf-16le" (UTF-16 little endian)
	 *
	 **********************************************************************/

	public JBapiConnect() {
		mCharSetName = DEF_ENCODING;
	}


	/***********************************************************************
	 * 
	 * Overloaded constructor - Creates the JBapiConnect object without 
	 * connecting. Specifies the character encoding for internal text
	 * representation.
	 * 
	 * @param charSetName
	 * 
	 **********************************************************************/

	public JBapiConnect(String charSetName) {
		mCharSetName = charSetName;
	}

	/**
	 * Returns the connect string of this object.
	 * 
	 * Use ConnectAttribs object to retrieve the actual values of the
	 * connection. 
	 *  
	 * @return A string representation of the connection string
	 * 
	 */
	public final String getConnectString() throws JBapiException {
		return mCnctString;
	}

	public String getCharSet() {
		return mCharSetName;
	}

	
	/**
	 * Returns an object that contains the current connection values.
	 * 
	 * @return a JBapiConnectAttribs object
	 */

	final public JBapiConnectAttribs getConnectAttribs() throws JBapiException {
		// The same attribute object is reused and refilled by the native call on every invocation.
		if (mCnctAttrs == null)
			mCnctAttrs = new JBapiConnectAttribs();  
		
		try {
			CBGetConnectAttribs(mHCnct, mCnctAttrs);
		} catch (JBapiException e) {
			throw new JBapiException("getConnectAttribs: " + e.getMessage());
		}
	
		return mCnctAttrs;
	}
	
	
	/****************************************************************
	 * 
	 * Returns the SAP system attribute from the connect attributes  
	 * 
	 ****************************************************************/
	
	public String getSAPSystemVersion() throws JBapiException {
		// Attributes are fetched only the first time; later calls return the cached values until
		// getConnectAttribs is called again.
		if (mCnctAttrs == null)
			getConnectAttribs();
		
		return mCnctAttrs.sapRel;
	}
	
	/****************************************************************
	 * 
	 * Returns the SAP kernel attribute from the connect attributes  
	 * 
	 ****************************************************************/
	
	public String getSAPKernelVersion() throws JBapiException {
		if (mCnctAttrs == null)
			getConnectAttribs();
		
		return mCnctAttrs.sapKernel;
	}
	
	
	/**
	 * Connect method creates a new connection to a SAP system using the specified 
	 * connection string.
	 * 
	 * @param connection a string that contains all connection values
	 */
	
	public final void connect(String connection) throws JBapiException {
		mHCnct = CBConnect(connection);

	}

	/**
	 * Disconnects an existing JBapiConnect object.
	 * 
	 * Nothing is done if no connection handle has been obtained.
	 * 
	 */
	public final void disconnect() throws JBapiException {
		// Only positive handles are released. The handle is reset to 0 afterwards, so a second call
		// does nothing.
		if (mHCnct > 0) {
			CBDisconnect(mHCnct);
			mHCnct = 0;
		}
	}
	

	/**
	 * Invalidate the connection.
	 * 
	 * After this call isValid(false) reports the connection as not valid.
	 * 
	 */
	public final void invalidateConnection() {
		// Only sets a Java-side flag. The native handle stays open until disconnect is called.
		mIsInvalid = true;
	}


	/**
	 * Verify whether the connection is still valid.
	 * 
	 * @param bEnsure if true, the isInvalid flag will not be checked
	 * 
	 * @return a bool value indicating if the connection is valid.
	 */
	public final boolean isValid(boolean bEnsure) throws JBapiException {
		// When bEnsure is true the flag is ignored and the native handle is always checked, even
		// after invalidateConnection.
		if (!bEnsure && mIsInvalid)
			return false;
		
		try {
			return CBCheckHandle(mHCnct);
		} catch (JBapiException e) {
			throw new JBapiException("isValid: " + e.getMessage());
		}
		
	}

	public final boolean resetUserContext(boolean bClrCache) throws JBapiException {
		try {
			return CBResetUserContext(mHCnct, bClrCache);
		} catch (JBapiException e) {
			throw new JBapiException("resetUserContext: " + e.getMessage());
		}
	}


	/**
	 * Check if the RFM exists within the SAP system 
	 * 
	 * @param funcName the function name of the remote function
	 * @return the result code of the native check
	 */
	public final int checkFunctionExists(String funcName) throws JBapiException {
		try {
			return CBCheckFunctionExists(mHCnct, funcName);
		} catch (JBapiException e) {
			throw new JBapiException("checkFunctionExists: " + e.getMessage());
		}
	}
	
	/**
	 * Retrieve the object handle of the connection of this object for internal use
	 * 
	 * @return the native connection handle
	 */
	public final long getHandle() {
		return mHCnct;
	}
	
	/***********************************************************************
	 *
	 * Native call (JNI) definitions
	 *
	 * Any of these calls might throw an JBapiException.
	 *
	 **********************************************************************/

	native private static long	CBConnect			(String connection)						throws JBapiException;
	native private static void  CBDisconnect		(long handle)							throws JBapiException;
	native private static boolean	CBCheckHandle	(long handle)							throws JBapiException;
	native private static int 	CBCheckFunctionExists(long handle, String funcName)			throws JBapiException;
	native private static int 	CBGetConnectAttribs(long handle, JBapiConnectAttribs attribs) throws JBapiException;
	native private static boolean	CBResetUserContext	(long handle, boolean clearCache)	throws JBapiException;

	 
}
