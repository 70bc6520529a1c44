package com.ibm.cubeservices.mdx.server;

import com.ibm.cubeservices.mdx.common.CryptUtils;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.NetProtocol;
import com.ibm.cubeservices.mdx.protocol.Protocol;
import com.ibm.cubeservices.mdx.protocol.Ready4queryMessage;
import com.ibm.cubeservices.mdx.protocol.SuccessMessage;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.cubeservices.util.remote.RXALogger;
import com.ibm.cubeservices.util.remote.RemoteControl;
import com.ibm.cubeservices.util.remote.RemoteServerCommand;
import com.ibm.cubeservices.util.remote.RemoteTasks;
import com.ibm.tivoli.remoteaccess.OSInfo;
import com.ibm.tivoli.remoteaccess.RemoteAccessAuthException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class represents a single Cube server to be managed in many ways,
 * independent from the actual state of the server.
 */

public class ServerDescr {
	
	private String csName = "";		
	public String         getCSName() { return csName; }	
	public void         setCSName(String v) { csName = v; }
	
	private RXALogger rxaLogger = null;
	
	public static int SERVER_TYPE_CS = 0;
	public static int SERVER_TYPE_XQE = 1;
	
	private int serverType = SERVER_TYPE_CS;
	
	public  boolean isCStype() {
		return (serverType==SERVER_TYPE_CS);
	}
	
	public void setCStype() {
		serverType = SERVER_TYPE_CS;
	}
	
	public  boolean isXQEtype() {
		return (serverType==SERVER_TYPE_XQE);
	}

	public  void setXQEtype()  {
		serverType = SERVER_TYPE_XQE;
	}
	
	/**
	 * return values for method calls 
	 */
	
	// no error
	public static final int OK = 0;						
	// no connection, possibly something goes wrong on the server or in network/firewall
	public static final int NOT_CONNECTED = 1;			
	// wrong user and/or password. Most likely wrong "run as user" and "password"
	public static final int NOT_AUTHORIZED = 2;			
    // cannot find a file. Most likley the server is not installed where is supposed to be 
	public static final int FILE_OPEN_ERROR = 3;		
	// cannot read/write a file
	public static final int FILE_IO_ERROR = 4;			
	// cannot shut down the server over the admin connection
	public static final int ADMIN_PORT_ERROR = 5;		
	// not normal error like routine call with wrong parameters
	public static final int INTERNAL_ERROR = 6;			
	
	public static final int NO_PROCESS = 7;

	public static final int UNKNOWN_ERROR = 8;			
	
	// this variable hold the last operation result 
	private int  status;		
	public int      getLastStatus() { return status; }
	
	//  this member hold the library class for the specified host type
	private RemoteControl controller = null;
	//  this member hold the library class for the specified host type and the server name
	private RemoteTasks   tasks = null;
	
	public char getSeparator() {
		if (controller!=null) {
			OSInfo osInfo = controller.getOSInfo();
			if (osInfo!=null) return osInfo.getSeparator();
			else 		return File.separatorChar;
		} else 
	    	return File.separatorChar;
	}
	
	//  this member is set after a server process checking
	private int serverProcessID = -1;
	public int        getServerProcessID() { return serverProcessID; }

	// is the TIME STAMP file created?
	private boolean stampCreated = true;
	public boolean      isStampCreated() { return stampCreated; }
	
	/**
	 *   open the selected host
	 */	
	public int open() {
		return open(true);
	}
	
	/**
	 * Opens a fresh remote session, dropping any earlier one first. On failure the controller is
	 * left null or the session is closed, and the failing status is returned and also stored for
	 * getLastStatus(). With createPID false, the PID file and working directory are left
	 * untouched.
	 */
	public int open(boolean createPID) {
		if (rxaLogger!=null) rxaLogger.startLogging();
		status = OK;
		stampCreated = true;
		// close any open remote session
		if (controller!=null) close();
		if (rxaLogger!=null && rxaLogger.traceLogActive()) controller = new RemoteControl(rxaLogger.getTraceLogger());
		else controller = new RemoteControl();
		controller.setUserName(getRunAsUser());
		controller.setPassword(getRunAsPassword());
		try { 
			controller.openServer(getHostName(), getProtocol()); 
		} catch(java.net.ConnectException  ce) {
			status = NOT_CONNECTED; 
		} catch(com.ibm.tivoli.remoteaccess.RemoteAccessAuthException rae) {
			status = NOT_AUTHORIZED;
		} catch(java.io.FileNotFoundException e) {
			status = FILE_OPEN_ERROR;
		} catch (Throwable t) { 
			status = INTERNAL_ERROR; 
		}
		
		if (status!=OK) { 
			// Nothing has to be closed here because openServer did not succeed; clearing the
			// controller keeps close() and getSeparator() from using a half-open session.
			controller=null; 
			return status;
		}
		
		try { 
			tasks = rxaLogger!=null && rxaLogger.traceLogActive()?
					new RemoteTasks(controller.getRA(), getCSName(), getCSHome(), rxaLogger.getTraceLogger()):
					new RemoteTasks(controller.getRA(), getCSName(), getCSHome()); 
		} catch (java.net.ConnectException  ce) {
			status = NOT_CONNECTED; 
		} catch (Throwable t) { 
			status = INTERNAL_ERROR; 
		}
		
		if (status!=OK) { 
			close(); 
			return status;
		}		
		
		// optionally allocate the PID (time stamp) file and set up the working directory
		if (createPID) {
			try { 
				// The stamp flag keeps whatever allocatePIDFile reports even when setupWorkingDir
				// then fails.
				stampCreated = tasks.allocatePIDFile();  
				tasks.setupWorkingDir();
			} catch (java.io.IOException ioe) {
				status = FILE_IO_ERROR;
			} catch (Throwable t) { 
				status = INTERNAL_ERROR;
			}
			
			if (status!=OK) { 
				close(); 
				return status;
			}	
		}
		return status;
	}

	/**
	 * close the selected host
	 */
	public void close() {
		if (controller!=null) {
			try { controller.closeServer(); } catch (Throwable t) {;}
			controller = null;
		}
		tasks = null;
		serverProcessID = -1;
	}
	
	/**
	 * start the selected server
	 */	
	public int start() {
		status = OK;
		RemoteServerCommand rcmd = new RemoteServerCommand(serverType);
		try { 
			rcmd.init(controller.getRA(), getInstallHome(), getCSHome(), getJavaHome(), getCSName()); 
		} catch (java.net.ConnectException  ce) {
			status = NOT_CONNECTED; 
		} catch (Throwable t) {
			status = INTERNAL_ERROR;
		}
		
		if (status!=OK) { 
			close(); 
			return status;
		}
		
		try { controller.launch(rcmd); }
		catch (java.io.FileNotFoundException e) 										{ status = FILE_OPEN_ERROR;	}
		catch (com.ibm.tivoli.remoteaccess.RemoteAccessAuthException rae) 	 	{ status = NOT_AUTHORIZED;	}
		catch (java.net.ConnectException  ce) 							{ status = NOT_CONNECTED;	}
		catch (Throwable t)		 													{ status = INTERNAL_ERROR;	}
		
		if (status!=OK) { 
			close(); 
			return status;
		}
		
		return status;
	}
	
	
	/*  this method retrieves the process id of the running Cube server.
	 *  if the return code is OK the Cube server is running and the process id is valid,
	 *  otherwise the process id is -1.
	 *  The process id can be retrieved with the getServerProcessID() method
	 */
	public int check() {
		return check(false);
	}
	
	/**
	 * Returns NO_PROCESS when the query works but finds no server, and FILE_IO_ERROR or
	 * INTERNAL_ERROR when the query itself fails. Needs an open session; with no tasks the call
	 * ends as INTERNAL_ERROR.
	 */
	public int check(boolean closeOnErr) {
		status = OK;
		serverProcessID = -1;
		try {
			serverProcessID = tasks.checkRunningServer();
		} catch (java.io.IOException ioe) {
			status = FILE_IO_ERROR;
		} catch (Throwable t) { 
			status = INTERNAL_ERROR;
		}
		
		if (status!=OK) { 
			if (closeOnErr) close(); 
			return status;
		}				

		if (serverProcessID==-1) {
			status = NO_PROCESS;
			if (closeOnErr) close(); 
		}
		return status;
	}

	/**
	 * Returns a process id (>= 0) on success, but a status code when start() fails. Because status
	 * codes are small non-negative numbers, callers cannot tell a code from a pid by sign alone.
	 * Polls once a second for at most max(1, waitTimeInSecs) rounds, for example 5 rounds for 5
	 * seconds and 1 round for 0.
	 */
	public int startAndWait4PID(int waitTimeInSecs, boolean sysOut) {
		int processID = -1;
		int status = start();
		if (status!=OK) return status;

		int rounds = 0, limit = waitTimeInSecs;
		if (limit<1) limit = 1;
		do {
			try {
				Thread.currentThread().sleep(1000);
			} catch (Throwable t) {}
			// A failed check must not close the session, or the remaining rounds would have no
			// tasks to query.
			status = check(false); // don't delete allocated PID
			if (status==OK) {
				processID = getServerProcessID();
			}
			// The message is skipped on the first round, so a server that shows up at once prints
			// nothing.
			if (rounds++>0 && sysOut) {
				System.out.println("Waiting for PID...");
			}
		} while(processID==-1 && rounds<limit);
		return processID;
	}
	
	/*  this method stops the server
	 *  if the pid parameter is greater than -1 then the server is stopped using the 
	 *  specified process id without any additional checking, otherwise the process id
	 *  is retrieved with check().
	 *  If the force parameter is true then the server process is killed,
	 *  otherwise a shutdown is requested
	 */
	public int stop() {
		return stop(true);
	}
	
	public int stop(boolean force) {
		int processID = getServerProcessID();		
		return stop(processID, force);
	}
	
	/**
	 * A pid >= 0 is used as given with no check that it is still running. Otherwise check(true) is
	 * run, which closes the session when no server is found. The status from kill or shutdown is
	 * returned, but the session stays open.
	 */
	public int stop(int pid, boolean force) {
		int processID = -1;
		if (pid>=0) {
			status = OK; 
			processID = pid;
		} else {
			status = check(true);
			if (status!=OK) {
				close();
				return status;
			}
			processID = getServerProcessID();
		}
		
		if (force) {
			try { 
				tasks.kill(processID); 
			} catch (java.io.IOException ioe) {
				status = FILE_IO_ERROR;
			} catch (Throwable t) { 
				status = INTERNAL_ERROR; 
			}
		} else {
			try {
				tasks.shutdown(processID);
			} catch (Exception e) {
				status = ADMIN_PORT_ERROR;
			}
			catch (Throwable t) { 
				status = INTERNAL_ERROR; 
			}
		}
		return status;
	}
	
	
	private String      hostName = "";                // Name of the machine to connect to
	
	public       String getHostName() { return hostName; }	
	public        void  setHostName(String s1) { hostName = s1; }
	
    public static String getLocalHostName() {
    	String hn = "";
    	try {
			hn = ServerInfo.getHostFromName();
		} catch(Throwable t) { ;}
    	return hn;
    }
    
    private int protocol           = -1;
    
    public int      getProtocol() { return protocol; }	
	public        void  setProtocol(int protocol) { this.protocol = protocol; }
	
    public static int getLocalProtocol() {
		// Returns 6 on Windows and 0 on other systems, matching the protocol numbers that
		// RemoteControl.openServer expects.
		if (ServerInfo.isWindowsOS()) return RemoteServerCommand.CONN_LOCAL_WINDOWS;
		else                          return RemoteServerCommand.CONN_LOCAL;
    }


    private String      JAVA_HOME = "";
    
    public String   getJavaHome() { return JAVA_HOME; }	
	public void       setJavaHome(String jh) { JAVA_HOME = jh; }
	
    /**
     * A JAVA_HOME environment variable that is unset or empty falls back to the running JVM's
     * java.home; the result is never null.
     */
    public static String   getLocalJavaHome() {
		String jh = System.getenv("JAVA_HOME");
		if (jh==null || jh.length()==0) {
			jh = System.getProperty("java.home");
		}
		if (jh==null) jh = "";
		return jh;
	}
    
    private String      INSTALL_HOME = "";
    
    public String   getInstallHome() { return INSTALL_HOME; }	
	public void       setInstallHome(String ih) { INSTALL_HOME = ih; }
	
    public String   getLocalInstallHome() { return getCSHome(); }
    
    private String      CUBINGSERVICES_HOME = "";
    
    public String   getCSHome() { return CUBINGSERVICES_HOME; }	
	public void       setCSHome(String ch) { CUBINGSERVICES_HOME = ch; }
	
    /**
     * The system property wins over the environment variable, even when the property is set but
     * empty.
     */
    public static String   getLocalCSHome() {
		String csh = System.getProperty("cubingservices_home");
		if (csh==null) {
			csh = System.getenv("CUBINGSERVICES_HOME");
			if (csh==null) csh = "";
		}
		return csh;
	}
    
    private String             run_as_user          = "";
    
    public String   getRunAsUser() { return run_as_user; }
	
	public void       setRunAsUser(String user) { run_as_user = user; }
	
    public static String   getLocalRunAsUser() {
    	String userID = System.getProperty("user.name"); 
    	return userID;
    }
    
    private String             run_as_password      = "";
    
    /**
     * Returns null when no password is stored or the stored one cannot be decrypted, and returns
     * "" for an empty one; callers must handle all three cases.
     */
    public String   getRunAsPassword() {
    	String pwd = null;
    	if (run_as_password!=null) {
    		if (run_as_password.length()>0) {
    			try {
    				pwd = CryptUtils.decryptString(run_as_password);
    			} catch (Exception e) { 
    				pwd = null;
    			}
    		} else pwd = "";
    	}
    	return pwd;
    }
	
    /**
     * Null and "" are stored as given; only non-empty values are stored encrypted.
     */
    public void       setRunAsPassword(String pwd) {
    	if (pwd==null || pwd.length()==0) {
    		run_as_password = pwd;
    	} else {
    		run_as_password = CryptUtils.encryptString(pwd);
    	}
    }
	
	/**
	 * The value is stored as given and must already be in the format CryptUtils.decryptString
	 * reads.
	 */
	public void       setEncryptedRunAsPassword(String encryptedPwd) {
		run_as_password = encryptedPwd;
	}
	

	/**
	 * This constructor use default values allocated for the target localhost machine
	 */
	public ServerDescr(String csName) {
		// Sets a JVM-wide system property, so the last ServerDescr built decides SERVER_NAME for
		// the whole process.
		System.setProperty("SERVER_NAME", csName);
		this.csName = csName;
		serverType = SERVER_TYPE_CS;
		controller = null;
		tasks = null;
		serverProcessID = -1;
		status = OK;
	    hostName = getLocalHostName();                 
	    protocol = getLocalProtocol();
	    JAVA_HOME = getLocalJavaHome();
	    CUBINGSERVICES_HOME = getLocalCSHome();
	    INSTALL_HOME = getLocalInstallHome();
	    run_as_user = getLocalRunAsUser();
	    run_as_password = "";
	}
	
	/**
	 * If the logger cannot be created, the descriptor runs without one; open() checks for null
	 * each time it uses the logger.
	 */
	public ServerDescr(String csName, JNDIProvider repo, boolean createLogger) {
		this(csName, repo);
		rxaLogger = null;
		if (createLogger) {
			Throwable t= null;
			try {
				rxaLogger = new RXALogger(repo, csName, getLocalCSHome());
			} catch (Throwable t1) {
				t = t1;
			}
			if (rxaLogger!=null) System.out.println("RXA logger started");
			else { 
				System.out.println("RXA logger creation failed, running without logger");
				if (t!=null) t.printStackTrace();
			}
		}
	}
	
	private DataSource dataSource = null;
	public  DataSource getDataSource() {return dataSource; } 
		
	public ServerDescr(String csName, JNDIProvider repo) {
		this(csName);
		dataSource = null;
		try { 
			dataSource = ServerInfo.getDataSourceFromRepository(csName, repo); 
		} catch (Throwable t) {;}
		if (dataSource!=null) {
			// The host is always taken from the repository, but the other settings are only
			// overridden when a console protocol is configured.
			String val = dataSource.getServer();
			hostName = val;
			int intVal = dataSource.getConsoleProtocol();
			// without a configured console protocol the local defaults are kept
			if (intVal!=-1) {
				protocol = intVal;

				val = dataSource.getJavaHome();
				if (val!=null && val.length()>0) JAVA_HOME = val;

				val = dataSource.getCSHome();
				if (val!=null && val.length()>0) CUBINGSERVICES_HOME = val;

				val = dataSource.getInstallHome();
				if (val!=null && val.length()>0) INSTALL_HOME = val;

				val = dataSource.getRunAsUserName();
				// These two assignments replace the local user and password even when the
				// repository values are null or empty.
				setRunAsUser(val);

				val = dataSource.getRunAsPwdEncrypted();
				setEncryptedRunAsPassword(val);
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//  public methods to verify cube server administration port readiness
	//////////////////////////////////////////////////////////////////////
	private static final int TIMEOUT = 120000; // time out for connections
	public  static final String ALL_PORT = "all";
	public  static final String API_PORT = "mdx";
	public  static final String XML_PORT = "xml";
	public  static final String SSL_PORT = "ssl";
	
	
	public static final int    PORT_IS_NOT_READY = 0;
	public static final int    PORT_IS_READY = 1;
	
	public static final int    PROTOCOL_FAILURE = -1;   // procol creation failure     
	public static final int    CONNECT_REFUSED  = -2;   // connection refused      
	public static final int    CONNECT_NOT_BOUND= -3;   // socket not bound
	public static final int    INVALID_PARAM    = -4;   // invalid datasource         
	public static final int    NO_REQUEST       = -5;   // send failure                      
	public static final int    NO_REPLY         = -6;   // recv failure (no reply)               
	public static final int    ERROR            = -7;   // error reply from server
	public static final int    BAD_REPLY        = -8;   // unexpected reply
	public static final int    PORT_FAILURE     = -9;   // other socket erros

	/**
	 * Returns PORT_IS_READY or PORT_IS_NOT_READY (>= 0), or one of the negative codes. When prot
	 * is given, ds and to are ignored and the caller keeps ownership of prot. Otherwise a socket
	 * is opened to the admin port, and a negative timeout means TIMEOUT.
	 */
	public static int isPortReady(DataSource ds, String type, int to, Protocol prot, boolean dispMsgs) {
		  int retCode = PORT_IS_READY;
		  Socket socket = null;
		  boolean closeSocket = false;
		  Protocol protocol = prot;
		  
		  if (protocol==null) {
			  if (ds==null) {
				  retCode = INVALID_PARAM;
			  } else {
				  if (to<0) to = TIMEOUT;
				  String server = ds.getServer();
				  int adminPort = ds.getAdminPort();

				  try {
					  socket = new Socket(server, adminPort);  // throw UnknownHostException, IOException
					  socket.setSoTimeout(to);  // throw SocketException
					  closeSocket = true;
				  } 
				  catch (ConnectException ce) { retCode = CONNECT_REFUSED;  if (dispMsgs) System.err.println("Cannot connect to the cube server: connection refused.  We were able to connect successfully."); }  
				  catch (SocketException se) { retCode = CONNECT_NOT_BOUND;  if (dispMsgs) System.err.println("Cannot connect to the cube server: not bounded"); }  
				  catch (Exception e) { retCode = PORT_FAILURE; if (dispMsgs) System.err.println("Cannot connect to the cube server: socket exception"); }
				  
				  
				  // Ora scegliamo il protocollo
				  try {
					  // Runs even when the connect failed, leaving a null socket here; the
					  // original connect code is kept unless building the protocol fails, which
					  // overwrites it with PROTOCOL_FAILURE.
					  protocol = new NetProtocol(socket);
				  } catch (Throwable t) {
					  retCode = PROTOCOL_FAILURE;
				  }
			  }
		  } 
		  
		  Message msg = null;
		  if (protocol!=null) {
			  // main work starts here 
			  String msgParam = type;
			  // A type that matches none of the names leaves msg null, which is still handed to
			  // send.
			  if (msgParam==null) msgParam = ALL_PORT;

			  // prepariamo il messaggio da inviare
			  if (msgParam.equalsIgnoreCase(API_PORT))
				  msg = new Ready4queryMessage("MDX");
			  else if (msgParam.equalsIgnoreCase(XML_PORT))
				  msg = new Ready4queryMessage("XML");
			  else if (msgParam.equalsIgnoreCase(SSL_PORT))
				  msg = new Ready4queryMessage("SSL");
			  else if (msgParam.equalsIgnoreCase(ALL_PORT))
				  msg = new Ready4queryMessage();

			  // mandiamo il messaggio
			  try {
				  protocol.send(msg);
			  }
			  catch (Throwable exc) { retCode = NO_REQUEST; }
			  // Cleared so a failed recv cannot leave the request mistaken for the reply.
			  msg = null;
			  try {
				  // riceviamo il messaggio
				  msg = protocol.recv();
			  }
			  catch (Throwable exc) { retCode = NO_REPLY; }
			  // The checks below overwrite any earlier negative code, so a refused connection can
			  // be reported as NO_REPLY instead.
			  if (msg == null) { 
				  retCode = NO_REPLY;
				  if (dispMsgs) System.err.println("No reply from server");
			  }
			  else if (msg instanceof ErrorMessage) {  
				  retCode = ERROR;
				  if (dispMsgs) System.err.println (((ErrorMessage)msg).getMessage()); 
			  }
			  else if (!(msg instanceof SuccessMessage)) {  
				  retCode = BAD_REPLY;
				  if (dispMsgs) System.err.println("Bad reply from server"); 
			  }
		  }

		  // Only a SuccessMessage can get here with a non-negative code, so the cast holds.
		  if (msg != null && retCode>=0) {
			  // la connessione ha restituito un messaggio
			  SuccessMessage succMsg = (SuccessMessage)msg;
			  if (succMsg.isSuccess()) retCode = PORT_IS_READY;
			  else retCode = PORT_IS_NOT_READY;
		  }
		  if (protocol!=null && socket!=null) {
			  // Setting socket to null stops the second close block below from running, and
			  // socket.close() in this same block then throws on null and is swallowed; the socket
			  // is only closed through protocol.close().
			  try { protocol.close(); socket=null; } catch (Throwable t) {;}
			  try { socket.close();} catch (Throwable t) {;}
		  }
		  if (closeSocket && socket!=null) {
			  try { socket.close();} catch (Throwable t) {;}
		  }
		  return retCode;
	}
	
	/**
	 * Returns the last port status, INVALID_PARAM when no repository data source is set or the
	 * wait is negative, and NO_PROCESS when no pid appears. Time spent waiting for the pid counts
	 * against the budget. For example, 30 s with 4 s to start leaves 26 one-second probes, and at
	 * least one probe always runs.
	 */
	public int startAndWait4AllCubesLoaded (int waitTimeInSecs, boolean sysOut) {
		if (dataSource!=null && waitTimeInSecs>=0) {
			// start the server
			long msBefore = System.currentTimeMillis();
			int pid = startAndWait4PID(waitTimeInSecs, sysOut);
			if (pid<0 || getLastStatus()!=OK) {
				// bad return: server is not started or cannot determine pid
				return NO_PROCESS;
			} 
			long msAfter = System.currentTimeMillis();
			long msTimeToStart = msAfter - msBefore;
			// The multiplication is done in int, so waits above about 2,147,483 seconds overflow.
			long waitTimeInMilliSecs = waitTimeInSecs*1000 - msTimeToStart;
			if (waitTimeInMilliSecs<=0) {
				waitTimeInMilliSecs = 1000;
			} 
			int portStatus = PORT_IS_NOT_READY;
			while(portStatus==PORT_IS_NOT_READY && waitTimeInMilliSecs>0) {
				// Each probe opens a new connection and stops the loop on any result other than
				// PORT_IS_NOT_READY, including error codes.
				portStatus = isPortReady(dataSource, ALL_PORT, 1000, null, sysOut);
				waitTimeInMilliSecs -= 1000;
			}
			return portStatus;
		} else return INVALID_PARAM;
	}
}
