package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.conn.bapi.JBapiConnect;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiFunction;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.trace.LogLevel;

/**
 * Class to be used for specific manipulation of a J-BAPI data function.
 */

public class SNWODPDataHandler extends SNWODPFunctionHandler {
    private static final int MAX_MDX_LINE_LEN = 75;

    
    private static final String CONSTRUCTOR_MSG = "Constructing SNWODPDataHandler for BAPI:"; //$NON-NLS-1$

    private Object dataSetID = null;
    
    /**
     * Construct a data request for the program ID passed
     * 
     * @param connection
     *            connection to use
     * @param jbConn
     *            reference to the BAPI connection object
     * @param progID
     *            ID of BAPI function
     * 
     * @throws SNWODPException
     *             if function not found in repository  
     *             
     * @throws LogonFailureException
     *            if the user failed to be authenticated
     */    
    public SNWODPDataHandler(SNWODPConnection connection, JBapiConnect jbConn, 
                         String progID) throws SNWODPException, LogonFailureException {
        super(connection,progID);
        
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) { //$NON-NLS-1$
        	SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, CONSTRUCTOR_MSG + progID);  //$NON-NLS-1$
        }
    }
    
    /**
     * Construct a data request for the BAPI function passed
     * 
     * @param connection
     *            connection to use
     * @param theFunction
     *            BAPI function
     * @throws SNWODPException
     *             if function not found in repository
     * @throws LogonFailureException
     *            if NW authentication fails
     */
    public SNWODPDataHandler(SNWODPConnection connection, JBapiFunction theFunction)
                             throws SNWODPException, LogonFailureException {
        super(connection, theFunction);
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) { //$NON-NLS-1$
        	SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, CONSTRUCTOR_MSG + theFunction.getFunctionName());  //$NON-NLS-1$
        }
    }	
   	
	/**
	 * Sets the DATASETID import parameter of the function
	 * to the passed value.
	 * 
	 * @param iDataID
	 * 			  value to initialize DATASETID
	 * @throws SNWODPException
	 * 			If fails to set the DATASETID import parameter.
	 */
	public void setDataSetID(Object iDataID) throws SNWODPException {
        checkForCancel();
		try {
			setImportParameter("DATASETID", iDataID);
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_SET_DATASET_ID, e);
		}
		// The cached ID is updated only after the import parameter was set, so a failed set leaves
		// the previous value in place.
		dataSetID = iDataID;
	}
	
	/**
	 * Set up all of the required parameters to extract an axis slice.
	 * 
	 * @param iDataId
	 *            DATASETID to process
	 * @param iAxisNumber
	 *            axis number to extract
	 * @param iStartPos
	 *            start position in axis slice
	 * @param iEndPos 
	 *            end position in axis slice
	 * @throws SNWODPException
	 * 			  If fails to set up the axis request parameters
	 *            
	 */
	public void setAxisDataParams(Object iDataId, int iAxisNumber, 
			int iStartPos, int iEndPos) throws SNWODPException {

		// Each slice request resets DATASETID first, so a handler reused across data sets always
		// targets the one passed in.
		setDataSetID(iDataId);
		setImportParameter("AXIS", iAxisNumber);
		setImportParameter("START_TUPLE", iStartPos);
		setImportParameter("END_TUPLE", iEndPos);
	}
	
	/**
	 * Set up all of the required parameters to extract a cell-data slice.
	 * 
	 * @param iDataId
	 *            DATASETID to process
	 * @param iStartPos
	 *            start position in cell data
	 * @param iEndPos 
	 *            end position in cell data  
	 * @throws SNWODPException
	 * 			  If fails to set up the cell data request parameters
	 *              
	 */
	public void setCellDataParams(Object iDataId,
			int iStartPos, int iEndPos) throws SNWODPException {

		setDataSetID(iDataId);
		setImportParameter("START_CELL", iStartPos);
		setImportParameter("END_CELL", iEndPos);
	}
	
	/**
	 * Clear the axis information tables
	 * @throws SNWODPException
	 * 			  if there is an error clearing any of the tables.
	 */
	public void clearAxisInfoTables() throws SNWODPException {
		clearTable("AXIS_INFO");
		clearTable("AXIS_DIMENSIONS");
		clearTable("AXIS_LEVELS");
		clearTable("DIM_PRPTYS");
		clearTable("FLTCOLINFO");
	}
	
	/**
	 * Clear the various axis data tables
	 * @throws SNWODPException
	 * 			  if there is an error clearing any of the tables.
	 */
	public void clearAxisDataTables() throws SNWODPException {
		clearTable("MNDTRY_PRPTYS");
		clearTable("OPTION_PRPTYS_KEYS");
		clearTable("OPTION_PRPTYS_VALS");
	}
	
	/**
	 * Clears the cell value and cell property tables before a new cell-data request.
	 */
	public void clearCellTables() throws SNWODPException {
		clearTable("CELL_DATA");	// actual data values
		clearTable("CELL_PROPS");	// properties of the cells
	}

	/**
	 * Use the specified IN or INOUT parameter to get the dataset ID
	 * @throws SNWODPException
	 * 			  if getting the dataset ID fails
	 */
	public void extractDataSetID() throws SNWODPException { 
        checkForCancel();
		try {
			// This overwrites the cached ID with whatever the function now holds in DATASETID,
			// which may differ from the value set before the call.
			dataSetID = mFunction.getParam("DATASETID");
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_GET_DATASET_ID_FAILED, e);
		}		
	}
	
	/**
	 * Return the dataset ID (DATASETID variable)
	 * @return the dataSetID
	 */
	public Object getDataSetID() {
		return dataSetID;
	}	
	
	public void createObject(String mdxQuery) throws SNWODPException {
		JBapiTable commandTable = null;
		String tmpQuery = null;
		int iStart = 0;
		// Each COMMAND_TEXT row holds at most 75 characters of MDX, so a 180-character query
		// becomes three rows: 0-75, 75-150 and 150-180. An empty query appends no rows and leaves
		// the table cleared.
		int iEnd   = Math.min(MAX_MDX_LINE_LEN, mdxQuery.length());
		int mdxLen = mdxQuery.length();

		// cache reset mode 2 clears the SAP user cache
		int iCacheReset = SNWODPConfig.instance().getServerCacheReset();
		// Only cache reset mode 2 clears the user cache here, and it happens before the command
		// text is written.
		if (iCacheReset == 2)
			clearSAPUserCache();
		
		commandTable = getTable("COMMAND_TEXT");
		if (commandTable == null)
			throw new SNWODPException(SNWODPMessageKeys.ERR_TABLE_NOT_FOUND, "COMMAND_TEXT");
		
		try {
			commandTable.clearContent();
		
			// Chunk up the MDX string to the BAPI.
			while (iStart < mdxLen) {
                checkForCancel();
				commandTable.appendRow();
				tmpQuery = mdxQuery.substring(iStart, iEnd);

				// Only the first pass can yield an empty chunk, and only when the query is empty,
				// which the loop condition already excludes; the guard keeps an empty field from
				// being written.
				if (tmpQuery.length() > 0)
					commandTable.setFieldByIndex(0, tmpQuery);

				// The end index is clamped to the query length so the last substring never runs
				// past the string, whatever remainder the final chunk has.
				iStart = iEnd;
				iEnd += MAX_MDX_LINE_LEN;
				if (iEnd > mdxLen)
					iEnd = mdxLen;
			}
		} catch (JBapiException e) {
			throw new SNWODPException(
					SNWODPMessageKeys.ERR_SET_MDX_TEXT, e);
		} finally {
			// The table handle is released on both success and failure. A null handle cannot reach
			// this point because the null check above throws first.
			commandTable.release();
		}
	}
	
	/**
	 * After sending an axis request to get all of the axis information, call
	 * this method to fill up the SAPData structure with all of the resulting
	 * tables.
	 * 
	 * @param commandData
	 * 			  SAP Data object which holds the resulting tables
	 * @return the commandData object with all of the required data tables
	 * @throws SNWODPException
	 * 			  if it fails to get the tables
	 */
	public SNWODPSAPData getAxisTables(SNWODPSAPData commandData) throws SNWODPException {
        checkForCancel();
		// The slot indexes 0 to 4 follow the order of clearAxisInfoTables; readers of commandData
		// depend on this mapping.
		commandData.setData(0, getTable("AXIS_INFO"));
		commandData.setData(1, getTable("AXIS_DIMENSIONS"));
		commandData.setData(2, getTable("AXIS_LEVELS"));
		commandData.setData(3, getTable("DIM_PRPTYS"));
		commandData.setData(4, getTable("FLTCOLINFO"));
		
		return commandData;
	}
	
	/**
	 * Get the actual cell data from the result of a cell data request
	 * @param commandData
	 * 			  The SAP Data object that will hold all of the tables
	 * @return the command data object holding the cell tables
	 * @throws SNWODPException
	 * 			  if it fails to get the tables
	 */
	public SNWODPSAPData getCellTables(SNWODPSAPData commandData) throws SNWODPException {
        checkForCancel();
		commandData.setData(0, getTable("CELL_DATA"));	// the cell data
		commandData.setData(1, getTable("CELL_PROPS"));	// the cell properties
		
		return commandData;
	}
	
	public SNWODPSAPData getAxisDataTables(SNWODPSAPData commandData) throws SNWODPException {
        checkForCancel();
		// These slots are filled in reverse: values go to 0, keys to 1 and mandatory properties to
		// 2. Keep the mapping if the order changes.
		commandData.setData(2, getTable("MNDTRY_PRPTYS"));
		commandData.setData(1, getTable("OPTION_PRPTYS_KEYS"));
		commandData.setData(0, getTable("OPTION_PRPTYS_VALS"));
		
		return commandData;
	}
}
