/*
 * Collects JVM, host and OS facts, event-reporting constants and error codes, and repository
 * start-up helpers as static members. Process id and host name are split once, at class load, from
 * the runtime MXBean name. Creating an instance fills the mutable static event-identification
 * fields and rereads the business-name switch, so one must be created before those fields are
 * read. initRepository reads repository properties from a config file, usually found by
 * getDsConfigFile, and starts a file-backed or database-backed provider;
 * getDataSourceFromRepository then builds a DataSource from that provider. Whether business names
 * apply is decided per cube from a system-property switch and a lazily parsed exclusion list.
 */
package com.ibm.cubeservices.mdx.common;

import com.ibm.cubeservices.repository.api.DatabaseServiceProvider;
import com.ibm.cubeservices.repository.api.FileServiceProvider;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 *
 * This class hosts all System Related methods
 */
public class ServerInfo {
	
	/**
	 * Snapshot of the processor count taken once when the class loads; lookupNumCPUs gives the
	 * live value, which can differ if the JVM's processor allotment changes.
	 */
	public static final int NUM_CPUS = lookupNumCPUs();
	private static final java.lang.management.RuntimeMXBean rtBean = ManagementFactory.getRuntimeMXBean();
	private static final String jvmUniqueName = rtBean.getName();
	/**
	 * Static initializers run in textual order, so pid and hostName must stay below jvmUniqueName;
	 * moved above it they would read a null name. For a name such as "1234@node1", pid becomes
	 * "1234" and hostName becomes "node1".
	 */
	private static final String pid = getPidFromName();
	private static final String hostName = getHostFromName();

	/* Cubing Services, CBE Messaging API error codes */
    /* Generic */
    public static final int CS_OK               			= 0;
    public static final int CS_BAD_START_PARAM				= 1;

    /* Repository Related, Controllers */
    public static final int CS_NO_HOME_DIR					= 2;
    public static final int CS_HOME_IO_ERROR				= 3;
    public static final int CS_HOME_NOT_ACCESSIBLE			= 4;
    public static final int CS_NORMALIZED_HOME_NAME			= 5;

    public static final int CS_CONFIG_NOT_ACCESSIBLE		= 6;
    public static final int CS_CONFIG_NOT_FOUND				= 7;

    public static final int CS_JDBC_DRIVER_PARSE			= 8;
    public static final int CS_NO_JDBC_DRIVER				= 9;
    public static final int CS_NO_REPO_PROPERTIES			= 10;
    public static final int CS_REPO_DISABLED				= 11;

    public static final int CS_REPO_INIT_1					= 12;
    public static final int CS_REPO_INIT_2					= 13;
    public static final int CS_REPO_INIT_3					= 14;

    public static final int CS_DS_NOT_IN_REPO_1				= 15;
    public static final int CS_DS_NOT_IN_REPO_2				= 16;
    public static final int CS_DS_INVALID_PARAM				= 17;
    public static final int CS_DS_NO_NAME					= 18;
    
    
    /* Server Command Related */
    public static final int CS_STAMP_CREATE           		= 19;
    public static final int CS_COMP_START_ERROR       		= 20;
    public static final int CS_COMP_LOG_ERR        			= 21;

    public static final int CS_RECEIVE_EXCEPTION 			= 22;
    public static final int CS_CONNECT_EXCEPTION 			= 23;

    public static final int CS_STAMP_FOUND 					= 24;
    public static final int CS_STAMP_NOT_FOUND 				= 25;
    public static final int CS_BAD_STOP_PARAM    			= 26;


    /* Cubing Services error codes */
    public static final int CS_COMP_COM_ERR 				= 27;
    public static final int CS_COMP_QUERY_ERROR 			= 28;
    public static final int CS_COMP_LOADER_ERROR 			= 29;
    public static final int CS_COMP_CRON_ERROR 				= 30;
    public static final int CS_COMP_SEC_ERROR 				= 31;
    public static final int CS_COMP_CUBICS_ERROR			= 32;
    public static final int CS_COMP_V5PROVIDER_ERROR		= 33;

    /* Error codes for server outcomes */
    public static final int CS_COMP_SERVER_OOM_ERROR     	= 88;
    public static final int CS_COMP_SERVER_INTERNAL_ERROR 	= 89;
    public static final int CS_COMP_SERVER_INIT_ERROR    	= 90;
    public static final int CS_COMP_SERVER_RUN_ERROR   		= 91;

    /* AdminMsg Specific Error codes */
    public static final int CS_MSGID_FORMAT   				= 94;
    public static final int CS_REMOVE_STAMP   				= 95;
    public static final int CS_MSGID_NOT_EXIST   			= 96;
    public static final int CS_MSGID_IS_NULL   				= 97;
    public static final int CS_MSGID_NOT_STRING   			= 98;
    public static final int CS_MSG_BUNDLE_NOT_EXIST   		= 99;

    public static final int CS_UNEXPECTED_ERROR   			= 100;
    

//********************* Common Base Event related constants  ******************
    public static final String CBE_Version = "1.0.1";
    
    /*
     * CommonBaseEvent/@localInstanceId  The value of this attribute MUST be a
     * non-empty string that is locally unique to the component that instantiated
     * the common base event.
     */
    public static String CBE_localInstanceId;
    
    /* CommonBaseEvent/@globalInstanceId  The value of this attribute MUST
     * be a non-empty string and MUST be globally unique.
     */
    public static String CBE_globalInstanceId;
    
    /*
     * Severity Constants
     */
    public static final short CBE_sev_UNKNOWN = 0;   /* minimum value of severity */
    /**
     * Severities run from 0 to the maximum of 70 in steps of 10, so a higher number always means a
     * more serious event.
     */
    public static final short CBE_sev_INFORMATION = 10;
    public static final short CBE_sev_HARMLESS = 20;
    public static final short CBE_sev_WARNING = 30;
    public static final short CBE_sev_MINOR = 40;
    public static final short CBE_sev_CRITICAL = 50;
    public static final short CBE_sev_FATAL = 60;
    public static final short CBE_sev_MAX = 70; /* Maximum value of severity */

    /* CommonBaseEvent/@priority values */
    public static final short CBE_priority_LOW = 10;
    /**
     * Priorities use a 10 to 100 scale, separate from the severity scale above.
     */
    public static final short CBE_priority_MEDIUM = 50;
    public static final short CBE_priority_HIGH = 70;
    public static final short CBE_priority_MAX = 100;

    public static final String CBE_extensionName = null;

    /**
     * Shared counter for event sequence numbers; it is only read and advanced through the
     * synchronized getter below.
     */
    private static long CBE_sequenceNumber = 0;

	/**
	 * Computed on each call from the wall clock, so two events built at different moments get
	 * different times; nothing is cached.
	 */
	public static long getCBEcreationTime() {
		return lookupCurrentTime();
	}

    /**
     * Post-increment under the class lock gives each caller a distinct value, even across threads;
     * the first call returns 0.
     */
    public static synchronized long getCBEsequenceNumber() { return CBE_sequenceNumber++; }

    /*
     * CommonBaseEvent/componentIdentification/@threadId: the id of the
     * current thread.
     */
    public static String getComponentIdentification_threadId(){
    	// Returns the numeric id of the calling thread as text, so the value depends on which
    	// thread builds the event.
    	return lookupThreadID();
    }
    
    /*
     * This property is of type string, and must be supplied.
     * For example:
     * location="<hostname>"
     */
    public static String ComponentIdentification_location;

    /* This constant  is of type string, and is supplied by Cubing Services. */
    public static final String ComponentIdentification_locationType = "Hostname";

    /*
     * This property is of type string, and must be supplied.
     * It specifies the application name/version contributing the
     * information recorded in the common base event. For example:
     * CommonBaseEvent/componentIdentification/ @application="<vendor>#<version>"
     */
    public static String ComponentIdentification_application;
        
    /*
     * This property is of type string, and must be supplied.
     * It specifies the Java runtime environment that is
     * part of the component contributing the
     * information recorded in the common base event. For example:
     * <jvm-name>:<jvm-vendor>#<jvm-version>"
     */
    public static String ComponentIdentification_executionEnvironment;

  /*
     * This property is of type string, and must be supplied.
     * It specifies the component name contributing the
     * information recorded in the common base event. For example:
     * CommonBaseEvent/componentIdentification/ @component="<vendor>#<component>"
     */
    public static String ComponentIdentification_component;

    /*
     * Possible values for the componentIdentification.subComponent property
     * supplied by Cubing Services. If other SC are added update this list.
     */
    public static final String ComponentIdentification_subComponent_UNDEF = "UNDEFINED";
    public static final String ComponentIdentification_subComponent_COMMON = "COMMON";
    public static final String ComponentIdentification_subComponent_SERVER = "SERVER";
    public static final String ComponentIdentification_subComponent_API = "API";
    public static final String ComponentIdentification_subComponent_PROTOCOL = "PROTOCOL";
    public static final String ComponentIdentification_subComponent_COMPILER = "COMPILER";
    public static final String ComponentIdentification_subComponent_DATAMODEL = "DATAMODEL";
    public static final String ComponentIdentification_subComponent_EXECUTOR = "EXECUTOR";
    public static final String ComponentIdentification_subComponent_SQL = "SQL";
    public static final String ComponentIdentification_subComponent_UTIL= "UTIL";
    public static final String ComponentIdentification_subComponent_CVBRIDGE= "CVBRIDGE";


    /* This constant  is of type string, and is supplied by Cubing Services. */
    public static final String ComponentIdentification_componentIdType = "Application";

    /* The process id of this component */
    public static String ComponentIdentification_processId;

    /* The componentType of this component */
    public static String ComponentIdentification_componentType;


    /* Situation category names */
    public static final String Situation_categoryName_STARTSITUATION = "StartSituation";
    public static final String Situation_categoryName_STOPSITUATION = "StopSituation";
    public static final String Situation_categoryName_CONNECTSITUATION = "ConnectSituation";
    public static final String Situation_categoryName_CONFIGURESITUATION = "ConfigureSituation";
    public static final String Situation_categoryName_REQUESTSITUATION = "RequestSituation";

    public static final String Situation_categoryName_FEATURESITUATION = "FeatureSituation";
    public static final String Situation_categoryName_DEPENDENCYSITUATION = "DependencySituation";
    public static final String Situation_categoryName_CREATESITUATION = "CreateSituation";
    public static final String Situation_categoryName_DESTROYSITUATION = "DestroySituation";
    public static final String Situation_categoryName_REPORTSITUATION = "ReportSituation";

    public static final String Situation_categoryName_AVAILABLESITUATION = "AvailableSituation";

    public static final String Situation_categoryName_OTHERSITUATION = "OtherSituation";

    /* Situation reasoningScopeType */
    public static final String SituationReasoningScopeType_INTERNAL = "INTERNAL";
    public static final String SituationReasoningScopeType_EXTERNAL = "EXTERNAL";

   /* Start situation's successDisposition   values */
	public static final String StartSituation_successDisposition_SUCCESSFULL = "SUCCESSFUL";
	public static final String StartSituation_successDisposition_UNSUCCESSFULL = "UNSUCCESSFUL";

	/* Start situation's situationQualifier  values */
	public static final String StartSituation_situationQualifier_STARTINITIATED = "START INITIATED";
	public static final String StartSituation_situationQualifier_RESTARTINITIATED = "RESTART INITIATED";
	public static final String StartSituation_situationQualifier_STARTCOMPLETED = "START COMPLETED";

	/* Stop situation's successDisposition   values */
	public static final String StopSituation_successDisposition_SUCCESSFULL = "SUCCESSFUL";
	public static final String StopSituation_successDisposition_UNSUCCESSFULL = "UNSUCCESSFUL";

	/* Stop situation's situationQualifier  values */
	public static final String StopSituation_situationQualifier_STOPINITIATED = "STOP INITIATED";
	public static final String StopSituation_situationQualifier_ABORTINITIATED = "ABORT INITIATED";
	public static final String StopSituation_situationQualifier_PAUSEINITIATED = "PAUSE INITIATED";
	public static final String StopSituation_situationQualifier_STOPCOMPLETED = "STOP COMPLETED";

	/* Connect situation's successDisposition   values */
	public static final String ConnectSituation_successDisposition_SUCCESSFULL = "SUCCESSFUL";
	public static final String ConnectSituation_successDisposition_UNSUCCESSFULL = "UNSUCCESSFUL";

	/* Connect Situation's situationDisposition values */
	public static final String ConnectSituation_situationDisposition_INUSE = "INUSE";
	public static final String ConnectSituation_situationDisposition_FREED = "FREED";
	public static final String ConnectSituation_situationDisposition_CLOSED = "CLOSED";

	public static final String ConnectSituation_situationDisposition_AVAILABLE = "AVAILABLE";

    /* Request situation's successDisposition   values */
	public static final String RequestSituation_successDisposition_SUCCESSFULL = "SUCCESSFUL";
	public static final String RequestSituation_successDisposition_UNSUCCESSFULL = "UNSUCCESSFUL";

	/* Request situation's situationQualifier  values */
	public static final String RequestSituation_situationQualifier_STOPINITIATED = "STOP INITIATED";
	public static final String RequestSituation_situationQualifier_ABORTINITIATED = "ABORT INITIATED";
	public static final String RequestSituation_situationQualifier_PAUSEINITIATED = "PAUSE INITIATED";
	public static final String RequestSituation_situationQualifier_STOPCOMPLETED = "STOP COMPLETED";

	/* Configure situation's successDisposition   values */
	public static final String ConfigureSituation_successDisposition_SUCCESSFULL = "SUCCESSFUL";
	public static final String ConfigureSituation_successDisposition_UNSUCCESSFULL = "UNSUCCESSFUL";

	/* Available situation's Start operation disposition */
	public static final String AvailableSituation_operationDisposition_STARTABLE = "STARTABLE";
	public static final String AvailableSituation_operationDisposition_NONSTARTABLE = "NONSTARTABLE";

    /* Available situation's Availability disposition   values */
	public static final String AvailableSituation_availabilityDisposition_AVAILABLE = "AVAILABLE";
	public static final String AvailableSituation_availabilityDisposition_NONAVAILABLE = "NOT AVAILABLE";

    /* Available situation's Processing disposition values */
	public static final String AvailableSituation_processingDisposition_FUNCTION_PROCESS = "FUNCTION_PROCESS";
	public static final String AvailableSituation_processingDisposition_FUNCTION_BLOCK = "FUNCTION_BLOCK";
	public static final String AvailableSituation_processingDisposition_MGMTTASK_PROCESS = "MGMTTASK_PROCESS";
	public static final String AvailableSituation_processingDisposition_MGMTTASK_BLOCKED = "MGMTTASK_BLOCKED";

	/* Report situation's reportCategory values */
	public static final String ReportSituation_reportCategory_PERFORMANCE = "PERFORMANCE";
	public static final String ReportSituation_reportCategory_SECURITY = "SECURITY";
	public static final String ReportSituation_reportCategory_HEARTBEAT = "HEARTBEAT";
	public static final String ReportSituation_reportCategory_STATUS = "STATUS";
	public static final String ReportSituation_reportCategory_TRACE = "TRACE";
	public static final String ReportSituation_reportCategory_DEBUG = "DEBUG";
	public static final String ReportSituation_reportCategory_LOG = "LOG";

    /* Create situation's successDisposition   values */
	public static final String CreateSituation_successDisposition_SUCCESSFULL = "SUCCESSFUL";
	public static final String CreateSituation_successDisposition_UNSUCCESSFULL = "UNSUCCESSFUL";

    /* Destroy situation's successDisposition   values */
	public static final String DestroySituation_successDisposition_SUCCESSFULL = "SUCCESSFUL";
	public static final String DestroySituation_successDisposition_UNSUCCESSFULL = "UNSUCCESSFUL";

	/* FeatureSituation featureDisposition  values */
	public static final String FeatureSituation_featureDisposition_AVAILABLE = "AVAILABLE";
	public static final String FeatureSituation_featureDisposition_NOTAVAILABLE = "NOT AVAILABLE";

	/* DependencySituation dependencyDisposition  values */
	public static final String DependencySituation_dependencyDisposition_MET = "MET";
	public static final String DependencySituation_dependencyDisposition_NOTMET = "NOT MET";

    //AssociatedEvent type attribute constants [ Contains, Cleared, CausedBy, MultiPart Correlated ]
	public static final String AssociatedEngine_type_CONTAINS = "Contains";
	public static final String AssociatedEngine_type_CLEARED  = "Cleared";
	public static final String AssociatedEngine_type_CAUSEDBY  = "CausedBy";
	public static final String AssociatedEngine_type_MULTIPART = "MultiPart";
	public static final String AssociatedEngine_type_CORRELATED  = "Correlated";

   	// Additional Common Base Event constants
	// =====================================
	public static final String MsgDataElement_msgIdType = "IBM4.4.1";
	public static final String MsgDataElement_msgCatalogType = "Java";


	/**
	 * Exact, case-sensitive match against one hard-coded version string, which is the same version
	 * text that ends the component string set in the constructor; any other version is treated as
	 * incompatible.
	 */
	public static boolean compatibleCacheFile(String version) {
		return version.equals("2.0.3");
	}



	/**
	 * Instances hold no state of their own: each construction overwrites the shared static
	 * identification fields. Until the first instance is built, those fields are null and
	 * useBusinessName is false.
	 */
	public ServerInfo() {
		Common.getAnchor();
	        ServerInfo.CBE_localInstanceId = Common.getServerName();

		Common.getAnchor();
    	    // The global id joins host and server name with "#", for example "node1#srv1", so it
    	    // differs between servers on one host and between hosts running a server of the same
    	    // name.
    	    ServerInfo.CBE_globalInstanceId = new String(ServerInfo.lookupHostName() + "#" + Common.getServerName());
    	    ServerInfo.ComponentIdentification_location = ServerInfo.lookupHostName();
    	    ServerInfo.ComponentIdentification_application = new String("5724-E34 IBM InfoSphere Warehouse#9.7.2.0");
    	    // Spaces in the JVM name and vendor become underscores, so the value has the shape
    	    // name:vendor#version with no blanks inside the name and vendor parts.
    	    ServerInfo.ComponentIdentification_executionEnvironment = new String(ServerInfo.lookupJVMname().replace(' ', '_') + ":" + 
    	    		ServerInfo.lookupJVMvendor().replace(' ', '_')+"#"+ServerInfo.lookupJVMversion());
    	    ServerInfo.ComponentIdentification_component = new String("5724DWECS Cubing Services#2.0.3");
    	    ServerInfo.ComponentIdentification_processId = ServerInfo.lookupProcessID();
    	    ServerInfo.ComponentIdentification_componentType = new String("www.ibm.com/namespaces/autonomic/DM_componentTypes/IBMDB2UDB/DWE");
    	    // Reads the business-name system property now, so later property changes take effect
    	    // only if a new instance is built or parseBusinessNameParam is called again.
    	    ServerInfo.parseBusinessNameParam();
	}

	
	/**
	 * Resolves the local host on every call and returns an empty string, not null, when resolution
	 * fails.
	 */
	public static String lookupHostName() {
		java.net.InetAddress addr;
		try {
		    addr = java.net.InetAddress.getLocalHost();
		    return addr.getHostName();
		} catch (java.net.UnknownHostException e) {
			return "";
		}
	}
	
	/**
	 * Prefers the text after "@" in the runtime name and falls back to a network lookup when there
	 * is no "@" or it is the first character; with "1234@node1", atOffset is 4 and the result is
	 * "node1".
	 */
	public static String getHostFromName() {
		String hn = "";
		int atOffset = jvmUniqueName.indexOf("@");
		if ((atOffset > 0) && (atOffset < jvmUniqueName.length()))
			hn = jvmUniqueName.substring(atOffset + 1);
		else
			hn = lookupHostName();
		return hn;
	}
	
	public static String lookupHostAddress() {
		java.net.InetAddress addr;
		try {
			addr = java.net.InetAddress.getLocalHost();
		    return addr.getHostAddress();
		} catch (java.net.UnknownHostException e) {
			return "";
		}
	}
	
	/**
	 * Reads the current count from the runtime on each call, unlike the NUM_CPUS snapshot.
	 */
	public static int lookupNumCPUs() { return java.lang.Runtime.getRuntime().availableProcessors(); }

	/*
	 * Reads the "totalcachememory" system property, for example "20m".
	 * A trailing "m" is stripped; returns -1 when the property is not set.
	 */
	public static long getTotalCacheMemory() {
		String memVal = System.getProperty("totalcachememory");
		if (memVal != null) {
			if (memVal.endsWith("m")) 
				memVal = memVal.substring(0, memVal.length() - 1);
			// Only a lowercase "m" suffix is stripped; "20m" gives 20 and "512" gives 512. Any
			// other suffix, including "M", reaches Integer.parseInt and raises
			// NumberFormatException.
			return Integer.parseInt(memVal);
		} else
			return -1;
	}
	/*
	 * This function returns the current size of the heap.
	 * When the JVM is initialized, the initial or "total" heap is created.
	 * As the size is exceeded in the heap, it is increased. This method
	 * returns the current size. This can be smaller than the actual max possible
	 * value.
	 */
	public static long lookupTotalMemory() { return java.lang.Runtime.getRuntime().totalMemory(); }

	/*
	 * This function returns the maximum possible size of the heap.
	 * As memory is allocated, it increases the total memory size up to this
	 * max size. 
	 */
	public static long lookupMaxMemory() { return java.lang.Runtime.getRuntime().maxMemory(); }
	/**
	 * Free space within the current heap size, not within the maximum; the heap still available is
	 * maxMemory minus totalMemory plus freeMemory.
	 */
	public static long lookupFreeMemory() { return java.lang.Runtime.getRuntime().freeMemory(); }

	/**
	 * System.gc only requests a collection, and the JVM may ignore the request.
	 */
	public static void runGC() { java.lang.System.gc(); }

	//============= Here starts the code related to RuntimeInfo ================
	public static String lookupJVMname() { return System.getProperty("java.vm.name"); }
	public static String lookupJVMversion() { return System.getProperty("java.vm.version"); }
	public static String lookupJVMvendor() { return System.getProperty("java.vm.vendor"); }

	/**
	 * Case-insensitive substring test: a vendor of "Example Corp" matches "corp" or "EXAMPLE" but
	 * not "corporation".
	 */
	public static boolean isJVMvendor( String jvmVendorName) {
		String vendor = lookupJVMvendor();
		if ( vendor.toLowerCase().indexOf( jvmVendorName.toLowerCase() ) < 0 )
			return false;
		else
			return true;
	}

	/**
	 * Takes the digits that follow the first "sr" in the lowercased runtime version and compares
	 * them as a number. For "pxa6460sr9fp1" the digits are "9", so a level of 8 or 9 gives true
	 * and 10 gives false.
	 */
	public static boolean isJVMAtLeastSRLevel( int srLevel) {
		String javaRuntimeVersion = lookupJavaRuntimeVersion();
		javaRuntimeVersion = javaRuntimeVersion.toLowerCase();
		int beginSRIndex = javaRuntimeVersion.indexOf( "sr");
		String srNumberString = "";
		if ( beginSRIndex > -1 ) {
			for(int i = beginSRIndex + 2; i < javaRuntimeVersion.length(); ++i) {
				char character = javaRuntimeVersion.charAt( i );
				if ( Character.isDigit( character) ) {
					srNumberString += character;
				} else {
					break;
				}
			}
		}
		// With no digits after "sr", or no "sr" at all, the method falls back to a plain substring
		// test for "sr" plus the level.
		if ( srNumberString.length() > 0 ) {
			try {
				int srNumber = Integer.parseInt( srNumberString);
				if ( srNumber < srLevel ) {
					return false;
				} else {
					return true;
				}
			} catch ( NumberFormatException exce) {
				String srLevelString = "sr" + srLevel;
				return javaRuntimeVersion.contains( srLevelString);
			}
		} else {
			String srLevelString = "sr" + srLevel;
			return javaRuntimeVersion.contains( srLevelString);
		}
	}
	public static String lookupJavaVersion() { return System.getProperty("java.version"); }
	public static String lookupJavaRuntimeVersion() { return System.getProperty("java.runtime.version"); }
	public static String lookupOSname() { return System.getProperty("os.name"); }
	/**
	 * Prefix test on the lowercased OS name, so any name that starts with "windows" matches,
	 * whatever the version suffix.
	 */
	public static boolean isWindowsOS () {
		String osName = lookupOSname().toLowerCase();
		return osName.startsWith( "windows");
	}

	/**
	 * The match is a case-insensitive prefix, so isOS("lin") is true for "Linux", while "ux"
	 * matches nothing.
	 */
	public static boolean isOS( String match) {
		String osName = lookupOSname().toLowerCase();
		return osName.startsWith( match.toLowerCase());
	}
	
	public static String lookupOSversion() { return System.getProperty("os.version"); }
	public static String lookupOSarch() { return System.getProperty("os.arch"); }
	public static long lookupCurrentTime() { return java.lang.System.currentTimeMillis(); }
	/**
	 * Returns the string cached at class load; it does not query the process again.
	 */
	public static String lookupProcessID() { 
		return pid;
	}

	/**
	 * Parses the cached pid text, so a runtime name whose part before "@" is not numeric makes
	 * this throw NumberFormatException.
	 */
	public static long getPID() {
		return Long.parseLong(pid);
	}
	public static String lookupThreadID() {
		return String.valueOf(getTID());
	}
	public static long getTID() {
		return Thread.currentThread().getId();
	}
	public static String lookupJVMuniqueName() { return jvmUniqueName; }	
	/**
	 * Returns everything before the first "@" of the runtime name; it runs once, during static
	 * initialization.
	 */
	private static String getPidFromName() { 
        int atOffset = jvmUniqueName.indexOf("@");
		return jvmUniqueName.substring(0, atOffset);
	}
	
	/**
	 * Looks first in the directory named by the home property, then in the current working
	 * directory, and returns the first existing cubeserver.xml. A SecurityException while checking
	 * is treated as "not there"; null means neither place has the file.
	 */
	public static File getDsConfigFile() {
		String homedir = System.getProperty(PROP_CUBESERVER_HOME);
		File configFile;
		boolean fileExists = true;
		if (homedir != null) {
			configFile = new File(homedir, SERVER_CONFIG_FILENAME);
			try {
				fileExists = configFile.exists();
			} catch (SecurityException se) {
				fileExists = false;
			}
			if (fileExists) {
				return configFile;
			}
		}		
		configFile = new File(".", SERVER_CONFIG_FILENAME);
		try {
			fileExists = configFile.exists();
		} catch(SecurityException se) {
			fileExists = false;
		}
		if (fileExists) {
			return configFile;
		}
		return null;
	}
	/**
	 * Shorthand for the full form with no logger, no DML/SQL directory and no remote host, so
	 * messages go to standard streams and the JDBC URL is left unchanged.
	 */
	public static JNDIProvider initRepository(File dsConfigFile) throws Exception {
		return initRepository(dsConfigFile, null);
	}
	/**
	 * Same as the full form without a DML/SQL directory or remote host, so the repository URL is
	 * used exactly as configured.
	 */
	public static JNDIProvider initRepository(File dsConfigFile, ILogAdapter logger) throws Exception {
		return initRepository(dsConfigFile, logger, null, null);
	}
	//logger may be null; messages then go to System.out / System.err.
	public static JNDIProvider initRepository(File dsConfigFile, ILogAdapter logger, File dmlsqlDir, String remoteHostname) throws Exception {
		// Missing or disabled properties lead to a logged REPO_NOT_FOUND and a null return, so
		// callers must handle null as well as exceptions.
		RepositoryProperties props = RepositoryProperties.getRepositoryProperties(dsConfigFile);
		if((props != null) && (props.isEnabled())){
			String repositoryHome = getRepositoryHome();
			JNDIProvider repos = null;
			if(props.isFileType()){
				logOut(logger, AdminMessage.getMessage("REPOSITORY_HOME", repositoryHome));
				// A file repository lives under the repository home derived from the home system
				// property, not under the directory of the config file.
				repos = new FileServiceProvider(new File(repositoryHome));
			}
			else if(props.isDBType()){
				logOut(logger, AdminMessage.getMessage("REPOSITORY_HOME", props.getDBUrl()));
				logOut(logger, AdminMessage.getMessage("REPOSITORY_PROPS", props.toString()));
				String driverClassName = props.getDBJDBCDriver();
				try{
					// Loading the driver class by name registers it before any connection is made;
					// if the class is missing, the failure is logged and null is returned without
					// creating a provider.
					Class.forName(driverClassName);
				}
				catch(ClassNotFoundException cnfe){
					logErr(logger, AdminMessage.getMessage("JDBC_LOAD_FAILS", driverClassName));
					return null;
				}
				logOut(logger, AdminMessage.getMessage("JDBC_LOAD_OK", driverClassName));
				String dburl = props.getDBUrl();
				if((remoteHostname != null) && (remoteHostname.length() > 0) && dburl.contains("//")){
					String[] urlArray = dburl.split("//");
					String dbPath = urlArray[1];
					String[] pathParts = dbPath.split("/");
					String hostPort = pathParts[0];
					String dbname = pathParts[1];
					String[] hostPortParts = hostPort.split(":");
					String hostname = hostPortParts[0];
					String port = (hostPortParts.length > 1) ? ":" + hostPortParts[1] : "";
					if(hostname.equalsIgnoreCase("localhost") || hostname.equalsIgnoreCase("127.0.0.1")){
						dburl = urlArray[0] + "//" + remoteHostname + port + "/" + dbname;
					}
				}
				// Without a DML/SQL directory the shorter constructor is used; otherwise the
				// longer one gets the directory and a null final argument.
				if (dmlsqlDir == null) {
					repos = new DatabaseServiceProvider(dburl, props.getDBUsername(), props.getDBPassword(), 
						props.getDBSchema(), props.getDBJDBCDriver(), props.getDBCommandFile());
				} else {
					repos = new DatabaseServiceProvider(dburl, props.getDBUsername(), props.getDBPassword(), 
							props.getDBSchema(), props.getDBJDBCDriver(), props.getDBCommandFile(), dmlsqlDir, null);					
				}
			}
			// The provider is started here, so callers receive a provider that is ready for use
			// rather than one they must start themselves.
			repos.start(); // do init of the provider
			return repos;
		}
		else{
			logErr(logger, AdminMessage.getMessage("REPO_NOT_FOUND"));
			return null;
		}
	}
	/**
	 * Asks the started provider for the stored parameters of the named data source and wraps them
	 * in a DataSource; any provider failure propagates as an exception.
	 */
	public static DataSource getDataSourceFromRepository(String dsn, JNDIProvider repos) throws Exception{
		Map params = repos.getServerParams(dsn);
		DataSource ds = new DataSource(params);
		return ds;
	}
	/**
	 * Returns null when the home property is unset; otherwise it returns a path with a trailing
	 * separator, for example "/opt/cs" gives "/opt/cs/repository/".
	 */
	public static String getRepositoryHome(){
		String homedir = System.getProperty(PROP_CUBESERVER_HOME);
		if(homedir == null)
			return null;
		return homedir + File.separator + SERVER_REPOSITORY_DIR + File.separator;
	}
	public static String getCubeServerHome(){
		return System.getProperty(PROP_CUBESERVER_HOME);
	}
	/**
	 * With no logger, errors go to System.err, so the repository helpers still report when called
	 * before logging is set up.
	 */
	private static void logErr(ILogAdapter logger, String message){
		if(logger != null){
			logger.printErr(message);
		}
		else{
			System.err.println(message);
		}
	}
	/**
	 * Same fallback as logErr, but to System.out for informational messages.
	 */
	private static void logOut(ILogAdapter logger, String message){
		if(logger != null){
			logger.printOut(message);
		}
		else{
			System.out.println(message);
		}
	}

	/**
	 * Name of the system property holding the server home; getDsConfigFile, getRepositoryHome and
	 * getCubeServerHome all read it.
	 */
	public static final String PROP_CUBESERVER_HOME = "cubingservices_home";
	public static final String SERVER_CONFIG_FILENAME = "cubeserver.xml";
	public static final String SERVER_REPOSITORY_DIR = "repository";
	public static final String SERVER_DMLSQLFILES_DIR = "dmlsqlfiles";
	public static final String PROP_CUBINGSERVICES_LIB = "cubingservices_lib";
	
	public static final String USE_BUSINESSNAMES_LDM = "UseBusinessNames";
	protected static boolean useBusinessName;	
	protected static final String EXCLUDE_CUBES_FROM_BUSINESS_NAME = "ExcludeCubesFromBusinessName";
	/**
	 * Read once when the class loads; setting the property later has no effect on exclusions.
	 */
	private static String excludeCubesArg = System.getProperty(EXCLUDE_CUBES_FROM_BUSINESS_NAME);
	/**
	 * Lazily built cache of excluded cube names; it stays null while the exclusion property is
	 * unset.
	 */
	private static List<String> cubeList = null;
	
	/**
	 * The switch is on when the property is present with any value, even an empty one, except a
	 * case-insensitive "false". For example, "FALSE" turns it off, while "no" or "" turn it on.
	 */
	public static boolean parseBusinessNameParam() {
		useBusinessName = System.getProperty(USE_BUSINESSNAMES_LDM) != null;
		if(System.getProperty(USE_BUSINESSNAMES_LDM,"").equalsIgnoreCase("false")) {
			useBusinessName = false;
		}
		return useBusinessName;
	}
	
	/**
	 * Parses the exclusion list on the first call and reuses it afterwards. Matching is exact and
	 * case-sensitive after trimming, so "Sales" does not exclude "sales".
	 */
	public static boolean isCubeExcludedFromBusinessName(String cube) {
		if (cubeList == null && excludeCubesArg != null) {
			String[] excludedCubes = null;
			if (excludeCubesArg.contains("\\")) {
				// Escaped commas are protected before splitting. For example, "Sales\,EU, HR"
				// becomes "Sales\EU, HR", splits into "Sales\EU" and " HR", and the backslash is
				// turned back into a comma, giving "Sales,EU" and then, after trimming, "HR".
				excludeCubesArg = excludeCubesArg.replaceAll("\\\\,", "\\\\");  
				excludedCubes = excludeCubesArg.split(",");             //An escaped comma "\," stays part of the cube name
				for (int i = 0; i < excludedCubes.length; i++) {
					String cubeName = excludedCubes[i];
					if (cubeName.contains("\\")) {
						// Any backslash left in a part becomes a comma, including one that was not
						// followed by a comma in the property value.
						excludedCubes[i] = cubeName.replaceAll("\\\\", ",");
					}
				}	
			} else {
				excludedCubes = excludeCubesArg.split(",");
			}
			// Trimming lets names be listed with spaces after the commas; an empty property value
			// yields a single empty name.
			for (int i = 0; i < excludedCubes. length; i++) {
				excludedCubes[i] = excludedCubes[i].trim();
			}
			// The cached list is fixed-size, backed by the array.
			cubeList = Arrays.asList(excludedCubes);
		}
		if (cubeList == null) {
			return false;
		}
		return cubeList.contains(cube);
	}
	
	/**
	 * Reports the switch as last set by parseBusinessNameParam; it stays false until that runs.
	 */
	public static boolean hasBusinessNameSwitch() {
		return useBusinessName;
	}
	
	/**
	 * The && short-circuits, so the exclusion list is not parsed while the switch is off.
	 */
	public static boolean useBusinessName(String cube) {
		return hasBusinessNameSwitch() && !isCubeExcludedFromBusinessName(cube);
	}
}
