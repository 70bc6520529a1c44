/*
 * Defines the abstract content-store access layer and its factory: create returns an XML-backed
 * helper when a CMImposter.xml file was found at class load, and otherwise a remote helper that
 * sends its requests through an IMFWCMRequestExecutor. Subclasses supply authentication, identity,
 * package, report, metadata and data-source queries, and this class adds shared logic on top of
 * getObjectProperties. getCMObjectProperties looks a model path up in a time-limited MFWUserPool
 * cache. On a miss or a stored failure it builds a CMObjectInfo that fetches the standard
 * properties and reads them back by position. The gateway and dispatcher URIs, the imposter file
 * and the cache retain period are each read once from configuration during static initialization.
 */
package com.norbevia.mfw4j.utilities;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.Account;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.resourcePool.MFWGenericEntry;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jSoapFaultException;

import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;

import org.dom4j.Element;

public abstract class MFWContentHelper
{
  // Properties to extract from a CM Object
  public static final String OBJ_PROP_defaultName        = "defaultName";
  public static final String OBJ_PROP_creationTime       = "creationTime";
  public static final String OBJ_PROP_modificationTime   = "modificationTime";
  public static final String OBJ_PROP_defaultScreenTip   = "defaultScreenTip";
  public static final String OBJ_PROP_defaultDescription = "defaultDescription";
  public static final String OBJ_PROP_storeID            = "storeID";
  public static final String OBJ_PROP_parent             = "parent";
  public static final String OBJ_PROP_options            = "options";

  /**
   * Name/value pair for one object option; getQueryStack tests the name against the query-mode URI
   * and the value against the dynamic-mode URI.
   */
  public static class Option
  {
    /**
     * Shared placeholder whose name and value are both null, so it never passes the query-mode
     * test in getQueryStack.
     */
    public static final Option UNKNOWN = new Option();

    public String m_name;
    public String m_value;

    public Option () {}

    public Option (String name, String value)
    {
      m_name  = name;
      m_value = value;
    }
  }

  /**
   * Wraps the envelope and passport in an MFWSimpleCMRequestExecutor and delegates, so the choice
   * between the XML and remote helpers is made in the executor-based overload.
   */
  @Deprecated
  public static MFWContentHelper create (String       userPassport,
                                         String       productLocale,
                                         String       contentLocale,
                                         BIBusEnvelope bibusEnvelope)
  {
    return create (productLocale, contentLocale, new MFWSimpleCMRequestExecutor (bibusEnvelope, userPassport));
  }

  public static MFWContentHelper create (String                 productLocale,
                                         String                 contentLocale,
                                         IMFWCMRequestExecutor  executor)
  {
    MFWContentHelper myHelper = null;
    
    // sCMImposterFile is fixed during class initialization, so the choice of helper cannot change
    // while the class is loaded; the XML branch takes only the executor's passport and ignores
    // both locales.
    if (sCMImposterFile != null)
    {
    // use this for testing without any remote connects
      myHelper = new MFWContentHelperXml (executor.getPassport(), sCMImposterFile);
    }
    else
    {
      myHelper = new MFWRCIHelper (productLocale, contentLocale, executor);
    }
    return myHelper;
  }

  public static MFWContentHelper create (String productLocale,
                                         String contentLocale)
  {
    // Passes null for both the passport and the envelope through the deprecated overload, so the
    // executor is built from those nulls.
    return create (null, productLocale, contentLocale, null);
  }

  /**
   * Default does nothing; subclasses that hold resources can override it.
   */
  public void destroy ()
  {}

  public abstract String authenticateUser (String namespace,
                                           String uid,
                                           String pwd);

  public abstract void getUserIdentity (List<String> userMemberships);

  public abstract String getUserName ();

  public abstract Account getUserAccount ();

  public InputStream queryPackage (String sPackageCmPath)
  {
    // Delegates with tryWithUntrustedConnection set to false.
    return queryPackage (sPackageCmPath, false);
  }
  
  public abstract InputStream queryPackage (String      packagePath,
                                            boolean     tryWithUntrustedConnection);

  public abstract void queryReport (String        reportCmPath,
                                    Element       connDOM,
                                    Element       promptDOM,
                                    StringBuffer  reportQuery,
                                    StringBuffer  promptResult);

  public abstract List<Object> getObjectProperties (String cmSearchPath,
                                                    String[] queryProps);

  public abstract List<Object> getObjectProperties (String cmSearchPath,
                                                    String[] queryProps,
                                                    boolean  forceCMTrusted);

  public abstract List<Object> getObjectProperties (String cmSearchPath,
                                                    String[] queryProps,
                                                    boolean  forceCMTrusted,
                                                    boolean  metadataRequest);

  public abstract void getViews (String packagePath,
                                 List<String> viewList);

  public abstract String updateMetadata(String requestID, String tablename)  
                   throws  RemoteException;

  public abstract ConnectionRecord[] getDatasourceConnections (String cmDatasourceName);

  public abstract SignonRecord[] getConnectionSignons (String cmConnectionPath);

  /**
   * Holder for one data-source connection as returned by getDatasourceConnections;
   * MFWContentHelperXml always passes null for the credential namespace.
   */
  public static final class ConnectionRecord
  {
    private String  mName             = null;
    private String  mSearchPath       = null;
    private String  mConnectonStr     = null;
    private String  mCredentialNamespace = null;

    public ConnectionRecord (String name,
                             String path,
                             String connStr,
                             String credentialNamespace)
    {
      mName               = name;
      mSearchPath         = path;
      mConnectonStr       = connStr;
      mCredentialNamespace   = credentialNamespace;
    }

    public String getName ()                { return mName; }
    public String getSearchPath ()          { return mSearchPath;   }
    public String getConnectionString ()    { return mConnectonStr; }
    public String getCredentialNamespace () { return mCredentialNamespace; }

  }
  
  /**
   * Holder for one signon: the credentials XML is handed to an MFWXMLStringDecryptionHelper once,
   * at construction, and each credential getter asks that helper for one named item.
   */
  public static final class SignonRecord
  {
    private String  mName                           = null;
    private String  mSearchPath                     = null;
    private String  mCredentialsXML                 = null;
    private MFWXMLStringDecryptionHelper   mDecryptHelper = null;
    
    public SignonRecord (String name, 
                         String path,
                         String credentials)
    {
      mName           = name;
      mSearchPath     = path;
      mCredentialsXML = credentials;
      mDecryptHelper   = new MFWXMLStringDecryptionHelper (mCredentialsXML);
    }

    public String  getName ()        { return mName;    }
    public String  getSearchPath ()  { return mSearchPath;   }
    public String  getCredentials () { return mCredentialsXML;  }
    public String  getUserName ()    { return getCredentialItem ("username");      }
    public String  getPassword ()    { return getCredentialItem ("password");      }
    public String  getTicket   ()    { return getCredentialItem ("SAPLogonTicket");}
    public String  getNamespace ()   { return getCredentialItem ("namespace");     }
    public String  getCubePassword () { return getCredentialItem ("cubePassword");   }

    /**
     * Nothing is cached, so every getter call asks the helper again; the result is an empty string
     * when no helper is present.
     */
    private String getCredentialItem (String parameterItemName)
    {
      String parameterItemValue = "";
      if (mDecryptHelper != null)
      {
        parameterItemValue = mDecryptHelper.extractCredentialsFromXMLString(parameterItemName) ;
      }
      return parameterItemValue;    
    }
  }

  /** 
   *  Figure out the Gateway URI
   */
  public static String getCMGatewayURI ()
  {
    // Returns the value read once by queryGatewayURI during class initialization, so later
    // configuration changes are not seen.
    return gGatewayURI;
  }

  /**
   * Reads the "gateway" configuration value and turns a configuration error into an unchecked
   * CCLRuntimeException; because this runs from a static field initializer, such an error makes
   * class initialization fail.
   */
  private static String queryGatewayURI ()
  {
    try
    {
      ICCLConfiguration config = CCLConfigurationFactory.getInstance();                                                  
      return config.getValue ("gateway", false);                                               
    }
    catch (CCLConfigurationException ce)                                                 
    {                                                                                        
      throw new CCLRuntimeException (ce, ce.getMessage());                                                                                             
    }                                                                                        
  }

  /** 
   *  Figure out the Dispatcher URI
   */
  public static String getCMDispatcherURI ()
  {
    // Returns the "sdk" configuration value, read once during class initialization.
    return gDispatcherURI;
  }

  private static String queryDispatcherURI ()
  {
    try
    {
      ICCLConfiguration config = CCLConfigurationFactory.getInstance ();
      return config.getValue ("sdk", false);
    }
    catch (CCLConfigurationException ce)
    {
      throw new CCLRuntimeException (ce, ce.getMessage());                                                   
    }
  }

  private static File  getImposterFile ()
  {
    File aFile = null;
    String sPath = "CMImposter.xml";
    ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance ();
	// The bare file name is resolved against the configuration's effective path before it is
	// checked.
	sPath = cclConfig.resolveEffectivePath (sPath);
    try
    {
      // Only a file that CCLFileUtils.check accepts is kept; any check failure yields null, and
      // create then returns the remote helper.
      aFile = CCLFileUtils.check (sPath, 49);
    }
    catch (CCLFileUtils.FileCheckException e)
    {
      // Either our imposter xml is not available or some other
      // problem, so we'll use the default remote RPC content manager instead
      aFile = null;
    }
    return aFile;
  }

  public static boolean isImposterAround ()
  {
    // True exactly when create returns XML-backed helpers.
    return (sCMImposterFile != null);
  }
  
  /**
   * Returns "queryService" at the first option that pairs the query-mode name with the
   * dynamic-mode value; a null list, an empty list or a list with no such pair gives
   * "queryFramework". For example, a list holding only Option.UNKNOWN yields "queryFramework".
   */
  public static String getQueryStack (List<Option> options)
  {
    if (options != null)
    {
      for (Option op : options)
      {
        if (isQueryModeOption (op)
            && "http://developer.norbevia.com/ceba/constants/queryModeEnum#dynamic".equals (op.m_value))
        {
          return "queryService";
        }
      }
    }
    return "queryFramework";
  }

  private static boolean isQueryModeOption (Option op) {
    return "http://developer.norbevia.com/ceba/constants/queryOptionEnum#mode".equals (op.m_name);
  }

  /**
   * Non-static inner class, so each instance is bound to the helper that created it and fetches
   * through that helper's getObjectProperties. Its getters read the property list by index and
   * need getCmProperties to have filled it first, which getObjectFromCM does before the object is
   * cached.
   */
  public final class CMObjectInfo
  {
    private List<Object>  mCMProperties = null;
    private String        mCMModelPath;

    private CMObjectInfo (String cmModelPath)
    {
      mCMModelPath = cmModelPath;
    }

    /**
     * Fetches once and keeps the list; later calls return the same list whatever flags they pass.
     */
    private List<Object> getCmProperties (boolean forceCMTrusted, boolean metadataRequest)
    {
      if (mCMProperties == null)
      {
        mCMProperties = MFWContentHelper.this.getObjectProperties (mCMModelPath,
                                                                   gDefaultPackagePropNames,
                                                                   forceCMTrusted,
                                                                   metadataRequest);
      }
      return mCMProperties;
    }

    public Calendar getLastModificationTime ()
    {
      // Index 2 matches the position of modificationTime in gDefaultPackagePropNames; the other
      // getters follow the same positional rule.
      return (Calendar) mCMProperties.get (2);
    }
    
    public String getPackageStoreID ()
    {
      return (String) mCMProperties.get (5);
    }
    
    @SuppressWarnings("unchecked")
    public String getQueryStack ()
    {
      // Options are read at index 8 rather than 7 because the parent property adds two entries,
      // package and store ID, as MFWContentHelperXml shows; eight requested names therefore give
      // nine entries, and a shorter list is treated as having no options.
      if (mCMProperties.size () > 8)
      {
        return MFWContentHelper.getQueryStack ((List<Option>) mCMProperties.get (8));
      }
      return MFWContentHelper.getQueryStack (null);
    }
     
    
    public String getDefaultName ()
    {
      return (String) mCMProperties.get (0);
    }
    
    public String getDefaultScreenTip()
    {
      return (String) mCMProperties.get (3);
    }
    
    public String getDefaultDescription()
    {
      return (String) mCMProperties.get (4);
    }
  }
  
  //
  // Retrieves any such information of a given package, which is needed when the package is processed for report produce
  // This information is cached and retained for a configurable period (30 seconds by default) so if we need to call in again
  // for the same package within that time frame, the info is returned faster
  //
  public final CMObjectInfo  getCMObjectProperties (String cmModelPath, MFWRequestContext aContext)
  {
    CMObjectInfo outObjectInfo = null;
    // One cache entry per model path, kept for gModelInfoRetainPeriod milliseconds, with the
    // context's ignore-retain flag passed through.
    MFWGenericEntry cachedEntry = MFWUserPool.getInstance ().findOrAddGenericCacheItem (cmModelPath,
                                                                                        gModelInfoRetainPeriod,
                                                                                        aContext.getIgnoreUpdateRetainPeriod ());
    // True when the entry has no value yet, so this caller must fetch and store it.
    if (cachedEntry.doesValueNeedSetting ())
    {
      outObjectInfo = getObjectFromCM (cmModelPath, aContext, outObjectInfo, cachedEntry);
    }
    else // value exists
    {
      outObjectInfo =  (CMObjectInfo) cachedEntry.getValue ();
      if (outObjectInfo == null)
      {
        // previous call for the same pacakge must have failed, as such, let's force calling for it again.
        outObjectInfo = getObjectFromCM (cmModelPath, aContext, outObjectInfo, cachedEntry);
      }
    }
    return outObjectInfo;
  }

  private CMObjectInfo getObjectFromCM (String cmModelPath,
                                        MFWRequestContext aContext,
                                        CMObjectInfo outObjectInfo,
                                        MFWGenericEntry cachedEntry)
  {
    // Fetching, timing and storing share one try block, so any Throwable, including an assertion
    // on an empty result, is recorded on the cache entry before it reaches the caller.
    try
    {
      outObjectInfo = new CMObjectInfo(cmModelPath);
      long b4Time = System.currentTimeMillis ();
      // The size check also triggers the property fetch; an empty result counts as a failure.
      MFWException.ASSERT (outObjectInfo.getCmProperties (aContext.getForceCMTrusted(), aContext.getMetadataRequest()).size () > 0, "Expecting several values back when querying package properties");
      logUsageIndicator (aContext, TAG_queryCMObject, b4Time);
      // The value is stored only after the fetch succeeded, so this path never caches an unfilled
      // CMObjectInfo.
      cachedEntry.setValue (outObjectInfo);
      return outObjectInfo;
    }
    catch (Throwable th)
    {
      // Records the failure on the entry, then throws the exception that the entry hands back.
      cachedEntry.setValueFailed (th);
      throw cachedEntry.getSetException ();
    }
  }

  private void  logUsageIndicator (MFWRequestContext aContext, String category, long b4Time)
  {
    // Elapsed wall-clock milliseconds since b4Time; nothing is logged when the context supplies no
    // usage indicator service.
    long executionTime  = System.currentTimeMillis () - b4Time;
    IMFWUsageIndicator usageIndicator = aContext.getXQEUsageIndicatorService ();

    if (usageIndicator != null)
    {
      usageIndicator.logMeasurements (category, executionTime);
    }
  }

  /**
   * Order matters: CMObjectInfo's getters read results by index, e.g. defaultName at 0, storeID at
   * 5 and options after parent.
   */
  private final static String[] gDefaultPackagePropNames = new String[] 
  {
      OBJ_PROP_defaultName,
      OBJ_PROP_creationTime,
      OBJ_PROP_modificationTime,
      OBJ_PROP_defaultScreenTip,
      OBJ_PROP_defaultDescription,
      OBJ_PROP_storeID,
      OBJ_PROP_parent,
      OBJ_PROP_options
  };
  
  private static final int DEFAULT_NAME_INDEX = 0;
  private static final int MOD_TIME_INDEX = 2; 
  private static final int SCREEN_TIP_INDEX = 3; 
  private static final int DEFAULT_DESCRIPTION_INDEX = 4; 
  private static final int STORE_ID_INDEX = 5;
  private static final int OPTIONS_INDEX = 8;
  private static final String TAG_queryCMObject = "MFW4J/ContentHelper/queryCMObjectProperties";
  
  /**
   * Static fields initialize in textual order, so the imposter file and both URIs are resolved
   * before the static block below runs.
   */
  private static File    sCMImposterFile = getImposterFile ();
  private static String  gGatewayURI    = queryGatewayURI();
  private static String  gDispatcherURI = queryDispatcherURI ();

  /**
   * Default in milliseconds; it is initialized before the static block, so the block can overwrite
   * it.
   */
  private static int gModelInfoRetainPeriod = 30000;    // 30 seconds
  static
  {
    // Pick up the retain period in secs and prepare it as milli secs
    String maxRetain = MFWConfiguration.getInstance().getConfigInfoFor("modelFM").getCapability("modelInfoRetainPeriod");
    // The configured value is in seconds, e.g. "45" becomes 45000 ms; a missing or empty
    // capability keeps 30000, and a non-numeric value makes Integer.parseInt throw during class
    // initialization.
    if (maxRetain != null && maxRetain.length() > 0)
    {
      gModelInfoRetainPeriod = Integer.parseInt (maxRetain);
      gModelInfoRetainPeriod *= 1000; // convert to MSec
    }
  }



  // Checks the exception and up to two levels of its causes for a
  // "model not found" (CM-REQ-4011) SOAP fault.
  //
  public static boolean isModelNotFoundException (Exception ex)
  {
    if (isDom4jCMError4011 (ex))
    {
      return true;
    }
    Throwable cause1 = ex.getCause();
    if (isDom4jCMError4011 (cause1))
    {
      return true;
    }
    // Looks one level deeper only when a first cause exists; causes beyond the second level are
    // not examined.
    if (cause1 != null)
    {
      Throwable cause2 = cause1.getCause();
      if (isDom4jCMError4011 (cause2))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Matches by substring in the SOAP fault detail, so any fault whose detail contains CM-REQ-4011
   * counts; null and non-fault throwables give false.
   */
  private static boolean isDom4jCMError4011 (Throwable t)
  {
    if (t != null && t instanceof Dom4jSoapFaultException)
    {
      Dom4jSoapFaultException exception = (Dom4jSoapFaultException)t;
      String detailedException = exception.getDetail();
      if (detailedException.contains ("CM-REQ-4011"))
      {
        return true;
      }
    }
    return false;
  }
}
