/*
 * Runs admin commands against a cube server from the command line, and has two modes. Given a
 * command word and a data source name, it opens the repository named in the cube server config
 * file and looks up the data source to get the server host and admin port. It then parses the
 * command word into an internal code plus a parameter in cmdParam, opens a socket, resolves the
 * admin credentials into user and pwd, and sends one protocol message whose reply it prints. Given
 * only the argument "PD", it instead reads a support config that lists server names. For each
 * server it writes a status report: a ping on the port taken from the server's stamp file, and the
 * dump-like files found in its workspace. Many failures end the JVM through System.exit with a
 * distinct exit code.
 */
package com.ibm.cubeservices.mdx.server;

import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.protocol.CancelSessions;
import com.ibm.cubeservices.mdx.protocol.ChangeServerConsLog;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.NetProtocol;
import com.ibm.cubeservices.mdx.protocol.PingServerMessage;
import com.ibm.cubeservices.mdx.protocol.Protocol;
import com.ibm.cubeservices.mdx.protocol.RefreshServerLogger;
import com.ibm.cubeservices.mdx.protocol.RefreshServerSecurity;
import com.ibm.cubeservices.mdx.protocol.RollLogFileCmd;
import com.ibm.cubeservices.mdx.protocol.SetServerTrace;
import com.ibm.cubeservices.mdx.protocol.ShowSessions;
import com.ibm.cubeservices.mdx.protocol.ShutdownServerMessage;
import com.ibm.cubeservices.mdx.protocol.StatJVMMessage;
import com.ibm.cubeservices.mdx.protocol.SuccessMessage;
import com.ibm.cubeservices.mdx.protocol.UpdateServerConfigMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStartMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStatusMessage;
import com.ibm.cubeservices.mdx.protocol.XMLAStopMessage;
import com.ibm.cubeservices.mdx.common.CryptUtils;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.datatools.dwe.jndiprovider.util.CSRepoConnProp;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Holds the state of one admin session; the constructor does all the work, so the instance lives
 * only as long as that call.
 */
public class AdminClient {

	 /**
	  * Internal command codes set by the constructor's parsing and read only by the switch in
	  * handleAdminCommand; they are never sent to the server, so they only need to be distinct.
	  */
	 private static final int SERVER_INVALID_CMD         = -1;	
	 private static final int SERVER_STOP                = 0;
	 private static final int SERVER_SHOW_CLIENTS        = 1;
	 private static final int REFRESH_SERVER_LOGGER      = 2;
	 private static final int CHANGE_CONSOLE_LOG         = 3;
	 private static final int ROLL_LOG_FILE              = 4;
	 private static final int CHANGE_TRACE_FLAGS         = 5;
	 private static final int REFRESH_SERVER_SECURITY    = 6;
	 private static final int XMLA_START                 = 7;	
	 private static final int XMLA_STOP                  = 8;
	 private static final int XMLA_STATUS                = 9;
	 private static final int SERVER_CANCEL_CLIENTS      = 10;
	 private static final int STAT_JVM                   = 11;
     private static final int UPDATE_SERVER_CONFIG       = 12;
     private static final int PORT_READY    		     = 13;

     /**
      * Two minutes (2*60*1000 = 120000 ms), used as the socket read timeout so that a recv from a
      * silent server throws instead of blocking forever.
      */
     private static final int SOCKET_TIMEOUT = 2*60*1000;
	 /**
	  * Connection and protocol opened by the constructor and shared by all process* methods; the
	  * constructor closes them once the command returns.
	  */
	 private Socket  mSocket  = null;
	 private Protocol mProtocol = null;
	 /**
	  * Parameter parsed out of the command word, such as "42" for show_42 or "Q12" for cancelq_12;
	  * its format depends on the chosen command.
	  */
	 private String cmdParam = null;
	 /**
	  * Credentials attached to every outgoing admin message; handleAdminCommand sets them before
	  * it dispatches, so no process* method may run earlier.
	  */
	 private String user = null;
	 private String pwd = null;
	 
	 /**
	  * Opened from the config file and used to look up the data source; closed at the end of the
	  * constructor.
	  */
	 private  JNDIProvider repository = null;

	 /**
	  * Names used by the PD report: two system properties for the root and home directories, the
	  * home subdirectory under root, and the support directory and files inside home.
	  */
	 public static final String PROP_DBWSUPPORT_ROOT = "dbwsupport_root";
	 public static final String PROP_DBWSUPPORT_HOME = "dbwsupport_home";
	 public static final String PROP_CUBESERVER_HOME = "CubingServices";
	 public static final String SUPPORT_DIR = "Support";
	 public static final String SUPPORT_FILE = "cssupport_config.txt";
	 public static final String SUPPORT_INFO_SERVER_FILE = "server_info.txt";
	
	 /**
	  * With exactly one argument "PD", processServers writes the report and always ends the JVM
	  * itself, so control never reaches the usage check; any other single argument fails that
	  * check with exit code 26.
	  */
	 public static void main(String[] args) throws Exception {		
		if( args.length == 1 ) {
			String arg1 = args[0];
			if( arg1.equals("PD") ) {
				processServers();
			}
		}

		if (args.length < 2) {
			System.err.println("Usage: AdminClient <command> DataSource");
			System.exit(26);
		}
		new AdminClient(args);
	 }

	/**
	 * Performs the whole admin run: repository and data source lookup, command parsing,
	 * connection, dispatch and disconnect. Exit codes are 7 for a missing config file, 10 for no
	 * repository, 15 or 16 for a failed or empty data source lookup, 1 for an unsupported command
	 * and 23 for any connection failure.
	 */
	public AdminClient(String[] args) throws Exception{		
		String command = args[0];
		String dsn = args[1];
			
		File dsConfigFile = ServerInfo.getDsConfigFile();
		if(dsConfigFile == null){
			System.err.println("Cube server config file: cubeserver.xml not found!");
			System.exit(7);
		}
		/*init repository info*/
		try{
			// Exceptions are only printed here; the null check below turns a failed init into exit
			// code 10.
			repository = ServerInfo.initRepository(dsConfigFile);
		}catch(Exception e){
			e.printStackTrace();
		}
			
		if(repository == null){
			System.err.println("Repository has not been initialized!");
			System.exit(10);
		}
			
		DataSource ds = null;
		try{
			ds = ServerInfo.getDataSourceFromRepository(dsn, repository);
		}catch(Exception e){
			System.err.println("Error: Cannot find data source in repository");
			System.exit(15);
		}
		if(ds == null){
			System.err.println("Error: Data Source : " + dsn + " not found");
			System.exit(16);
		}
	
		int cmd;
		
		// Only stop, jvm, update_log, update_sec and the xmla_ words ignore case; the prefixed
		// forms must be lower case, except port_rdy_, which also accepts PORT_RDY_.
		if(command.equalsIgnoreCase("stop")){
			cmd = SERVER_STOP;
		}else if( command.startsWith("port_rdy_") || command.startsWith("PORT_RDY_") ){
			// The suffix after the 9-character prefix selects the port; anything other than mdx,
			// xml, ssl or all (in any case) becomes "all", so port_rdy_foo asks about all ports.
			cmdParam = command.substring(9);
			if (!cmdParam.equalsIgnoreCase("mdx") && !cmdParam.equalsIgnoreCase("xml") && !cmdParam.equalsIgnoreCase("ssl") && !cmdParam.equalsIgnoreCase("all") ) {
				cmdParam = "all";
			}
			cmd = PORT_READY;
		} else if(command.startsWith("show_") && 
				(command.substring(5).equals("all") || Pattern.matches("\\d+",command.substring(5)))){
			cmd = SERVER_SHOW_CLIENTS; 
			cmdParam = command.substring(5);
		}else if(command.startsWith("cancelq_") &&
				(command.substring(8).equals("all") || Pattern.matches("\\d+", command.substring(8)))){			
			cmd = SERVER_CANCEL_CLIENTS;
			// Query and session cancels share one message type and differ only in the leading
			// letter: cancelq_7 gives "Q7" and cancels_all gives "Sall".
			cmdParam = "Q" + command.substring(8);
		}else if(command.startsWith("cancels_") &&
				(command.substring(8).equals("all") || Pattern.matches("\\d+", command.substring(8)))){			
			cmd = SERVER_CANCEL_CLIENTS;
			cmdParam = "S" + command.substring(8);
		} else if(command.equalsIgnoreCase("jvm")){
			cmd = STAT_JVM;
		}else if(command.equalsIgnoreCase("update_log")){
			cmd = REFRESH_SERVER_LOGGER;
		}else if(command.equalsIgnoreCase("update_sec")){
			cmd = REFRESH_SERVER_SECURITY;
		}else if(command.startsWith("cons_") && 
				(command.substring(5).startsWith("ffdc") || command.substring(5).startsWith("trace") || command.substring(5).startsWith("perf") || command.substring(5).startsWith("info") || command.substring(5).startsWith("mdx") || command.substring(5).startsWith("sql") || command.substring(5).startsWith("xmla"))){
			cmd = CHANGE_CONSOLE_LOG;
			cmdParam = command.substring(5);
		}else if(command.startsWith("roll_") && 
				(command.substring(5).startsWith("ffdc") || command.substring(5).startsWith("trace") || command.substring(5).startsWith("perf") || command.substring(5).startsWith("info") || command.substring(5).startsWith("mdx") || command.substring(5).startsWith("sql") || command.substring(5).startsWith("xmla"))){
			cmd = ROLL_LOG_FILE;
			cmdParam = command.substring(5);
		}else if(command.startsWith("trace_") && 
				(command.substring(6).startsWith("com_") || command.substring(6).startsWith("cub_") || command.substring(6).startsWith("sec_") || command.substring(6).startsWith("qry_") || command.substring(6).startsWith("ldr_") || command.substring(6).startsWith("mdx_") || command.substring(6).startsWith("sql_") || command.substring(6).startsWith("crn_") || command.substring(6).startsWith("stats_"))){
			cmd = CHANGE_TRACE_FLAGS;
			cmdParam = command.substring(6);
		}else if(command.equalsIgnoreCase("xmla_start")){
			cmd = XMLA_START;
		}else if(command.equalsIgnoreCase("xmla_stop")){
			cmd = XMLA_STOP;
		}else if(command.equalsIgnoreCase("xmla_status")){
			cmd = XMLA_STATUS;
		}else if(command.startsWith("update_cscfg_") && 
				(command.substring(13).startsWith("max_cells_") || command.substring(13).startsWith("max_nonempty_cells_"))){
				cmd = UPDATE_SERVER_CONFIG;
				cmdParam = command.substring(13);
		}else{
			cmd = SERVER_INVALID_CMD;	
			System.err.println("AdminClient: unsupported command received.");
			System.err.println("Supported commands: 'stop', 'update_log', 'update_sec', 'cons_logger_on/off', 'roll_logger', 'trace_component_flag', 'show_id/all', 'cancelq_id/all', 'cancels_id/all', 'jvm', 'xmla_start', 'xmla_stop', 'xmla_status', 'update_cscfg_param_value', 'port_rdy_MDX/XML/SSL/ALL'.");
			System.exit(1);	
		}
		// Connect to cube server
		
		String server = ds.getServer();
        int adminPort = ds.getAdminPort();
        		
		try{
			// Connects to the host and admin port stored for the data source; each failure kind
			// prints its own reason, but all of them exit with 23.
			mSocket = new Socket(server, adminPort);
	        mSocket.setSoTimeout(SOCKET_TIMEOUT);
	    }catch(ConnectException ce ){
	    	System.err.println("Cannot connect to the cube server: connection refused");
			System.exit(23);
	    }
	    catch(SocketException se ){
	    	System.err.println("Cannot connect to the cube server: not bounded");
			System.exit(23);
	    }
	    catch(Exception e){
			System.err.println("Cannot connect to the cube server: socket exception");
			System.exit(23);
	    }

		// Send the appropriate command to the cube server 	
		mProtocol = new NetProtocol(mSocket);

		// Must be set before handleAdminCommand runs, because it reads this property to find the
		// support credential file beside the config file.
		System.setProperty("dbwrepos_config", dsConfigFile.getAbsolutePath());		

		handleAdminCommand(ds, cmd);
				
	     // Disconnect from server
		mProtocol.close();
	    mSocket.close();
	    repository.close();
	}

	/**
	 * Resolves the admin credentials, stores them in user and pwd, then runs the handler for the
	 * command code. Credentials come from the repository properties. Only when the user or the
	 * password is missing does it fall back to bin/.ibm_support_only under the config file's
	 * directory. Exits with 10 when there are no repository properties and with 100 when the
	 * credentials are still incomplete.
	 */
	private void handleAdminCommand(DataSource ds, int command) throws Exception{
        String adminUser = null;
        String adminPWD = null;
        String connINFO = null;
        //get user and pwd from repository properties
    	RepositoryProperties rp = CSRepoConnProp.getRepositoryProperties();
    	if(rp == null)
        {
	       	System.err.println("Cannot get repository properties.");
	       	System.exit(10);
        }
    	adminUser = rp.getDBUsername();
		adminPWD = rp.getDBPassword();

		//get repository properties from support file if we cannot get the user/pwd from repository properties
		if(adminUser == null || adminPWD == null){
			// Holds the config file's absolute path, set by the constructor. Its canonical form
			// resolves links and relative parts before the parent is taken, so
			// .../conf/cubeserver.xml leads to .../conf/bin/.ibm_support_only.
			String cfg = System.getProperty("dbwrepos_config");
			
			File cfgFile = new File(cfg);
			cfg = cfgFile.getCanonicalPath();
			
			//get the parent directory
			cfgFile = new File(cfg);
			String dir = cfgFile.getParent();
			if(dir != null){
				//get ibm_support_only file path
				String hidden = dir + File.separator + "bin" + File.separator + ".ibm_support_only";
				File ibmFl = new File(hidden);
		
				//does the file exist?
				if(ibmFl.exists() && ibmFl.length() > 0){
					BufferedReader reader = null;
	
					try {
						reader = new BufferedReader(new FileReader(ibmFl));
					}catch (Exception e) {
						// A null dir doubles as the flag that the reader could not be opened,
						// which skips the read.
						dir = null;
					}
	
					if(dir != null){
						//read the content of the file - only one line
						String line = null;
						try{
							// Only the first line is read; a read failure leaves line null and the
							// credentials unchanged.
							line = reader.readLine();
						}catch(Exception e){
						}
						
						if(line != null){
							Pattern sep = Pattern.compile("!!");							
							String[] parts = sep.split(line);							
							// Fields are split on "!!". Three fields give user, plain password and
							// connection info. Four fields give user, a marker, an encrypted
							// password and connection info. Any other count keeps the values from
							// the repository properties.
							if(parts.length == 3){
								// user!!password!!connection info
								adminUser = parts[0];
								adminPWD = parts[1];
								connINFO = parts[2];
							} else if(parts.length == 4){
								adminUser = parts[0];
								
								adminPWD = null;
								// The password is decrypted only when the marker is "protected"
								// (in any case). Otherwise, or when decryption throws, the
								// password becomes the empty string rather than null, so the
								// exit-100 check below passes.
								if(parts[1].equalsIgnoreCase("protected")){
									// the password is stored encrypted
			    					try {
			    						adminPWD = CryptUtils.decryptString(parts[2]);
			    					} catch (IOException ioe) {
			    		    		} catch (NumberFormatException nfe) {
			    		    		}
			        			} 
								
			        			if(adminPWD==null){
			    					adminPWD = "";
			    				}
								connINFO = parts[3];
							}
						}
	
					}
	
				    //close the reader.
				    if(reader != null){
			    		try {
			    			reader.close();
			    		} catch (IOException ioe) {
						}
			        }
		        }
		    }
		}

	    if(adminUser == null || adminPWD == null)
		{
	       	System.err.println("Cannot find repository connect information.");
	       	System.exit(100);
		}
	    
        // Stored in fields because the process* methods read them when they build their messages.
        user = adminUser;
        pwd = adminPWD;

		switch(command) {
		case SERVER_STOP:
			processStopCommand(ds);
			break;
		case SERVER_CANCEL_CLIENTS:
			processCancelCommand(ds);
			break;
		case SERVER_SHOW_CLIENTS:
		    processShowCommand(ds);
		    break;
		case STAT_JVM:
		    processStatJVMCommand(ds);
		    break;
	     case REFRESH_SERVER_LOGGER:
	        processRefreshLogCommand(ds);
	        break;
	     case REFRESH_SERVER_SECURITY:
	        processRefreshSecCommand(ds);
	        break;
	     case CHANGE_CONSOLE_LOG:
	        processChangeConsLog(ds);
	        break;
	     case ROLL_LOG_FILE:
	        processRollLogFile(ds);
	        break;
	     case CHANGE_TRACE_FLAGS:
	        processTraceFlags(ds);
	        break;
	     case XMLA_START:
	     	processXMLAStart(ds);
	     	break;
	     case UPDATE_SERVER_CONFIG:
	     	processUpdateServerConfig(ds);
	     	break;
	     case XMLA_STOP:
	     	processXMLAStop(ds);
	     	break;
	     case XMLA_STATUS:
	     	processXMLAStatus(ds);
	     	break;
	     case PORT_READY:
	     	processPortReady(ds);
	     	break;
	     default:
	     	// Not reached, because the constructor exits on SERVER_INVALID_CMD and every other
	     	// code from 0 to 13 has a case above.
	     	assert false;
		}
	}
	
	/**
	 * Shared by every process* method for a failed recv, including a read that times out after
	 * SOCKET_TIMEOUT; prints to stdout and exits with 22.
	 */
	private static void receiveErrExit() {
		System.out.println("Error receiving message from cube server.");
		System.exit(22);
	}


	/**
	 * Asks ServerDescr.isPortReady, over the admin protocol already open, whether the port in
	 * cmdParam is ready, then prints a readable name. A positive result means ready, zero means
	 * not ready and a negative result prints nothing. The constructor already limits cmdParam to
	 * mdx, xml, ssl or all in some case, so one of the names below always matches.
	 */
	private void processPortReady(DataSource ds) throws Exception {
		String msgParam = cmdParam;
		Protocol msgProtocol = mProtocol;
		int rc = ServerDescr.isPortReady(null,msgParam, SOCKET_TIMEOUT, msgProtocol,true);
		String outMsg = "";
		if( rc >= 0 ) {
			if (msgParam.equalsIgnoreCase("mdx")) {
				outMsg = "MDX (client API)";
			}
			else if (msgParam.equalsIgnoreCase("xml")) {
				outMsg = "XMLA";
			}
			else if (msgParam.equalsIgnoreCase("ssl")) {
				outMsg = "XMLA/SSL";
			}
			else if (msgParam.equalsIgnoreCase("all")) {
				outMsg = "All cubes loaded";
			}
			if (rc > 0) {
				System.out.println(outMsg + " port is ready."); 
			} else {
				System.out.println(outMsg + " port is not ready.");
			}
		}
	}
	
	/**
	 * Sends the shutdown request with the admin credentials; only an ErrorMessage reply is
	 * printed, and any other reply passes silently.
	 */
	private void processStopCommand(DataSource ds) throws Exception{
		Message msg = null;
		msg = new ShutdownServerMessage(user, pwd);
		mProtocol.send(msg);
		
		 // Receive confirmation
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
		if ((msg != null) && (msg instanceof ErrorMessage)) {
			String err = ((ErrorMessage) msg).getMessage();
			System.err.println(err);
		}
	}

	/**
	 * Prints the reply's text and expects a SuccessMessage; an ErrorMessage reply goes to stderr
	 * instead.
	 */
	private void processStatJVMCommand(DataSource ds) throws Exception{
		Message msg = null;
		msg = new StatJVMMessage(user, pwd);
		mProtocol.send(msg);
		
		 // Receive confirmation
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
		if ((msg != null) && (msg instanceof ErrorMessage)) {
   			  String err = ((ErrorMessage) msg).getMessage();
  	  		  System.err.println(err);  
  	  		  return;
    	}
		System.out.println(((SuccessMessage)msg).toString());
	}

	/**
	 * Sends the session id or "all" from cmdParam and prints the reply, expected to be a
	 * ShowSessions, through convertSessionString; a null reply prints nothing.
	 */
	private void processShowCommand(DataSource ds) throws Exception{
		String msgParam = cmdParam;
		Message msg = new ShowSessions(msgParam, user, pwd);
	    mProtocol.send(msg);
		
		// Receive confirmation
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
	    if (msg == null) return;

	    if ((msg != null) && (msg instanceof ErrorMessage)) {
	  	  String err = ((ErrorMessage) msg).getMessage();
	  	  System.err.println(err);        
	    } else {
	      System.out.println(convertSessionString(((ShowSessions) msg).toString()));
   		}
	}

	/**
	 * Turns the server's semicolon-separated session text into labelled lines. A running index
	 * cycles through the labels, so index 10 starts over at Session ID, and the tenth label is
	 * blank. Because separators come back as tokens, tokenCleared lets two separators in a row
	 * print a label with an empty value. For "a;b;;c": a prints Session ID, the first ; clears the
	 * flag, b prints Statement ID, the next ; clears it again, the second ; prints Session ID Time
	 * with no value, and c prints Statement ID Time.
	 */
	private String convertSessionString(String input) {
		String output = "";
		
		// tracks whether a value has been printed since the last ";" separator
		boolean tokenCleared = true;
   		// The true flag returns each ";" as its own token, and the else branch below depends on
   		// that.
   		StringTokenizer vals = new StringTokenizer(input, ";", true);
		 
   		String[] labels = { "Session ID        : "
   				,"Statement ID      : "
   				,"Session ID Time   : "
   				,"Statement ID Time : "
   				,"Username          : "
   				,"Process ID        : "
   				,"Thread ID         : "
   				,"Start Time        : "
   				,"Is Admin          : "
   				,""
   		};
   		
      	int index = 0;
      	
      	while( vals.hasMoreTokens() ) {
			String token = vals.nextToken();
			if(!token.equals(";") && !token.equals("\n")){
				// the "Is Admin" value is shown as "No" when it starts with 'U', otherwise "Yes"
				if(index%labels.length == 8 && token.length()>0 && token.charAt(0) == 'U') {
					token = "No";
				} else if(index%labels.length == 8) {
					token = "Yes";	
				}
						
			
				// Strips one leading newline, left over when records are separated by a line
				// break, so "\n17" becomes "17".
				if( (token.length() > 0) && (token.charAt(0)=='\n') ) {
					token = token.substring(1);
				}
				
				// only non-blank values are printed
				if(!token.trim().equals("")){
					output += labels[index%labels.length];
					output += token + "\n";
					
					tokenCleared = true;
					// move to the next label
					index ++;
				}
			} else {
				// A separator that directly follows another separator marks an empty field, so its
				// label is printed with no value and the index moves on; a separator after a value
				// only clears the flag.
				if(!tokenCleared){
					if(!token.trim().equals("")){
						output += labels[index%labels.length];
						output += "\n";
						
						tokenCleared = false;
						
						// move to the next label
						index ++;
					}
				} else{
					tokenCleared = false;
				}
			}
		}

		return output;
	}

	/**
	 * Sends cmdParam, which is "Q" or "S" followed by an id or "all", and prints the
	 * CancelSessions reply; a null reply prints nothing.
	 */
	private void processCancelCommand(DataSource ds) throws Exception{
		String msgParam = cmdParam;
		Message msg = new CancelSessions(msgParam, user, pwd);
	    mProtocol.send(msg);
		
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
	    if (msg == null) return;

	    if ( (msg != null) && (msg instanceof ErrorMessage) ) {
		  String err = ((ErrorMessage) msg).getMessage();
		  System.err.println(err);         
	    } else {
		  System.out.println(((CancelSessions) msg).toString());
	   	}
	}

	/**
	 * Asks the server to reload its logger settings; only an ErrorMessage reply is reported.
	 */
	private void processRefreshLogCommand(DataSource ds) throws Exception{
		Message msg = null;
		msg = new RefreshServerLogger(user, pwd);
		mProtocol.send(msg);
		
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
		 if ((msg != null) && (msg instanceof ErrorMessage)) {
   			  String err = ((ErrorMessage) msg).getMessage();
  	  		  System.err.println(err);  
    	}
	}
	
	/**
	 * Asks the server to reload its security settings; only an ErrorMessage reply is reported.
	 */
	private void processRefreshSecCommand(DataSource ds) throws Exception{
		Message msg = null;
		msg = new RefreshServerSecurity(user, pwd);
		mProtocol.send(msg);
		
		// Receive confirmation
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
		 if ((msg != null) && (msg instanceof ErrorMessage)) {
   			  String err = ((ErrorMessage) msg).getMessage();
  	  		  System.err.println(err);  
    	}
	}	
	
	/**
	 * Rebuilds the user's command word from cmdParam for the message.
	 */
	private void invalidConsLogCmd(){
		System.err.println("Invalid console log command received: cons_" + cmdParam + ".");
	}
	
	/**
	 * Maps the component and its _on/_off suffix to a signed code. The magnitude picks the log
	 * (ffdc 2, trace 3, perf 4, info 5, mdx 7, sql 8, xmla 9) and the sign means off when negative
	 * and on when positive, so cons_sql_off gives -8. Zero means the suffix was not valid; it is
	 * rejected without contacting the server.
	 */
	private void processChangeConsLog(DataSource ds) throws Exception{
		int msgParam = 0;
		if(cmdParam.startsWith("ffdc")){
			if(cmdParam.endsWith("_off")){
				msgParam = -2;
			}
			
			else if(cmdParam.endsWith("_on")){
				msgParam = 2;
			}
		}
		else if(cmdParam.startsWith("trace")){
			if(cmdParam.endsWith("_off")){
				msgParam = -3;
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = 3;
			}
		}
		else if(cmdParam.startsWith("perf")){
			if(cmdParam.endsWith("_off")){
				msgParam = -4;
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = 4;
			}
		}
		else if(cmdParam.startsWith("info")){
			if(cmdParam.endsWith("_off")){
				msgParam = -5;
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = 5;
			}
		}
		else if(cmdParam.startsWith("mdx")){
			if(cmdParam.endsWith("_off")){
				msgParam = -7;
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = 7;
			}
		}
		else if(cmdParam.startsWith("sql")){
			if(cmdParam.endsWith("_off")){
				msgParam = -8;
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = 8;
			}
		}
		else if(cmdParam.startsWith("xmla")){
			if(cmdParam.endsWith("_off")){
				msgParam = -9;
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = 9;
			}
		}
		else
		{
			invalidConsLogCmd();
			return;
		}
		if(msgParam == 0){
			invalidConsLogCmd();
			return;
		}
		Message msg = null;
		msg = new ChangeServerConsLog(msgParam, user, pwd);
		mProtocol.send(msg);
		
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
		 if ((msg != null) && (msg instanceof ErrorMessage)) {
   			  String err = ((ErrorMessage) msg).getMessage();
  	  		  System.err.println(err);  
    	}
	}

	private void invalidRollLogCmd(){
		System.err.println("Invalid roll log command received: roll_" + cmdParam + ".");
	}
	/**
	 * Uses the same component codes as processChangeConsLog, always positive and with no suffix,
	 * so roll_perf sends 4.
	 */
	private void processRollLogFile(DataSource ds) throws Exception{
		int msgParam = 0;
		if(cmdParam.startsWith("ffdc")){
			msgParam = 2;
		}
		else if(cmdParam.startsWith("trace")){
			msgParam = 3;
		}
		else if(cmdParam.startsWith("perf")){
			msgParam = 4;
		}
		else if(cmdParam.startsWith("info")){
			msgParam = 5;
		}
		else if(cmdParam.startsWith("mdx")){
			msgParam = 7;
		}
		else if(cmdParam.startsWith("sql")){
			msgParam = 8;
		}
		else if(cmdParam.startsWith("xmla")){
			msgParam = 9;
		}
		else
		{
			invalidRollLogCmd();
			return;
		}
		if(msgParam == 0){
			invalidRollLogCmd();
			return;
		}
		Message msg = null;
		msg = new RollLogFileCmd(msgParam, user, pwd);
		mProtocol.send(msg);
		
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
		 if ((msg != null) && (msg instanceof ErrorMessage)) {
   			  String err = ((ErrorMessage) msg).getMessage();
  	  		  System.err.println(err);  
    	}
	}

	/**
	 * Starts the XMLA service; only an ErrorMessage reply is reported.
	 */
	private void processXMLAStart(DataSource ds) throws Exception{
	     Message msg = null;
	     msg = new XMLAStartMessage(user, pwd);
	     mProtocol.send(msg);
	 	
	 	// Receive confirmation
	     try{
	     	msg = mProtocol.recv();
	     }catch (IOException ioe ){
	     	receiveErrExit();
	     }	
	     if ((msg != null) && (msg instanceof ErrorMessage)) {
	     	String err = ((ErrorMessage) msg).getMessage();
	    	System.err.println(err);  
	     }
	}
	
	/**
	 * Stops the XMLA service; only an ErrorMessage reply is reported.
	 */
	private void processXMLAStop(DataSource ds) throws Exception{
	     Message msg = null;
	     msg = new XMLAStopMessage(user, pwd);
	     mProtocol.send(msg);
	 	
	 	// Receive confirmation
	     try{
	     	msg = mProtocol.recv();
	     }catch (IOException ioe ){
	     	receiveErrExit();
	     }	
	     if ((msg != null) && (msg instanceof ErrorMessage)) {
	     	String err = ((ErrorMessage) msg).getMessage();
	    	System.err.println(err);  
	     }
	}

	/**
	 * Sends the parameter string, such as "max_nonempty_cells_1000", as it is; the client does not
	 * split the name from the value.
	 */
	private void processUpdateServerConfig(DataSource ds) throws Exception{
	     Message msg = null;
	     msg = new UpdateServerConfigMessage(cmdParam, user, pwd);
	     mProtocol.send(msg);
	 	
	 	// Receive confirmation
	     try{
	     	msg = mProtocol.recv();
	     }catch (IOException ioe ){
	     	receiveErrExit();
	     }	
	     if ((msg != null) && (msg instanceof ErrorMessage)) {
	     	String err = ((ErrorMessage) msg).getMessage();
	    	System.err.println(err);  
	     }
	}

	/**
	 * Prints the XMLA service state from the reply. Status 0 prints stopped and 1 prints started;
	 * any other status prints no status line, but both dates are still printed.
	 */
	private void processXMLAStatus(DataSource ds) throws Exception{
	     Message msg = null;
	     msg = new XMLAStatusMessage(user, pwd);
	     mProtocol.send(msg);
	 	
	 	// Receive confirmation
	     try{
	     	msg = mProtocol.recv();
	     }catch (IOException ioe ){
	     	receiveErrExit();
	     }	
	     if (msg == null) {
	     	return;
	     }

	    if ( (msg != null) && (msg instanceof ErrorMessage) ) {
		  String err = ((ErrorMessage) msg).getMessage();
		  System.err.println(err);         
	    } else {
			
	    	XMLAStatusMessage statusMsg = (XMLAStatusMessage)msg;
			System.out.println("XMLA Service: ");
			if(statusMsg.getStatus() == 0){
				System.out.println(" Status: [STOPPED]");
			} else if(statusMsg.getStatus() == 1){
				System.out.println(" Status:  [STARTED]");
			}
			
			System.out.println("  Last Started: " + statusMsg.getStartDate());
			System.out.println("  Last Stopped: " + statusMsg.getStopDate());
	   	}
		
	}

	private void invalidTraceCmd(){
		System.err.println("Invalid set trace flags command received: trace_" + cmdParam + ".");
	}

	/**
	 * Translates the component and suffix into a two-character flag: one letter per component (com
	 * C, cub E, sec A, qry Q, ldr L, mdx M, sql S, crn T) followed by 0 for off or 1 for on, so
	 * trace_qry_on sends "Q1". The stats_ form instead takes a number and sends it after "P". A
	 * missing or unknown suffix leaves msgParam null, which is rejected without contacting the
	 * server.
	 */
	private void processTraceFlags(DataSource ds) throws Exception{
		String msgParam = null;
		if(cmdParam.startsWith("com_")){
			if(cmdParam.endsWith("_off")){
				msgParam = "C0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "C1";
			}
		}
		else if(cmdParam.startsWith("cub_")){
			if(cmdParam.endsWith("_off")){
				msgParam = "E0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "E1";
			}
		}
		else if(cmdParam.startsWith("sec_")){
			if(cmdParam.endsWith("_off")){
				msgParam = "A0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "A1";
			}
		}
		else if(cmdParam.startsWith("qry_")){
			if(cmdParam.endsWith("_off")){
				msgParam = "Q0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "Q1";
			}
		}
		else if(cmdParam.startsWith("ldr_")){
			if(cmdParam.endsWith("_off")){
				msgParam = "L0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "L1";
			}
		}
		else if (cmdParam.startsWith("mdx_")) {
			if(cmdParam.endsWith("_off")){
				msgParam = "M0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "M1";
			}
		}
		else if(cmdParam.startsWith("sql_")){
			if(cmdParam.endsWith("_off")){
				msgParam = "S0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "S1";
			}
		}
		else if(cmdParam.startsWith("crn_")){
			if(cmdParam.endsWith("_off")){
				msgParam = "T0";
			}
			else if(cmdParam.endsWith("_on")){
				msgParam = "T1";
			}
		}
		else if(cmdParam.startsWith("stats_")){
			// For stats_5 this gives "5"; a value that is not numeric, such as stats_x, is
			// rejected.
			msgParam = cmdParam.substring(6);
			int intval = -1;
			try{
			 	intval = Integer.parseInt(msgParam);
			}catch(NumberFormatException e){
				invalidTraceCmd();
		        return;
			}
			// only the lowest six bits may be set
			if((intval & ~0x3f) != 0)	
			{
				invalidTraceCmd();
		        return;
			}
			// The allowed range is 0 to 63: 63 passes, while 64 has bit 0x40 set and negative
			// numbers have high bits set, so both are rejected. Formatting the number again drops
			// leading zeros, so stats_007 sends "P7".
			msgParam = "P" + (new Integer(intval)).toString();
		}
		if(msgParam == null){
			invalidTraceCmd();
			return;
		}
		Message msg = null;
		msg = new SetServerTrace(msgParam, user, pwd);
		mProtocol.send(msg);
		
		try{
			msg = mProtocol.recv();
		}catch (IOException ioe ){
			receiveErrExit();
		}	
		 if ((msg != null) && (msg instanceof ErrorMessage)) {
   			  String err = ((ErrorMessage) msg).getMessage();
  	  		  System.err.println(err);  
    	}
	}
	
	// process PD info and save to support file
	private static final String NL = System.getProperty( "line.separator" );
	
    /**
     * Builds the PD report. The home directory is <root>/CubingServices, with root from
     * dbwsupport_root, unless dbwsupport_home is set and not empty. It reads
     * Support/cssupport_config.txt there and writes Support/server_info.txt. The report holds a
     * >servers header, then for each line starting with ">" a "." line with the server name,
     * followed by indented status lines from processServer and checkWorkspace. Each failure exits
     * with its own code from 1001 to 1011, and success exits with 0.
     */
    private static void processServers(){
		// 1. get the cube server home dir
	    String rootDir = System.getProperty( PROP_DBWSUPPORT_ROOT );
	    
	    // Required even when dbwsupport_home is set, because this check runs first.
	    if( rootDir == null ){
	    	System.out.println( "Configuration root directory not specified." );			
			System.exit( 1001 );
	    }
		
	    String homeDir = rootDir + File.separator + PROP_CUBESERVER_HOME;
	    
	    // a home directory given as system property overrides the default
		
	    String dbwHome = System.getProperty( PROP_DBWSUPPORT_HOME );
	    
	    if( dbwHome != null && dbwHome.length() > 0 ){
	    	homeDir = dbwHome;
	    }
		
		File homeFD = new File( homeDir );
		try{
			// The canonical form resolves links and relative parts, so the paths built from it and
			// written to the report are absolute.
			homeFD = homeFD.getCanonicalFile();
		} catch( IOException ie ){
			System.out.println( "Home directory access error." );
			System.exit( 1002 );
		}
		try{
		    homeDir  = homeFD.getAbsolutePath();
		} catch( SecurityException se ){
			System.out.println( "Cannot access the directory." );
			System.exit( 1003 );
        }

		// 2. get the support file directory
	    String supDir = homeDir + File.separator + SUPPORT_DIR;
		
		File supDirFD = new File( supDir );
		try{
		    if( !supDirFD.exists() ){
		    	System.out.println( "Support directory does not exist." );
				System.exit(1004);
		    }
		} catch( SecurityException se ){
			System.out.println( "Support directory is not accessible." );
			System.exit( 1005 );
        }

		// 3. get the support config file (cssupport_config.txt)
	    String supFile = supDir + File.separator + SUPPORT_FILE;
		
		File supFileFD = new File( supFile );
		try{
		    if( !supFileFD.exists() ){
		    	System.out.println( "Support file does not exist." );
				System.exit( 1006 );
		    }
		} catch( SecurityException se ){
			System.out.println( "Support file is not accessible." );
			System.exit( 1007 );
        }

		// 4. create the support report file (server_info.txt)
	    String supFileList = supDir + File.separator + SUPPORT_INFO_SERVER_FILE;
	    
	    // remove file if it already exists
		File supFileListFD = new File( supFileList );
		try{
		    if( supFileListFD.exists() ){
		    	// Deleted up front, so a run that stops before writing leaves no report from an
		    	// earlier run behind.
		    	supFileListFD.delete();
		    }
		} catch( SecurityException se ){
			System.out.println( "Support process info cannot be created or erased." );
			System.exit( 1008 );
        }

		FileReader inputFileReader = null;
		try{
			inputFileReader = new FileReader( supFileFD );
		} catch( FileNotFoundException fe ) {
			System.out.println( "Support file does not exist." );
			System.exit( 1006 );
		}
		
		FileWriter outputFileWriter = null;
		try{
			outputFileWriter = new FileWriter( supFileListFD );
		} catch( IOException fe ) {
			System.out.println( "Support process info cannot be created or erased." );
			System.exit( 1008 );
		}
		
		BufferedReader inputStream = new BufferedReader( inputFileReader );
		PrintWriter outputStream = null;
		
		try{
			outputStream = new PrintWriter(outputFileWriter);
		} catch (SecurityException se ){
		    System.out.println( "Support process info create access error." );
		    System.exit( 1009 );
		}	

		String inLine = null;
		
		System.out.println( "CubeServer process info is being collected." );		
		
		outputStream.println(NL + ">servers");

		try{
			while( (inLine = inputStream.readLine()) != null ){
				if( !inLine.startsWith( ">" ) ){
					continue; // only lines beginning with ">" are processed
				}
				// The line ">srv1" gives the server name "srv1"; that name then builds the stamp
				// file and workspace paths.
				String serverName = inLine.substring(1);
				outputStream.println("." + serverName );

				processServer(serverName, homeDir, outputStream);
				checkWorkspace(serverName, homeDir, outputStream);
			}

		} catch( IOException ie ) {
			System.out.println( "Support process info file I/O error." );
			System.exit( 1010 );
		}

		try{
			// Closing the PrintWriter flushes the report; errors from closing the reader are
			// ignored.
			outputStream.close();			
			try{
				inputStream.close();
			} catch( Exception se ){
			}
		} catch( Exception se ){
			System.out.println( "Support process info file close error." );
			System.exit( 1011 );
		}
		System.out.println( "CubeServer process info has been collected." );		
		System.exit( 0 );
    }

	/**
	 * Writes status lines for one server: whether <dir>/.<name> exists, the first line of that
	 * stamp, and whether a port was found. It then pings localhost on that port and reports the
	 * reply. Connection and protocol failures write a short reason and return instead of exiting.
	 */
	private static void processServer( String name, String dir, PrintWriter prt ){
	    String stamp = dir + File.separator + "." + name;
		
		// validate that stamp file exists		
		File stampFD = new File( stamp );
		// -1 means no usable port; it stays -1 when the stamp is missing or unreadable or holds no
		// numeric port.
		int portnum = -1;
		
		try{
		    if( !stampFD.exists() ){
				prt.println(" stamp does not exist");
				return;
		    }
		    prt.println(" stamp exists");
		    
		    try{
				portnum = getAdminPort( stamp, prt );
		    }catch( Exception ex ) {
				System.out.println( "Stamp file: " + stamp + " read error." );
		    }			
		} catch( SecurityException se ) {
		}
			
		// Connect to cube server
		if (portnum != -1) {
			prt.println(" port found");
			Socket mSocket = null;
			Protocol mProtocol = null;
		
			try {
				// The ping always goes to localhost, on the port taken from the stamp file.
				mSocket = new Socket("localhost", portnum);
		        mSocket.setSoTimeout(SOCKET_TIMEOUT);
		        mProtocol = null;
		    } catch(ConnectException ce) {
				prt.println(" conn refused");
		    	return;
		    } catch(SocketException se) {
				prt.println(" not bounded");
		    	return;
		    } catch (Exception e) {
				prt.println(" exception");
		    	return;
		    }
			try {
				mProtocol = new NetProtocol(mSocket);
			} catch( Exception je ) {
			    prt.println(" protocol error");
		    	return;
			}
			
			// A ping carries no credentials, unlike the admin commands.
			Message msg = new PingServerMessage();
		    try {
				mProtocol.send(msg);
		    } catch( Exception send_ex ) {
				prt.println(" message send error");
		    	return;
		    }
									
			// Receive confirmation
		    try {
		    	msg = mProtocol.recv();
		    } catch(IOException ioe) {
				prt.println(" no response");
		    	return;
		    } catch( Exception recv_ex ) {
				prt.println(" message receive error");
		    	return;
		    }
		    
		    try{
		    	// Closed before the reply is examined; close errors are ignored because the reply
		    	// is already in hand.
		    	mProtocol.close();
		    	mSocket.close();			
		    } catch( Exception ex ) {
		    }
			
		    if ((msg != null) && (msg instanceof ErrorMessage)) {
				prt.println(" error returned");
		    	return;
		    } else {
				String returnval = msg.toString();
				int retcode = 0;
				try {
					// The reply's text must be an integer: 0 means on-line, 1 starting-up, 2
					// shut-down and any other number unknown; text that is not numeric is reported
					// as garbage.
					retcode = Integer.parseInt(returnval);
				} catch (NumberFormatException e) {
					prt.println(" garbage returned");
			    	return;
				}
				if (retcode == 0) {
					prt.println(" on-line returned");
			    	return;
				} else if (retcode == 1) {
					prt.println(" starting-up returned");
			    	return;
				} else if (retcode == 2) {
					prt.println(" shut-down returned");
			    	return;
				} else {
					prt.println(" unknown-status returned");
			    	return;
				}
		   	}
		} else { 
			prt.println(" port not found");
			return;
		} //end of portnum check		
	} //end of processServer

	/**
	 * Reads only the first line of the stamp file, echoes it into the report, and takes the text
	 * after the last ":" as the port, so "localhost/:9001" gives 9001. Returns -1 when the file is
	 * missing or empty, when the line has no ":" or ends with one, or when the port is not
	 * numeric. A read error propagates to processServer, which prints it.
	 */
	private static int getAdminPort( String filename, PrintWriter prt) throws Exception{
		//Read one line : localhost/:port. 
		int port = -1;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException fnfe){
			System.out.println("Error: stamp file " + filename + " not found.");
			return port;
		}
		
		String str = null;
		if((str = br.readLine()) != null) {
			prt.println(" " + str );
			String[] sarray = str.split(":");
			int sLen = sarray.length;
			if (sLen<2) {
				System.out.println("Error: portnum cannot be retrieved from server stamp file.");
				closeStream(br);
				return port;
			} //end of length check
			try {
				port = Integer.parseInt(sarray[sLen-1]);
			} catch (NumberFormatException e) {
				System.out.println("Error: portnum cannot be retrieved from server stamp file.");
				closeStream(br);
				return port;
			} //end of catch
		} //end of if
		closeStream(br);
		return port;
	}
	
	/**
	 * Closes the stamp reader and reports a failed close without propagating it.
	 */
	private static void closeStream(BufferedReader br){
		try{
			br.close();
		} catch(IOException ioe){ 
			System.err.println("Error: Cannot close server stamp file.");
		} //end of catch
	} //end of closeStream

	private static void checkWorkspace(String name, String dir, PrintWriter prt) {
		/*
		 * Looks in <dir>/<server-name>/temp/workspace for files whose names
		 * contain "core", "dump" or "snap" and writes their paths to the report.
		 */
		
		String srvDir = dir + File.separator + name;
		File fd = new File( srvDir );
			
		// A missing server, temp or workspace directory each writes " no work directory" and
		// returns; an exception during the check counts as missing.
		try{
		    if( !fd.exists() ){
				srvDir = null;
		    }
		} catch( Exception e ) {
			srvDir = null;
		}
			
		if( srvDir == null ){
			prt.println(" no work directory");
			return;
		}
			
		String tmpDir = srvDir + File.separator + "temp";
		fd = new File( tmpDir );
			
		try{
		    if( !fd.exists() ){
				tmpDir = null;
		    }
		} catch( Exception e ) {
			tmpDir = null;
		}
		
		if( tmpDir == null ){
			prt.println(" no work directory");
			return;
		}

		String wrkDir = tmpDir + File.separator + "workspace";
		fd = new File( wrkDir );
		
		try{
		    if( !fd.exists() ){
				wrkDir = null;
		    }
		} catch( Exception e ) {
			wrkDir = null;
		}
		
		if( wrkDir == null ){
			prt.println(" no work directory");
			return;
		}

		String[] files = null;
		try {
			// list() returns null when the path is not a directory or cannot be read, and that is
			// reported as no files.
			files = fd.list();
		} catch( Exception e ){
			files = null;
		}
		
		if( files == null ){
			prt.println(" no files found");
			return;
		}
		
		// report files named core/dump/snap or containing one of these words
		for( int i = 0; i < files.length; i++){
			// A name that is exactly core, dump or snap (in any case) is written and ends the
			// method, so files after it in the listing are not examined.
			if( files[i].length() == 4 &&
					(   files[i].equalsIgnoreCase("core") ||
						files[i].equalsIgnoreCase("dump")  ||
						files[i].equalsIgnoreCase("snap")
						) ){
				prt.println("<" + wrkDir + File.separator + files[i]);			
				return;
			} 
			if(files[i].length() > 4) {
				boolean done = false;
				// Slides a four-character window over the name, with j running up to length-4, so
				// "javacore.txt" matches at j=4; done stops at the first match, so each file is
				// listed once.
				for(int j = 0; !done && (j < files[i].length()-3); j++) {
					String part = files[i].substring(j, j+4);
					if(    "core".equalsIgnoreCase(part) ||
						   "dump".equalsIgnoreCase(part)  ||
						   "snap".equalsIgnoreCase(part)
						) {
						done = true;
						prt.println("<" + wrkDir + File.separator + files[i]);			
					}
				}
			}
		}
	} //end of check workspace
}
