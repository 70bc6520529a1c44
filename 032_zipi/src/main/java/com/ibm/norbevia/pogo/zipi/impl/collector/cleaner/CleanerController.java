package com.ibm.norbevia.pogo.zipi.impl.collector.cleaner;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;
import com.ibm.norbevia.pogo.zipi.impl.ConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This controller will start a thread to clean IPA staging data. A worker will 
 * be executed to clean ZIPI/IPA staging data 
 * 
 * These four tables have a strict relationship 
 *  
 *      - ipa_recordetails
 *          -- ipa_logrecords
 *          -- ipa_report_req
 *          -- ipa_cube_req
 *  
 * The threshold time for cleaning staging data is defined by "DataExpireThresholdInSeconds"
 * 
 * This controller is a singleton and only one clean worker can run
 */
public class CleanerController implements Runnable {
	
	/**
	 * Runs one cleaning pass at a time on a shared connection; overlapping runs are skipped
	 * through the running flag.
	 */
	private static final PogoLogger log = PogoLogger.getLogger();	
	
	private static CleanerController instance = null;

	private boolean running = false;
	
	private boolean isTestingMode = false;

	private ZipiDatabaseConfiguration config;
	
	private Connection con = null;
	
	private int dataExpireThreshold;

	/**
	 * Private constructor to enforce the singleton approach
	 * 
	 */
	private CleanerController(ZipiDatabaseConfiguration config) {
		this.config = config;		
	}

	@Override
	public void run() {
		// setRunning claims the flag atomically; in testing mode the claim is taken but the
		// finally below does not release it.
		if (setRunning() && !isTestingMode) {
			// The connection is kept between runs and opened only on first use or after a failure.
			if (con == null) {
				connect();
			}
			try {
				CleanerWorker worker = new CleanerWorker(con,
						config.getDriver(), dataExpireThreshold);
				worker.execute();
			} catch (Exception e) {
				String localizedMessage = e.getLocalizedMessage();
				if (localizedMessage != null
						&& localizedMessage.contains("Closed Connection")) {
					connect();
				}
				log.error(localizedMessage);
			} finally {
				// Always released so the next timer tick can start a run, even after a failure.
				this.setIsRunning(false);
			}
		} else {
			log.debug("Already running, skip");
		}
	}

	protected Connection getConnection() {
		return con;
	}
	
	protected void connect() {
		String driver = config.getDriver();
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			log.error("No JDBC driver found for ", driver);
		}
		ConnectionFactory sqlConnectionFactory =  new ConnectionFactory();
		try {
			con = sqlConnectionFactory.createSqlConnection(config);
		} catch (Exception e) {
			log.error("Failed to connect to ZIPI/IPA database 01", e);
		}
	}

	public static CleanerController getInstance( ZipiDatabaseConfiguration config) {
		return getInstance(config, false);
	}
	
	public static CleanerController getInstance(ZipiDatabaseConfiguration config,boolean isTestingMode) {
		// Testing mode always replaces the shared instance, so tests get a fresh controller with
		// no connection.
		if (instance == null || isTestingMode) {
			instance = new CleanerController(config);
			instance.isTestingMode = isTestingMode;
		}
		return instance;
	}

	public synchronized boolean isRunning() {
		return running;
	}
	
	private synchronized void setIsRunning(boolean status) {
		running = status;
	}

	/**
	 * Check and set share one lock so only one caller gets true while a run is in progress.
	 */
	public synchronized boolean setRunning() {
		if (running) {
			return false;
		}
		running = true;
		return true;
	}

	public boolean isConnnected() {
		return con != null;
	}

	public synchronized void setDataExpireThresholdInSeconds(int dataExpireThreshold) {
		this.dataExpireThreshold  = dataExpireThreshold;
		
	}
	/**
	 * Must only be called after a connection exists; the field is cleared even if closing fails,
	 * so the next run reconnects.
	 */
	public void disconnect() {
		try {
			con.close();
		} catch (SQLException e) {
			log.debug("sql exception" + e.getLocalizedMessage());
		}finally{
			con =null;
		}
		
	}

}
