package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.conn.bapi.JBapiCancelException;
import com.norbevia.xqe.conn.bapi.JBapiConnect;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiFunction;
import com.norbevia.xqe.conn.bapi.JBapiStructure;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * 
 * <b>Description:</b> This class is used to handle BAPI functions on the 
 * JBapiConnect of a SNWODPConnection.  
 * 
 * Function objects created here are owned by this handler and are released by it; 
 * functions passed in from outside are wrapped but not released.
 * 
 */
public abstract class SNWODPFunctionHandler implements ICancelable, IReleasable 
{
	
	// Strings used for containing log messages to avoid recreating every time
	// i.e. not used for building new messages on the fly
	private static final String STR_TIMING_START_MSG = "Start Execution of ";
	private static final String STR_TIMING_END_MSG = "End Execution of ";
	private static final String STR_EXECUTE_MSG = "Executing: ";
	private static final String STR_SET_KEYDATE_MSG = ": setting Keydate: ";
	private static final String STR_SET_PARAM_MSG = ": setting Input Parameter \"";
	private static final String STR_ENDQUOTE = "\"";
	private static final String STR_CORRUPTED_SID_TAG = "CL_RSDM_READ_MASTER_DATA";
	private static final String CONSTRUCTOR_MSG = "Initializing SNWODPFunctionHandler on existing connection for: ";
	
	private static final String RFC_ABAP_INSTALL_AND_RUN = "RFC_ABAP_INSTALL_AND_RUN";
	/**
	 * Connection
	 */
	protected SNWODPConnection connection;
	protected JBapiFunction mFunction = null;
	protected JBapiConnect mConnect;
	protected boolean mIsExtFunc = false;

	/**
	 * Boolean indicating cancel request
	 */
	protected boolean cancelReceived = false;

    /**
     * Constructor for SNWODPFunctionHandler.  This fetches the connection of the given 
     * SNWODPConnection and creates a function on it for executions.
     * 
     * @param snwodpConn as a SNWODPConnection object
     * @param fName as a String
     * @throws SNWODPException
     * @throws LogonFailureException 
     */
    protected SNWODPFunctionHandler(SNWODPConnection snwodpConn, String fName) 
    	throws LogonFailureException, SNWODPException
    {	
    	connection = snwodpConn;
    	try
		{
			mConnect = connection.getConnect();
			mFunction = new JBapiFunction(fName,mConnect);

		} catch (JBapiException e){
			throw new SNWODPException(SNWODPMessageKeys.ERR_FNC_HANDLE_ERROR,e,fName);			
		}
		if (SNWODPLog.isOn("Function", LogLevel.TRACE))
		{
			SNWODPLog.getLogger("Function").log(LogLevel.TRACE, CONSTRUCTOR_MSG + fName);
		}
    }
    
    /**
     * Constructor for SNWODPFunctionHandler.  This creates a function on a supplied 
     * JBapiConnect for executions.  
     * 
     * @param snwodpConn as a SNWODPConnection object
     * @param cli as a Java BAPI JBapiConnect object
     * @param fName as a String
     * @throws SNWODPException
     */
    protected SNWODPFunctionHandler(SNWODPConnection snwodpConn, JBapiConnect cli, String fName) 
    	throws SNWODPException
    {
		connection = snwodpConn;
		mConnect = cli;
		try {
			mFunction = new JBapiFunction(fName, mConnect);
		} catch (JBapiException e){
			throw new SNWODPException(SNWODPMessageKeys.ERR_FNC_HANDLE_ERROR,e,fName);
		}
		if (SNWODPLog.isOn("Function", LogLevel.TRACE)) {
			SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
					CONSTRUCTOR_MSG + fName);
		}
    }

    /**
     * Constructor for SNWODPFunctionHandler.  This wraps an existing function and uses 
     * its connection.  The wrapped function is not released by this handler.  
     * 
     * @param snwodpConn as a SNWODPConnection object
     * @param snwodpFunction as a JBapiFunction object for wrapping
     */
    protected SNWODPFunctionHandler(SNWODPConnection snwodpConn,
			JBapiFunction snwodpFunction) 
	{
		connection = snwodpConn;
		mFunction = snwodpFunction;
        mConnect = mFunction.getConnection();
        mIsExtFunc = true;
		if (SNWODPLog.isOn("Function", LogLevel.TRACE)) 
        {
			SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
					CONSTRUCTOR_MSG + mFunction.getFunctionName());
        }
	}
    
    /**
     * Initializes the function of this handler. This fetches the connection of the 
     * given SNWODPConnection and creates a function on it for executions.
     * 
     * @param snwodpConn
     *            as a SNWODPConnection object
     * @param fName
     * @throws SNWODPException
     * @throws LogonFailureException
     */
    protected void initializeFunction(SNWODPConnection snwodpConn, String fName)
            throws LogonFailureException, SNWODPException 
    {
        connection = snwodpConn;
        try {
            mConnect = connection.getConnect();
            mFunction = new JBapiFunction(fName, mConnect);
        } catch (JBapiException e) {
            throw new SNWODPException(
                    SNWODPMessageKeys.ERR_FNC_HANDLE_ERROR, e, fName);
        }
        if (SNWODPLog.isOn("Function", LogLevel.TRACE)) {
            SNWODPLog.getLogger("Function").log(LogLevel.TRACE, 
                    CONSTRUCTOR_MSG + fName);
        }
    }

	/**
	 * Marks the BAPI function call as canceled; checked by checkForCancel()
	 * 
	 * @throws CancelUnsuccessfulException
	 */
	public void cancel() throws CancelUnsuccessfulException 
	{
		// Only sets the flag that checkForCancel reads. Repeat calls do nothing once the flag is
		// set.
		if (!cancelReceived) 
		{
			try 
			{
				cancelReceived = true;
				if (mFunction != null) 
				{
					if (SNWODPLog.isOn("Function", LogLevel.TRACE)) {
						SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
								"Cancel received: " + mFunction.getFunctionName());
					}
				}
			} catch (JBapiException e) {
				throw new CancelUnsuccessfulException();
			}
		}

	}

    public synchronized void cancel(CancelRequestSourceEnum cancelSource) 
    	throws CancelUnsuccessfulException 
	{
			// Only the parameterless cancel is supported for BAPI functions
			throw new CancelUnsuccessfulException();
	}

    
    /**
     * Check for function cancellation
     * 
     * @throws OperationCanceledException
     */
    protected void checkForCancel() throws OperationCanceledException
    {
        if (cancelReceived)
        {
            if (SNWODPLog.isOn("Function", LogLevel.TRACE))
            {
                SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
                        "Cancelled: " + mFunction.getFunctionName());
            }
            throw new OperationCanceledException();
        }
	}

    /**
     * Workhorse for executing functions.  Contains exception handling and decoding logic 
     * for the execution errors, including flushing the server caches and retrying once 
     * when SIDS table corruption is reported.  
     * 
     * @param retry is set to true on the first attempt, false on the recursive retry
     * @param checkRtn whether the function's return code is checked
     * @throws SNWODPException
     * @throws OperationCanceledException
     */
	private void execute(boolean retry, boolean checkRtn)
        throws SNWODPException, OperationCanceledException
	{
		// Set only when Timing logging is on at the start, so the finally block logs an end entry
		// only for runs that logged a start.
		XQELogger timeLogger = null;
		try 
		{
			if (SNWODPLog.isOn("Function", LogLevel.TRACE)) {
				SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
						STR_EXECUTE_MSG + mFunction.getFunctionName());
			}
			if (SNWODPLog.isOn("Timing", LogLevel.INFO)) {
				timeLogger = SNWODPLog.getLogger("Timing");
				timeLogger.log(LogLevel.INFO, OperationEnum.START,
					STR_TIMING_START_MSG + mFunction.getFunctionName());
			}
			if (SNWODPLog.isOn("Connection", LogLevel.INFO)) {
				SNWODPLog.getLogger("Connection").log(LogLevel.INFO,
						"Executing BAPI: " + mFunction.getFunctionName()
								+ " on connection: " + mConnect.getHandle());
			}
			// A cancel request only sets a flag, so it is seen here after the server call returns.
			// The call itself is not interrupted.
			mFunction.execute(0x00, checkRtn);
            checkForCancel();
		} catch (JBapiCancelException ce) {
			throw new OperationCanceledException();
		} catch (JBapiException se) 
		{
			// These error keys, and the ones in the next branch, pass up as the raw
			// JBapiException. The connection is left valid and nothing is wrapped.
			if ((se.getErrorKey().equals("012")) ||
			    	(se.getErrorKey().equals("887")) ||
			    	(se.getErrorKey().equals("201")))
			{
                // These errors are re-thrown unchanged
				throw se;
			} 
			else if ((se.getErrorKey().equals("520")) 
					|| (se.getErrorKey().equals("037")))
			{
				throw se;
			}
			else if (se.getErrorKey().equals("RFC_ERROR_SYSTEM_FAILURE"))
			{
				// System failure on the server: log the error and re-throw
				SNWODPLog.getLogger("Exception").log(LogLevel.ERROR, 
						mFunction.getFunctionName() + " failed with error " + "RFC_ERROR_SYSTEM_FAILURE");
				throw se;
			}
			else if (se.getErrorKey().equals("299"))
			// ABAP exception on the server. If the SIDS or user cache is bad, flush the server 
			// caches and retry once; otherwise invalidate the connection. 
			{
				// A message containing the SID tag gets one cache flush and a retry. Any other
				// error with key 299 invalidates the connection at once.
				if (se.getRFCMessage().contains(STR_CORRUPTED_SID_TAG))
				{									
					// The retry passes retry=false, so there is at most one recursive call. If the
					// retry fails the same way, it takes the else branch and invalidates the
					// connection.
					if (retry)
					{
					    // Both server caches are flushed before the second try. Either flush can
					    // throw its own SNWODPException, which ends the attempt without a retry.
					    clearSAPMetadataCache();
                        clearSAPUserCache();
						SNWODPLog.getLogger("Connection").log(
								LogLevel.WARN,
								"Flushing SAP server caches and re-trying BAPI in response to SIDS Table corruption");
						// The nested call logs its own start and end timing entries, so a retried
						// run shows two nested pairs.
						execute(false, checkRtn); // retry once
					}
					else
					{
						mConnect.invalidateConnection();
						SNWODPLog
						.getLogger("Connection")
						.log(LogLevel.WARN,
								"Invalidating connection in response to SIDS Table corruption");						
						throw new SNWODPException(
								SNWODPMessageKeys.ERR_EXECUTE_ERROR, se,
								this.mFunction.getFunctionName());										
					}
				}
				else 
				{
					// ABAP Errors are handled separately from SIDS errors
					mConnect.invalidateConnection();
					SNWODPLog
						.getLogger("Connection")
						.log(LogLevel.WARN,
								"Invalidating connection in response to ABAP error on server");						
					throw new SNWODPException(
						SNWODPMessageKeys.ERR_EXECUTE_ERROR, se,
						this.mFunction.getFunctionName());				
				}
			}
			else
			{
				// unknown/unaccounted for execution failures
				// invalidate the connection
				mConnect.invalidateConnection();
				throw new SNWODPException(
						SNWODPMessageKeys.ERR_EXECUTE_ERROR, se,
						mFunction.getFunctionName());
			}
		} finally 
		{
			if (timeLogger != null) {
				timeLogger.log(LogLevel.INFO, OperationEnum.END,
						STR_TIMING_END_MSG
								+ mFunction.getFunctionName());
			}
		}
	}

	/**
	 * This is the main executeFunction() wrapper used for executing BAPI functions 
	 * on SAP. The return code is checked as configured.
	 * 
	 * @throws SNWODPException
	 * @throws OperationCanceledException
	 */
	protected void executeFunction()
			throws SNWODPException, OperationCanceledException
	{
		// Starts with retry=true so one corruption retry is allowed. Whether the return code is
		// checked comes from configuration on each call.
		execute(true, SNWODPConfig.instance().getCheckReturnCode());
	}
	
	/**
	 * executeFunction() that does not check the return code
	 * 
	 * @throws SNWODPException
	 * @throws OperationCanceledException
	 */
	protected void executeFunctionNoCheck()
			throws SNWODPException, OperationCanceledException
	{
		execute(true, false);
	}
	
	
	/**
	 * Flushes the SAP metadata cache on the server.
	 */
	protected void clearSAPMetadataCache()
	{			
		// Uses a separate temporary function on the same connection. It is released in finally
		// whether or not the flush succeeds.
		JBapiFunction clearCache = new JBapiFunction("BAPI_MDPROVIDER_REFRESH", this.mConnect);
		try
		{
			if (SNWODPLog.isOn("Function", LogLevel.TRACE))
			{
				SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
                        "Clearing SAP Metadata Cache");
			}
			clearCache.execute(0x00, true);
		} catch (JBapiCancelException ce) {
			throw new OperationCanceledException();
		}catch (JBapiException e){
			throw new SNWODPException(SNWODPMessageKeys.ERR_EXECUTE_ERROR,e,clearCache.getFunctionName());			
		} finally {
			clearCache.releaseFunction();
		}						
	}

	/**
	 * Flushes the SAP user cache on the server.
	 */    
    protected void clearSAPUserCache()
    {           
        JBapiFunction clearCache = new JBapiFunction("RSCR_API_USER_CACHE_CLEAR", this.mConnect);
        try
        {
            if (SNWODPLog.isOn("Function", LogLevel.TRACE))
            {
                SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
                        "Clearing SAP User Cache");
            }
            clearCache.execute(0x00, true);
        } catch (JBapiCancelException ce) {
            throw new OperationCanceledException();
        }catch (JBapiException e){
            throw new SNWODPException(SNWODPMessageKeys.ERR_EXECUTE_ERROR,e,clearCache.getFunctionName());            
        } finally {
            clearCache.releaseFunction();
        }                       
    }
	

	/**
	 * A Wrapper for RFC_ABAP_INSTALL_AND_RUN that fills in the progname and 
	 * mode values as well as the program table
	 * 
	 * @param mode as a String
	 * @param progName as a String
	 * @param progData (ABAP Program code) as a String
	 * @return JBapiFunction as the function wrapper that was run
	 * @throws SNWODPException
	 */
	protected JBapiFunction installAndRunABAP(String mode, String progName, String progData) 
		throws SNWODPException
	{
		int i;
		// This wrapper fills MODE, PROGRAMNAME, PROGRAM and WRITES. It only makes sense when the
		// handler was built for RFC_ABAP_INSTALL_AND_RUN.
		if (!mFunction.getFunctionName().equals(RFC_ABAP_INSTALL_AND_RUN)) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_WRONG_FUNCTION, RFC_ABAP_INSTALL_AND_RUN,mFunction.getFunctionName());
		}
		
        try {
        	if (SNWODPLog.isOn("Function", LogLevel.TRACE))
        	{
    			SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
                        "Install and Run ABAP");
        	}
        	if (SNWODPLog.isOn("Function", LogLevel.INFO))
        	{
    			SNWODPLog.getLogger("Function").log(LogLevel.INFO,
                        "Dynamic ABAP Trace: " + progData);
        	}
        	
			//set the mode
        	if ((mode != null) && (mode.length()>0))
			{
				setImportParameter("MODE", mode);
			}
			
			//Set program name
        	if ((progName != null) && (progName.length()>0))
        	{
				setImportParameter("PROGRAMNAME", progName);        		
        	}

			//Fill the program table, one row per line, wrapped at the row length
			JBapiTable tPROGRAM = getTable("PROGRAM");
			// Rows left from an earlier run on this handler are cleared first, so a reused handler
			// sends only the new program.
			tPROGRAM.clearContent();
			
	        i=0;
	        // progData must not be null. An empty progData skips the loop and sends an empty
	        // PROGRAM table.
	        int lineSz = tPROGRAM.getStructLength(false);
	        int startAt = 0;
	        int progSize = progData.length();
	        // Splits progData into rows at '\n' or '\r' and at the row length. For example, with
	        // lineSz 72, "ab\ncd" gives rows "ab" and "cd". A 100 character line gives rows of 72
	        // and 28 characters. In "\r\n" each break char is skipped separately, so no empty row
	        // is written.
	        while (startAt < progSize)
	        {
                // Checked once per character step, so a cancel stops long programs before they are
                // sent.
                checkForCancel();
	        	if ((i < (startAt + lineSz)) && (i < progSize) && 
		        		(progData.charAt(i) != '\n') && (progData.charAt(i) != '\r'))
		        {
		        	i++;
		        	continue;
		        }
	        	// i has stopped at a break, at the row length, or at the end of the text. Only a
	        	// non-empty span becomes a row.
	        	if (i > startAt)
		        {
		        	// End of line or row length reached, write the part as a new row
		        	tPROGRAM.appendRow();
		        	String prgPart = progData.substring(startAt, i);
			        if (prgPart.length() > 0)
			        {
			        	tPROGRAM.setFieldByIndex(0, prgPart);
			        }
		        }
	        	else if (i == startAt) 
	        	{
	        		// Skip the line break so we don't write a zero length line
	        		i++;
	        	}
	        	
		        startAt = i;
	        }
	        
			//Clear result tables
			JBapiTable tLDATA = getTable("WRITES");
			tLDATA.clearContent();
			tLDATA.release();
			
			tPROGRAM.release();
			
			//Run program
		    executeFunctionNoCheck();			
		} catch (JBapiCancelException ce) {
			throw new OperationCanceledException();
		} catch (JBapiException e){
			throw new SNWODPException(SNWODPMessageKeys.ERR_EXECUTE_ERROR,e,mFunction.getFunctionName());			
		}
		// The same function is returned, so the caller can read WRITES from it. It is still owned
		// by this handler.
		return mFunction;
	}

	/** 
	 * Wrapper to get a JBapi Table. Any errors get wrapped into a standardized SNWODPException 
	 * 
	 * @param tableName as a String
	 * @return JBapiTable as the table object fetched
	 * @throws SNWODPException
	 */
	protected JBapiTable getTable(String tableName) throws SNWODPException {
		try {
			JBapiTable result = mFunction.getTable(tableName);
			return result;
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_GET_TABLE_FAILED,e,tableName);			
		}
	}
	
	/**
	 * Wrapper to get an export parameter.  Gracefully handle exceptions by wrapping into SNWODPExceptions. 
	 * 
	 * @param name as a String
	 * @return Object as the value fetched
	 * @throws SNWODPException
	 */
	protected Object getExportParameter(String name) throws SNWODPException {
		try {
			return mFunction.getParam(name);
		} catch (JBapiException e) {
			throw new SNWODPException(
					SNWODPMessageKeys.ERR_GET_EXPORT_PARAM_FAILED, e, name);
		}
	}

	/**
	 * Wrapper to get an exported structure.  Gracefully handle exceptions by wrapping into SNWODPExceptions. 
	 * 
	 * @param name as a String
	 * @return JBapiStructure as the structure fetched
	 * @throws SNWODPException
	 */
	protected JBapiStructure getExportStructure(String name)
			throws SNWODPException {
		try {
			return mFunction.getStructure(name);
		} catch (JBapiException e) {
			throw new SNWODPException(
					SNWODPMessageKeys.ERR_GET_EXPORT_STRUCT_FAILED, e, name);
		}
	}
	
	/**
	 * Wrapper method for setting the key date on function calls. Centralized 
	 * here so we don't forget to include it and so we have consistent logging.
	 * 
	 * @param keyDate
	 * @throws SNWODPException 
	 */
	protected void setKeyDateParam(String keyDate) throws SNWODPException 
	{
		// A null key date still sets KEY_DATE, to "00000000", so a value left from an earlier call
		// is never reused.
		if (keyDate != null) 
		{
			if (SNWODPLog.isOn("Function",LogLevel.INFO)) {
				SNWODPLog.getLogger("Function").log(LogLevel.INFO,
						mFunction.getFunctionName() + STR_SET_KEYDATE_MSG + keyDate);
			}
			setImportParameter("KEY_DATE",keyDate);
		} 
		else {
			if (SNWODPLog.isOn("Function",LogLevel.INFO)) {
				SNWODPLog.getLogger("Function").log(LogLevel.INFO,
						mFunction.getFunctionName() + STR_SET_KEYDATE_MSG + "00000000");
			}
			setImportParameter("KEY_DATE", "00000000");
		}
	}

	/**
	 * Set an import parameter for the BAPI function object.
	 * Exceptions are wrapped into guaranteed SNWODPExceptions thrown upward. 
	 * 
	 * @param name as a String
	 * @param value as an Object
	 * @throws SNWODPException
	 */
	protected void setImportParameter(String name, Object value) throws SNWODPException
	{
		try
		{
			if (SNWODPLog.isOn("Function", LogLevel.INFO)) {
				SNWODPLog.getLogger("Function").log(LogLevel.INFO,
						mFunction.getFunctionName() + STR_SET_PARAM_MSG + name + STR_ENDQUOTE + " to " + STR_ENDQUOTE + value.toString() + STR_ENDQUOTE);
			}
			// value must not be null, because toString is called on it for both the log and the
			// parameter.
			mFunction.setParam(name, value.toString());
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_SET_IMPORT_PARAM_FAILED,e,name);			
		}
		
	}
	
	/**
	 * Set an integer import parameter for the BAPI function object.
	 * Exceptions are wrapped into guaranteed SNWODPExceptions thrown upward. 
	 * 
	 * @param name as a String
	 * @param value as an int
	 * @throws SNWODPException
	 */
	protected void setImportParameter(String name, int value) throws SNWODPException
	{
		try
		{
			if (SNWODPLog.isOn("Function", LogLevel.INFO)) {
				SNWODPLog.getLogger("Function").log(LogLevel.INFO,
						mFunction.getFunctionName() + STR_SET_PARAM_MSG + name + STR_ENDQUOTE + " to (integer) " + STR_ENDQUOTE + value + STR_ENDQUOTE);
			}
			mFunction.setParam(name, XQEIntegerPool.getInteger(value).toString());
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_SET_IMPORT_PARAM_FAILED,e,name);			
		}
		
	}

	/**
	 * Wrapper to get an imported structure.  Gracefully handle exceptions by wrapping into SNWODPExceptions. 
	 * 
	 * @param name as a String
	 * @return JBapiStructure as the fetched structure
	 * @throws SNWODPException
	 */
	protected JBapiStructure getImportStructure(String name)
			throws SNWODPException {
		JBapiStructure result = null;
		try {
			result = mFunction.getStructure(name);
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_GET_EXPORT_STRUCT_FAILED, e, name);
		}
		return result;
	}

	
	/**
	 * Clears all rows of the JBapiTable with the given name. 
	 * Gracefully handle exceptions by wrapping into SNWODPExceptions.
	 * 
	 * @param handle as a String
	 * @throws SNWODPException
	 */
	protected void clearTable(String handle) throws SNWODPException
	{
		try
		{
			if (SNWODPLog.isOn("Function", LogLevel.TRACE)) {
				SNWODPLog.getLogger("Function").log(LogLevel.TRACE,
						"Clearing Table: " + handle);
			}
			getTable(handle).clearContent();
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_CLEAR_TABLE,e);
		}
	}

	/**
	 * Release the SNWODPFunction.
	 */
	public void release()
	{
        // Functions passed in from outside are never released here. The field is cleared before
        // releasing, so a second release() does nothing.
        if (this.mFunction != null && !mIsExtFunc)
        {
            JBapiFunction localFunc = this.mFunction;
            this.mFunction = null;
            localFunc.releaseFunction();
        }
	}
	
	/**
	 * Function to get handle name
	 * 
	 * @return String 
	 */
	public String getFunctionName()
	{
		return this.mFunction.getFunctionName();
	}
}
