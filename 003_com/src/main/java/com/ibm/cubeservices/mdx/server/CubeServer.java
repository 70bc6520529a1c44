package com.ibm.cubeservices.mdx.server;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.Config;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.comms.ComInfo;
import com.ibm.cubeservices.mdx.comms.JettyFacade;
import com.ibm.cubeservices.mdx.executors.LoaderCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.logger.LogInfo;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.protocol.XMLAStatusMessage;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.repository.api.DatabaseServiceProvider;
import com.ibm.cubeservices.repository.api.FileServiceProvider;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

public class CubeServer {
    
    /**
     * Class variables
     */
    private static DataSource mDataSource = null;
    
    private static String homeDir = null;
    
    private static JNDIProvider mRepository = null;
    
    private static File stamp = null;
    
    private static RandomAccessFile stampFile = null;
    
    public static final int RESERVED_PORT_LOW = 0;
    
    public static final int RESERVED_PORT_HIGH = 1024;
    
    public static final int MAXCUBES_LOW = -1;
    
    public static final int MAXCUBES_HIGH = 2147483647;
    
    public static final int MAXCONN_LOW = -1;
    
    public static final int MAXCONN_HIGH = 2147483646;
    
    //**** Added for Common but populated here ***
    private static final Common common = Common.getInstance();
    
    private static ULocale locale = Common.getDefaultLocale();
    
    /**
     * Reserve of 32 KB held from startup. The OutOfMemoryError handler in main drops this
     * reference first, so the logging and shutdown that follow have some heap to work with.
     */
    private static byte[] shutDownCushion = new byte[0x8000];
    
    private static boolean bOpenPortsEarly = true;
    

    
    public Common getCommon() {
        return common;
    }
    
    public static String getCubeServerHome() {
        return homeDir;
    }
    
    public int getAdminPort() {       
        return mDataSource.getAdminPort();        
    }
    
    public String getName() {
    	assert( mDataSource != null ); 
    	return mDataSource.getName();
    }
    
    public String toString() {
        return getName();
    }
    
    public static boolean getOpenPortsEarly() {
    	return bOpenPortsEarly;
    }
    
    /**
     * main entry point of Java based server.
     * return rc:
     *    0=success
     *   88=OutOfMemory
     *   89=exception
     * @param args
     */
    public static void main(String[] args) {
        int rc = 0;
        
        String openPortsEarly = System.getProperty("openPortsEarly", "true");
        if( openPortsEarly.equalsIgnoreCase("false") ) {
        	bOpenPortsEarly = false;
        }
        
        common.setServerStatus(1); 
        
        // The engine's shared services and query contexts are the cube server's own.
        com.norbevia.xqe.cubingservices.CommonClassesFactory.setInstance(new com.norbevia.xqe.bibushandler.CSCommonClassesFactory());
        com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContextFactory.setInstance(new com.norbevia.xqe.runtree.olap.mdx.interpreter.CSQueryContextFactoryImpl());
        
        CubeServer cs = null;
        
        try {
            cs = new CubeServer(args);
            cs.go(); // go to main execution loop
        }
        catch (Exception e) {
            // This catch block unusual.  Something should have cathced the 
            // exeption  before it leads to this point.  However if all other
            // fails then equivalent to catastrophic error at OS time so do 
            // what we do on fgcs.
            System.err.println("Cubing Services server exits due to an internal error, rc: 89");                    
            e.printStackTrace(System.err);
            rc = ServerInfo.CS_COMP_SERVER_INTERNAL_ERROR;
            System.exit(rc);

        }
        catch (OutOfMemoryError oome) {
           // Try to free as much storage as possible before logging.
           
           shutDownCushion = null;
           // Logging and an orderly shutdown are tried only if the log is already active. The
           // finally block still prints rc 88 and exits even if logging throws again under memory
           // pressure.
           try {
               LogCommon lgr = common.getInstance().getLog();
               if( lgr != null && lgr.isActive() ) {
            	   lgr.print(90084);
            	   // args[0] is the data source name. The constructor only gets past
            	   // errExit(90001) when it exists, so cs is non-null here.
            	   lgr.print(2240, args[0] );

                   // If we can log, we can faithfully  shutdown
                   if( cs != null ) {
                       // shutdownServer deletes the stamp file, stops Jetty, sends the shutdown
                       // message and calls System.exit(0). If it completes, the exit with rc 88
                       // below is never reached.
                       CubeServer.shutdownServer();
                   }
               }
            }
            finally {
                System.err.println("Cubing Services server exits due to a lack of memory, rc: 88");
                rc = ServerInfo.CS_COMP_SERVER_OOM_ERROR;
                System.exit(rc);
            }
            
        } // end catch OOME
        
    } // end main
    
    
    private static void productInfo() {
    	System.out.println( System.getProperty("line.separator") );
        System.out.println("5724-E34 IBM InfoSphere Warehouse V9.7.2.0.");
        
        System.out.println("5724DWECS Cubing Services V2.0.3." + CubeServerConstants.buildNumber + ".");
        System.out.println("© Copyright IBM Corp. 1993-2007, 2009. All rights reserved.");
        System.out.println( System.getProperty("line.separator") );
        
    }
    
    /**
     * printMsg (error display) required early in code before locale is set or trace available
     * @param msgNum
     * @param pms message parameters, the last one being the exit code
     */
    private void errExit(int msgNum, Object... pms) {  
    	int code;
    	code = 100;
        try {
        	Object[] parms = pms;
        	// By convention the last message parameter is the exit code. If it is missing or not
        	// an Integer, the exception is printed and the default code 100 is kept. formatMsg
        	// still receives the code as a message parameter.
        	code = (Integer) parms[ parms.length -1 ];
            String msg = formatMsg(msgNum, parms);
            System.err.println(msg);
        }
        catch (Exception e) {
            // here if nothing works
            e.printStackTrace(System.err);                     
        }
            
        // Always terminates the JVM, so callers never continue after errExit. The constructor
        // relies on this wherever a failed check would otherwise let it dereference a null value.
        System.exit(code);
    }
    
    /**
     * Create a msg
     * @param msgNum
     * @param params
     * @return msg
     */
    private static String formatMsg(int msgNum, Object[] params) {
        String msgId = LogCommon.getId(msgNum);
    	String fmt= getMsgTemplate(msgId);
        String msg = LogCommon.formatMessage(msgId, fmt,locale, params);
        return msg;
    }
    
    private static String getMsgTemplate(String msgId) {
    	// Message lookup failures exit straight away with rc 94 or 96, because no message text is
    	// available to report them any other way.
    	if( !LogInfo.correctMsgId(msgId) ) {
    	   System.err.println("Message text cannot be retrieved, rc: "+ 94);
           System.exit(94);;
    	}
    	String fmt = LogCommon.getMessage(msgId, locale);
        if( fmt == null) {
            System.err.println("Message text cannot be retrieved, rc: "+ 96);
            System.exit(96);
        }
        return fmt;
    }
        
    private static void printMsg(int msgNum, Object... pms) {
    	Object[] parms = pms;
    	String msg = formatMsg(msgNum, parms);            
    	System.out.println(msg);
    }
   
    private void errLogExit(int msgNum, Object... pms) {       
        LogCommon logger = common.getLog();
        // Before the logger is active, errors go to stderr through errExit. After it is active,
        // they go to the log, and the common subsystems are shut down before exiting.
        if( logger == null || !logger.isActive() ) {
            errExit(msgNum, pms ); 
        }
        else {
        	int code;
        	code = 100;
            try {
            	Object[] parms = pms;
            	code = (Integer) parms[ parms.length -1 ];
            }
            catch (Exception e) {
                // here if nothing works
                e.printStackTrace(System.err);                     
            }
        	// Every pms element, including the trailing exit code, is passed to the logger as a
        	// message parameter.
        	logger.send(msgNum, pms);
        	common.shutdown();
        	System.exit(code);
        }      
        
    }
    
    /**
     * Constructor prepares server for going 
     * sets up tracing to get to main loop
     */
    public CubeServer(String[] args) {
    	// Has to run before any NIO selector is created, so the AIX selector provider property is
    	// in effect.
    	operatingSystemSpecifics();
        
        int rc = 0;
        String dsn;
        File configFile = null;
        File dsConfigFile = null;
        String confFN = null;
        
        try { 
            if (args.length < 1) {  
                rc = ServerInfo.CS_BAD_START_PARAM;
                errExit(90001, rc);  
            }
            
            // Set name of data source for this server
            dsn = args[0];
              
            // On startup display information about the product and the service
            // that is executing.
            productInfo();
                
            // Verify home directory for configuration and data.  Check
            // canonical path to make sure it is valid.  This also insures 
            // that we do not pick up data from an invalid location.
            homeDir = System.getProperty("cubingservices_home");
            if (homeDir == null) {
                rc = ServerInfo.CS_NO_HOME_DIR;  
                errExit(90002, rc);  
            }
            
            File hd = new File(homeDir);
            // Cleared so that the null check after the canonicalization attempt detects a path
            // that could not be resolved.
            homeDir = null; 
            try {
                homeDir = hd.getCanonicalPath();
            }
            catch (IOException e) { 
                rc = ServerInfo.CS_HOME_IO_ERROR;                  
                errExit(90003, 
                      System.getProperty("cubingservices_home"),
                       rc); 
            }
            catch (SecurityException e) {
                rc = ServerInfo.CS_HOME_NOT_ACCESSIBLE;
                errExit(90004, 
                        System.getProperty("cubingservices_home"),
                        rc); 
            }
            
            // Reached only if getCanonicalPath neither returned a value nor threw one of the
            // caught exceptions.
            if (homeDir == null) {   
                rc = ServerInfo.CS_NORMALIZED_HOME_NAME;                     
                errExit(90005, 
                        System.getProperty("cubingservices_home"),
                        rc);
            }
                      
            // Look for configuration file and check its existence.  
            confFN = homeDir + File.separator + "cubeserver.xml";
            configFile = new File(confFN);
            
            // Check for existence
            try {
                if (configFile.exists()) {
                    dsConfigFile = configFile;
                }
            } 
            catch (SecurityException e) {
                rc = ServerInfo.CS_CONFIG_NOT_ACCESSIBLE;                    
                errExit(90006, 
                        confFN, rc );
            }
           
           if (dsConfigFile == null) {
                rc = ServerInfo.CS_CONFIG_NOT_FOUND; 
                errExit(90007, confFN, rc);  
            }            
            
            // Read in the cubeserver configuration file.  Lookup the drivers
            // and ensure that they can be loaded.
            String nameNotFound = null;
            try {
                nameNotFound = loadJDBCDrivers(dsConfigFile);
            }
            catch (Exception e) { 
                rc = ServerInfo.CS_JDBC_DRIVER_PARSE;                     
                errExit(90008, confFN, rc);                        
            }
            
            if (nameNotFound != null) {
                rc = ServerInfo.CS_NO_JDBC_DRIVER;
                errExit(90009, nameNotFound, rc);  
            }

            // Scan for repository properties.
            RepositoryProperties reposProps = null;
            try {
                reposProps = RepositoryProperties.getRepositoryProperties(dsConfigFile);
            }
            catch (Exception e) { 
                rc = ServerInfo.CS_NO_REPO_PROPERTIES;
                errExit(90010, confFN, rc);                  
            }
            
            if (reposProps == null) {
                rc = ServerInfo.CS_NO_REPO_PROPERTIES;
                errExit(90011,confFN, rc);  
            }
            
            // reposProps cannot be null at this point, because errExit above terminates the JVM.
            if (!reposProps.isEnabled()) {
                rc = ServerInfo.CS_REPO_DISABLED;
                errExit(90012, confFN, rc);        
            }
            
            // Create the repository and check its validity
            try {
                mRepository = CubeServer.initRepository(reposProps);
            }
            catch (Exception e) {
                rc = ServerInfo.CS_REPO_INIT_1;
                String m = e.getMessage();
                if( m == null ) {
                	m = e.toString();
                }
                errExit(90013, m, rc);
            }
            
            if (mRepository == null) {
                rc = ServerInfo.CS_REPO_INIT_2;
                errExit(90014, rc);          
            }            
            
            // Retrieve runtime values for the data source.  This data source
            // becomes available thru the common code.
            try {
                // do not call common.isRepositoryAvailable() - not active yet
                mDataSource = ServerInfo.getDataSourceFromRepository(dsn, mRepository);
            }
            catch (Exception e) { 
                rc = ServerInfo.CS_DS_NOT_IN_REPO_1;   
                errExit(90016, rc);                
            }
            
            if (mDataSource == null) {
                rc = ServerInfo.CS_DS_NOT_IN_REPO_2;  
                errExit(90017, dsn, rc);                         
            }               
            
            // Verify that the datasource parameters are within their ranges.
            if (!(validateDataSourceParams(mDataSource))) {
                rc = ServerInfo.CS_DS_INVALID_PARAM;
                errExit(90018, rc);           
            }

            // Source must have a name
            String serverName = mDataSource.getName();
            if (serverName == null) {        
                rc = ServerInfo.CS_DS_NO_NAME;                    
                errExit(90019, serverName, dsn, rc);             
            }            
            
            // Initialize Server properties
            initServerProperties();
            
            // Start the common command processing code base.
            ULocale oldLocale = locale;
            // common.init may replace the server locale. The new locale is read back so that later
            // messages are formatted in the locale the server really uses.
            common.init(mDataSource,
            		    homeDir,
            		    mRepository,
            		    reposProps, 
            		    locale );
            
            ULocale newLocale = common.getServerLocale();
            if( !newLocale.equals(oldLocale) ) {
            	printMsg(90020, oldLocale.toString(), 
            			newLocale.toString());
            }
            locale = newLocale;
            
            // At this point we can create the stamp file.  Some exit scenarios
            // are earlier and therefore different (messages cannot go to the
            // log file at that time).
            String errTxt = putServerStampFile();
            if( errTxt != null ) {
              rc = ServerInfo.CS_STAMP_CREATE;
              errExit(90021, common.getStampFileName(), errTxt, rc);
            }
            
            // At this point we set the loggers into motion and initialize all other Common objects			
            rc = common.initSubSystems();		
            
            // Check the subsystem initialization result and exit with
            // the message matching the failing subsystem.
            String eMsg = null;
            // Each subsystem return code maps to its own message. Every branch exits, so control
            // only passes this block when rc is 0.
            if (rc != ServerInfo.CS_OK) {
                if (rc == ServerInfo.CS_COMP_LOG_ERR) {
                	eMsg = common.getLog().getErrMsg();
                    errExit( 90030, eMsg, rc );
                }
                
                if (rc == ServerInfo.CS_COMP_SEC_ERROR) {
                	Object[] pms = new Object[] { common.getSec().getErrCode(), rc };
                  	errLogExit(90125, pms );  
                } 
                
                if (rc == ServerInfo.CS_COMP_COM_ERR) 
                {
                	int code = common.getCom().getErrCode();
  
                	LogCommon log = common.getLog();
                	// Communication error codes 10, 13 and 110 identify which port, main, admin or
                	// XMLA HTTP, could not be opened. That port is logged before the exit.
                	switch (code) { 
                	case ComInfo.COMSYS_BIND_QADDR_ERR:
                		log.print(90160, serverName, common.getDataSource().getPort());
                		break;
                	case ComInfo.COMSYS_BIND_AADDR_ERR:
                		log.print(90160, serverName, common.getDataSource().getAdminPort());
                		break;
                	case ComInfo.COMSYS_BIND_XADDR_ERR:
                		log.print(90160, serverName, common.getDataSource().getXMLAHttpPort());
                		break;	
                	}
                    errLogExit(90060,code, rc);
                }   
                
                if (rc == ServerInfo.CS_COMP_CUBICS_ERROR) {
                	Object[] pms = new Object[] { common.getCubics().getErrCode(), rc };
                    errLogExit(90172, pms);   
                }
                
                if (rc == ServerInfo.CS_COMP_V5PROVIDER_ERROR) {
                    Object[] pms= new Object[] { common.getVProviderFacade().getErrCode(), rc };
                    errLogExit(90174, pms);       
                }
                
                if (rc == ServerInfo.CS_COMP_QUERY_ERROR) {
                	Object[] pms= new Object[] { common.getQuery().getErrCode(), rc };
                	errLogExit(90064, pms);       
                }
                
                if (rc == ServerInfo.CS_COMP_LOADER_ERROR) {
                	Object[] pms= new Object[] { common.getLoader().getErrCode(), rc };
                	errLogExit(90065, pms);    
                }
                
                // This if/else pairs only with rc 30. Because every earlier branch exits, the else
                // is reached only for codes that no branch above handles, which then exit with rc
                // 100.
                if (rc == ServerInfo.CS_COMP_CRON_ERROR) {
                	Object[] pms= new Object[] { common.getCron().getErrCode(), rc };
                	errLogExit(90148, pms);
                }
                else
                {
                	rc = ServerInfo.CS_UNEXPECTED_ERROR;
                	errExit(90000, rc);
                }
              
            }

            // Call log rather than logInfo as this was a startup
            // operation and not a message
            LogCommon lgr = common.getLog();

            // Status 0 marks the server as running. main set status 1 during startup, and
            // shutdownServer sets 2.
            lgr.send(100, serverName);
            common.setServerStatus(0); 
        } 
        catch (Throwable e) { 
            // here if nothing works
            e.printStackTrace(System.err); 
            
            // Any unexpected throwable during startup exits with rc 90.
            errExit(90022,
                    common.getServerName(), ServerInfo.CS_COMP_SERVER_INIT_ERROR);
        }
        
        // If we are using a backup jvm, reset it to the same as the primary JVM
        // because that jvm successfully started
        try {
            // Runs only after startup succeeded. The JVM command that just worked is copied into
            // backup_jvm_cmd in the repository.
            String s = mDataSource.getJVMcmd();
            if( s != null ) {
                if( !s.equals(mDataSource.getBackupJVMcmd()) ) {
                    setBackupJVMcmd();
                }        
            }
        }
        catch (Exception e) {
            assert false;
        }
        return;
    }  
    
    private static void operatingSystemSpecifics() {
    	// Check for AIX specific settings
    	if(ServerInfo.isOS("aix"))
    	{
    		// Applies only to the IBM 1.6 JVM on AIX at service refresh 5 or later, where the
    		// poll-based selector provider is forced.
    		if((ServerInfo.isJVMvendor("ibm") && (ServerInfo.lookupJavaVersion().startsWith("1.6")))
    				&& (ServerInfo.isJVMAtLeastSRLevel(5)))
    		{
    			String selectorProviderProperty = "java.nio.channels.spi.SelectorProvider";
    			String selectorProviderValue = "sun.nio.ch.PollSelectorProvider";
    			System.setProperty(selectorProviderProperty, selectorProviderValue );
    			System.out.println(selectorProviderProperty +"="+System.getProperty(selectorProviderProperty));
    		}
    	}
    	
    }
    
    /**
     * Initiate serve for incoming requests
     *
     */
    public void go() {
    	LogCommon lgr = common.getLog();	    

    	// exit right if no admin port
    	int adminPort = -1;
    	try {
    		adminPort = mDataSource.getAdminPort();
    	}
    	catch( Throwable e ) { // catch all - must not exit from detection of admin port
    	}
    	// -1 means the admin port is missing or could not be read. The server cannot be managed
    	// without it, so it stops.
    	if( adminPort == -1 ) {
    		errLogExit(90062);        
    	}
    	// Start the daemon that listens for admin commands
        // Pick up a successful started thread for future use. If there is
        // an exception then just return highest level exception so we
        // can track it down in the log.
    	Thread t = null;
    	Exception ex = null;	
    	try {
            t = common.getCom().startAdminDaemon();
        } 
        catch (Exception e) {
            ex = e;  
        }
        // A null thread, with or without an exception, means the admin daemon did not start. The
        // server exits with rc 91.
        if( t == null ) {
            if (ex != null) {                
                ex.printStackTrace(System.err);
            }
            errExit(90023, common.getServerName(),
                    91);
        }
        // QR operation replaces start_enabled_cubes
        if( mDataSource.getStartEnabledCubes() && !ComCommon.isV5Mode() ) {
        	lgr.print(27, common.getServerName());
            // With early ports, cubes load on a daemon thread so that listening starts without
            // waiting for them. Otherwise the load finishes first and all cubes are then flagged
            // as loaded before listening.
            if( bOpenPortsEarly ) {
            	ServerCubeStarter initLoad = new ServerCubeStarter( common, 4);
                Thread thr = new Thread(initLoad);
                thr.setDaemon(true);
                thr.setName("initial_load");
                thr.start();               
            }   
            else {
             	startEnabledCubes();	
            }
        }
       
        // Print message to indicate server startup and port usage
        int port, xmlaPort, xmlaSSLPort;
        xmlaSSLPort = -1;
        try {
        	port = mDataSource.getPort();
        	if( ComCommon.isRunXMLA() ) {
        	    xmlaPort = mDataSource.getXMLAHttpPort();
        	}
        	else {
        		xmlaPort = -1;
        	}
        }
        catch( Exception e ) {
        	// If any port cannot be read, all three are set to -1 so the check below stops the
        	// server.
        	adminPort = port = xmlaPort = -1;
        }
        // V5 does not care about the port setting because no processing done there
        if( (port == -1 && !ComCommon.isV5Mode()) || (ComCommon.isRunXMLA() && xmlaPort == -1) || adminPort == -1 ) {
        	errLogExit(90062);        
        }
        Object[] prms = new Object[] { common.getServerName(), port, adminPort};
        lgr.print(28, prms );
        
        
        // server ready
        lgr.print(90167, getName(), ServerInfo.getTotalCacheMemory());	
        CommonFunctions.printMemoryUsage("open_port");
        // backlog the jetty thread(s) to start operation on listen.
        // Do not start if already running because that means we are going down.
        if( mDataSource.getStartXMLAProvider() && !ComCommon.isRunXMLA() ) {
        	try {
        		if (common.isJettyOK()) {      		
        			JettyFacade jf = common.getJettyFacade();
        			jf.startJettyServer();
        		} else {        			
        			throw new CubeException.UnexpectedException( "Jetty is not loaded" );
        		}
        	} catch (Exception e) {
        		LogCommon logger = common.getLog();
        		logger.print(50032, e.getLocalizedMessage() );
        		logger.print(50037, e.toString() );
        	}	
        }
        else {
        	lgr.print(29, common.getServerName(), xmlaPort, xmlaSSLPort );
        }
        
        if( !bOpenPortsEarly ) {
        	ComCommon.setAllCubesLoaded();
        }
        
        // Start the daemon thats listens for requests
        try {
        	// Blocks while requests are served. When it returns, the server shuts down.
        	common.getCom().startListen();
        }
        catch( Exception e ) {
        	e.printStackTrace(System.err);
        	errExit(90023, common.getServerName(),
                    91);
        }
        
        CommonFunctions.printMemoryUsage("close_port");
        shutdownServer();    
    }

    private void setBackupJVMcmd() {
        mDataSource.setBackupJVMcmd(mDataSource.getJVMcmd());
        AdminServices adm = new AdminServices(mRepository);
        LogCommon l = common.getLog();
        try {
            adm.updateServerParams(getName(), "backup_jvm_cmd", mDataSource.getJVMcmd());
            l.print( 90168, getName(), "backup_jvm_cmd", mDataSource.getJVMcmd() );
        }
        catch( Exception e ) {
        	String m = e.getMessage();
        	if( m == null) {
        		m = e.toString();
        	}
        	l.print( 90169, getName(), "backup_jvm_cmd", mDataSource.getJVMcmd(), m );
        }
        
    }
    
    public void decrCubesStarted() {
    	common.getLoader().decrementNumStartedCubes(1);
    }
    
    /**
     * canLoadMoreCubes - max_cubes validation occurs here
     * @return true if more can be started else false
     */
    public boolean canLoadMoreCubes() {
    	LoaderCommon l = common.getLoader();
        return l.canStartCubes(1);
    }
    
    public int getMaxCubes() {
    	LoaderCommon l = common.getLoader();
    	return l.getMaxCubes();
    }
    
    public int getNumActiveCubes() {
    	LoaderCommon ldr = common.getLoader();
        return ldr.getNumStartedCubes();
    }
    
    /**
     * Return false if run time params do not validate.  No need for a status
     * code for this since its invoked very early in processing and if it 
     * fails you can tell the problem and resolve it.
     * @param ds.  The data source to check the runtime params.
     * @return true if all params are valid
     */
    private boolean validateDataSourceParams (DataSource ds) {
        boolean valid = true;
               
        try {
            // Ports up to and including 1024 are rejected as reserved. For example, 1024 fails and
            // 1025 passes.
            if (ds.getPort() <= RESERVED_PORT_HIGH) {
                printMsg(90104,
                		String.valueOf(ds.getPort()), 
                		String.valueOf(RESERVED_PORT_HIGH));
                valid = false;
            }
        }
        catch (NumberFormatException e) {
            printMsg(90107, ds.getPropNamePort(), e.toString());
            valid = false;
        }   
        
        try {
            // -1 is the lowest accepted value. MAXCUBES_HIGH equals Integer.MAX_VALUE, so the
            // upper bound can never be exceeded.
            if (ds.getMaxCubes() < MAXCUBES_LOW ||
                ds.getMaxCubes() > MAXCUBES_HIGH) {
                printMsg(90105,
                		String.valueOf(ds.getMaxCubes()), 
                        String.valueOf(MAXCUBES_LOW),
                        String.valueOf(MAXCUBES_HIGH) );
                valid = false;
            }
         }
        catch (NumberFormatException e) {
            printMsg(90107, ds.getPropNameMaxCubes(), e.toString());
            valid = false;
        }         
        
        // We show the range allowed for connections.
        try {
            // MAXCONN_HIGH is one below Integer.MAX_VALUE, so only Integer.MAX_VALUE itself is
            // rejected at the top.
            if (ds.getMaxConcConnections() < MAXCONN_LOW ||
                ds.getMaxConcConnections() > MAXCONN_HIGH) {
                printMsg(90106,
                		String.valueOf(ds.getMaxConcConnections()), 
                        String.valueOf(MAXCONN_LOW), 
                        String.valueOf(MAXCONN_HIGH) );
                valid = false;
            }
         }
        catch (NumberFormatException e) {
            printMsg(90107,
                     ds.getPropNameMaxConnections(), e.toString());
            valid = false;
        }        
        // All three checks always run, so every invalid parameter is reported before the caller
        // exits.
        return valid;
     }
    
    /**
     * Sets up server properties locale, memberCacheRootDir, and dataCacheRootDir.  
     * After home dir determined.
     */
    public void initServerProperties() {  
        if (mDataSource.getLocale() != null) {
            // set locale from data source properties            
            String localeName = mDataSource.getLocale();
            if (localeName != null) {
                // Only affects messages formatted before common.init, which may replace the locale
                // again.
                locale = new ULocale(localeName);
            }              
        }

        // Set up the directories
        String homedir = getCubeServerHome();
        // Must run after homeDir is resolved, because the cache directories are derived from it.
        System.setProperty("MemberCacheRootDir", mDataSource.getMemberCacheRootDir(homedir));
        System.setProperty("DataCacheRootDir", mDataSource.getDataCacheRootDir(homedir));
    }
    
    /**
     * Scan the cubeserver.xml configuration file to find list of JDBC
     * driver elements.  Then attempt to load each of these drivers.  If
     * a driver is not loadable then return the name of that driver. All
     * drivers must be loadable to move forward in server processing.
     * @param dsConfigFile The file that contains cubeserver.xml
     * @return the jdbc driver name if unable to load, else null for success
     * @throws Exception if cubeserver configuration file cannot be read
     */
    private String loadJDBCDrivers(File dsConfigFile) throws Exception {
        
        // Retrieve any driver names in cubeserver.xml file
        ArrayList driverList = Config.getJDBCDrivers(dsConfigFile);

        // Make sure they are all loadable
        String driverClassName;
        Iterator iter = driverList.iterator();
        while (iter.hasNext()) {
            driverClassName = (String) iter.next();
            try {
                Class.forName(driverClassName);               
            }
            catch (ClassNotFoundException e) {
                // Stops at the first driver that cannot be loaded and returns its name. Drivers
                // after it are not checked.
                return driverClassName;
            }
            printMsg(90113, driverClassName);    
        }
       
        // If we get here then no bad drivers identified.
        return null;
    }
    
    
    /**
     * initRepository.  Create and start the file or database repository
     * described by the repository properties.
     */
    public static JNDIProvider initRepository(RepositoryProperties reposProps) throws Exception {
    	JNDIProvider repos = null;
        
        if (reposProps.isFileType()) {
        	String repositoryHome = ServerInfo.getRepositoryHome();

            printMsg(90100, repositoryHome);

            repos = new FileServiceProvider(new File(repositoryHome));
            repos.disableTrace();
        }
        else if (reposProps.isDBType()) { 
            printMsg(90100, reposProps.getDBUrl());
            printMsg(90101, reposProps.listAllProperties());
            String driverClassName = reposProps.getDBJDBCDriver();
            try {
                Class.forName(driverClassName);               
            }
            catch (ClassNotFoundException e) {
                printMsg(90102, driverClassName);  
                // The message is also thrown so the constructor can report the reason with 90013.
                throw new Exception(formatMsg(90102, new Object[] { driverClassName} ));
            }
            
            printMsg(90103, driverClassName);
            
            repos = new DatabaseServiceProvider(
                        reposProps.getDBUrl(), 
                        reposProps.getDBUsername(),
                        reposProps.getDBPassword(),
                        reposProps.getDBSchema(),
                        reposProps.getDBJDBCDriver(),
                        reposProps.getDBCommandFile());          
            repos.disableTrace();
        }
        
        // If the properties are neither file type nor database type, repos is still null and this
        // line throws a NullPointerException. The constructor turns that into exit rc 12.
        repos.start();
        
        return repos;
    }

    /**
     * getRepository.
     * @return the repository (accessible to all sub-systems)
     */
    public static synchronized JNDIProvider getRepository() {
        return mRepository;
    }
    
    /**
     * putServerStampFile.  A stamp file is used for recovery in exceptional
     * situations.  In those cases the file is still on file system so we 
     * know we need to cleanup at restart time.  This is only required for 
     * exceptional exits.  In normal shutdown scenarios we remove the stamp
     * file on exit.
     * @return null on success else return value which should be added as a
     *          message parameter.
     */
    private String putServerStampFile () {

        boolean created = true;
        String n = common.getStampFileName();       
        stamp = new File(n);
        // A stamp left over from an abnormal exit is replaced. If the delete fails, createNewFile
        // returns false and that is reported as 90110.
        if (stamp.exists()) {
            try {
                stamp.delete();
            }
            catch (SecurityException e) {
                // do nothing on this one as the likely hood is
                // that we will end up in error processing below
                // just drive exception.
            }
        } 
        try {
            created = stamp.createNewFile();
        } 
        catch (IOException e) {
            printMsg(90108, n);
            String m = formatMsg(90108, new Object[]{n});
            return m; 
        }
        catch (SecurityException e) { 
            String d = "unknown";        
            try {
                d = stamp.getCanonicalPath();
            } 
            catch (IOException ioe) {  
            }
            printMsg(90109, d);
            String m = formatMsg(90109, new Object[]{d});
            return m;

        }
        
        if (!created) {
            printMsg(90110, n);
            String m = formatMsg(90110, new Object[]{n});
            return m;
        }
        
        // random access
        try {
            stampFile = new RandomAccessFile(stamp, "rw");    
        } catch (Exception e) {
            printMsg(90111, n);
            String m = formatMsg(90111, new Object[]{n});
            return m;
        }
        
        if (stampFile == null) {
            printMsg(90112, n);
            String m = formatMsg(90112, new Object[]{n});;
            return m;
        }
        
        try {
        	// Records the JVM's unique name and the admin port, for example "name:5000", so
        	// cleanup at restart can identify this server.
        	stampFile.writeBytes(ServerInfo.lookupJVMuniqueName()+":"+
        			(mDataSource.getAdminPort())+
                    System.getProperty("line.separator"));
        }
        catch (IOException e) {
            printMsg(90114, n);
            String m = formatMsg(90114, new Object[]{n});
            return m;

        }
        
        try {
            // Removed on any normal JVM exit as well. shutdownServer also deletes it explicitly,
            // and reports rc 95 in the shutdown message if that delete fails.
            stamp.deleteOnExit();
        } 
        catch (SecurityException e) { 
            printMsg(90116, n);
            // These failures are only reported. They do not make the stamp setup fail.
            formatMsg(90116, new Object[]{n});
        }

        try {
            stampFile.close();
        }
        catch (IOException e) {
            printMsg(90115, n);
            String m = formatMsg(90115, new Object[]{n});
            return m;

        }
        try {
            stamp.setReadOnly();
        } 
        catch (SecurityException e) { 
            printMsg(90117, n);
            formatMsg(90117, new Object[]{n});
        }
        
        return null;  // concede success
    }

    
    public static void shutdownServer() {
        common.setServerStatus(2);
		boolean removed = true;
	    try {
	        // stamp is null if shutdown happens before putServerStampFile has run, and then this
	        // line throws a NullPointerException.
	        removed = stamp.delete();
	    }
	    catch (SecurityException e) {
	        removed = false;
	    }
	    
	    int rc = 0;
	    if (!removed) {
	       rc = ServerInfo.CS_REMOVE_STAMP;
	    }
	    
	    // Stop Jetty
	    if( ComCommon.isActive() && mDataSource.getStartXMLAProvider() ) {
	    	if( !ComCommon.isRunXMLA() ) {
	    		try {      		
	    			if( common.isJettyOK() ) {
	    				JettyFacade jf = common.getJettyFacade();
	    				jf.stopJettyServer();      			
	    			} else {
	    				throw new CubeException.UnexpectedException( "Jetty is not loaded" );	         	      			
	    			}
	    		} catch (Exception e) {
	    			LogCommon logger = common.getLog();
	    			logger.print(50038, e.toString() );
	    		}	
	    	}
	    }
	    
	    LogCommon lgr = common.getLog();
	    
	    Object[] prms = new Object[]{common.getServerName(), new Integer(rc)};

	    lgr.send(90050, prms );
	    
	    common.shutdown();
		// Exits with 0 even when the stamp could not be removed. That rc goes only into the
		// shutdown message.
		System.exit(0);   
    }
    
    
    /*
     * Start any cubes labeled as start-enabled in cubeserver.xml
     */   
    private void startEnabledCubes() {
    	             
        LogCommon log = common.getLog();
        LoaderCommon ldr = common.getLoader();
        long timeOut = LoaderCommon.getLoadWaitTime();
        // A negative result means the enabled cubes could not be started, and only message 90052
        // is logged.
        int cubesStarted = ldr.startEnabledCubes(timeOut);
        if( cubesStarted < 0 ) {
            log.print( 90052 );
        }
        else {
            CommonFunctions.printMemoryUsage("enter_load");
            // timeOut is in seconds and is converted to milliseconds, for example 60 becomes
            // 60000, before being split into the elapsed-time message parameters.
            int[] elapsed = CommonFunctions.getElapsedTimeArgs(timeOut*1000);
 
            // After up front load an status check.  Expect some loads to fail.
            String[] cubeNames = common.getCubics().getCubeNames("Cubing Services");
            ICSCube cube;
            int disabledCubes = 0;
            int stoppingCubes = 0;
            int stoppedCubes = 0;
            int startingCubes = 0;
            int runningCubes = 0;
            int totalCubes = cubeNames.length;            
            for( String name : cubeNames ) {
                cube = common.getCubics().getCSCube(name);
                // Tallies cube states: 0 is disabled, 1 stopped, 2 starting, 3 running and 5
                // stopping. Any other state is ignored.
                switch( cube.getState() ) {
                	case CubeServerConstants.CUBE_STATE_DISABLED:
                		disabledCubes++;
                		break;
                	case CubeServerConstants.CUBE_STATE_STOPPED:
                		stoppedCubes++;
                		break;
                	case CubeServerConstants.CUBE_STATE_STARTING:
                		startingCubes++;
                		break;
                	case CubeServerConstants.CUBE_STATE_RUNNING:
                		runningCubes++;
                		break;
                	case CubeServerConstants.CUBE_STATE_STOPPING:
                		stoppingCubes++;
                		break;
                	default:
                		break;  // unexpected  but does not matter
                }
            }
            log.print(81000, common.getServerName(), 
            		runningCubes, elapsed[0], elapsed[1], elapsed[2], elapsed[3], 
            		totalCubes, runningCubes, startingCubes, stoppingCubes, disabledCubes);
            CommonFunctions.printMemoryUsage("exit_load");
        }
    }
    
    /**
     * getXMLAStatus
     * @return XML status message
     * @throws CubeException if Jetty is not available or unexpected exception
     */
    public static Message getXMLAStatus()  throws CubeException {
    	XMLAStatusMessage statusMessage  = new XMLAStatusMessage();
        JettyFacade jf = null;
        boolean jettyStarted = false;
        
        // should always be started
        // should always be loaded because of classpath
        
    	if( common.isJettyOK() ) {
			jf = common.getJettyFacade();     
		} else {
			throw new CubeException.UnexpectedException( "Jetty is not loaded" ); // never fails else at load time      			
		}
		
		try {
			jettyStarted = jf.isJettyStarted();
		} catch (CubeException ce) {
			throw( ce );
		} catch (Exception e) {
			throw new CubeException.UnexpectedException( e );
		}
		// Start and stop dates are reported only when Jetty is not running.
		if( jettyStarted ) {
			statusMessage.setStatus( 1 );
		} else {
			statusMessage.setStatus( 0 );
			statusMessage.setStartDate(jf.getJettyStartDate());
			statusMessage.setStopDate(jf.getJettyStopDate());
		}
		return( statusMessage );
    }
}
