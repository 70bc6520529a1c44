package com.norbevia.xqe.conn.bapi;

/** This class is responsible for handling the TOOLS container 
 */
public class JBapiTools extends JBapiContainer {

	//+++ tools functions
	protected long       mCurrFunc = 0L; // global control var to reference generated functions (most comfortable & secure way)
	protected JBapiFunction mRunDynABAP      = null;
	protected JBapiFunction mGetInstComp     = null;
	protected JBapiFunction mGetInstLang     = null;
	protected JBapiFunction mGETRSAKeys      = null;
	protected JBapiFunction mSAPEnvVars      = null;
	protected JBapiFunction mActUserList     = null;
	protected JBapiFunction mReleaseInfo     = null;
	protected JBapiFunction mWorkProc        = null;
	protected JBapiFunction mLogonData       = null;
	protected JBapiFunction mRFCReadTable    = null;
	protected JBapiFunction mMemModes        = null;
	protected JBapiFunction mSearchModules   = null;
	protected JBapiFunction mStorageInfo     = null;

	protected JBapiFunction mOCSGetFileInfo  = null;
	protected JBapiFunction mOCSGetFileList  = null;
	protected JBapiFunction mOCSGetDirParams = null;
	
	//------------------------------------
	public JBapiTools() {
		super();
		// Marks this container as the tools type; initContainer and the native side rely on this
		// value.
		mIType = 7; // tools container type
	}

	//------------------------------------
	@Override
	public final boolean assignConnection(JBapiConnect conn) {
		// The second argument is always true for tools containers, and the method reports success
		// regardless of what initContainer does.
		super.initContainer(conn, true);
		return true;
	}

	//------------------------------------
	public final JBapiFunction runDynABAP (String sABAP, String redirectMode, String progName, String ocsPath) {
		try	{
			// The native call runs on every invocation, but the wrapper below is created only on
			// the first call. Later calls return that same object, still bound to the first
			// handle, even though mCurrFunc now holds the new one.
			mCurrFunc = CBToolsRunDynABAP(mHCont, sABAP, redirectMode, progName, ocsPath);
			if (mRunDynABAP == null) {
				// A failure from the native call leaves the cached wrapper unchanged; the
				// exception is rethrown with a method prefix before it is returned.
				mRunDynABAP = new JBapiFunction();
				mRunDynABAP.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("RunDynABAP error: "+e.getMessage());
		}
		return mRunDynABAP;
	}
	//------------------------------------
	/**
	 *  Returns the components installed on the connected SAP system.
	 *  @param sLang	 language code
	 *  @param bBuffered	 server buffered	
	 *  @throws JBapiException
	 */
	public final JBapiFunction getInstallComp(	String sLang, boolean bBuffered) {
		try	{
			// Follows the runDynABAP pattern: the function is re-run each time, but the
			// JBapiFunction stays tied to the handle from the first successful call.
			mCurrFunc = CBToolsGetInstallComp(mHCont, sLang, bBuffered);
			if (mGetInstComp==null) {
				mGetInstComp = new JBapiFunction();
				mGetInstComp.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("GetInstallComp error: " + e.getMessage());
		}
		return mGetInstComp;
	}

	//------------------------------------
	/** returns RfcCallResult with different types of Languages. 
	 * @param type can be any of following:	
	 * <br>- CBE_LANG_CHECKED	languages in table T002C: CCTYPE "K"
	 * <br>- CBE_LANG_INACTIV	only languages in table T002A: LACTIV <> 'x'
	 * <br>- CBE_LANG_PASSED	languages listed passed to the server using SetApplicationLanguages()
	 * <br>- CBE_LANG_INSTALL	languages listed in the environment variable SAP_APL
	 * @throws JBapiException	
	 */
	public final JBapiFunction getInstallLang(int type) {
		try	{
			// type is passed through unchecked; the documented CBE_LANG_* values are the inputs
			// this method expects.
			mCurrFunc = CBToolsGetInstallLang(mHCont, type);
			if (mGetInstLang==null) {
				mGetInstLang = new JBapiFunction();
				mGetInstLang.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("getInstallLang error: " + e.getMessage());
		}
		return mGetInstLang;
	}


	//------------------------------------
	/**
	 * returns RSAdmin-Information stored in table RSBDCSUBST
	 *   @param param can be any value listed in RSBDCSUBST
	 *                  i.e. SAP_RELIDNR, SAP_R3RELEASE
	 *   @throws JBapiException
	 */
	public final JBapiFunction getRSAdmin(String param) {
		try	{
			// One cached wrapper serves every param, so a later call with a different param
			// returns the object built for the first call's handle.
			mCurrFunc = CBToolsGetRSAdmin(mHCont, param);
			if (mGETRSAKeys == null) {
				mGETRSAKeys = new JBapiFunction();
				mGETRSAKeys.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("getRSAdmin error: " + e.getMessage());
		}
		return mGETRSAKeys;
	}
	
	//------------------------------------
	/**
	 * returns all SAP server environment variables. 
	 *   @throws JBapiException
	 */
	public final JBapiFunction getSAPSrvEnvVariables()  {
		try	{
			mCurrFunc = CBToolsGetServerEnvVars(mHCont);
			if (mSAPEnvVars == null) {
				mSAPEnvVars = new JBapiFunction();
				mSAPEnvVars.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("getSAPSrvEnvVariables error: " + e.getMessage());
		}
		return mSAPEnvVars;
	}

	//------------------------------------
	/**
	 * Retrieve a list of all currently active user sessions. 
	 *   @throws JBapiException
	 */
	public final JBapiFunction activeUserList()  {
		try	{
			mCurrFunc = CBToolsActiveUserList(mHCont);
			if (mActUserList == null) {
				mActUserList = new JBapiFunction();
				mActUserList.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("ActiveUserList error: " + e.getMessage());
		}
		return mActUserList;
	}

	//------------------------------------
	/**
	 * returns release information from the connected SAP system.
	 *   @throws JBapiException
	 */
	public final JBapiFunction getSAPRelease()  {
		try	{
			// The information type is always 3; no other release information type can be requested
			// through this method.
			mCurrFunc = CBToolsGetSAPRelease(mHCont,  3);
			if (mReleaseInfo == null) {
				mReleaseInfo = new JBapiFunction();
				mReleaseInfo.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("GetSAPRelease error: " + e.getMessage());
		}
		return mReleaseInfo;
	}
	
	//------------------------------------
	/**
	 * retrieves status information about the current workprocesses from the connected SAP system
	 *   @param turnCPU  JBapiReturnValues.TURN_ON_CPU; JBapiReturnValues.TURN_OFF_CPU
	 *   @throws JBapiException
	 */
	public final JBapiFunction workProcList(int turnCPU)  {
		try	{
			// turnCPU is passed as given; the documented values are JBapiReturnValues.TURN_ON_CPU
			// and TURN_OFF_CPU.
			mCurrFunc = CBToolsWorkProcList(mHCont, turnCPU);
			if (mWorkProc == null) {
				mWorkProc = new JBapiFunction();
				mWorkProc.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("WorkProcList error: " + e.getMessage());
		}
		return mWorkProc;
	}
	
	//------------------------------------
	/**
	 * searches for function modules matching the given group and function name.
	 *   @param grpName  name of the function group
	 *   @param fctName  name of the function module to be searched
	 *   @param langCode  language code
	 *   @throws JBapiException
	 */
	public final JBapiFunction searchModule(String grpName, String fctName, String langCode) {
		try	{
			// The flags argument is always an empty string, so searches always run with the native
			// default flags.
			mCurrFunc = CBToolsSearchModule(mHCont, grpName, fctName, langCode, "");
			if (mSearchModules == null) {
				mSearchModules = new JBapiFunction();
				mSearchModules.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("searchModule error: " + e.getMessage());
		}
		return mSearchModules;
	}

    //------------------------------------
    /**
     * Returns the following logon parameters of the current logon connection:
     * client, user, application server, system number, system name, and language.
     *   @throws JBapiException
     */
    public final JBapiFunction getLogonData() {
        try {
            // Same first-call caching as the other tool methods; the returned object does not
            // change across calls.
            mCurrFunc = CBToolsGetLogonData(mHCont);
            if (mLogonData == null) {
                mLogonData = new JBapiFunction();
                mLogonData.assignFunction(mCurrFunc);
            }
        } catch (JBapiException e) {
            throw new JBapiException("GetLogonData error: " + e.getMessage());
        }
        return mLogonData;
    }

    //------------------------------------
    /**
     * reads the content of any transparent table on SAP.
     *   @throws JBapiException
     */
	public JBapiFunction rfcReadTable(	String tableName,
										String delmiter,
										int rowSkip,
										int rowCount,
										boolean allowUnknownChars,
										String fieldsAsString)
	{
		try { 
			// The parameter allowUnknownChars is passed into the native slot named bNoData; the
			// two differ in name only, and their order must be kept in step with the native
			// signature.
			mCurrFunc = CBToolsRfcReadTable(mHCont, tableName, delmiter, rowSkip, rowCount, allowUnknownChars, fieldsAsString);
			if (mRFCReadTable==null) {
				mRFCReadTable = new JBapiFunction();
				mRFCReadTable.assignFunction(mCurrFunc);
			}
		} catch(JBapiException e) {
			throw new JBapiException("RfcReadTable error: " + e.getMessage());
		} return mRFCReadTable;
	}

    //------------------------------------
	/**
	* Delivers information about the current memory modes.
	* Information is usually available about a SAP gateway modes.
	* The technical ID for the mode contains:
	* -- MODE NAME,
	* -- TYPE,
	* -- MODE NUM,
	* -- MODE SIZE,
	* -- MAX ATTACHES,
	* -- USED MODES,
	* -- SPILL DIR,
	* -- USED SPOOLS,
	* -- MAX SPOOLS USED.
	*   @return JBapiFunction pointer to the internal JBapiFunction
	*   @throws JBapiException
	*/
	public JBapiFunction getMemoryModes() {
	   try {
		   // A native failure is rethrown before the cache check, so mMemModes stays null until
		   // one call succeeds.
		   mCurrFunc = CBToolsGetMemoryModes(mHCont);
	   if (mMemModes==null) {
		  mMemModes = new JBapiFunction();
		  mMemModes.assignFunction(mCurrFunc);
	   }
	} catch(JBapiException e) { throw new JBapiException("GetMemoryModes error: " + e.getMessage()); }
		  return mMemModes;
	}

	//------------------------------------
	/**
	 *   @param destination use JBapiReturnValues.DTWEB_DSWEROU for the DISWEB server
	 */
	public JBapiFunction getStorageInformation(String destination) {
		 try {
			 // destination is forwarded unchanged; for the DISWEB server,
			 // JBapiReturnValues.DTWEB_DSWEROU is the documented value.
			 mCurrFunc = CBToolsGetStorageInformation(mHCont, destination);
	     if (mStorageInfo==null) {
			 mStorageInfo = new JBapiFunction();
			 mStorageInfo.assignFunction(mCurrFunc);
		 }
		} catch(JBapiException e) {throw new JBapiException("GetStorageInformation error: " + e.getMessage());}
		return mStorageInfo;
	}

	//------------------------------------
	/**
	 * Starts the logger. If it is already running, 
	 * all start parameters and the call counters will be reset and
	 * the reporting period will be restarted. 
	 * A repeated call with modified values is therefore possible at all times.
	 * 
	 *   @param sSapLogFile Name of the file to which the logger writes
	 *   @param nDueTime Initial time in seconds until reporting begins
	 *   @param nPeriodTime Time in seconds during which summarized messages will be collected
	 *   @param nTraceMode Trace Mode (trace ON <>0, trace OFF = 0)
	 *   @param bCollective			
	 *   @param nAverageTime
	 * 
	 *   @throws JBapiException
	 *   
	 *   @see #sapLoggerStop()
	 *   @see #sapLoggerStatus()
	 *   @see #sapLoggerCalls()
	 */
	public int sapLoggerStart(String sSapLogFile,
								int nDueTime,
								int nPeriodTime,
								int nTraceMode,
								boolean bCollective,
								int nAverageTime)
	{
	    // The logger calls return the native int directly and create no cached JBapiFunction;
	    // calling start again resets the counters that sapLoggerCalls reports.
	    try {return 
	    	CBToolsStartLogger(	mHCont,
    							sSapLogFile,
	    						nDueTime,
    							nPeriodTime,
    							nTraceMode,
    							bCollective,
	    						nAverageTime);
		} catch(JBapiException e) {throw new JBapiException("SAPLoggerStart error: " 
				+ e.getMessage());
		}				
	}

	//------------------------------------
	/**
	 * Stops the SAP logger
	 * 
	 *   @see #sapLoggerStart(String, int, int, int, boolean, int)
	 *   @see #sapLoggerStatus()
	 *   @see #sapLoggerCalls()
	 */
	public int sapLoggerStop () {
	    // Stopping goes through the same container handle used to start, so it should be called on
	    // the same JBapiTools instance.
	    try {return CBToolsStopLogger(mHCont);
		} catch(JBapiException e) {throw new JBapiException("SAPLoggerStop error: " 
				+ e.getMessage());
		}				
	}

	//------------------------------------
	/**
	 *   Returns the number of called functions since the last instatiation. 
	 *   The counters can be reset by restarting the sapLoggerStart().
	 *   
	 *   @see #sapLoggerStart(String, int, int, int, boolean, int)
	 *   @see #sapLoggerStop()
	 *   @see #sapLoggerStatus()
	 */
	public int sapLoggerCalls() {
		try {return CBToolsCallsLogger(mHCont);
		} catch(JBapiException e) {throw new JBapiException("SAPLoggerCalls error: " 
				+ e.getMessage());
		}				
	}

	//------------------------------------
	/**
	 * Returns the status of the SAPLogger
	 * 
	 *   @return int
	 *   @see #sapLoggerStart(String, int, int, int, boolean, int)
	 *   @see #sapLoggerStop()
	 *   @see #sapLoggerCalls()
	 */
	public int sapLoggerStatus() {
		try{return CBToolsStatusLogger(mHCont);
		} catch(JBapiException e) {throw new JBapiException("sapLoggerStatus error: " 
				+ e.getMessage());
		}				
	}

	//------------------------------------
	/**
	 *   Connect to the file service and retrieves the directory parameters
	 *   Example:
	 *   <br> JBapiTools.ocsGetDirParams()
	 *   
	 *   @return JBapiFunction
	 *   @see #ocsGetFileInfo(String, String)
	 *   @see #ocsGetFileList(String, String, String)
	 *   @see #ocsGetFile(String, String, String, int)
	 */
	public JBapiFunction ocsGetDirParams () {
		try {
			// Has no parameters, so every call asks for the same thing; the cached wrapper still
			// holds the first handle.
			mCurrFunc = CBToolsOCSGetDirParams(mHCont);
		if (mOCSGetDirParams == null) {
			mOCSGetDirParams = new JBapiFunction();
			mOCSGetDirParams.assignFunction(mCurrFunc);
		}
		} catch(JBapiException e) {throw new JBapiException("ocsGetDirParams error: " 
				+ e.getMessage()); }
		return mOCSGetDirParams;
	}

	//------------------------------------
	/**
	 * Retrieves files from the SAP directory. 
	 * Note: all files (ASCII and binary) are retrieved.
	 * 
	 * 	@param dir directory from where data is retrieved
	 *  @param file name of the file to be retrieved from directory
	 *  @param local local directory
	 *  @param flag scheme
	 *    6 = file through a temporary file in local directory
	 *    2 = file through a temporary file
	 *    3 = OCS_TMPFILE=1 in process and directory in dir_local
	 *
	 *   @return result of the native call
	 *   @see #ocsGetFileInfo(String, String)
	 *   @see #ocsGetFileList(String, String, String)
	 *   @see #ocsGetDirParams()
	 */
	public long ocsGetFile(	String dir,
							String file,
							String local,
							int flag)
	{
		try {
			// Returns the raw native result instead of a JBapiFunction, and leaves mCurrFunc
			// unchanged.
			return CBToolsOCSGetFile (mHCont, dir, file, local, flag);
		} catch(JBapiException e) {throw new JBapiException("ocsGetFile error: " 
				+ e.getMessage()); }
	}

	//------------------------------------
	/**
	 * Returns a list of files in the SAP directory
	 * 
	 *   @param dir directoy from where data is get
	 *   @param file name of the file to be retrieved from directory
	 *   @param pattern pattern... (optional)
	 *   
	 *   @return JBapiFunction
	 *   @see #ocsGetFileInfo(String, String)
	 *   @see #ocsGetFile(String, String, String, int)
	 *   @see #ocsGetDirParams()
	 */
	public JBapiFunction ocsGetFileList(String dir, String file, String pattern) {
		try {
			// Each call can pass a different dir and pattern, but callers still get the wrapper
			// built from the first call's handle.
			mCurrFunc = CBToolsOCSGetFileList(mHCont, dir, file, pattern);
		if (mOCSGetFileList == null) {
			mOCSGetFileList = new JBapiFunction();
			mOCSGetFileList.assignFunction(mCurrFunc);
		}
		} catch(JBapiException e) {throw new JBapiException("ocsGetFileList error: " 
					+ e.getMessage()); }
		return mOCSGetFileList;
	}

	//------------------------------------
	/**
	 * Supplies information about a SAP workbench file on the application server.
	 * 
	 * 	@param dir directory from where data is retrieved
	 *  @param file Name of the file of which the information shall be retrieved
	 *   
	 *   @return JBapiFunction
	 *   @see #ocsGetFile(String, String, String, int)
	 *   @see #ocsGetFileList(String, String, String)
	 *   @see #ocsGetDirParams()
	 */
	public JBapiFunction ocsGetFileInfo(String dir, String file) {
		try {
			// Same first-call caching: once mOCSGetFileInfo is set, the new handle is stored only
			// in mCurrFunc.
			mCurrFunc = CBToolsOCSGetFileInfo(mHCont, dir, file);
		if (mOCSGetFileInfo == null) {
			mOCSGetFileInfo = new JBapiFunction();
			mOCSGetFileInfo.assignFunction(mCurrFunc);
		}
		} catch(JBapiException e) {throw new JBapiException("ocsGetFileInfo error: " 
					+ e.getMessage()); }
		return mOCSGetFileInfo;
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++
	//+++ Native Call Section +++++++++++++++++++++++++++++
	private static native long CBToolsRunDynABAP(long hCont, String cABAP, String cRunMode, String cProg, String cPath) throws JBapiException;
	private static native long CBToolsGetInstallComp(long hCont, String cLang, boolean bBuffered) throws JBapiException;
	private static native long CBToolsGetInstallLang(long hCont, int nType) throws JBapiException;
	private static native long CBToolsGetRSAdmin(long hCont, String cParName) throws JBapiException;
	private static native long CBToolsActiveUserList(long hCont) throws JBapiException;
	private static native long CBToolsWorkProcList(long hCont, int turnCPUon) throws JBapiException;
	private static native long CBToolsGetSAPRelease(long hCont, int nInfoType) throws JBapiException;
	private static native long CBToolsGetLogonData(long hCont) throws JBapiException;

	private static native long CBToolsRfcReadTable(long hCont, String cTabName, String cDelim, int nRowSkips, int nRowCount, boolean bNoData, String cFields) throws JBapiException;
    private static native long CBToolsGetMemoryModes(long hCont) throws JBapiException;
	private static native long CBToolsGetStorageInformation(long hCont, String cDestName) throws JBapiException;
    private static native long CBToolsGetServerEnvVars(long hCont ) throws JBapiException;
	
	private static native  int CBToolsStartLogger(	long hCont
													,String cSapLogFile
													,int nDueTime
													,int nPeriodTime
													,int nTraceMode
													,boolean bCollective
													,int nAverageTime)
			throws JBapiException;

	private static native  int CBToolsStopLogger(long hCont)
			throws JBapiException;
	
	private static native int CBToolsStatusLogger (long hCont) throws JBapiException;
	private static native int CBToolsCallsLogger (long hCont) throws JBapiException;
	
	private static native long CBToolsOCSGetDirParams(long hCont ) throws JBapiException;
	private static native long CBToolsOCSGetFile(long hCont, String cDir, String cFile, String cLocDir, int nFlag ) throws JBapiException;
	private static native long CBToolsOCSGetFileList(long hCont, String cDir, String cFileList, String cPattern ) throws JBapiException;
	private static native long CBToolsOCSGetFileInfo(long hCont, String cDir, String cFile ) throws JBapiException;
	
	private static native long CBToolsSearchModule( long hCont, String cFktGrp, String cFktMod, String cLang, String cFlags) throws JBapiException;
			
}
