/*
 * Reads the physical-metadata adaptor's capability settings from its source configuration once per
 * JVM and caches them in static fields. When the framework assigns a source configuration,
 * initialization runs and fills each still-unset field. Other classes then read those values
 * through static accessors. The adaptor also creates connections and connection-reuse records that
 * carry the request context, metadata source and link parent.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool.DbConnectionPool;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.CheckString;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.FileUtils;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWDump;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWPhysMDLog;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.StringUtils;
import com.ibm.cognos.internal.relmd.utilities.RelmdConfiguration;

public final class MFWPhysMDAdaptor extends MFWAdaptor
{
	/**
	 * Each static field stays null until initAdaptor reads it, so the first configured instance
	 * fixes the values for every later instance.
	 */
	private MFWPhysMDLog		mDbgTrace					= MFWPhysMDLog.getInstance();
	private static Boolean		mbTestcasesFolder			= null;
	private static Boolean   	mbForceUseDBLoader			= null;
	private static Boolean 		mbCreateTestcases			= null;
	private static Boolean   	mbUseXQEConnectionPool      = null;
	private static Integer   	mnMaxSynonymTraversals		= null;
	private static String 		msDBVendorCodes				= null;
	
	/**
	 * Constructs an instance of a physical metadata adapter object
	 */
	public MFWPhysMDAdaptor()
	{
		// This logStart is closed by the logEnd in destroy, so an adaptor's trace spans its whole
		// lifetime.
		mDbgTrace.logStart();
			mDbgTrace.log("Creating MFWPhysMDAdaptor instance:  %d", hashCode());
	}

	/**
	 * @see com.norbevia.mfw4j.framework.MFWAdaptor#setSourceConfig
	 * @param aSrcConfig
	 */
	protected void setSourceConfig(MFWConfiguration.MFWConfigSource aSrcConfig)
	{
		// The superclass must store the configuration first, because adaptorCapability reads it
		// back through getSourceConfig.
		super.setSourceConfig(aSrcConfig);
		initAdaptor();
	}

	/**
	 * Explicitly initializes the adaptor after its installed static configuration data is assigned.
	 */
	private synchronized void initAdaptor()
	{
		mDbgTrace.logStart();
		
		// Each setting is read only while its field is null, so configuring the adaptor again does
		// not change values already cached.
		if(mbCreateTestcases == null)
		{
			String sCreateTestcases = adaptorCapability("createTestcases");
			// An absent setting means false, and a present one is parsed with CheckString.isTrue.
			mbCreateTestcases = new Boolean(CheckString.exists(sCreateTestcases) ? CheckString.isTrue(sCreateTestcases) : false);
		}

		if(mbTestcasesFolder == null)
		{
			String sTestcasesFolder = adaptorCapability("testcasesFolder");
			// The flag records only whether a folder was configured; if none was, dumps go to a
			// default relative logs folder.
			mbTestcasesFolder = new Boolean(CheckString.exists(sTestcasesFolder));
			MFWDump.setRootDumpFolder(CheckString.exists(sTestcasesFolder) ? sTestcasesFolder : "..\\logs\\MFWPhysicalMetadata");
		}

		if(mbForceUseDBLoader == null)
		{
			String sForceUseDBLoader = adaptorCapability("forceUseDBLoader");
			mbForceUseDBLoader = new Boolean(CheckString.exists(sForceUseDBLoader) ? CheckString.isTrue(sForceUseDBLoader) : false);
		}
		
		if(mbUseXQEConnectionPool == null)				
		{		
			String sUseXQEConnectionPool = adaptorCapability("useXQEConnectionPool");
			// An explicit setting takes priority; the file probe below runs only when the
			// capability is absent.
			if (CheckString.exists(sUseXQEConnectionPool))
			{
				mbUseXQEConnectionPool = new Boolean(CheckString.exists(sUseXQEConnectionPool) ? CheckString.isTrue(sUseXQEConnectionPool) : true);
			}
			else
			{
				ICCLConfiguration icclConfig = CCLConfigurationFactory.getInstance();
				// If the resolved loader DB info file exists, the connection pool is turned off.
				// For example, if the file is found the value is false, and if it is not found the
				// value is true.
				String sFilePath = icclConfig.resolveEffectivePath("MFWPhysMDLoaderDBInfo.xml");            
				if(FileUtils.FilepathExists(sFilePath))
					mbUseXQEConnectionPool = Boolean.valueOf(false);
				else
					mbUseXQEConnectionPool = Boolean.valueOf(true);
			}
		}
		
		if(mnMaxSynonymTraversals == null)				
		{		
			String sMaxSynonymTraversals = adaptorCapability("maxSynonymTraversals");
			// A value that passes CheckString.isNumeric is used as given, for example "5" becomes
			// 5. An absent or non-numeric value becomes -1.
			if (CheckString.isNumeric(sMaxSynonymTraversals))
				mnMaxSynonymTraversals = Integer.valueOf(sMaxSynonymTraversals);
			else
				mnMaxSynonymTraversals = Integer.valueOf(-1);
		}
		if(msDBVendorCodes == null)
		{		
			msDBVendorCodes = adaptorCapability("vendorCodes");
			// Vendor codes are required; initialization stops here if the capability is absent.
			MFWException.ASSERT(CheckString.exists(msDBVendorCodes), "DB Vendor lookup codes missing in MFW4JConfig.xml");
			//sqlserver configurations
			if (RelmdConfiguration.getBooleanProperty("sqlserver.generic", true))
			{
				mDbgTrace.log("Metadata for sql server is through jdbc.");
				// String.replace changes every occurrence of the text, including substrings. With
				// the default true properties, "sqlserver,oracle" becomes "generic,generic".
				msDBVendorCodes = msDBVendorCodes.replace("sqlserver", "generic");
			}
			else
			{
				mDbgTrace.log("Metadata for sql server is through vendor sql.");
			}
			//oracle configurations
			if (RelmdConfiguration.getBooleanProperty("oracle.generic", true))
			{
				mDbgTrace.log("Metadata for oracle is through jdbc.");
				msDBVendorCodes = msDBVendorCodes.replace("oracle", "generic");
			}
			else
			{
				mDbgTrace.log("Metadata for oracle is through vendor sql.");
			}
			//db2 configuration
			if (RelmdConfiguration.getBooleanProperty("db2.generic", true))
			{
				mDbgTrace.log("Metadata for db2 is through jdbc.");
				msDBVendorCodes = msDBVendorCodes.replace("db2", "generic");
			}
			else
			{
				mDbgTrace.log("Metadata for db2 is through vendor sql.");
			}
			// Each of the four vendors is mapped to generic unless its property is set to false;
			// each property defaults to true.
			if (RelmdConfiguration.getBooleanProperty("teradata.generic", true))
			{
				mDbgTrace.log("Metadata for teradata is through jdbc.");
				msDBVendorCodes = msDBVendorCodes.replace("teradata", "generic");
			}
			else
			{
				mDbgTrace.log("Metadata for teradata is through vendor sql.");
			}
			// The connection pool receives the rewritten codes only once, because msDBVendorCodes
			// is non-null from here on.
			DbConnectionPool.initDBVendorCodes(msDBVendorCodes);
		}
		
		mDbgTrace.logEnd();
	}

	/**
	 * Creates a new connection for this adaptor to a data source.
	 * 
	 * @see com.norbevia.mfw4j.framework.MFWAdaptor#connect
	 * @param aReuseInfo
	 * @param aContext
	 * @return The new MFW connection object instance.
	 */
	public MFWConnection connect(MFWConnectionReuseInfo aReuseInfo, MFWRequestContextUser aContext)
	{
		// The request context is not used; the new connection receives this adaptor and the reuse
		// info.
		return new MFWPhysMDAdaptorConnection(aReuseInfo, this);
	}

	/**
	 * Creates a reuse information instance for reusing existing connections.
	 * 
	 * @see com.norbevia.mfw4j.framework.MFWAdaptor#createReuseInfo
	 * @param aContext
	 * @param aMetadataSrc
	 * @param aLinkParent
	 * @return The new connection reuse information instance.
	 */
	protected MFWConnectionReuseInfo createReuseInfo( MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent)
	{
		// The reuse record holds the link parent; the connection later reads it back to reach the
		// static index cluster.
		return new MFWPhysMDAdaptorConnectionReuse(aContext, aMetadataSrc, aLinkParent);
	}

	/**
	 * Checks for the value of the specified adaptor capability setting.
	 * 
	 * @param sCapabilityKey Adaptor capability key.
	 * @return Value of the associated adaptor capability.
	 */
	private String adaptorCapability(String sCapabilityKey)
	{
		String sCapabilityValue = getSourceConfig().getCapability(sCapabilityKey);
		// null2null is applied to the value only for logging; the caller receives the raw value.
		mDbgTrace.log("adaptorCapability(%s)=%s", sCapabilityKey, StringUtils.null2null(sCapabilityValue));
		return sCapabilityValue;
	}

	/**
	 * Adaptor static capability settings.
	 * 
	 * @return Value for this capability.
	 */
	public static boolean capability_ForceUseDBLoader()
	{
		// This fails if called before any adaptor instance has had a source configuration set.
		MFWException.ASSERT(mbForceUseDBLoader != null, "Physical metadata settings should not be required before the adapter is loaded");
		return mbForceUseDBLoader.booleanValue();
	}

	/**
	 * Adaptor static capability settings.
	 * 
	 * @return Value for this capability.
	 */
	public static boolean capability_CreateTestcases()
	{
		// This flag controls whether connections write a dump after each expand and lookup.
		MFWException.ASSERT(mbCreateTestcases != null, "Physical metadata settings should not be required before the adapter is loaded");
		return mbCreateTestcases.booleanValue();
	}

	/**
	 * Adaptor static capability settings.
	 * 
	 * @return Value for this capability.
	 */
	public static boolean capability_UseXQEConnectionPool()
	{
		MFWException.ASSERT(mbUseXQEConnectionPool != null, "Physical metadata settings should not be required before the adapter is loaded");
		return mbUseXQEConnectionPool.booleanValue();
	}

	/**
	 * Adaptor static capability settings.
	 * 
	 * @return Value for this capability.
	 */
	public static int capability_MaxSynonymTraversals()
	{
		// The value is -1 when no numeric limit was configured.
		MFWException.ASSERT(mnMaxSynonymTraversals != null, "Physical metadata settings should not be required before the adapter is loaded");
		return mnMaxSynonymTraversals.intValue();
	}

	/**
	 * @see com.norbevia.mfw4j.framework.MFWAdaptor#destroy
	 */
	protected void destroy()
	{
		// The superclass is torn down before the final log, and logEnd closes the trace opened in
		// the constructor.
		super.destroy();
		mDbgTrace.log("Destroying MFWPhysMDAdaptor:  %d", hashCode());
		mDbgTrace.logEnd();
	}
}
