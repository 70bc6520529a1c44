/*
 * Sends XML requests to the DB2INFO.MD_MESSAGE stored procedure and returns its response, and
 * removes the DB2INFO catalog tables. callCubeViewsStoredProcedure binds the request and metadata,
 * runs the call, and reads the response from the third parameter. If the call fails with error
 * code -440, it runs defineStoredProcedure and then retries the same prepared call once.
 * dropCubeViewsCatalogTables sends one DROP TABLE per catalog table through dropTable, which turns
 * SQL errors into return codes so that every drop is still attempted.
 */
package com.ibm.cubeservices.advisor;

import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Utility methods to communicate with CubeViews and execute CubeViews requests and responses.
 */
public class CubeViews {

	/**
	 * Call CubeViews stored procedure.
	 * 
	 * @param pConnection
	 *            JDBC connection
	 * @param pXmlRequest
	 *            CubeViews XML request
	 * @param pXmlMetadata
	 *            CubeViews XML metadata
	 * @param pLogger
	 *            trace logger
	 * @return CubeViews XML response
	 * @throws Exception
	 */
	public static String callCubeViewsStoredProcedure(Connection pConnection, String pXmlRequest,
			String pXmlMetadata, DWELogger pLogger)
			throws Exception {
		pLogger.logTrace("CubeViews.callCubeViewsStoredProcedure - entry");
		pLogger.logTrace("CubeViews Request: " + pXmlRequest);
		pLogger.logTrace("CubeViews Metadata: " + pXmlMetadata);

		String response = "";
		// The three markers are request, metadata and response in that order. Only parameter 3 is
		// read back, so any change the procedure makes to its INOUT metadata argument is not
		// returned to the caller.
		String storedProcedureCall = "CALL DB2INFO.MD_MESSAGE(?, ?, ?)";
		CallableStatement callStmt = null;
		callStmt = pConnection.prepareCall(storedProcedureCall);
		// request
		callStmt.setString(1, pXmlRequest);
		// metadata
		callStmt.setString(2, pXmlMetadata);
		// response
		callStmt.registerOutParameter(3, Types.VARCHAR);
		// On -440 the retry reuses the statement with both inputs still bound. A second failure,
		// or any other error code, goes to the caller as an SQLException.
		try {
			// stored procedure execution - normal
			callStmt.execute();
		} catch (SQLException ex) {
			// expected sqlcode
			if (ex.getErrorCode() == -440) {
				// Assume that the stored procedure has not been created
				defineStoredProcedure(pConnection);
				// Try again
				callStmt.execute();
			} else
				throw ex;
		}
		// The output parameter can only be read after a successful execute, so this line runs only
		// when the first call or the retry succeeded.
		response = callStmt.getString(3);
		callStmt.close();

		pLogger.logTrace("CubeViews Response: " + response);
		pLogger.logTrace("CubeViews.callCubeViewsStoredProcedure - exit");
		return response;
	}

	/**
	 * Define CubeViews stored procedure.
	 * 
	 * @param pConnection
	 *            JDBC connection
	 * @throws Exception
	 */
	public static void defineStoredProcedure(Connection pConnection) throws Exception {
		// The CREATE runs before the GRANT. If the CREATE throws, for example because the
		// procedure already exists, the exception propagates and the GRANT is skipped.
		Statement stmt = pConnection.createStatement();
		String sql = "";
		sql = sql + "CREATE PROCEDURE DB2INFO.MD_MESSAGE";
		sql = sql + " (IN request CLOB(1M), INOUT metadata CLOB(1M), OUT response CLOB(1M))";
		sql = sql + " SPECIFIC MD_MESSAGE DYNAMIC RESULT SETS 0 MODIFIES SQL DATA NOT DETERMINISTIC";
		sql = sql + " CALLED ON NULL INPUT LANGUAGE C EXTERNAL NAME 'db2mdapi!MD_MESSAGE'";
		sql = sql + " FENCED NOT THREADSAFE PARAMETER STYLE DB2SQL PROGRAM TYPE SUB DBINFO";
		stmt.executeUpdate(sql);
		stmt.executeUpdate("GRANT EXECUTE ON PROCEDURE DB2INFO.MD_MESSAGE TO PUBLIC");
		stmt.close();
	}

	/**
	 * Drop the DB2INFO CubeViews catalog tables
	 * 
	 * @param pConnection
	 *            the database connection
	 * @return status - false indicates some sql error has occurred
	 */
	public static Boolean dropCubeViewsCatalogTables(Connection pConnection) throws SQLException {
		// rc keeps the first nonzero code only, because each later result is copied in only while
		// rc is still 0. Example: if the second drop returns -1 and a later one returns -2, rc
		// stays -1.
		Boolean status = true;
		int rc = 0;
		int rctmp = 0;

		// One Statement serves every drop. The drops run one after another in the order written,
		// and a failure does not stop them because dropTable never throws.
		Statement stmt = pConnection.createStatement();

		rctmp = dropTable(stmt, "SYSINFOAREL");
		if (rc == 0)
			rc = rctmp;

		rctmp = dropTable(stmt, "SYSINFOATTR");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOATTRAGGDIMUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOATTRAGGUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOATTRSQLPARUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOATTRSQLUSE");
		if (rc == 0)
			rc = rctmp;

		rctmp = dropTable(stmt, "SYSINFOCDIM");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCFACTS");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCFACTSATTRUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCHIER");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCHIERCLEVELUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCLEVELRELATTRUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCMOD");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCMODDIMJOINUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCUBE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCUBECDIMUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCUBELEVEL");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCUBEOPTSLICELEVELUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOCUBEOPTSLICEUSE");
		if (rc == 0)
			rc = rctmp;

		rctmp = dropTable(stmt, "SYSINFODIM");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFODIMATTRUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFODIMHIERUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFODIMJOINUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFODIMLEVELUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOFACTS");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOFACTSATTRUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOFACTSJOINUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOHIER");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOHIERFDUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOHIERLEVELUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOJOIN");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOJOINATTRUSE");
		if (rc == 0)
			rc = rctmp;

		rctmp = dropTable(stmt, "SYSINFOLEVEL");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOLEVELKEYATTRUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOLEVELORDERATTRUSE");
		if (rc == 0)
			rc = rctmp;
		rctmp = dropTable(stmt, "SYSINFOLEVELRELATTRUSE");
		if (rc == 0)
			rc = rctmp;

		rctmp = dropTable(stmt, "SYSINFOVERSION");
		if (rc == 0)
			rc = rctmp;

		stmt.close();
		// The result is true only when every drop either succeeded or failed with -204. It comes
		// back as a boxed Boolean.
		if (rc != 0)
			status = false;
		return status;
	}

	/**
	 * Returns 0 when the drop succeeds or fails with -204. For any other SQLException it returns
	 * that exception's error code.
	 */
	private static int dropTable(Statement pStmt, String pTableName) {
		int rc = 0;
		String sql = "DROP TABLE DB2INFO." + pTableName;
		try {
			pStmt.executeUpdate(sql);
		} catch (SQLException ex) {
			// sqlcode for table does not exist
			if (ex.getErrorCode() != -204)
				rc = ex.getErrorCode();
			return rc;
		}
		return rc;
	}
}
