/*
 * Controls a cube server instance on a host reached through a RemoteAccess connection: it detects
 * and reserves the server's stamp file, pings or stops the server, checks its repository entry,
 * kills its process, validates remote paths and builds its working directories. Remote paths are
 * built from csHome, serverName and the remote OS separator held in info, which init loads once
 * during construction. Callers must therefore set home and server, through the constructor or the
 * setters, before any path-based method. Ping and shutdown first copy cubeserver.xml and two
 * dmlsql files into local temp locations, because AdminClientUtil reads them from there. Trace
 * output goes either to the root logger, whose file comes from REMOTE_LOG, or to a logger the
 * caller supplies.
 */
package com.ibm.cubeservices.util.remote;

import com.ibm.cubeservices.mdx.common.AdminException;
import com.ibm.cubeservices.mdx.common.AdminMessage;
import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.mdx.common.ILogAdapter;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.server.AdminClientUtil;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.tivoli.remoteaccess.AS400Protocol;
import com.ibm.tivoli.remoteaccess.ConvertingReader;
import com.ibm.tivoli.remoteaccess.FileInfo;
import com.ibm.tivoli.remoteaccess.LocalAS400Protocol;
import com.ibm.tivoli.remoteaccess.LocalUNIXProtocol;
import com.ibm.tivoli.remoteaccess.LocalWindowsProtocol;
import com.ibm.tivoli.remoteaccess.OSInfo;
import com.ibm.tivoli.remoteaccess.PortInfo;
import com.ibm.tivoli.remoteaccess.ProcessInfo;
import com.ibm.tivoli.remoteaccess.REXECProtocol;
import com.ibm.tivoli.remoteaccess.RSHProtocol;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.SMBTransportType;
import com.ibm.tivoli.remoteaccess.SSHProtocol;
import com.ibm.tivoli.remoteaccess.SocketState;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class RemoteTasks {
	private String serverName;
	private String csHome;
	private RemoteAccess ra;
	/**
	 * Process id read from the stamp file by checkRunningServer; -1 until a number has been
	 * parsed.
	 */
	private int csPID = -1;
	/**
	 * Remote OS details loaded by init; every remote path uses its separator, so it must be set
	 * before any path is built.
	 */
	private OSInfo info = null;
	private Logger logger = null;
	
	/**
	 * Leaves csHome and serverName null, so setCSHome and setServerName must be called before
	 * stamp, work-dir or ping methods build their paths.
	 */
	public RemoteTasks(RemoteAccess access) throws ConnectException
	{
		setupLogger();
		this.ra = access;
		init();
	}
	
	/**
	 * Passed to FileHandler as limit, count and append: each file rotates at 1024000 bytes, 5
	 * files are kept, and an existing log is appended to rather than truncated.
	 */
	private static int DEFAULT_AC_FILESIZE = 1024000;			// Default access control activity log file max size
	private static int DEFAULT_AC_FILEBACKUPS = 5;				// Default number of access control activity log backup files
	private static boolean DEFAULT_FILEROLL = true;	
	
	/**
	 * Configures the root logger, which affects every logger in the JVM; the REMOTE_LOG system
	 * property wins over the environment variable of the same name.
	 */
	private void setupLogger()
	{
		String remoteLogName = System.getProperty("REMOTE_LOG");
		
		if(remoteLogName == null)
			remoteLogName = System.getenv("REMOTE_LOG"); 
		//
		// Setup the computed access control activity log path from the System property/environment variable
		//
		
		logger = Logger.getLogger("");
		logger.setLevel(Level.INFO);
		// remove any Console handlers
		Handler[] handlers = logger.getHandlers();
		// Console handlers are removed so trace output does not reach the console.
		for (int i = 0; i < handlers.length; ++i){
			if (handlers[i] instanceof ConsoleHandler)
				logger.removeHandler(handlers[i]);
		}
		
		// A handler is added only when none remain, so a second RemoteTasks instance reuses the
		// file handler the first one installed instead of adding a duplicate.
		if (logger.getHandlers().length == 0) {
			Handler fh = null;
			File rlFile = null;
			//
			// If an access control activity log path is defined, create a file handler for it
			//
			if (remoteLogName != null){
				rlFile = new File(remoteLogName);
				try {
					 // On IOException fh stays null, which switches logging off below instead of
					 // failing construction.
					 fh = new FileHandler(rlFile.getAbsolutePath(), DEFAULT_AC_FILESIZE, DEFAULT_AC_FILEBACKUPS, DEFAULT_FILEROLL);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			// add the file to log handlers
			if (fh != null){
				logger.addHandler(fh);
			}
			else{
			    // if there is no handler, disable the logging
			    logger.setLevel(Level.OFF);
			}
		}
	}
	
	/**
	 * When REMOTE_LOG is unset, derives it from the local cubing services home (property first,
	 * then environment), not from the home argument; e.g. local home /opt/cs and server S1 give
	 * /opt/cs/S1/Logs/S1.RXALog.TraceLog.txt. The property must be set before setupLogger reads
	 * it.
	 */
	public RemoteTasks(RemoteAccess access, String server, String home) throws ConnectException
	{
		// check if logging is already enabled, if it's not and we know our home, turn it on...
		if(System.getProperty("REMOTE_LOG") == null)
		{
			String localCSHome = null;
		
			if(System.getProperty("cubingservices_home") != null)
				localCSHome = System.getProperty("cubingservices_home");
			else if(System.getenv("CUBINGSERVICES_HOME") != null)
				localCSHome = System.getenv("CUBINGSERVICES_HOME");
			
			if(localCSHome != null)
				System.setProperty("REMOTE_LOG", localCSHome + File.separator + server + File.separator + "Logs" + File.separator + server + ".RXALog"+ ".TraceLog" + ".txt");
		}
		
		setupLogger();
		logger.entering(this.getClass().getSimpleName(), "constructor");

		this.ra = access;
		this.csHome = home;
		this.serverName = server;
		init();
		
		logger.exiting(this.getClass().getSimpleName(), "constructor");
	}
	
	/**
	 * Uses the caller's logger as is and leaves the root logger alone; the logger must not be
	 * null, since entering is called on it at once.
	 */
	public RemoteTasks(RemoteAccess access, String server, String home, Logger rxaTraceLogger) throws ConnectException
	{
		logger = rxaTraceLogger;
		logger.entering(this.getClass().getSimpleName(), "constructor");

		this.ra = access;
		this.csHome = home;
		this.serverName = server;
		init();
		
		logger.exiting(this.getClass().getSimpleName(), "constructor");
	}


	/**
	 * getOS can throw ConnectException, which then propagates out of whichever constructor called
	 * init.
	 */
	private void init() throws ConnectException
	{

		this.info = ra.getOS();
	}

	public void setServerName(String name)
	{
		logger.entering(this.getClass().getSimpleName(), "setServerName");
		logger.info("server name = " + name);
		this.serverName = name;
	}

	/**
	 * The argument is ignored; the stored name is returned.
	 */
	public String getServerName(String name)
	{
		return this.serverName;
	}

	public void setCSHome(String home) {
		logger.entering(this.getClass().getSimpleName(), "setCSHome");
		logger.info("cubeserver home = " + home);
		this.csHome = home;
	}

	public String getCSHome() {
		return this.csHome;
	}

	public int getCSPID() {
		return this.csPID;
	}

	/**
	 * The stamp file sits in the home directory as a dot-prefixed server name, e.g. home /opt/cs
	 * and server S1 give /opt/cs/.S1 with the remote separator.
	 */
	private String getStampName(OSInfo info) {
		return this.csHome + info.getSeparator() + "." + this.serverName;
	}

	/**
	 * Reads only the first line of the stamp file; a missing line or one without "@" yields -1.
	 * For "1234@host" the digits before "@" are parsed to 1234, and 1234 is returned only if the
	 * remote host reports a process with that id. A non-numeric prefix throws
	 * NumberFormatException.
	 */
	public int checkRunningServer() throws IOException
	{
		logger.entering(this.getClass().getSimpleName(), "checkRunningServer");

		String line = null;
		String sStamp = getStampName(info);
		logger.info("Stamp Name = " + sStamp);
		ConvertingReader rdr = null;
		BufferedReader bRdr = null;

		try 
		{
			rdr = ra.getFileReader(sStamp);
			bRdr = new BufferedReader(rdr);
			line = bRdr.readLine();
			logger.info("Line contents = " + line);
		}
		finally
		{
			if (bRdr != null)
			{
				bRdr.close();
				bRdr = null;
			}
			if (rdr != null)
			{
				rdr.close();
				rdr = null;
			}
		}
		// Cleared before parsing so an earlier run's value cannot survive; after a parse, csPID
		// keeps the number even when -1 is returned because no process matches.
		this.csPID = -1;
		if (line != null)
		{
			int atIdx = line.indexOf("@");
			if (atIdx >= 0)
			{
				line = line.substring(0, atIdx);
				this.csPID = Integer.parseInt(line);
				ProcessInfo[] pInfo = null;
				pInfo = ra.getProcessInfo( this.csPID);
				logger.info("pInfo = " + (pInfo == null || pInfo.length == 0 ? "null" : pInfo[0].getID()));
				
				if ( (pInfo != null) && (pInfo.length > 0))
				{
					logger.info ("pInfo = " + pInfo[0].getID());
					logger.exiting(this.getClass().getSimpleName(), "checkRunningServer");
					return this.csPID;
				}
				else
					logger.info ("pInfo = null");
			}
		}
		logger.info("returning -1");
		logger.exiting(this.getClass().getSimpleName(), "checkRunningServer");

		return -1;

	}

	/**
	 * Returns false and writes nothing when the stamp file already exists. Otherwise it uploads a
	 * placeholder of 17 × 32 = 544 'X' characters. The placeholder has no "@", so
	 * checkRunningServer reports -1 for it until the server rewrites the file.
	 */
	public boolean allocatePIDFile() throws IOException
	{
		boolean success = true;
		logger.entering(this.getClass().getSimpleName(), "allocatePIDFile");

		File temp = null;
		String stampName = getStampName(info);
		boolean exists = ra.exists(stampName);
		success = !exists;
		logger.info(stampName + " exists = " + exists);
		BufferedWriter out = null;

		if (!exists)
		{
			try 
			{
				// create temporary local file to write to...
				temp = File.createTempFile("pidtest", ".txt");
				logger.info("temp file path= " + (temp==null ? "null" : temp.getAbsolutePath()));
				temp.deleteOnExit();
				out = new BufferedWriter(new FileWriter(temp));
				// reserve space in the stamp file
				for (int i=0; i < 17; i++)
					out.write("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				logger.info("wrote stamp file locally");
				// Closing flushes the buffer to disk before the upload reads the temp file; the
				// second close in finally has no effect on a closed writer.
				out.close();

				if (temp != null)
				{
					// write to remote location
					ra.putTextFile(temp, stampName);
					logger.info("wrote stamp file remotely");
				}
			}
			finally
			{
				if (out != null)
					out.close();
			}
		}
		logger.exiting(this.getClass().getSimpleName(), "allocatePIDFile");

		return success;

	}

	/**
	 * Copies cubeserver.xml into a local temp file and the two dmlsql scripts into
	 * tmpdir/dmlsqlfiles_<host>. AdminClientUtil is built from those copies, and its single ping
	 * result is returned. Construction failures are logged and rethrown.
	 */
	public int pingServer() throws Exception
	{
		logger.entering(this.getClass().getSimpleName(), "pingServer");

		File localTempFile = null;
		localTempFile = File.createTempFile("cubeserver.xml_" + ra.getHostname(), ".tmp");
		localTempFile.deleteOnExit();

		String remoteFilePath = csHome + info.getSeparator() + "cubeserver.xml";
		
		ra.getTextFile(remoteFilePath, localTempFile);

		String tempDir = System.getProperty("java.io.tmpdir");
		File localTempDir = new File(tempDir + File.separator + "dmlsqlfiles" + "_" + ra.getHostname());
		// mkdir returns false when the directory already exists, so a directory left by an earlier
		// call is reused; deleteOnExit removes it only if it is empty at exit.
		localTempDir.mkdir();
		localTempDir.deleteOnExit();

		String remoteDirectoryPath = csHome + info.getSeparator() + "repository" + info.getSeparator();
		String remoteFilePathDB2v9 = remoteDirectoryPath + "dmlsqlfiles" + info.getSeparator() + "db2v9.dmlsql";
		String remoteFilePathDB2zos = remoteDirectoryPath + "dmlsqlfiles" + info.getSeparator() + "db2_zos.dmlsql";

		ra.getTextFile(remoteFilePathDB2v9, localTempDir.getCanonicalPath());
		ra.getTextFile(remoteFilePathDB2zos, localTempDir.getCanonicalPath());

		AdminClientUtil acu = null;
		logger.info("creating AdminClientUtil");
		try 
		{
			acu = new AdminClientUtil(serverName, new LogAdapter(), localTempFile, localTempDir, ra.getHostname());
		}
		catch (Exception e)
		{
			logger.info(e.getMessage());
			throw e;
		}
		logger.info("AdminClientUtil = " + acu);
		int ret = acu.pingServer();
		logger.info("pingServer() = " + ret);
		acu.close();
		logger.exiting(this.getClass().getSimpleName(), "pingServer");

		return ret;
	}
	
	/**
	 * Two phases share one clock started before the first phase. First, client creation is retried
	 * every interval seconds, ignoring ConnectException; other exceptions are rethrown. Then the
	 * server is pinged until the result equals target or timeout seconds have passed. With timeout
	 * 60 and interval 5, about 12 attempts in total are made across both phases. Returns 2 if no
	 * client could be made. If the client is made after the time is spent, no ping runs and -1 is
	 * returned.
	 */
	public int pingServerLoop(int timeout, int interval, int target) throws Exception
	{
		logger.entering(this.getClass().getSimpleName(), "pingServer");

		File localTempFile = null;
		localTempFile = File.createTempFile("cubeserver.xml_" + ra.getHostname(), ".tmp");
		localTempFile.deleteOnExit();

		String remoteFilePath = csHome + info.getSeparator() + "cubeserver.xml";
		
		ra.getTextFile(remoteFilePath, localTempFile);

		String tempDir = System.getProperty("java.io.tmpdir");
		File localTempDir = new File(tempDir + File.separator + "dmlsqlfiles" + "_" + ra.getHostname());
		localTempDir.mkdir();
		localTempDir.deleteOnExit();

		String remoteDirectoryPath = csHome + info.getSeparator() + "repository" + info.getSeparator();
		String remoteFilePathDB2v9 = remoteDirectoryPath + "dmlsqlfiles" + info.getSeparator() + "db2v9.dmlsql";
		String remoteFilePathDB2zos = remoteDirectoryPath + "dmlsqlfiles" + info.getSeparator() + "db2_zos.dmlsql";

		ra.getTextFile(remoteFilePathDB2v9, localTempDir.getCanonicalPath());
		ra.getTextFile(remoteFilePathDB2zos, localTempDir.getCanonicalPath());

		AdminClientUtil acu = null;
		logger.info("creating AdminClientUtil");
		
		int ret = -1;
		long start, end, duration;
		end = start = System.currentTimeMillis();
		
		// Duration is in whole seconds through integer division, so 999 ms still counts as 0.
		duration = (end - start)/1000;
		
		while((acu == null) && (duration < timeout))
		{
			try 
			{
				acu = new AdminClientUtil(serverName, new LogAdapter(), localTempFile, localTempDir, ra.getHostname());
			}
			catch(ConnectException ce)
			{
				// ignore
			}
			catch (Exception e)
			{
				logger.info(e.getMessage());
				throw e;
			}
			// The pause happens even after a successful creation; an interval of 0 retries without
			// pausing.
			Thread.sleep(interval * 1000);
			
			end = System.currentTimeMillis();
			duration = (end - start)/1000;
		}
		logger.info("AdminClientUtil = " + acu);
		if(acu == null)
			ret = 2;
		else
		{
			// check the server state every interval second(s) for the specified amount of time...
			while((duration < timeout)&&(ret != target))
			{
				ret = acu.pingServer();
				Thread.sleep(interval * 1000);
				
				end = System.currentTimeMillis();
				duration = (end - start)/1000;	
			}
		
			logger.info("pingServer() = " + ret);
			acu.close();
		}
		logger.exiting(this.getClass().getSimpleName(), "pingServer");

		return ret;
	}
	
	/**
	 * Downloads the config copies whether or not the process exists, but sends stopServer only
	 * when a process with that id is found. An exception from client creation or stopServer leaves
	 * before shutdown_cleanup, so the copies then remain until deleteOnExit.
	 */
	public void shutdown(int pid) throws Exception
	{
		logger.entering(this.getClass().getSimpleName(), "shutdown");
		logger.info("pid = " + pid);

		ProcessInfo[] pInfo = null;
		pInfo = ra.getProcessInfo(pid);
		
		File[] files = this.shutdown_setup(null, null);
		File localTempFile = files[0];
		File localTempDir = files[1];
		
		if ( (pInfo != null) && (pInfo.length > 0))
		{
			AdminClientUtil acu;
			try 
			{
				acu = new AdminClientUtil(serverName, new LogAdapter(), localTempFile, localTempDir, ra.getHostname());
			}
			catch (Exception e)
			{
				logger.info(e.getMessage());
				throw e;
			}
			logger.info("AdminClientUtil = " + acu);
			//send a shutdown message to the amServer
			try
			{
				acu.stopServer();
				logger.info("AdminClientUtil.stopServer complete");
				acu.close();
			}
			catch (Exception e)
			{
				logger.info(e.getMessage());
				throw e;
			}
		}
		this.shutdown_cleanup(localTempFile, localTempDir);
		logger.exiting(this.getClass().getSimpleName(), "shutdown");
	}
	
	/**
	 * Falls back to "localhost" so local temp names never contain "null" when the connection has
	 * no host name.
	 */
	private String hName()
	{
		return (ra.getHostname() == null ? "localhost" : ra.getHostname());
	}

	/**
	 * Sends stopServer without checking for a process first; any failure is logged and rethrown
	 * before cleanup.
	 */
	public void shutdown() throws Exception
	{
		logger.entering(this.getClass().getSimpleName(), "shutdown");

		File[] files = shutdown_setup(null, null);
		File localTempFile = files[0];
		File localTempDir = files[1];
		
		AdminClientUtil acu;
		try 
		{
			acu = new AdminClientUtil(serverName, new LogAdapter(), localTempFile, localTempDir, ra.getHostname());
		}
		catch (Exception e)
		{
			logger.info(e.getMessage());
			throw e;
		}
		logger.info("AdminClientUtil = " + acu);
		//send a shutdown message to the amServer
		try
		{
			acu.stopServer();
			acu.close();
		}
		catch (Exception e)
		{
			logger.info(e.getMessage());
			throw e;
		}

		shutdown_cleanup(localTempFile, localTempDir);
		
		logger.exiting(this.getClass().getSimpleName(), "shutdown");
	}
	
	/**
	 * The two script copies are deleted before the directory because File.delete fails on a
	 * non-empty directory. Every exception is swallowed, so cleanup never fails the caller.
	 */
	private void shutdown_cleanup(File localTempFile, File localTempDir)
	{
		try
		{
			if(localTempDir.exists())
			{
				String localFilePathDB2v9 = localTempDir.getCanonicalPath() +  File.separator + "db2v9.dmlsql";
				String localFilePathDB2zos = localTempDir.getCanonicalPath() + File.separator + "db2_zos.dmlsql";
				
				File localFileDB2v9 = new File(localFilePathDB2v9);
				if(localFileDB2v9.exists())
					localFileDB2v9.delete();
				File localFileDB2zos = new File(localFilePathDB2zos);
				if(localFileDB2zos.exists())
					localFileDB2zos.delete();
				
				localTempDir.delete();
			}
			
			if(localTempFile.exists())
				localTempFile.delete();	
		}
		catch(Exception e){}
	}
	
	/**
	 * Both parameters are overwritten at once, so the values passed are ignored. Callers read
	 * index 0 as the cubeserver.xml copy and index 1 as the script directory.
	 */
	private File[] shutdown_setup(File localTempFile, File localTempDir) throws IOException
	{
		localTempFile = File.createTempFile("cubeserver.xml_" + hName(), ".tmp");
		localTempFile.deleteOnExit();

		String remoteFilePath = csHome + info.getSeparator() + "cubeserver.xml";
		
		ra.getTextFile(remoteFilePath, localTempFile);

		String tempDir = System.getProperty("java.io.tmpdir");

		localTempDir = new File(tempDir + File.separator + "dmlsqlfiles" + "_" + hName());
		localTempDir.mkdir();
		localTempDir.deleteOnExit();

		String remoteDirectoryPath = csHome + info.getSeparator() + "repository" + info.getSeparator();
		String remoteFilePathDB2v9 = remoteDirectoryPath + "dmlsqlfiles" + info.getSeparator() + "db2v9.dmlsql";
		String remoteFilePathDB2zos = remoteDirectoryPath + "dmlsqlfiles" + info.getSeparator() + "db2_zos.dmlsql";

		ra.getTextFile(remoteFilePathDB2v9, localTempDir.getCanonicalPath());
		ra.getTextFile(remoteFilePathDB2zos, localTempDir.getCanonicalPath());
		
		return new File[] { localTempFile, localTempDir };
	}
	
	/**
	 * Stores the config copy as cubeserver.xml inside dmlsqlfiles_<host> because getAdminServices
	 * resolves exactly that name in the given directory. Returns true only when serverName is
	 * non-empty and the repository returns parameters for it. The directory is deleted only if the
	 * file existed.
	 */
	public boolean checkForServer() throws Exception
	{
		logger.entering(this.getClass().getSimpleName(), "checkForServer");
		
		boolean ret = false;

		String tempDir = System.getProperty("java.io.tmpdir");
		
		System.out.println("ra.getHostname() " + ra.getHostname());
		
		String hName = (ra.getHostname() == null ? "localhost" : ra.getHostname());
		
		File localTempDir = new File(tempDir + File.separator + "dmlsqlfiles" + "_" + hName);
		
		localTempDir.mkdir();
		localTempDir.deleteOnExit();
				
		File localTempFile = null;
		localTempFile = new File(localTempDir, "cubeserver.xml");
		localTempFile.deleteOnExit();
		
		String remoteFilePath =	csHome + info.getSeparator() + "cubeserver.xml";
		logger.info("remoteFilePath " + remoteFilePath);
		logger.info("localTempFile " + localTempFile);
		
		ra.getTextFile(remoteFilePath, localTempFile);
		
		if (serverName != null && serverName.length() > 0)
		ret = initRepository(localTempDir.getAbsolutePath());

		try
		{		 
			if(localTempFile.exists()) {
				localTempFile.delete();	
				if(localTempDir.exists())
					localTempDir.delete();
			}
		}
		catch(Exception e){}
		
		logger.info("returning " + ret);
		logger.exiting(this.getClass().getSimpleName(), "checkForServer");
		
		return ret;
	}

	public AdminServices getAdminServices(String dir)
	{
		logger.entering(this.getClass().getSimpleName(), "getAdminServices");

		JNDIProvider jndip;
		try 
		{
			// dir is a local path, so cubeserver.xml is resolved against it with the local
			// separator. Any failure results in null rather than an
			// exception.
			jndip = ServerInfo.initRepository(new File(dir, "cubeserver.xml"));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		AdminServices adminSvc = new AdminServices(jndip, null, new LogAdapter(), null);
		logger.info("AdminServices = " + adminSvc);
		logger.exiting(this.getClass().getSimpleName(), "getAdminServices");

		return adminSvc;
	}

	/**
	 * Returns true only when getCubeServerParams gives a non-null map. Null services or a
	 * NamingException from that lookup both yield false.
	 */
	public boolean initRepository(String dir) throws NamingException, AdminException
	{
		boolean ret = false;
		logger.entering(this.getClass().getSimpleName(), "initRepository");
		AdminServices as = getAdminServices(dir);
		logger.info("admin services = " + as);
		Map map = null;
		if (as != null)
		{
			try 
			{
				map = as.getCubeServerParams(this.serverName);
			}
			catch (NamingException ne)
			{}
		}
		logger.info("map = " + map);
		logger.exiting(this.getClass().getSimpleName(), "initRepository");
		ret = map != null;
		return ret;
	}


	/**
	 * Kills the first process reported for pid, if any, then removes the stamp file whether or not
	 * a process was found, so a later checkRunningServer returns -1. Errors while removing the
	 * stamp are printed, not thrown.
	 */
	public void kill(int pid) throws ConnectException, IOException
	{
		logger.entering(this.getClass().getSimpleName(), "kill");

		ProcessInfo[] pInfo = null;
		pInfo = ra.getProcessInfo(pid);
		if ( (pInfo != null) && (pInfo.length > 0))
		{
			ra.killProcess(pInfo[0], false);
		}
		try 
		{
			String stampName = getStampName(info);
			if (ra.exists(stampName))
				ra.rm(stampName, false, true);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		logger.exiting(this.getClass().getSimpleName(), "kill");
	}

	/**
	 * The pattern depends on the protocol type. For Windows, "C:\cs\home" matches and
	 * "C:\cs\home." does not, because segments may not end in a dot or space. Otherwise the path
	 * must be absolute and each segment is alphanumeric groups joined first by "_" then by "-". So
	 * "/opt/cube_srv" matches, but "/opt/", "/opt/a.b" and "/a-b_c" do not.
	 */
	public boolean isValidRemotePath(String path)
	{
		logger.entering(this.getClass().getSimpleName(), "isValidRemotePath");
		String expr = "";
		if ( (ra instanceof WindowsProtocol) || (ra instanceof LocalWindowsProtocol))
			expr = "^(([a-zA-Z]:|\\\\)\\\\)?(((\\.)|(\\.\\.)|([^\\\\/:\\*\\?\"\\|<>\\. ](([^\\\\/:\\*\\?\"\\|<>\\. ])|([^\\\\/:\\*\\?\"\\|<>]*[^\\\\/:\\*\\?\"\\|<>\\. ]))?))\\\\)*[^\\\\/:\\*\\?\"\\|<>\\. ](([^\\\\/:\\*\\?\"\\|<>\\. ])|([^\\\\/:\\*\\?\"\\|<>]*[^\\\\/:\\*\\?\"\\|<>\\. ]))?$";
		else
			expr = "^((?:\\/[a-zA-Z0-9]+(?:_[a-zA-Z0-9]+)*(?:\\-[a-zA-Z0-9]+)*)+)$";

		Pattern p = Pattern.compile(expr);
		Matcher m = p.matcher(path);
		logger.exiting(this.getClass().getSimpleName(), "isValidRemotePath");
		return m.matches();
	}

	public boolean isExistingPath(String path) throws Exception
	{
		logger.entering(this.getClass().getSimpleName(), "isExistingPath");
		boolean ret = ra.exists(path);
		logger.exiting(this.getClass().getSimpleName(), "isExistingPath");
		return ret;
	}
	
	/**
	 * Ensures home/server, then home/server/temp, then home/server/temp/workspace exist, creating
	 * each one that is missing. The first two paths throw IllegalStateException with a
	 * NOT_A_DIRECTORY message when their first listed entry has a file type other than 2. The temp
	 * check runs even right after mkDir; the workspace is not checked.
	 */
	public void setupWorkingDir() throws IOException
	{
		logger.entering(this.getClass().getSimpleName(), "setupWorkingDir");

		String dirName = getWorkDirName();
		logger.info("work dir: " + dirName);
		if (!ra.exists(dirName))
		{
			ra.mkDir(dirName);
			logger.info("mkDir: " + dirName);
		}
		else
		{
			FileInfo[] infos = ra.listFiles(dirName);
			// file type 2 is a directory
			if ( ( (infos != null) && (infos.length > 0) ) && (infos[0].getFileType() != 2) )
			{
				String msg = AdminMessage.getMessage("NOT_A_DIRECTORY", infos[0].getFilename());
				throw new IllegalStateException(msg);
			}
		}
		dirName += "" + info.getSeparator() + "temp";
		if (!ra.exists(dirName)) 
		{
			ra.mkDir(dirName);
			logger.info("mkDir: " + dirName);
		}
		FileInfo[] infos = ra.listFiles(dirName);
	    if ( ( (infos != null) && (infos.length > 0) ) && (infos[0].getFileType() != 2) )
	    {
	      String msg = AdminMessage.getMessage("NOT_A_DIRECTORY", infos[0].getFilename());

	      throw new IllegalStateException(msg);
	    }
	    dirName += info.getSeparator() + "workspace";
	    if (!ra.exists(dirName)) {
	      ra.mkDir(dirName);
	      logger.info("mkDir: " + dirName);
	    }
	    logger.info("allocated workspace");
		logger.exiting(this.getClass().getSimpleName(), "setupWorkingDir");
	}

	private String getWorkDirName() {
		return this.csHome + info.getSeparator() + this.serverName;
	}
	
	
	/**
	 * Probes protocol codes 0 to 8 in order and returns those that respond; e.g. if only local
	 * UNIX and SSH are available, the result is [0, 2].
	 */
	public static int[] getAllAvailable(String host)
	{
		ArrayList list = new ArrayList();
		for (int i=0; i <= 8; i++)
		{
			if (checkAvailable(host, i))
				list.add(new Integer(i));
		}
		int[] ret = new int[list.size()];
		for (int x=0; x < list.size(); x++)
			ret[x] = ((Integer)list.get(x)).intValue();
		return ret;
	}
	/**
	 * Codes 5 and 7 both use AS400Protocol, with 7 forcing secure mode; code 1 uses native SMB
	 * transport. Objects are built with null credentials because only isProtocolAvailable is
	 * called. Any code outside 0 to 8 returns false without probing.
	 */
	public static boolean checkAvailable(String host, int type)
	{
		Object o = null;
		
		switch (type)
		{
		case 0:
			o= new LocalUNIXProtocol(host);
			break;
		case 1:
			o = new WindowsProtocol(null, null, host);
			((WindowsProtocol)o).setSMBTransportType(SMBTransportType.WINDOWS_NATIVE_SMB);
			break;
		case 2:
			o = new SSHProtocol("nonsession_user", null, host);
			break;
		case 3:
			o = new RSHProtocol(null, host);
			break;
		case 4:
			o = new REXECProtocol(null, null, host);
			break;
		case 5:
			o = new AS400Protocol(null, null, host);
			break;
		case 6:
			o = new LocalWindowsProtocol(host);
			break;
		case 7:
			o = new AS400Protocol(null, null, host);
			((AS400Protocol)o).setForceSecure(true);
			break;
		case 8:
			o = new LocalAS400Protocol(host);
			break;
		default:
			return false;	
		}
		
		return ((RemoteAccess) o).isProtocolAvailable();
	}

	/**
	 * Routes both output and error messages from AdminClientUtil and AdminServices to INFO on the
	 * enclosing instance's logger, so they land in the same trace log.
	 */
	private class LogAdapter implements ILogAdapter
	{
		public void printErr(String msg) {
			logger.info(msg);
		}

		public void printOut(String msg) {
			logger.info(msg);
		}
	}
	
	/**
	 * Only the first reported entry is considered: the port counts as busy when that entry's state
	 * is LISTEN or ESTABLISHED. No entries means not busy.
	 */
	public boolean portIsBusy(int port) throws ConnectException, IOException
	{
		logger.entering(this.getClass().getSimpleName(), "portIsBusy");
		PortInfo[] pi = null;
		pi = ra.getTCPPortInfo(port);
		
		if((pi == null) || (pi.length == 0))
		{
			logger.info("pi = " + pi);
			logger.info("port [" + port + "] Is Busy = " + false);
			logger.exiting(this.getClass().getSimpleName(), "portIsBusy");
			return false;
		}
		else
		{
			boolean ret = (pi[0].getState() == SocketState.LISTEN || pi[0].getState() == SocketState.ESTABLISHED);
			
			logger.info("pi[0].getState() = " + pi[0].getState());
			logger.info("port [" + port + "] Is Busy = " + ret);
			
			logger.exiting(this.getClass().getSimpleName(), "portIsBusy");
			return ret;
		}	
	}
}
