package com.ibm.cubeservices.mdx.server;

import com.ibm.cubeservices.mdx.protocol.ErrorMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.NetProtocol;
import com.ibm.cubeservices.mdx.protocol.PingServerMessage;
import com.ibm.cubeservices.mdx.protocol.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;

/**
* This class contains main() to allow a user to check the online status 
* for a Java Cube Server from command line.
* The PingCubeServer.(sh|bat) script should be used to invoke ping utility.
*/
public class Ping {
	/** Error code used by ping utility to return to client when 
	 *  bad parameters are passed in. */
	public static final int ERR_BAD_PING_PARAM = -1;
	
	/** Error code used by ping utility to return to client when 
	 *  cube server config file is not found. */
	public static final int ERR_CS_CONFIG_NOT_FOUND = -2;	
	
	/** Error code used by ping utility to return to client when 
	 *  repository properties are not detected. */
	public static final int ERR_CS_NO_REPO_PROPERTIES = -3;	
	
	/** Error code used by ping utility to return to client when 
	 *  Cube Server's datasource is not found. */
	public static final int ERR_CS_DS_NOT_IN_REPO_2 = -4;		
	
	/** Error code used by ping utility to return to client when 
	 *  invalid port number is detected. */
	public static final int ERR_INVALID_PORTNUM = -5;		
	
	/** Error code used by ping utility to return to client when 
	 *  cubingservices_home property is not defined */
	public static final int ERR_CUBESERVER_HOME_NOT_FOUND = -6;	
	
	/** Error code used by ping utility to return to client when 
	 *  the client config file is not found. */
	public static final int ERR_CLIENT_CONFIG_NOT_FOUND = -7;
	
	/** Error code used by ping utility to return to client when 
	 *  the Cube Server's datasource is not found. */
	public static final int ERR_CS_DS_NOT_FOUND = -8;
	
	/** Error code used by ping utility to return to client when 
	 *  the port number cannot be read from the stamp file. */
	public static final int ERR_CANNOT_FETCH_PRTNUM = -9;
	
	/** Error code used by ping utility to return to client when 
	 *  the server stamp file is not found. */
	public static final int ERR_STAMPFILE_NOT_FOUND = -10;
 
	/** Default timeout value in seconds to use in pinging Cube Server  */	
	public static final int DEFAULT_TIMEOUT = 5;
	
	/** The name of the Cube Server client configuration file  */	
	public final static String CLIENT_CONFIG_FILENAME = "csdatasources.xml";
	
	/** user prompt for ping utility  */	
	private static final String ping_usage = 
			"Usage: PingCubeServer.(sh|bat) [-w timeout] CubeServerName";
	private Socket mSocket = null;
	private Protocol mProtocol = null;
	
	/**
	 * Main method to run the API
	 * @param args Optional "-w timeout" followed by the Cube Server name
	 */
	public static void main(String [] args) {
		// Only the number of arguments is checked here; the constructor parses them.
		if ( args.length < 1 ) {
			System.err.println(ping_usage);
			System.exit(ERR_BAD_PING_PARAM);
		}
		
		new Ping(args);
	}
	
	public Ping(String[] args) {
		int argc = args.length;
		int timeout = DEFAULT_TIMEOUT;
		int portnum = -1;
		String servername = null;
		int idx = 0;
		
		try {
			// obtain servername and timeout value, if applicable
			if (idx < argc) {
				// Only "-w timeout" followed by one server name is accepted; any extra argument
				// exits with ERR_BAD_PING_PARAM.
				if ( args[idx].equalsIgnoreCase("-w") ) {
					if ( (idx+1) < argc ) {
						String tval = args[idx+1];
						timeout = Integer.parseInt(tval);
						idx += 2;
					} else {
						System.err.println(ping_usage);
						System.exit(ERR_BAD_PING_PARAM);
					}
				}
			}
			// If only "-w n" is given, servername stays null and the stamp file becomes ".null".
			if (idx < argc) {
				servername = args[idx];
				idx++;
			}
			if (idx < argc) {
				System.err.println(ping_usage);
				System.exit(ERR_BAD_PING_PARAM);
			}
		} catch (NumberFormatException e) {
			System.err.println(ping_usage);
			System.exit(ERR_BAD_PING_PARAM);			
		}
		
		try {
			// a. find the cubingservices_home, if null exit
			String homedir = System.getProperty("cubingservices_home");
			if (homedir == null || homedir.equals("")) {
				System.err.println("Error: cubingservices_home property not specified.");
				System.exit(ERR_CUBESERVER_HOME_NOT_FOUND);
			}
			
			// b. use cubingservices_home to generate ".servername" which is the
			// server stamp file; if not found, print offline message
			String stampfile = homedir + File.separator + 
			                   "." + servername;
			File stampfd = new File(stampfile);
			if ( ! stampfd.exists() ) {
				System.out.println("Cube server " + servername + " is offline.");
				// A missing stamp file is reported as offline without trying to connect. The
				// process exits with status 2.
				System.exit(AdminClientUtil.PING_SERVER_OFFLINE);
			}			
			
			// c. read portnum from the ".servername" stamp file, if unable to extract
			// portnum, return a trace to stderr and terminate immediately. Otherwise, 
			// continue...
			portnum = getAdminPort(stampfile);
			if (portnum < 0) {
				System.err.println("Error: Invalid port number detected: " + portnum);
				System.exit(ERR_INVALID_PORTNUM);
			}
			
			// d. spawn a socket connection to the server with the read portnum. If server
			// is unreachable, print offline message; if protocol errors occur, generate message
			// status is unknown.  If timeout occurs, print timeout message and exit.
			try {
				// Only the local host is pinged, on the port read from the stamp file.
				mSocket = new Socket("localhost", portnum);
				// The timeout is given in seconds; 5 gives a read timeout of 5000 ms.
				mSocket.setSoTimeout(timeout*1000);
			} catch ( ConnectException ce ) {
				System.err.println("Cube server " + servername + " is offline.");
				System.exit(AdminClientUtil.PING_SERVER_OFFLINE);
			} catch ( SocketException se ) {
				// ConnectException is a SocketException and must be caught before it.
				System.err.println("Cube server " + servername + " status is unknown.");
				System.exit(AdminClientUtil.PING_SERVER_UNKNOWN);
			}
			
			mProtocol = new NetProtocol(mSocket);
			// e. send message to the server endpoint to be pinged.
			Message msg = new PingServerMessage();
			mProtocol.send(msg);
			try {
				msg = mProtocol.recv();
			} catch (IOException ioe) {
				System.out.println("Cube server " + servername + " has timed out.");
				System.exit(AdminClientUtil.PING_SERVER_UNKNOWN);
			}
			if (msg != null && msg instanceof ErrorMessage) {
				System.err.println("Error code from Server: "+servername+": "+((ErrorMessage)msg).getMessage());
				System.exit(AdminClientUtil.PING_SERVER_UNKNOWN);
			}
			mProtocol.close();
			mSocket.close();
			// exit with exit code: compute the exit code based on the return value from the API.
			int retcode = AdminClientUtil.handlePingResponse(msg);
			if ( retcode == AdminClientUtil.PING_SERVER_ONLINE ) {
				System.out.println("Cube server " + servername + " is online");
				System.exit(retcode);
			} else if ( retcode == AdminClientUtil.PING_SERVER_PENDING_START ) {
				System.out.println("Cube server " + servername + " has initiated startup, but not yet online.");
				System.exit(retcode);
			} else if ( retcode == AdminClientUtil.PING_SERVER_PENDING_STOP ) {
				System.out.println("Cube server " + servername + " has initiated shutdown, but not yet offline.");
				System.exit(retcode);
			} 
			System.out.println("Cube server " + servername + " status is unknown.");
			System.exit(retcode);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(AdminClientUtil.PING_SERVER_UNKNOWN);
		}

	}
	
	/**
	 * Obtain admin port number from the ".servername" stamp file
	 * @param filename Stamp file
	 * @return port number
	 */
	private int getAdminPort(String filename) throws Exception {	
		
		// Initialize the return value
		int port = -1;
		BufferedReader br = null;

		try {
			// Open the stamp file; the port is the last ':'-separated field of a line
			br = new BufferedReader(new FileReader(filename));
			String str = null;
			
			// Only the first line is examined; if it has no ':' or its last field is not a number,
			// the process exits with ERR_CANNOT_FETCH_PRTNUM. For example, "host:9123" gives 9123.
			while ((str = br.readLine()) != null) {
				String[] sarray = str.split(":");
				if ( sarray.length >= 2 ) {
					try {
						port = Integer.parseInt(sarray[sarray.length-1]);
						return port;
					} catch (NumberFormatException e) {
						System.err.println("Error: portnum cannot be retrieved from server stamp file.");
						closeStream(br);
						System.exit(ERR_CANNOT_FETCH_PRTNUM);
					}
				}
				System.err.println("Error: portnum cannot be retrieved from server stamp file.");
				closeStream(br);
				System.exit(ERR_CANNOT_FETCH_PRTNUM);
			}
		} catch (FileNotFoundException e) {
			System.err.println("Error: stamp file "+filename+" not found.");
			closeStream(br);
			System.exit(ERR_STAMPFILE_NOT_FOUND);
		} finally {
			closeStream(br);
		}
		// Only an empty file reaches this point; -1 is returned and the caller exits with
		// ERR_INVALID_PORTNUM.
		return port;
	}
	
	private static void closeStream(BufferedReader br) {
		if (br == null) {
			return;
		}
		try {
			br.close();
		} catch (IOException e) {
			System.err.println("Error: Cannot close server stamp file.");
		}
	}

}
