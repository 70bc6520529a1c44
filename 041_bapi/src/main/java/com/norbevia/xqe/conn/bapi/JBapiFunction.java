package com.norbevia.xqe.conn.bapi;

import java.util.TreeMap;

/**
 * Wraps one native CBAPI function handle, together with its parameter, structure and table counts
 * and the maps of table and structure objects read once when the handle is assigned.
 */
public class JBapiFunction {
  private static final long serialVersionUID = 1008L;

  /**
   * This key object is used for the locked section. No matter how
   * many functions are created they all share this single object.
   */
  private static final Object LOCK = new Object();
  
  /**
	 * The function name identifies the function in the CBAPI core engine.
	 */
	private String mFuncName = "";
	
	/**
	 * The function handle as returned from CBAPI core engine.
	 */
	private long mHFunc = 0;

  /**
   * The number of parameters/structures/tables.
   */
  private int mParamCnt = 0;
  
  private int mStructCnt = 0;
  
  private int mTableCnt = 0;
	
	/**
	 * The table map containing the local members of tables. For invoking calls this
	 * table map has the advantage to reduce the amount of calls to the cbapi core.
	 */	
	private TreeMap<String, JBapiTable> mTableMap = null;

	/**
	 * The structure map containing the local members of export structures. For invoking calls this
	 * structure map has the advantage to reduce the amount of calls to the cbapi core.
	 */	
  private TreeMap<String, JBapiStructure> mStructureMap = null;
  
  /**
   * This member caches the CBAPI connection object the function was opened with.
   */
  private JBapiConnect mConnect = null;

	/**
	 * The error structure of the function call, filled on demand
	 * by the getErrorInfo() method.
	 */
	private JBapiRfcErrorInfo mErrorInfo = null;
	
	/**
	 * This constructor leaves the handle at 0; initFunction or assignFunction must be called
	 * before any native call is made.
	 */
	public JBapiFunction() { 
    mParamCnt = 0;
    mStructCnt = 0;
    mTableCnt = 0;
	}

	public JBapiFunction(String funcName, JBapiConnect connobj) throws JBapiException {
    mParamCnt = 0;
    mStructCnt = 0;
    mTableCnt = 0;
    initFunction(funcName, connobj);
	}
	
	public void initFunction(String funcName, JBapiConnect connobj) throws JBapiException {
		mFuncName = funcName;
    mConnect = connobj;
    try {
      // If the native init throws, mHFunc stays 0; the separate catch clause also wraps non-JBapi
      // exceptions such as a null connobj.
      assignFunction(CBFunctionInit(mFuncName, connobj.getHandle()));
    } catch (JBapiException je) {
      throw new JBapiException("Init function error: " + je.getMessage());
    } catch (Exception e) {
      throw new JBapiException("My Error: " + e.getMessage());
    }
	}
	
	/**
	 * A handle can be assigned only once. The counts, tables and structures are read at this
	 * point, so later changes to the function in the core are not reflected in the maps.
	 */
	public void assignFunction(long phFunction) throws JBapiException {
    int[] pFuncCnts = new int[3];
    int n = 0;
    JBapiTable[] tbObjects = null;
    JBapiStructure[] stObjects = null;
    
    // Guards against reassigning, since a second handle would leave the cached maps describing the
    // first one.
    if (mHFunc != 0)
      throw new JBapiException("Function handle already assigned!");
    try {
      if (mHFunc == 0) { 
        mHFunc = phFunction;

        // The name is taken from the core only when no name was given, such as when a bare handle
        // comes in through the no-arg constructor.
        if (mFuncName.length() == 0)
          mFuncName = CBFunctionGetName(mHFunc);
        
        // The array order is parameters, structures, tables.
        pFuncCnts = CBFunctionPSTCount(mHFunc);
        mParamCnt = pFuncCnts[0];
        mStructCnt = pFuncCnts[1];
        mTableCnt = pFuncCnts[2];

        // The maps stay null when the count is 0 or the core returns null, so lookups on them can
        // run into a null map.
        if ((mTableCnt > 0) && (mTableMap == null)) {
          tbObjects = (JBapiTable[]) CBFunctionGetTables(mHFunc);
          
          if (tbObjects != null) {
            mTableMap = new TreeMap<String, JBapiTable>();
      
            for (n = 0; n < tbObjects.length; n ++) {
              // Entries are keyed by table name; if two tables share a name, the later one
              // replaces the earlier.
              mTableMap.put(tbObjects[n].getTableName(), tbObjects[n]);
            }
          }
        }
        
        if ((mStructCnt > 0) && (mStructureMap == null)) {
          stObjects = (JBapiStructure[]) CBFunctionGetStructs(mHFunc);
          
          if (stObjects != null) {
            mStructureMap = new TreeMap<String, JBapiStructure>();

            for (n = 0; n < stObjects.length; n ++) {
              mStructureMap.put(stObjects[n].getStructureName(), stObjects[n]);
            }
          }
        }
      }
      
    } catch (JBapiException je) {
      throw new JBapiException("Init function error: " + je.getMessage());
    }
	}

  /**
   * check returns true if the function was at least initialized and
   * successfully assigned to the class.
   */
  public boolean check() {
    if (mHFunc == 0)
      return false;
    else
      return true;
  }
	
  /**
   * getNumParams returns the number of parameters associated
   * with the function invoked through the appropriate object.
   * @return Number of Parameters.
   */
  
  public int getNumParams() {
    try {
      return CBFunctionParamCount(mHFunc);
    } catch (JBapiException je) {
      throw new JBapiException("numberOfParams: " + je.getMessage());
    }
  }

  /**
   * @param nIndex - ParamIndex has to be in the range of (0..n)
   * @return A JBapiParamDesc Object filled with the parameter
   * description of a define Index as available through the CBAPI core.
   * @see JBapiParamDesc
   */
  
  public JBapiParamDesc getParamDesc(int nIndex, JBapiParamDesc pPDesc) {
    // Fills the caller's descriptor when one is supplied so it can be reused; otherwise a new one
    // is created. nIndex is passed to the core without any range check.
    JBapiParamDesc nPDP = null;
    
    try {
      if (pPDesc == null) {
        nPDP = new JBapiParamDesc();
        CBFunctionParamDesc(mHFunc, nIndex, nPDP);
        return nPDP;
      } else {
        CBFunctionParamDesc(mHFunc, nIndex, pPDesc);
        return pPDesc;
      }
    } catch (JBapiException je) {
      throw new JBapiException("getParamDesc: " + je.getMessage());
    }
  }
    
	/**
	 * Once the function is not needed anymore a call to the releaseFunction() method
	 * is <b>strongly</b> recommended. The release prevents from having dead function handles
	 * in the CBAPI core engine.
	 * @return true if function handle was closed successfully
	 */
	public boolean releaseFunction() {
    int nResult = 0;
		
		try {
      synchronized (LOCK) {
        // mHFunc is reset after a successful release, so check() then returns false.
        nResult = CBFunctionRelease(mHFunc);
        if (nResult == 0)
          mHFunc = 0;
      }
		} catch (JBapiException je) {
			throw new JBapiException("releaseFunction: " + je.getMessage());
		}		
		
		// The core signals success with 0, and any other value gives false.
		if (nResult != 0)
		  return false;
		else
      return true;
	}
  
  /**
   * This method returns the CBAPI connection object this function was opened with.
   * @return A JBapiConnect object assigned to this function.
   */
	
  public JBapiConnect getConnection() {
    return mConnect;
  }

  /**
   * This method assigns a new CBAPI connection to the function in the CBAPI core.
   * @param pConnect The JBapiConnect instance. 
   */
  
  public int setConnection(JBapiConnect pConnect) {
    try {
      // Only the core is rebound here; mConnect keeps the old connection, so getConnection() can
      // disagree with the core afterwards.
      return CBFunctionSetConnect(mHFunc, pConnect.getHandle());
    } catch (JBapiException je) {
      throw new JBapiException("setConnection: " + je.getMessage());
    } 
  }
  
  public void logFunctionDesc() throws JBapiException {
  	try {
  		CBFunctionWriteDescLog(mHFunc);
  	} catch (JBapiException je) {
  		throw new JBapiException("logFunctionDesc: " + je.getMessage());
  	}
  }
  
  public boolean exportFunctionDesc(String fileName, boolean bOverWrite, boolean bResolve) {
    try {
      // The reserved argument is always passed as 0.
      return CBFunctionWriteDescFile(mHFunc, fileName, bOverWrite, 0, bResolve);
    } catch (JBapiException je) {
      throw new JBapiException("exportFunctionDesc: " + je.getMessage());
    }
  }
	
  public void execute(int nType, boolean bThrowABAPEx) throws JBapiException { 
		try {
		  // Exceptions are rethrown unchanged so that SAP and ABAP details stay available to
		  // callers, unlike the other methods here, which rewrap them.
		  CBFunctionInvoke(mHFunc, nType, bThrowABAPEx);
		} catch (JBapiException je) {
		  throw je;
		}
	}

  public int cancel(boolean bImmediately) throws JBapiException {
    try {
      return CBFunctionCancel(mHFunc, bImmediately);
    } catch (JBapiException je) {
      // The message prefix reads "getFunctionState" even though this is the cancel path.
      throw new JBapiException("getFunctionState: " + je.getMessage());
    }
  }

  public int getFunctionState() throws JBapiException {
    return CBFunctionGetState(mHFunc);
  }
	
  public int getParamsCount() {
    return mParamCnt;
  }
  
  public int getStructuresCount() {
    return mStructCnt;
  }
 
  /**
   * Map lookup with no native call to find the structure. The catch turns a null map (no
   * structures) into a "not available" error, while an unknown name returns null.
   */
  public JBapiStructure getStructure(String strStructure) {
    JBapiStructure ret;

    try {
      ret = mStructureMap.get(strStructure);
      // getHandle(false, true) runs on the cached object before it is returned.
      if (ret != null)
        ret.getHandle(false, true);
    } catch (Exception e) {
      throw new JBapiException("Requested structure '" + strStructure + "' is not available!");
    }
    return ret;    
  }
  
  /**
   * Asks the core each time and builds a fresh wrapper; a 0 handle means not found and gives null.
   */
  public JBapiStructure getStructureDirect(String strStructure) throws JBapiException {
    long pHandle = CBFunctionStructHandle(mHFunc, strStructure);

    if (pHandle == 0)
      return null;
    else
      return new JBapiStructure(pHandle, strStructure);
  }

  public int getTablesCount() {
  	return mTableCnt;
  }

  public int cleanupTables() throws JBapiException {
    return CBFunctionCleanupTables(mHFunc);
  }
  
  /**
   * The same lookup rules as getStructure apply: a null map throws and an unknown name returns
   * null.
   */
  public JBapiTable getTable(String strTable) throws JBapiException {
    try {
      return mTableMap.get(strTable);
    } catch (Exception e) {
      throw new JBapiException("Requested table '" + strTable + "' is not available!");
    }
	}  
	
  public JBapiTable getTableDirect(String strTable) throws JBapiException {
    long pHandle = CBFunctionTableHandle(mHFunc, strTable);

    if (pHandle == 0)
      return null;
    else
      return new JBapiTable(pHandle, strTable);
  }
  
  public double getRFCRuntime() throws JBapiException {
		return CBFunctionGetRuntime(mHFunc);
  }
  
  public double getRFCInittime() throws JBapiException {
    return CBFunctionGetInittime(mHFunc);
  }

	public void setIntParam(String strParamName, int value) throws JBapiException {
		CBFunctionSetIntParam(mHFunc, strParamName, value);
	}
	
	public void setParam(String strParamName, String value) throws JBapiException {
		CBFunctionSetParam(mHFunc, strParamName, value);
	}

  public int setParamDirect(String strParamName, char[] value, int valueSz) throws JBapiException {
    return CBFunctionSetParamDirect(mHFunc, strParamName, value, valueSz);
  }
	
  public String getFunctionName() {
    return mFuncName;
  }
  
  public JBapiRfcErrorInfo getErrorInfo() {
		// Error info is fetched on every call, so later failures on this function return the
		// current result. If the fetch throws, the previously cached object is kept.
		JBapiRfcErrorInfo errorInfo = new JBapiRfcErrorInfo();
      try {
  			CBFunctionGetErrorInfo(mHFunc, errorInfo);
      } catch (JBapiException je) {
        throw new JBapiException("getErrorInfo: " + je.getMessage());
      }
		mErrorInfo = errorInfo;
		return mErrorInfo;
  }

  public int getIntParam(String strParamName) throws JBapiException {
		return CBFunctionGetIntParam(mHFunc, strParamName);
  }
  
  public String getParam(String strParamName) throws JBapiException {
		return CBFunctionGetParam(mHFunc, strParamName);
  }
  
  public char[] getParamX(String strParamName) throws JBapiException {
    return CBFunctionGetParamX(mHFunc, strParamName, 0);
  }
  
  public int getParamDirect(String strParamName, char[] buffer, int maxLen) throws JBapiException {
    // Caps the length at the buffer size so the core never writes past the end of the array.
    if (maxLen <= buffer.length)
      return CBFunctionGetParamDirect(mHFunc, strParamName, buffer, maxLen);
    else
      return CBFunctionGetParamDirect(mHFunc, strParamName, buffer, buffer.length);
  }
  
  public int getParamLen(String strParamName) throws JBapiException {
    return CBFunctionGetParamLenX(mHFunc, strParamName);
  }

  /**
   * Meant for arrays returned by getParamX, which are passed back to the core to be disposed.
   */
  public void releaseParamArray(char[] buffer) throws JBapiException {
    CBFunctionParamXDispose(mHFunc, buffer);
  }
  
  public int saveParamState(String fileName, int paramGroup) throws JBapiException {
    return CBFunctionSaveState(mHFunc, fileName, paramGroup);
  }
  
  public int loadParamState(String fileName, int paramGroup) throws JBapiException {
    return CBFunctionLoadState(mHFunc, fileName, paramGroup);
  }
  
  /**
   * Native library functions (internal) from CBAPI core engine.
   */
  private static native long CBFunctionInit(String strFuncName, long nHAppl) throws JBapiException;
  private static native int CBFunctionSetConnect(long hFunc, long nHAppl) throws JBapiException;
  private static native int CBFunctionRelease(long hFunc) throws JBapiException;
  private static native int CBFunctionParamCount(long hFunc) throws JBapiException;
  private static native int CBFunctionParamDesc(long hFunc, int nIndex, JBapiParamDesc pPDesc)
  	throws JBapiException;
  private static native void CBFunctionWriteDescLog(long hFunc) throws JBapiException;
  private static native boolean CBFunctionWriteDescFile(long hFunc, String fileName, boolean bOverWrite, int nReserved, boolean bResolve) throws JBapiException;
  
  private static native void CBFunctionInvoke(long hFunc, int nType, boolean bThrowABAPEx)
  	throws JBapiException;
  private static native int CBFunctionCancel(long hFunc, boolean bImmediately) throws JBapiException;
  private static native int CBFunctionGetState(long hFunc) throws JBapiException;
  
  private static native int[] CBFunctionPSTCount(long hFunc) throws JBapiException;
  
  private static native void CBFunctionSetParam(long hFunc, String strParamName, String value)
  	throws JBapiException;
  private static native int CBFunctionSetParamDirect(long hFunc, String strParamName, 
      char[] value, int valueSz) throws JBapiException;
	private static native void CBFunctionSetIntParam(long hFunc, String strParamName, int value)
		throws JBapiException;

  private static native String CBFunctionGetName(long hFunc) throws JBapiException;
  private static native String CBFunctionGetParam(long hFunc, String strParamName) throws JBapiException;
  private static native char[] CBFunctionGetParamX(long hFunc, String strParamName, int nMode) throws JBapiException;
  private static native void CBFunctionParamXDispose(long hFunc, char[] buffer) throws JBapiException;
  private static native int CBFunctionGetParamLenX(long hFunc, String strParamName) throws JBapiException;
  private static native int CBFunctionGetParamDirect(long hFunc, String strParamName, 
      char[] buffer, int maxLen) throws JBapiException;
  private static native int CBFunctionGetIntParam(long hFunc, String strParamName) throws JBapiException;
  
  private static native double CBFunctionGetRuntime(long hFunc) throws JBapiException;
  private static native double CBFunctionGetInittime(long hFunc) throws JBapiException;
  private static native Object[] CBFunctionGetTables(long hFunc) throws JBapiException;
  private static native long CBFunctionTableHandle(long hFunc, String strTable) throws JBapiException;
  private static native int CBFunctionCleanupTables(long hFunc) throws JBapiException;
  private static native Object[] CBFunctionGetStructs(long hFunc) throws JBapiException;
  private static native long CBFunctionStructHandle(long hFunc, String strStructure) throws JBapiException;
  private static native int CBFunctionGetErrorInfo(long hFunc, JBapiRfcErrorInfo pRFCReturn)
  	throws JBapiException;
  private static native int CBFunctionSaveState(long hFunc, String fileName, int nMode) throws JBapiException;
  private static native int CBFunctionLoadState(long hFunc, String fileName, int nMode) throws JBapiException;
}
