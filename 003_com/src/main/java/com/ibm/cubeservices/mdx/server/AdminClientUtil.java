package com.ibm.cubeservices.mdx.server;

import com.ibm.cubeservices.mdx.common.AdminMessage;
import com.ibm.cubeservices.mdx.common.CryptUtils;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.ILogAdapter;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.NetProtocol;
import com.ibm.cubeservices.mdx.protocol.PingServerMessage;
import com.ibm.cubeservices.mdx.protocol.Protocol;
import com.ibm.cubeservices.mdx.protocol.ShutdownServerMessage;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.datatools.dwe.jndiprovider.util.CSRepoConnProp;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.regex.Pattern;

/**
* Contains main methods needed to send commands to CubeServer
*/
public class AdminClientUtil {
	
	/**
  	 * Represents ping status when Cube Server is unknown.
  	 */	
	public static final int PING_SERVER_UNKNOWN         = 0;
	
	/**
  	 * Represents ping status when Cube Server is online.
  	 */
	public static final int PING_SERVER_ONLINE          = 1;
	
	/**
  	 * Represents ping status when Cube Server is offline.
  	 */	
	public static final int PING_SERVER_OFFLINE         = 2;
		
	/**
  	 * Represents ping status when Cube Server has initiated startup, but not yet online.
  	 */	
	public static final int PING_SERVER_PENDING_START   = 5;
	
	/**
  	 * Represents ping status when Cube Server has initiated shutdown, but not yet offline.
  	 */
	public static final int PING_SERVER_PENDING_STOP    = 6;
	
	/** The timeout */
    private static final int SOCKET_TIMEOUT = 120000;  //ms
    
	private Socket mSocket      = null;
	private Protocol mProtocol  = null;
	private String user         = null;
	private String pwd          = null;
	private JNDIProvider repository  = null;
	private DataSource ds;
	private ILogAdapter logger = null;
	
	/**
	 * Creates an instance of AdminClientUtil.
	 * @param dsn Cube Server name.
	 * @param logger A ILogAdapter object used for logging messages during the process.
	 * @throws Exception
	 */
	public AdminClientUtil(String dsn, ILogAdapter logger) throws Exception{
		
		// The repository is opened by initDataSource, which sets the repository field; the lookup
		// that follows reuses it and must run after it.
		this.logger = logger;
		ds = initDataSource(dsn);
		try {
			// The data source is looked up a second time here, so this value replaces the one
			// initDataSource returned.
			ds = ServerInfo.getDataSourceFromRepository(dsn, repository);
		} catch (Exception e) {
			String msg = AdminMessage.getMessage(
					"SERVER_LOOKUP_ERROR", dsn);
			throw new IllegalStateException(msg);
		}
		if (ds == null) {
			String msg = AdminMessage.getMessage(
					"REP_CUBESERVER_NOT_FOUND", dsn);
			throw new IllegalStateException(msg);
		}
		
		// The connection is opened first because it sets the dbwrepos_config system property that
		// initUserPassword reads.
		try {
			initNetwork(ds, null);
			initUserPassword();
		} catch (Exception e) {
			closeQuietly();
			throw e;
		}
	}
	
	/**
	 * Creates an instance of AdminClientUtil.
	 * @param dsn Cube Server name.
	 * @param logger A ILogAdapter object used for logging messages during the process.
	 * @param configFile The repository config file for the Cube Server. 
	 * @param dmlsqlDir The DML/SQL directory used when initializing the repository.
	 * @param hostname The host name of the Cube Server
	 * @throws Exception
	 */
	public AdminClientUtil(String dsn, ILogAdapter logger, File configFile, File dmlsqlDir, String hostname) throws Exception {
		
		// Same order as the other constructor: repository, then lookup, then network, then
		// credentials.
		this.logger = logger;
		ds = initDataSource(dsn, configFile, dmlsqlDir, hostname);
		try {
			ds = ServerInfo.getDataSourceFromRepository(dsn, repository);
		} catch (Exception e) {
			String msg = AdminMessage.getMessage(
					"SERVER_LOOKUP_ERROR", dsn);
			throw new IllegalStateException(msg);
		}
		if (ds == null) {
			String msg = AdminMessage.getMessage(
					"REP_CUBESERVER_NOT_FOUND", dsn);
			throw new IllegalStateException(msg);
		}
		
		try {
			initNetwork(ds, configFile);
			initUserPassword();
		} catch (Exception e) {
			closeQuietly();
			throw e;
		}
	}

	/**
	 * Shuts down a particular Cube Server 
	 * @throws Exception
	 */
	public void stopServer() throws Exception {
		processStopCommand(ds);
	}
	
	/**
	 * Check if a particular Cube Server is online
	 * @return The ping status
	 * @throws Exception
	 */
	public int pingServer() throws Exception {
		return processPingCommand(ds);
	}
	
	/**
	 * Close the connection
	 * @throws Exception
	 */
	public void close() throws Exception{
		// Closes protocol, socket and repository in that order; any one that throws leaves the
		// later ones open.
		mProtocol.close();
		mSocket.close();
		repository.close();
	}

	// Closes what a failed constructor opened, since the caller gets no object to close.
	private void closeQuietly() {
		if (mProtocol != null)
			try {
				mProtocol.close();
			} catch (Exception ignore) {
			}
		if (mSocket != null)
			try {
				mSocket.close();
			} catch (Exception ignore) {
			}
		try {
			repository.close();
		} catch (Exception ignore) {
		}
	}

	private void initNetwork(DataSource ds, File dsConfigFile) throws Exception {
		String server = ds.getServer();
		int adminPort = ds.getAdminPort();

		mSocket = new Socket(server, adminPort);
		mSocket.setSoTimeout(SOCKET_TIMEOUT);
		mProtocol = new NetProtocol(mSocket);
		if (dsConfigFile == null) {
			dsConfigFile = ServerInfo.getDsConfigFile();
		}
		
		// Process-wide property read by initUserPassword and possibly by other code in the same
		// JVM.
		System.setProperty("dbwrepos_config", dsConfigFile.getAbsolutePath());
	}
	
	private void initUserPassword() throws IOException {
		RepositoryProperties rp = CSRepoConnProp.getRepositoryProperties();
		if (rp == null) {
			logErr(logger, AdminMessage.getMessage("NO_REPO_PROPERTIES"));
			throw new IllegalStateException(AdminMessage
					.getMessage("NO_REPO_PROPERTIES"));
		}
		user = rp.getDBUsername();
		pwd = rp.getDBPassword();
		// Credentials are read from a file under bin next to the config directory only when the
		// repository properties lack a user or password.
		if (user == null || pwd == null) {
			String cfg = System.getProperty("dbwrepos_config");
			File cfgFile = new File(cfg);
			cfg = cfgFile.getCanonicalPath();
			cfgFile = new File(cfg);
			String dir = cfgFile.getParent();
			if (dir != null) {
				String hidden = dir + File.separator + "bin" + File.separator
						+ ".ibm_support_only";
				File ibmFile = new File(hidden);
				if (ibmFile.exists() && ibmFile.length() > 0) {
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(ibmFile));
					} catch (Exception e) {
						dir = null;
					}
					if (dir != null) {
						String line = null;
						try {
							line = reader.readLine();
						} catch (Exception e) {
						}
						if (line != null) {
							// Fields are split on "!!". Three fields hold user and plain password;
							// four hold user, a marker and, when the marker is "protected", an
							// encrypted password.
							String[] parts = Pattern.compile("!!").split(line);
							if (parts.length == 3) {
								user = parts[0];
								pwd = parts[1];
							} else if (parts.length == 4) {
								user = parts[0];
								pwd = null;
								if (parts[1].equalsIgnoreCase("protected")) {
									try {
										pwd = CryptUtils.decryptString(parts[2]);
									} catch (IOException ioe) {
									} catch (NumberFormatException nfe) {
									}
								}
								// A failed or skipped decryption leaves an empty password, never
								// null.
								if (pwd == null)
									pwd = "";
							}
						}
					}
					// The reader is closed even when the first line could not be read.
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
						}
				}
			}
		}
	}
	
	private DataSource initDataSource(String dsn) throws Exception {
		File dsConfigFile = ServerInfo.getDsConfigFile();
		if (dsConfigFile == null) {
			logErr(logger, AdminMessage.getMessage("NO_CONFIG_FILE_FOUND",
					"cubeserver.xml"));
			throw new IllegalStateException(AdminMessage.getMessage(
					"NO_CONFIG_FILE_FOUND",
					"cubeserver.xml"));
		}

		// With no DML/SQL directory and no host name, ServerInfo.initRepository gets nulls for
		// both.
		return initDataSource(dsn, dsConfigFile, null, null);
	}

	private DataSource initDataSource(String dsn, File dsConfigFile, File dmlsqlDir, String hostname) throws Exception {
		try {
			repository = ServerInfo.initRepository(dsConfigFile, logger, dmlsqlDir, hostname);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		if (repository == null) {
			logErr(logger, AdminMessage.getMessage("REPOSITORY_UNINITIALIZED"));
			throw new IllegalStateException(AdminMessage
					.getMessage("REPOSITORY_UNINITIALIZED"));
		}

		DataSource ds = null;
		try {
			ds = ServerInfo.getDataSourceFromRepository(dsn, repository);
		} catch (Exception e) {
			logErr(logger, AdminMessage
					.getMessage("SERVER_LOOKUP_ERROR", dsn));
			throw new IllegalStateException(AdminMessage.getMessage(
					"SERVER_LOOKUP_ERROR", dsn));
		}
		if (ds == null) {
			logErr(logger, AdminMessage.getMessage(
						"CAN_NOT_FIND_DATASOURCE_NAME", dsn));
			throw new IllegalStateException(AdminMessage.getMessage(
					"CAN_NOT_FIND_DATASOURCE_NAME", dsn));
		}
		return ds;
	}

	/**
	 * With no logger, errors go to standard error.
	 */
	private static void logErr(ILogAdapter log, String msg) {
		if (log == null) {
			System.err.println(msg);
		} else {
			log.printErr(msg);
		}
	}

	private void processStopCommand(DataSource ds) throws Exception {
		Message msg = new ShutdownServerMessage(user, pwd);
		mProtocol.send(msg);
		try {
			msg = mProtocol.recv();
		} catch (IOException ioe) {
			logErr(logger, AdminMessage.getMessage("MSG_RECEIVE_ERROR"));
			throw new IllegalStateException(AdminMessage.getMessage("MSG_RECEIVE_ERROR"));
		}
		// A null reply is accepted as success; only an ErrorMessage is reported and thrown.
		if (msg != null && msg instanceof ErrorMessage) {
			logErr(logger, ((ErrorMessage) msg).getMessage());
			throw new IllegalStateException(((ErrorMessage) msg).getMessage());
		}
	}

	private int processPingCommand(DataSource ds) throws Exception {
		Message msg = new PingServerMessage();
		mProtocol.send(msg);
		try {
			msg = mProtocol.recv();
		} catch (IOException ioe) {
			logErr(logger, AdminMessage.getMessage("MSG_RECEIVE_ERROR"));
			throw new IllegalStateException(AdminMessage.getMessage("MSG_RECEIVE_ERROR"));
		}
		// An error reply is logged, not thrown; handlePingResponse maps it to PING_SERVER_UNKNOWN.
		if (msg != null && msg instanceof ErrorMessage) {
			logErr(logger, ((ErrorMessage) msg).getMessage());
		}
		return handlePingResponse(msg);
	}
	
	/**
	 * Maps the server's code to the PING_SERVER constants: 0 gives 1 (online), 1 gives 5, 2 gives
	 * 6, anything else 0. A null reply makes msg.toString() throw NullPointerException, and a
	 * non-numeric reply makes parseInt throw NumberFormatException.
	 */
	public static int handlePingResponse(Message msg) {
		if (msg != null && msg instanceof ErrorMessage) {
			return PING_SERVER_UNKNOWN;
		} 
		String returnval = msg.toString();
		// value returned by the server:  
		// 0 - online; 1 - start pending; 2 - stop pending.
		int retcode = Integer.parseInt(returnval);
		if (retcode == 0) {
			return PING_SERVER_ONLINE;
		} else if (retcode == 1) {
			return PING_SERVER_PENDING_START;
		} else if (retcode == 2) {
			return PING_SERVER_PENDING_STOP;
		}
		
		return PING_SERVER_UNKNOWN;
	}
}
