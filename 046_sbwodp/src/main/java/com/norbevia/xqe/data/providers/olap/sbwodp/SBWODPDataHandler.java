package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiClient;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.trace.LogLevel;

/**
 * Provider-specific implementation of the Function Handler object.
 */
public class SBWODPDataHandler extends SBWODPFunctionHandler {

	/**
	 * Longest piece of MDX that createObject writes into one row of the COMMAND_TEXT table.
	 */
	private static final int MAX_MDX_LINE_LEN = 75;
	private Object dataSetID = null;

	/**
	 * This constructor is used to inform the SBWODPDataHandler where to go to
	 * read data, and also what kind of function it will be handling.
	 * 
	 * @param connection
	 *            Parent Connection object. Contains access to the JBapiClient,
	 *            Connection Properties etc..
	 * @param client
	 *            JBapi Client that establishes connection to SAP BW
	 * @param functionName
	 *            String representing the BAPI_NAME this Function Handler will
	 *            execute
	 * @throws SBWODPException
	 */
	public SBWODPDataHandler(SBWODPConnection connection, JBapiClient client, String functionName)
			throws SBWODPException, LogonFailureException {
		super(connection, client, functionName);
		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
					"Constructing SBWODPDataHandler for BAPI: " + functionName);

		}
	}

	/**
	 * Sets the Dataset Id
	 * 
	 * @throws SBWODPException
	 */
	public void setDataSetID(Object dataID) throws SBWODPException {
	    // A pending cancel is checked before the import parameter is set.
	    checkForCancel();
		try {
			setImportParameter("DATASETID", dataID);
		} catch (JBapiException je) {
			throw new SBWODPException(
					SBWODPMessageKeys.ERR_SET_DATASET_ID, je);
		}
		// Stored only after the import parameter was set, so a failed call leaves the old ID in
		// place.
		this.dataSetID = dataID;
	}

	/**
	 * Sets the Dataset Id and the indexes into the MDX Cell data for which this
	 * method should return values for
	 * 
	 * @param dataID
	 *            Dataset ID used to populate return data
	 * @param axis
	 *            Axis for which data is returned
	 * @param iStartTuple
	 *            The starting tuple index
	 * @param iEndTuple
	 *            The ending tuple index
	 * @throws SBWODPException
	 */
	public void setAxisDataParams(Object dataID, int axis, int iStartTuple,
			int iEndTuple) throws SBWODPException {

		// Each setter may throw; any parameters set earlier in the method stay set on the function
		// when a later one fails.
		setDataSetID(dataID);
		setImportParameter("AXIS", axis);
		setImportParameter("START_TUPLE", iStartTuple);
		setImportParameter("END_TUPLE", iEndTuple);

	}

	/**
	 * Sets the Dataset Id and the indexes into the MDX Cell data for
	 * getCellData
	 * 
	 * @param dataID
	 *            Dataset ID used to populate return data
	 * @param iStartCell
	 *            The starting cell index
	 * @param iEndCell
	 *            The ending cell index
	 * @throws SBWODPException
	 */
	public void setCellDataParams(Object dataID, int iStartCell, int iEndCell)
			throws SBWODPException {

		setDataSetID(dataID);
		setImportParameter("START_CELL", iStartCell);
		setImportParameter("END_CELL", iEndCell);
	}

	/**
	 * Clears the Axis Information tables (AXIS_INFO, AXIS_DIMENSIONS,
	 * AXIS_LEVELS, DIM_PRPTYS, FLTCOLINFO)
	 * 
	 * @throws SBWODPException
	 */
	public void clearAxisInfoTables() throws SBWODPException {

		clearTable("AXIS_INFO");
		clearTable("AXIS_DIMENSIONS");
		clearTable("AXIS_LEVELS");
		clearTable("DIM_PRPTYS");
		clearTable("FLTCOLINFO");

	}

	/**
	 * Clears the Axis Data Tables (MNDTRY_PRPTYS, OPTION_PRPTYS_KEYS,
	 * OPTION_PRPTYS_VALS)
	 * 
	 * @throws SBWODPException
	 */
	public void clearAxisDataTables() throws SBWODPException {

		clearTable("MNDTRY_PRPTYS");
		clearTable("OPTION_PRPTYS_KEYS");
		clearTable("OPTION_PRPTYS_VALS");
	}

	/**
	 * Clears both the Cell Data and Cell Property Tables (CELL_DATA,
	 * CELL_PROPS)
	 * 
	 * @throws SBWODPException
	 */
	public void clearCellTables() throws SBWODPException {
		clearTable("CELL_DATA");
		clearTable("CELL_PROPS");

	}

	/**
	 * Extracts the datasetid from output parameter DATASETID
	 * 
	 * @throws SBWODPException
	 */

	public void extractDataSetID() throws SBWODPException {
        checkForCancel();
		// Retrieve the datasetid output parameter
		try {
			// Replaces any ID given earlier through setDataSetID with the one the function
			// returns.
			this.dataSetID = this.function.getExportParameterValue("DATASETID");
		} catch (JBapiException je) {
			throw new SBWODPException(
					SBWODPMessageKeys.ERR_GET_DATASET_ID_FAILED, je);
		}

	}

	/**
	 * Returns the dataSetID
	 * 
	 * @return The Dataset Id
	 */
	public Object getDataSetID() {
		return dataSetID;
	}

	/**
	 * Creates an object (DataSetID) based on an input MDX string
	 * 
	 */
	public void createObject(String sMDX) throws SBWODPException {

		JBapiTable mdxTab = null;
		String mdxPart = null;
		int nStart = 0;
		// Worked numbers: a 160-character MDX gives rows of 0-75, 75-150 and 150-160, which is
		// three rows.
		int nLast = sMDX.length();
		int nEnd = Math.min(MAX_MDX_LINE_LEN, nLast);

		// Are we setup to resetServerCache?
		if (SBWODPConfig.instance().getServerCacheReset() == 2) {
			clearSAPUserCache();
		}

		// Grab the Command Text BAPI Input Table
		mdxTab = getTable("COMMAND_TEXT");

		// Without COMMAND_TEXT the MDX cannot be sent, so this fails at once.
		if (mdxTab == null) {

			throw new SBWODPException(
					SBWODPMessageKeys.ERR_TABLE_NOT_FOUND,
					"COMMAND_TEXT");
		}

		// Iterate over the string, adding 75 characters at a time to the table
		try {
			// The table is cleared first so rows from an earlier call are not sent with the new
			// MDX. An empty string gives no rows.
			for (mdxTab.clear(); nStart < nLast; ) {
			    
                        // Checked once per row, so a cancel can stop the copy of a long statement
                        // partway through.
                        checkForCancel();
			    
				mdxTab.appendRow();
				mdxPart = sMDX.substring(nStart, nEnd);

				// Rows are never empty here, since nStart is always below nLast inside the loop.
				if (mdxPart.length() > 0) {
					mdxTab.setValue(0, mdxPart);
				}

				nStart = nEnd;
				nEnd += MAX_MDX_LINE_LEN;
				// Keeps the last piece inside the string, as a 75-character step can run past its
				// end.
				if (nEnd > nLast) {
					nEnd = nLast;
				}

			}

		} catch (JBapiException je) {
			throw new SBWODPException(
					SBWODPMessageKeys.ERR_SET_MDX_TEXT, je);
		} finally {
			// Runs on success and on failure.
			mdxTab.release();
		}

		// That's it, we're good! No output parameters to return...
		return;

	}

	/**
	 * Retrieves the AxisInfo Tables and ADDs them to
	 * the SBWODPSAPData object
	 * 
	 * @return sapData SBWODPSAPData
	 */
	public SBWODPSAPData getAxisTables(SBWODPSAPData sapData)
			throws SBWODPException {
        checkForCancel();
		// Each table goes in at the index from SBWODPConstants.AxisInfoTables, which readers of
		// sapData rely on.
		sapData.setData(SBWODPConstants.AxisInfoTables.AXIS_INFO, getTable("AXIS_INFO"));
		sapData.setData(SBWODPConstants.AxisInfoTables.AXIS_DIMENSIONS, getTable("AXIS_DIMENSIONS"));
		sapData
				.setData(SBWODPConstants.AxisInfoTables.AXIS_LEVELS,
						getTable("AXIS_LEVELS"));
		sapData
				.setData(SBWODPConstants.AxisInfoTables.DIM_PRPTYS,
						getTable("DIM_PRPTYS"));
		sapData.setData(SBWODPConstants.AxisInfoTables.FLTCOLINFO,
						getTable("FLTCOLINFO"));

		return sapData;

	}

	/**
	 * Retrieves the CellData Tables and ADDs them to
	 * the SBWODPSAPData object
	 * 
	 * @return sapData SBWODPSAPData
	 */
	public SBWODPSAPData getCellTables(SBWODPSAPData sapData)
			throws SBWODPException {
        checkForCancel();
		sapData.setData(SBWODPConstants.CellTables.CELL_DATA, getTable("CELL_DATA"));
		sapData.setData(SBWODPConstants.CellTables.CELL_PROPS, getTable("CELL_PROPS"));

		return sapData;
	}

	/**
	 * Retrieves the AxisData Tables and ADDs them to
	 * the SBWODPSAPData object
	 * 
	 * @return sapData SBWODPSAPData
	 */
	public SBWODPSAPData getAxisDataTables(SBWODPSAPData sapData)
			throws SBWODPException {
	    checkForCancel();
	    
		sapData.setData(SBWODPConstants.AxisDataTables.MNDTRY_PRPTYS,
						getTable("MNDTRY_PRPTYS"));
		sapData
				.setData(SBWODPConstants.AxisDataTables.OPTION_PRPTYS_KEYS,
						getTable("OPTION_PRPTYS_KEYS"));
		sapData
				.setData(SBWODPConstants.AxisDataTables.OPTION_PRPTYS_VALS,
						getTable("OPTION_PRPTYS_VALS"));

		return sapData;
	}
}
