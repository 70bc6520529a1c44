/*
 * Deletes expired staging data in one transaction on the given connection. It first removes
 * IPA_RECORDETAILS rows older than the threshold, using SQL chosen by JDBC driver class name. Only
 * if that removed at least one row does it then batch-delete log records, cube requests and report
 * requests whose ZIPIID no longer exists there. execute commits at the end, and the caller keeps
 * ownership of the connection.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector.cleaner;

import com.norbevia.pogo.util.PogoLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * This worker will be started to clean IPA staging data
 * </p>
 * <br>
 * @see ZipiCollectorCleaner
 */
public class CleanerWorker {

	private static final PogoLogger log = PogoLogger.getLogger();

	/**
	 * Hard coded delete SQLs, keyed by JDBC driver class name
	 */

	private static final HashMap<String, String> RECORDS = new HashMap<String, String> () {
		private static final long serialVersionUID = 10000L;

		{
			put("com.microsoft.sqlserver.jdbc.SQLServerDriver",
					"DELETE FROM IPA_RECORDETAILS WHERE DATEDIFF (SS, STARTDATETIME, GETDATE( )) > ");
			put("oracle.jdbc.OracleDriver",
					"delete from IPA_RECORDETAILS WHERE extract(day from (SYSTIMESTAMP - STARTDATETIME))*24*60*60 + extract(hour from (SYSTIMESTAMP - STARTDATETIME))*60*60 + extract(minute from (SYSTIMESTAMP - STARTDATETIME))*60  + extract(second from (SYSTIMESTAMP - STARTDATETIME)) > ");
			put("com.ibm.db2.jcc.DB2Driver",
					"DELETE FROM IPA_RECORDETAILS WHERE TIMESTAMPDIFF(2, CHAR(CURRENT_TIMESTAMP-STARTDATETIME)) > ");

		}
	};

	private static final String LOGRECORDS = "DELETE FROM IPA_LOGRECORDS where ZIPIID NOT IN (SELECT ZIPIID FROM IPA_RECORDETAILS )";

	private static final String ACTITIVITY_ACTIONS = "DELETE FROM IPA_ACTIVITY_ACTIONS where id not in (select ACTIVITYID from IPA_LOGRECORDS )";

	private static final String CUB_REQ = "DELETE FROM IPA_CUBE_REQ WHERE ZIPIID not in (select ZIPIID from IPA_RECORDETAILS )";

	private static final String REPORT_REQ = "DELETE FROM IPA_REPORT_REQ WHERE ZIPIID NOT IN (SELECT ZIPIID FROM IPA_RECORDETAILS )";

	private static final String SERVERS = "DELETE FROM IPA_SERVERS WHERE ID not in (SELECT SERVERNAMEID FROM IPA_LOGRECORDS)";

	private static final String USERS = "DELETE FROM IPA_USERS WHERE ID NOT IN ( SELECT USERID FROM IPA_RECORDETAILS)";
	
	
	private Connection con = null ;
	private String driver = null;

	// default to 10 hours
	private int dataExpireThreshold = 36000; 
	
	
	public CleanerWorker(Connection con, String driver, int dataExpireThreshold ){
		this.driver = driver;
		this.con = con;
		this.dataExpireThreshold = dataExpireThreshold;
	}
	
	
	
	public void execute() throws SQLException {
		
		// With auto-commit off, the record delete and the dependent deletes commit together at the
		// end; if any statement throws, the commit is skipped and the deletes stay uncommitted on
		// the connection.
		con.setAutoCommit(false);
		cleanTables();
		
		con.commit();
		
	}
	
	private void cleanTables() throws SQLException {
		
		// In a run that deletes no records, dependent rows orphaned earlier are left alone until a
		// later run removes at least one record.
		if( cleanRecordTable() ){
			
			Statement st = con.createStatement();

			// Clean dependents
			List<String> sqls = Arrays.asList(new String[] {
					 LOGRECORDS, CUB_REQ, REPORT_REQ,
					});

			// The logic will try to clean all dependent data
			for (String sql : sqls) {
				st.addBatch(sql);
			}
			
			// executeBatch returns one count per added statement, in order, so rowCount[i] matches
			// sqls.get(i).
			int[] rowCount = st.executeBatch();
			
			log(sqls, rowCount);
			
			st.close();
			
		}
		
	}

	
	private boolean cleanRecordTable() throws SQLException {
		Statement st = con.createStatement();
		
		log.debug("clean Record table with JDBC driver[", driver+"]");
		String recordDetails = getDeleteSQL(driver);
	
		int ret = st.executeUpdate(recordDetails);
		st.close();
		// Any deleted row makes this true and triggers the dependent cleanup.
		return ret > 0 ;
	}



	private void log(List<String> sqls, int[] rowCount) {
		for (int i = 0; i < rowCount.length; i++) {
			int count = rowCount[i];
			// Counts of zero or below are not logged, including the negative status codes some
			// drivers return for batch entries.
			if (count > 0) {
				// Print the SQL should correspond to count value
				log.debug("Delete SQL: " + sqls.get(i) + "  deleted count:" + rowCount[i] );
			}
		}
		
	}
	
	public String getDeleteSQL(String driver){
		// The threshold is appended as plain seconds, matching each SQL's age calculation in
		// seconds.
		return  RECORDS.get(driver) + String.valueOf(dataExpireThreshold);
	}
	
	
}
