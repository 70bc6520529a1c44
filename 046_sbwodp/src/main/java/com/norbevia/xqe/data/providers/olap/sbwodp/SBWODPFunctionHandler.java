package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiCancelException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiClient;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiFunction;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiSAPException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiStructure;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

//SBWODP function wrapper class
//*****************************************************************************
//SBWODP Function Handler. This class should be extended by all function
//handlers in the Data Access Layer hierarchy, and used to perform all
//calls to BAPI/RFC Functions.
//*****************************************************************************
public abstract class SBWODPFunctionHandler implements ICancelable, IReleasable {
	
    // Logging constants

    private static final String STR_TIMING_START_MSG = "Start Execution of ";
    
    /**
     * Timing end message is logged in the finally block, so it appears even when the call fails.
     */
    private static final String STR_TIMING_END_MSG = "End Execution of ";
    
    private static final String STR_EXECUTE_MSG = "Executing: ";
    
    private static final String STR_SET_KEYDATE_MSG = ": setting Keydate: ";
    
    private static final String STR_SET_PARAM_MSG = ": setting Input Parameter \"";
    
    private static final String STR_ENDQUOTE = "\"";
    
    /**
     * Text in an RFC message that marks SIDS table corruption and triggers the single retry in
     * execute.
     */
    private static final String STR_CORRUPTED_SID_TAG = "CL_RSDM_READ_MASTER_DATA";
    
    //Member variable definitions

    /**
     * Parent connection object that will create the JBapiConnection to be used by
     * this SBWODPFunctionHandler
     */
    protected SBWODPConnection connection;

    /**
    * JBapi function being wrapped by this function handler
    */
  protected JBapiFunction function = null;

  /**
   * JBapiClient to which this function handler is bound.
   */
  protected JBapiClient client;

  /**
   * Boolean value that determines whether an outstanding cancel request is being processed.
   */
  protected boolean cancelReceived = false;

  /**
   * Protected constructor - only objects within this package as well as directly 
   * subordinate classes will be allowed to call this method.
   *  
   * @param SBWODPConnection sbwodpConnection Connection that will be used to create
   *                                       the function handled by this handler; 
   *                                       will create a new JBapiClient
   * 
   * @param String functionName Name of the BAPI function that will be wrapped by
   *                            this Function Handler.
   *  
   * @throws LogonFailureException
   * @throws SBWODPException
   */  
  protected SBWODPFunctionHandler(SBWODPConnection sbwodpConnection, String functionName) throws LogonFailureException, SBWODPException
  {
	// A failure from getClient or getFunction is rewrapped with the function name; a logon failure
	// from getClient propagates as is.
	this.connection = sbwodpConnection;
	try
    {
      client = connection.getClient();
      function = client.getFunction(functionName);
    }
    catch(JBapiException e)
    {
      throw new SBWODPException(SBWODPMessageKeys.ERR_FNC_HANDLE_ERROR, e, functionName);
    }

    if(SBWODPLog.isOn("Function", LogLevel.TRACE))
    {
    	SBWODPLog.getLogger("Function").log(LogLevel.TRACE, 
    	                         "Initializing SBWODPFunctionHandler for: " + functionName);
    }
  }

  /**
   * Protected constructor for creating a function handler on an existing
   * JBapiClient of an existing connection.
   * 
   * @param SBWODPConnection connection Actual connection that will be used by this
   *                                    function handler.
   *                                    
   * @param JBapiClient clnt            JBapiClient that will be used to create the 
   *                                    JBapiFunction being wrapped by this Function
   *                                    Handler. It is the responsibility of the CLIENT
   *                                    of this class to ensure that the connection used 
   *                                    by this client is locked properly.
   *                                    
   * @param String functionName         Name of the BAPI function that will be wrapped 
   *                                    by this Function Handler.
   *  
   *  @throws SBWODPException
   */  
  protected SBWODPFunctionHandler(SBWODPConnection sbwodpConnection,
		                          JBapiClient clnt, String functionName) throws SBWODPException
  {
	// The caller owns the locking of the connection behind clnt; this handler does not lock it.
	this.connection = sbwodpConnection;
	this.client = clnt;
	try
    {
      function = client.getFunction(functionName);
    }
    catch(JBapiException e)
    {
      throw new SBWODPException(SBWODPMessageKeys.ERR_FNC_HANDLE_ERROR, e, functionName);
    }

    if(SBWODPLog.isOn("Function", LogLevel.TRACE))
    {
    	SBWODPLog.getLogger("Function").log(LogLevel.TRACE, 
    	                         "Initializing SBWODPFunctionHandler on existing connection for: " + functionName);
    }
  }

  /**
   * Cancels the current function call. If no function call is currently active,
   * will simply prevent the next function call from firing.
   *
   * @throws CancelUnsuccessfulException
   *
   * @see com.norbevia.xqe.bibushandler.ICancelable#cancel()
   */
  public void cancel() throws CancelUnsuccessfulException
  {
    // If we have not already been cancelled ...
    if (!cancelReceived)
    {
        // The flag is set before cancelSoft, so even if cancelling the live call fails, the next
        // call still sees the cancel.
        try
        {
          cancelReceived = true;

          // With no function yet, only the flag is set and the next checkForCancel throws.
          if (function != null)
          {
            if (SBWODPLog.isOn("Function", LogLevel.TRACE))
            {
            	SBWODPLog.getLogger("Function").log(LogLevel
                                         .TRACE, "Cancelling: " 
                                         + function.getFunctionName());
            }
            function.cancelSoft();
          }
        }
        catch (JBapiException e)
        {
          throw new CancelUnsuccessfulException();
        }
    }
  }

  /**
   * Cancelling by request source is not supported; always fails.
   * 
   * @param cancelSource source of the cancel request
   * @throws CancelUnsuccessfulException always
   *
   * @see com.norbevia.xqe.bibushandler.ICancelable#cancel(com.norbevia
      .xqe.bibushandler.CancelRequestSourceEnum)
   */
  public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException
  {
      // Always fails, whatever the source.
      throw new CancelUnsuccessfulException();
  }

  /**
   * Checks for cancel request
   *
   * @throws OperationCanceledException When cancelled
   */
  protected void checkForCancel() throws OperationCanceledException
  {
      if (cancelReceived)
      {
          throw new OperationCanceledException();
      }
  }
  
  /**
   * Executes a JBapi Function. Generates the appropriate logging 
   * before and after execution of the function, and maps the SAP AS
   * exceptions raised by the call. The execute method does 
   * NOT cleanup temporary locks on the function being executed.
   * 
   * @param boolean Identifies whether or not this is the first or second attempt
   *                to run this BAPI. If this is the first attempt, the Function
   *                Handler will perform retry upon SIDS table corruption.
   * @param boolean checkRtn whether the return code is checked
   * 
   * @throws SBWODPException Upon general failure of execute 
   * @throws OperationCanceledException Upon cancel
   */
  private void execute(boolean retry, boolean checkRtn) throws SBWODPException, OperationCanceledException
  {
      // Stays null unless Timing logging is on; the finally block only logs the end message when
      // the start message was logged.
      XQELogger logger = null;
      try
      {
          if (SBWODPLog.isOn("Function", LogLevel.TRACE))
          {
          	SBWODPLog.getLogger("Function").log(LogLevel
                                       .TRACE, STR_EXECUTE_MSG + function.getFunctionName());
          }

          if (SBWODPLog.isOn("Timing", LogLevel.INFO))
          {
              logger = SBWODPLog.getLogger("Timing");
              logger.log(LogLevel.INFO,
                         OperationEnum.START,
                         STR_TIMING_START_MSG + function.getFunctionName());
          }

          if (SBWODPLog.isOn("Connection", LogLevel.INFO))
          {
          	SBWODPLog.getLogger("Connection").log(LogLevel.INFO,
                                          "Executing BAPI: " 
                                          + function.getFunctionName() + 
                                          " on connection: " + client.getConnectionHandle());
          }

          // Cancellation of the running call surfaces as JBapiCancelException and is mapped to
          // OperationCanceledException.
          client.execute(function, checkRtn);
      }
      catch (JBapiCancelException ce)
      {
          throw new OperationCanceledException();
      }
      catch(JBapiSAPException se)
      {
        // These error keys are passed on unchanged, without invalidating the connection.
        if(se.getErrorKey().equals("012"))
        {  
          // These specific error keys are rethrown as JBapiSAPException and leave the connection
          // usable.
          throw se;         
        }
        
        if (se.getErrorKey().equals("887"))
        {
            throw se;
        }
        
        if (se.getErrorKey().equals("201"))
        {
          throw se;
        }        
        
        if (se.getErrorKey().equals("520"))
        {
          throw se;
        }

        if (se.getErrorKey().equals("037"))
        {
          throw se;
        }

        // System failures are logged at ERROR and rethrown without invalidating the connection.
        if (se.getErrorKey().equals("RFC_ERROR_SYSTEM_FAILURE"))
        {
          //  A serious error has occurred on the SAP connection; be sure to
          //  log an error. 
          SBWODPLog.getLogger("Exception").log(LogLevel.ERROR, 
                                        function.getFunctionName() + 
                                        " failed with error " +
                                        "RFC_ERROR_SYSTEM_FAILURE");
          throw se;
        }


      // Key 299 carries ABAP messages; only SIDS corruption gets a retry, every other 299
      // invalidates the connection.
      if (se.getErrorKey().equals("299"))
      {
          // SAP messaging occurred. If this is corruption in the SIDS Table, 
          // re-try once after clearing the SAP caches. Otherwise, invalidate
          // the connection and report the error.
          
          if (se.getRFCMessage().contains(STR_CORRUPTED_SID_TAG))
          {
            // Retry is true only on the first attempt, so the recursion is at most one level deep.
            if (retry) // Retry on the first attempt only. If we have retried, we need to shutdown
            {
            	// Both server caches are flushed before re-running the same function with retry
            	// false.
            	clearSAPMetadataCache();
            	clearSAPUserCache();
                SBWODPLog.getLogger("Connection").log(LogLevel.WARN, 
                              "Flushing SAP server caches and re-trying BAPI in response to SIDS Table corruption");
               execute(false, checkRtn);
               return;
            }
            else
            {
                // The connection is invalidated before the exception is thrown so it is not reused
                // after a failed retry.
                client.invalidateConnection();
            	SBWODPLog.getLogger("Connection").log(LogLevel.WARN, 
                                             "Invalidating connection in response to SIDS Table corruption");
                throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_ERROR, 
                                                   se, 
                                                   function.getFunctionName());
            }
          }
          else // Any other ABAP error on the server
          {
              client.invalidateConnection();
          	SBWODPLog.getLogger("Connection").log(LogLevel.WARN, 
                                         "Invalidating connection in response to ABAP error on server");
            throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_ERROR, 
                                                se, 
                                                function.getFunctionName());  
          }
      }
      else
      {
        // Any other SAP error key invalidates the connection.
        client.invalidateConnection();
        throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_ERROR, 
                                            se, 
                                            function.getFunctionName());
      }
    }
    catch (JBapiException e)
    {
      // Non-SAP JBapi failures are wrapped but do not invalidate the connection.
      throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_ERROR, 
                                          e, 
                                          function.getFunctionName());
    }
    finally
    {
      if (logger != null)
          logger.log(LogLevel.INFO, 
                     OperationEnum.END,
                     STR_TIMING_END_MSG + function.getFunctionName());
    }
  }

  /**
   * Executes a JBapi Function, checking the return code as configured. 
   * The execute method does NOT cleanup temporary locks on the function 
   * being executed.
   *        
   * @throws SBWODPException Upon general failure of execute 
   * @throws OperationCanceledException Upon cancel
   */
  protected void executeFunction() throws SBWODPException, 
                                          OperationCanceledException
  {
      // First attempt, so SIDS corruption may be retried once; return code checking follows
      // configuration.
      execute(true, SBWODPConfig.instance().getCheckReturnCode());
  }
  

  /**
   * Executes a JBApi Function without checking the Return Code
   * 
   * @throws SBWODPException Upon general failure of execute 
   * @throws OperationCanceledException Upon Cancel
   */
  protected void executeFunctionNoCheck() throws SBWODPException, 
                                                 OperationCanceledException
  {
      // First attempt with return code checking always off.
      execute(true, false);
  }

  /**
   * Clears the SAP AS Metadata cache
   * 
   * @throws SBWODPException When unable to clear metadata cache
   */
  protected void clearSAPMetadataCache()
  {
      // Runs on the handler's client but as a separate function that is released in finally.
      JBapiFunction clearCache = client.getFunction("BAPI_MDPROVIDER_REFRESH");
      try
      {
          if (SBWODPLog.isOn("Function", LogLevel.TRACE))
          {
          	SBWODPLog.getLogger("Function").log(LogLevel.TRACE, "Clearing SAP Metadata Cache");
          }

          // Return code is not checked for the cache refresh.
          client.execute(clearCache, false);
      }
      catch (JBapiCancelException ce)
      {
          throw new OperationCanceledException();
      }
      catch (JBapiException e)
      {
          throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_ERROR, 
                                             e, 
                                             clearCache.getFunctionName());
      }
      finally
      {
          clearCache.release();
      }
  }

  /**
   * Clears the SAP AS User Client cache
   * 
   * @throws SBWODPException
   */
  protected void clearSAPUserCache()
  {
      // Same pattern as clearSAPMetadataCache, released in finally whatever happens.
      JBapiFunction clearCache = client.getFunction("RSCR_API_USER_CACHE_CLEAR");
      try
      {
          if (SBWODPLog.isOn("Function", LogLevel.TRACE))
          {
          	SBWODPLog.getLogger("Function").log(LogLevel.TRACE, "Clearing SAP User Cache");
          }
          client.execute(clearCache, false);
      }
      catch (JBapiCancelException ce)
      {
          throw new OperationCanceledException();
      }
      catch (JBapiException e)
      {
          throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_ERROR,
                                             e,
                                             clearCache.getFunctionName());
      }
      finally
      {
          clearCache.release();
      }
  }

  /**
   * Sets up a wrapper for RFC_ABAP_INSTALL_AND_RUN to run a dynamic ABAP trace.
   * @param String mode         - the MODE import parameter, ignored if null or empty
   * @param String id           - the PROGRAMNAME import parameter, ignored if null or empty
   * @param String abapCode     - the ABAP code we want to execute.  Will be split into 
   *                              rows at line breaks or at the program table's row length.
   * @return JBapiFunction the function argument
   * @throws SBWODPException
   */
  protected JBapiFunction installAndRunABAP(String mode, String id, 
                                          String abapCode) throws SBWODPException
  {
    // Only valid when this handler wraps RFC_ABAP_INSTALL_AND_RUN; otherwise it fails before
    // touching any parameter.
    if (!function.getFunctionName().equals("RFC_ABAP_INSTALL_AND_RUN"))
    {
      throw new SBWODPException(SBWODPMessageKeys.ERR_WRONG_FUNCTION, 
                                            "RFC_ABAP_INSTALL_AND_RUN", 
                                            function.getFunctionName());
    }

    try
    {
      if (SBWODPLog.isOn("Function", LogLevel.TRACE))
      {
      	SBWODPLog.getLogger("Function").log(LogLevel.TRACE, 
      	                             "Install and Run ABAP");
      }

      if (SBWODPLog.isOn("Function", LogLevel.INFO))
      {
      	SBWODPLog.getLogger("Function").log(LogLevel.INFO, "Dynamic ABAP Trace: " + abapCode);
      }

      if (mode != null && mode.length() > 0)
      {
        setImportParameter("MODE", mode);
      }

      if (id != null && id.length() > 0)
      {
        setImportParameter("PROGRAMNAME", id);
      }

      // The PROGRAM table is cleared so rows from an earlier run are not executed again.
      JBapiTable program = getTable("PROGRAM");
      program.clear();

      // Maximum characters per row; longer lines are split across several rows.
      int lineSz = program.getRowLength();
      int start = 0;
      int count = 0;
      int progSize = abapCode.length();
      String progPart = null;

	// Split the source into rows of the program table, breaking at line
	// ends or when the row length is reached

      while (start < progSize)
      {
    	  // A long source can be aborted between rows.
    	  checkForCancel();
    	  // A row ends at the row length, at end of input, or at CR or LF. Example: lineSz 72 and
    	  // a 100 char line gives rows of 72 and 28.
    	  if (count >= (start + lineSz) || count >= progSize 
                    || abapCode.charAt(count) == '\n' || abapCode.charAt(count) == '\r')
        {
    		  // Nonempty span from start to count becomes one row; count is not advanced, so a
    		  // break character becomes the next start and is skipped on the next pass.
    		  if (count > start)
    		  {
    			  program.appendRow();
    			  progPart = abapCode.substring(start, count);
			  
	    		  if (progPart.length() > 0)
	    		  {
	    			  program.setValue(0, progPart);
	    		  }
        } 
    		  else if (count == start) 
    		  {
            // line break character, just move on
    			  count++;
    		  }
			  
    		  // Progress comes from this assignment or from count++, so the loop always ends.
    		  start = count;
    	} 
    	else 
    	{

          count++;
    	}
      }

      // Clear the WRITES table
      JBapiTable writes = getTable("WRITES");
      // Old output lines are cleared before the run so WRITES holds only this run's output.
      writes.clear();
      writes.release();
      
      program.release();

      // Runs without a return code check, with the one retry on SIDS corruption.
      executeFunctionNoCheck();
    }
    catch (JBapiCancelException ce)
    {
        throw new OperationCanceledException();
    }
    catch (JBapiException e)
    {
        throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_ERROR,
                                           e,
                                           function.getFunctionName());
    }

    // Returned so the caller can read the WRITES output of the run.
    return function;
  }

  /**
   * Gets the table with the specified name from the JBapiFunction being 
   * wrapped by this function handler
   *
   * @param String tableName
   * @return JBapiTable that was retrieved.
   * @throws SBWODPException Thrown if table can't be retrieved.
   */
  protected JBapiTable getTable(String tableName) throws SBWODPException
  {
    try
    {
      return function.getTableParameter(tableName);
    }
    catch(JBapiException e)
    {
      throw new SBWODPException(SBWODPMessageKeys.ERR_GET_TABLE_FAILED, 
                                          e, 
                                          tableName);
    }
  }
  

  /**
   * Gets the export parameter with the specified name from the JBapiFunction 
   * being wrapped by this function handler
   *
   * @param String param Name of the parameter to get
   * 
   * @return Object Object representing that value of that parameter. 
   * 
   * @throws SBWODPException Thrown if parameter can't be retrieved..
   */
  protected Object getExportParameter(String param) throws SBWODPException
  {
    try
    {
      return function.getExportParameterValue(param);
    }
    catch(JBapiException e)
    {
      throw new SBWODPException(SBWODPMessageKeys.ERR_GET_EXPORT_PARAM_FAILED, 
                                          e, 
                                          param);
    }
  }

  /**
   * Gets the export structure with the specified name from the 
   * JBapiFunction being wrapped by this function handler 
   *
   * @param String export structure name
   * 
   * @return JBapiStructure the export structure fetched directly from the JBapiFunction
   * 
   * @throws SBWODPException
   */
  protected JBapiStructure getExportStructure(String exStructName) throws SBWODPException
  {
    try
    {
      return function.getExportStructure(exStructName);
    }
    catch(JBapiException e)
    {
      throw new SBWODPException(SBWODPMessageKeys.ERR_GET_EXPORT_STRUCT_FAILED, 
                                          e, 
                                          exStructName);
    }
  }

  /**
   * Sets keydate param to keyDate if it is non-null; otherwise, 
   * sets the parameter to "00000000".
   * 
   * @param String date  String representing key date to be set on this parameter, 
   *                     or null to set parameter to "00000000" 
   * @throws SBWODPException
   */
  protected void setKeyDateParam(String keyDate) throws SBWODPException
  {

    // Null key date becomes "00000000" rather than being left unset.
    if (keyDate != null)
    {
      if(SBWODPLog.isOn("Function", LogLevel.INFO))
      {
    	SBWODPLog.getLogger("Function").log(LogLevel.INFO, 
    	                             function.getFunctionName() 
                                             + STR_SET_KEYDATE_MSG + keyDate);
      }
      setImportParameter("KEY_DATE", keyDate);
    }
    else
    {
      if (SBWODPLog.isOn("Function", LogLevel.INFO))
      {
          SBWODPLog.getLogger("Function").log(LogLevel.INFO, function.getFunctionName()
              + STR_SET_KEYDATE_MSG + "00000000");
      }
      setImportParameter("KEY_DATE", "00000000");
    }
  }

  /**
   * Sets the import parameter with the specified name on the JBapiFunction 
   * being wrapped by this function handler 
   *
   * @param String importName name of the import
   * @param Object value  Object whose toString() value is set on the
   *                      import parameter. 
   * 
   * @throws SBWODPException Upon failure to set the import parameter to the 
   *                          requested value.
   */
  protected void setImportParameter(String importName, Object value) throws SBWODPException
  {
    try
    {
    	if(SBWODPLog.isOn("Function", LogLevel.INFO))
        {
    		SBWODPLog.getLogger("Function").log(LogLevel.INFO,
           	                                    function.getFunctionName() 
                                                + STR_SET_PARAM_MSG + importName + STR_ENDQUOTE
                                                + " to \"" + value.toString() + STR_ENDQUOTE);
        }
    	// value must be non-null; toString is called on it here and when logging.
    	function.setImportParameter(importName, value.toString());
    }
    catch(JBapiException e)
    {
      throw new SBWODPException(SBWODPMessageKeys.ERR_SET_IMPORT_PARAM_FAILED, 
                                          e, 
                                          importName);
     }
  }

  /**
   * Sets the numeric import parameter with the specified integer value on 
   * the JBapiFunction being wrapped by this function handler.
   * 
   * @param String name 
   * @param int value
   * 
   * @throws SBWODPException Upon failure to set the input parameter.
   */
  protected void setImportParameter(String name, int value) throws SBWODPException
  {
      try
      {
      	if(SBWODPLog.isOn("Function", LogLevel.INFO))
          {
      		SBWODPLog.getLogger("Function").log(LogLevel.INFO,
             	                                function.getFunctionName() 
                                                  + STR_SET_PARAM_MSG + name + STR_ENDQUOTE
                                                  + " to (integer) \"" + value + STR_ENDQUOTE);
          }
          // The integer is sent as its decimal string.
          function.setImportParameter(name, XQEIntegerPool.getInteger(value).toString());
      }
      catch(JBapiException e)
      {
        throw new SBWODPException(SBWODPMessageKeys.ERR_SET_IMPORT_PARAM_FAILED, 
                                            e, 
                                            name);
       }
  }

  /**
   * Gets an Import structure with the specified name from the JBapiFunction.
   *
   * @param String importName Name of the structure to get
   * 
   * @return JBapiStructure Import structure fetched
   * 
   * @throws SBWODPException Upon failure to get the import structure
   */
  protected JBapiStructure getImportStructure(String importName) throws SBWODPException
  {
      try
      {
          return function.getImportStructure(importName);
      }
      catch(JBapiException e)
      {
        // Reports failure with the export structure message key even though this reads an import
        // structure.
        throw new SBWODPException(SBWODPMessageKeys.ERR_GET_EXPORT_STRUCT_FAILED, 
                                            e, 
                                            importName);
       }
  }

  /**
   * Clears the content of the specified table on the function being wrapped by 
   * this SBWODPFunctionHandler.
   * 
   * @param String tableName Name of the table being cleared
   * @throws SBWODPException Upon failure to clear the table.
   */
  protected void clearTable(String tableName) throws SBWODPException
  {
      try
      {  	  
        if (SBWODPLog.isOn("Function", LogLevel.TRACE))
        {
        	SBWODPLog.getLogger("Function").log(LogLevel.TRACE, "Clearing Table: " + tableName); 	
        }
        getTable(tableName).clear();
      }
      catch(JBapiException e)
      {
          throw new SBWODPException(SBWODPMessageKeys.ERR_CLEAR_TABLE, e);
      }
  }
  
  /* (non-Javadoc)
   * @see com.norbevia.xqe.util.IReleasable#release()
   */
  @Override
  public void release()
  {
    // Clearing the field before release makes a second call do nothing.
    if (function != null)
    {
      // After release every method that uses function fails, including cancel, which only sets the
      // flag.
      JBapiFunction localFunc = function;
      function = null;
      
      localFunc.release();
    }
  }
}
