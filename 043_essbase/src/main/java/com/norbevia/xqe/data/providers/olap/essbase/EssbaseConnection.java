package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.connection.parameters.AttributeRepresentationType;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.NamespaceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ServerParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserIDParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssOpMdxQuery;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;
import com.essbase.api.session.IEssbase;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EssbaseConnection extends DefaultConnection
{
    private static final String STR_SERVER = "\"; server:\""; //$NON-NLS-1$
    private static final String STR_CATALOG = "\"; catalog:\""; //$NON-NLS-1$
    private static final String STR_CUBE = "\"; cube:\""; //$NON-NLS-1$
    private static final String STR_ATTRIBUTE_AS = "\", attribute_as:\""; //$NON-NLS-1$
    private static final String STR_QUOTE = "\""; //$NON-NLS-1$ 
    private static final String STR_DOT = "\"."; //$NON-NLS-1$ 
    private static final String ERROR_RETURNED_FROM = "Error returned from "; //$NON-NLS-1$ 
    private static final String ESSBASE_SERVER_VERSION_PREFIX = "ESSBASE SERVER "; //$NON-NLS-1$ 
    private String              essOlapSvrName;
    private boolean             connected = false;
    private boolean             isValid = true;
    private static final String STR_MDX_QUERY = "MDX Query"; //$NON-NLS-1$
    private static final String STR_ESSPROVIDER = "Embedded"; //$NON-NLS-1$
    /**
     * Reference to the IEssbase object
     */
    private IEssbase essbaseJAPI = null;
   
    private final EssbaseDataProvider dataProvider;
    /**
     * Reference to the domain (connection) object
     */
    private IEssDomain domain = null;
    /**
     * Reference to the Essbase OLAP server
     */
    private IEssOlapServer essConnection = null;
    private EssbaseConnectionParameters essConnectParams = new EssbaseConnectionParameters();
    /**
     * Reference to the Essbase CubeView object
     */
    private IEssCubeView essCubeView = null;
    /**
     * Trace Service Object
     */
    protected final XQELogger loggerConnect = XQELog.getLogger(ServiceEnumeration.XQEODP,
                                "Essbase", "Connection", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Logger for recording 3rd party interaction
     */
    protected final XQELogger logger3rdp = XQELog.getLogger(ServiceEnumeration.XQEODP,
                                "Essbase", "3rdParty", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Connection-specific exception handler for Essbase API calls.
     */
    private final EssbaseExceptionHandler mEssbaseExceptionHandler = new EssbaseExceptionHandler(this);
    /**
     * Wrapper of Essbase APIs
     */
    private final EssbaseWrappers essbaseAPI = new EssbaseWrappers(mEssbaseExceptionHandler);
    /**
     * Cached metadata
     */
    private final EssbaseMetadataCache metadataCache = new EssbaseMetadataCache(this);

    // Flag indicate whether pool is disabled.
    private String mPoolDisabled = null;

    /**
     * Handlers to the Essbase Member Selection objects
     */
    private EssbaseMemberSelection memberSelectionHandlers = null;
    /**
     * Essbase exception code will be returned when signon failure.
     */
    private static final int ESSBASE_SIGNON_FAILURE_CODE = 5;
    /**
     * Essbase exception code will be returned when logon failure.
     */
    private static final int ESSBASE_LOGON_FAILURE_CODE = 4;
    /**
     * Essbase exception code will be returned when invalid server name.
     */
    private static final int ESSBASE_SERVER_NOT_EXISTS = 1042003;
    /**
     * Generic Essbase error code.
     */
    private static final int ESSBASE_ERROR = -1;

    private Date connectionUpdateDate = new Date();
    private String metadataUpdateMarkerName = null;
    public static enum MetadataUpdateMarkerEnum {
        NOTDETECTED,        // No update marker detected
        NOTCHANGED,         // changed not detected
        CHANGED             // changed detected
    }
    private String metadataUpdateMarkerValue = null;

    /**
     * Construct a connection object 
     * @param provider
     * @param connectionParameters
     */
    public EssbaseConnection(IOLAPDataProvider provider, ConnectionParameters connectionParameters)
    {
        // connect() runs before dataProvider is assigned, so nothing reached from connect() may
        // use dataProvider.
        super(provider);
        setConnectionParameters(connectionParameters);
        connect(connectionParameters);
        dataProvider=(EssbaseDataProvider)provider;
        // The marker name must be set before refreshSchemaUpdateMarkerValue(), which compares each
        // substitution variable name against it.
        metadataUpdateMarkerName = EssbaseConfig.instance().getMetadataUpdateMarkerName();
        
        // This call uses dataProvider, so it has to stay after the assignment above. The first
        // non-empty marker value found is stored and reported as NOTCHANGED.
        refreshSchemaUpdateMarkerValue();
    }
    
    /**
     * Return metadata cache object
     * 
     * @return Reference to metadata cache 
     */
    public final EssbaseMetadataCache getMetadataCache(){
        return metadataCache;
    }
    
    /**
     * A wrapper of the connect() method.
     * If personal Essbase user ID is set, try to connect to Essbase server using
     * it first.
     * If personal ID is not set or failed connecting with personal ID, then
     * try with package user ID.
     * @param connectionParameters
     */
    private void connect(ConnectionParameters connectionParameters) {
        // All values are read before any sign-on attempt, so the package user stays available as a
        // fallback if the personal sign-on fails.
        String essUserName = connectionParameters.valueOf(UserIDParameter.class, String.class);
        String essPassword = connectionParameters.valueOf(PasswordParameter.class, String.class);
        String essNamespace = connectionParameters.valueOf(NamespaceParameter.class, String.class);
        essOlapSvrName=connectionParameters.valueOf(ServerParameter.class, String.class);

        String connCatalog = connectionParameters.valueOf(CatalogParameter.class, String.class);
        String connCube = connectionParameters.valueOf(CubeParameter.class, String.class);
        String attributeRepresentation = connectionParameters.valueOf(AttributeRepresentationType.class, String.class);

        IUsernamePasswordSignon overrideSignon = null;
        try {
            // Need reflection on if this class is not available
            //  then set it again to package user one
            Class<?> clazz = Class.forName("com.norbevia.xqe.test.data.provider.EssbaseUserSetup"); //$NON-NLS-1$
            Method meth = clazz.getMethod("getSignon"); //$NON-NLS-1$
            overrideSignon =
                (IUsernamePasswordSignon)meth.invoke(null);
        }
        catch (Throwable e) {
            // Class is not available or inaccessible
        }
        
        // With no override there is a single attempt, and its EssException becomes
        // ERR_CONNECT_FAILURE. Runtime exceptions thrown inside connect(...) are not caught here.
        if (overrideSignon == null) {
            // try to connect with package user
            try {
                connect(essUserName,
                        essPassword,
                        connCatalog,
                        connCube,
                        attributeRepresentation,
                        essNamespace);
            } catch (EssException e) {
                throw new EssbaseRuntimeException(
                                EssbaseMessageKeys.ERR_CONNECT_FAILURE, e);
            }
            return;
        }

        // try to connect with personal user, including namespace if set
        try {
            // The personal user is tried first. Only an EssException triggers the fallback below,
            // so a LogonFailureException or EssbaseRuntimeException from this attempt propagates
            // as is.
            connect(overrideSignon.getUserName(),
                    overrideSignon.getPassword().decrypt(),
                    connCatalog,
                    connCube,
                    attributeRepresentation,
                    essNamespace);
        }
        catch (EssException e1) {
            // Failed on connecting with personal user. Log warning
            if (loggerConnect.isOn(LogLevel.WARN)) {
                loggerConnect.log(LogLevel.WARN,
                               "Personal Essbase user ID is not set for user: " + //$NON-NLS-1$
                               overrideSignon.getUserName());
            }
            // Try to connect with package user ID
            try {
                // The fallback reuses the namespace that came with the connection parameters, not
                // one from the override.
                connect(essUserName,
                        essPassword,
                        connCatalog,
                        connCube,
                        attributeRepresentation,
                        essNamespace);
            }
            catch (EssException e2) {
                throw new EssbaseRuntimeException(
                                EssbaseMessageKeys.ERR_CONNECT_FAILURE, e2);
            }
        }
    }

    /**
     * Sign on to the Essbase server, validate the catalog and load the
     * metadata of the connection cube
     * 
     * @throws EssException
     */
    private void connect(String userID, String userPassw,
                    String connectionCatalogName,
                    String connectionCubeName,
                    String attributeRepresentation,
                    String namespace) throws EssException
    {
        // recording connection parameters
        essConnectParams.setParameters(userID, userPassw, connectionCatalogName,
                        connectionCubeName, attributeRepresentation, namespace);

        // Add the connection info to the Trace logger
        if (loggerConnect.isOn())
        {
            StringBuilder buf = new StringBuilder();
            buf.append("Connection request for user:\"").append(userID); //$NON-NLS-1$
            buf.append(STR_SERVER).append(essOlapSvrName);
            buf.append(STR_CATALOG).append(connectionCatalogName);
            buf.append(STR_CUBE).append(connectionCubeName);
            buf.append(STR_ATTRIBUTE_AS).append(attributeRepresentation).append(STR_DOT);
            loggerConnect.log(buf.toString());
        }

        try
        {
            // Essbase Java API
            essbaseJAPI = IEssbase.Home.create("11.1.2.4"); //$NON-NLS-1$

            domain = essbaseJAPI.signOn(userID, userPassw, false, null, STR_ESSPROVIDER);
            essConnection = domain.getOlapServer(essOlapSvrName);

            // connect() must succeed before the server version can be read.
            essConnection.connect();
            String version = essbaseAPI.getOlapServerVersion(essConnection);
            // Only versions whose first character is '9' or '1' are accepted. For example, "11.1"
            // passes through its leading '1', while "7.1" is rejected.
            char firstChar = version.charAt(0);
            if (firstChar != '9' && firstChar != '1') {
                throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_UNSUPPORTED_VERSION, version);
            }
            loggerConnect.log("Essbase connection established."); //$NON-NLS-1$
            
            // Get and save a handler of all catalogs that the user has
            // permission to access: for checking incoming catalog name
            IEssIterator essCatalogs = essbaseAPI.getCatalogs(essConnection);
            Map<String, IEssOlapApplication> catalogMap = metadataCache.getCatalogMap(); 
            int countEssCatalogs = essbaseAPI.getCount(essCatalogs);
            for (int c = 0; c < countEssCatalogs; c++) {
                IEssOlapApplication app = (IEssOlapApplication)essbaseAPI.getAt(essCatalogs, c);
                // Convert name to uppercase for mapping purpose.
                String catalogName = essbaseAPI.getApplicationName(app).toUpperCase();
                catalogMap.put(catalogName, app);
                
                // Each catalog gets an empty cube map that is filled later. LinkedHashMap keeps
                // cubes in insertion order.
                Map<String, IEssCube> cubes = new LinkedHashMap<String, IEssCube>();
                metadataCache.getCubeMap().put(catalogName, cubes);
            }
            // Look up the requested catalog
            IEssOlapApplication catalog = null;
            // With an empty catalog name, catalog stays null and is still passed on. The initial
            // load returns early only when the cube name is also empty.
            if (EssbaseUtil.isEmpty(connectionCatalogName) == false) {
                // Verify the name
                catalog = catalogMap.get(connectionCatalogName.toUpperCase());
                if (catalog == null) {
                    // no such name in server
                    throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_CATALOG_NAME, connectionCatalogName);
                }
            }
            // connected is set only after metadata loads. A connection that failed partway through
            // is released in the finally block below.
            metadataCacheInitialLoad(catalog, connectionCubeName);
            
            connected = true;
        }
        catch (EssException e)
        {
            if (loggerConnect.isOn(LogLevel.ERROR))
            {
                StringBuilder buf = new StringBuilder();
                buf.append(userID).append(STR_SERVER).append(essOlapSvrName);
                buf.append(STR_CATALOG).append(connectionCatalogName);
                buf.append(STR_CUBE).append(connectionCubeName);
                buf.append(STR_ATTRIBUTE_AS).append(attributeRepresentation).append(STR_DOT);

                loggerConnect.log(LogLevel.ERROR, "Essbase connection request failed for user:\"" + //$NON-NLS-1$
                                                                                buf.toString());
            }
            // cannot connect?
            if ((e.getNativeCode() == ESSBASE_SERVER_NOT_EXISTS) || 
                 (e.getNativeCode() == ESSBASE_ERROR)) {
                throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_CONNECT_FAILURE, e);
            }
            // Cannot logon/signon?
            if ((e.getCode() == ESSBASE_SIGNON_FAILURE_CODE) ||
                 (e.getCode() == ESSBASE_LOGON_FAILURE_CODE)) {
                // is it namespace NOT set?
                if (namespace == null) {
                    // no namespace set. Then plain invalid credentials
                    throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
                }
                // namespace is set: report a namespace connection failure
                throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_NAME_SPACE_CONNECT_FAILURE, namespace);
            }
            // Report other exceptions as a new internal exception
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_CONNECT_FAILURE, e);
        }
        finally
        {
            // release whatever a failed attempt opened
            if (!connected)
            {
                connected = true;
                disconnect();
            }
        }
    }

    /**
     * 1. Cache all dimension members for one cube. All member information will
     * be retrieved by one call 2. Cache all dimension members captions for each
     * alias table
     * 
     * @param cubeName
     * @throws EssException 
     */
    private void metadataCacheInitialLoad(IEssOlapApplication catalog, String cubeName) throws EssException {
      // If specific cube name was specified in database connection definition then
      //  cache its metadata now;otherwise, do it when needed
      //  i.e. when query passthrough
      if (EssbaseUtil.isEmpty(cubeName)) {
          // no cube specified
          return;
      }
      IEssCube essCube = essbaseAPI.getCube(catalog, cubeName);
      metadataCache.setEssConnectionCube(essCube);
      
      // This must exist before openMbrSel() is called below.
      memberSelectionHandlers = new EssbaseMemberSelection(essbaseAPI, essCube);
      IEssIterator essDimensionList = null;
      try {
          essDimensionList = essCube.getDimensions();
      }
      catch (EssException e) {
          // Only the dimension listing is mapped to ERR_INVALID_CUBE_NAME. The getCube call above
          // reports through the wrappers instead.
          throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_CUBE_NAME, cubeName);
      }
      Map<String, IEssDimension> cachedEssDimensions = metadataCache.getEssDimensionMap();

      StringBuilder buf = new StringBuilder();
      int count = essbaseAPI.getCount(essDimensionList);
      for (int i = 0; i < count; i++)
      {
          IEssDimension essDim = (IEssDimension) essbaseAPI.getAt(essDimensionList, i);
          String dimName = essbaseAPI.getDimensionName(essDim);
          // Store the dimension handler to cache
          cachedEssDimensions.put(dimName, essDim);
          int dimCategory = essbaseAPI.intValue(essbaseAPI.getTag(essDim));
          // Tag value 1 marks the measure dimension. If several dimensions carried it, the last
          // one wins.
          if (dimCategory == 1)
          {
              // Dimension category 1 is MEASURE
              metadataCache.setMeasureDimensionName(dimName);
          }
          // This builds a comma-separated, quoted list of dimension names for the member query.
          // For example, dimensions Year and Measures give "Year","Measures".
          if (i > 0)
          {
              buf.append(","); //$NON-NLS-1$
          }
          buf.append(STR_QUOTE).append(dimName).append(STR_QUOTE);
      }

      String[] aliasTableNames =  essbaseAPI.getAliasTableNames(essCube);
      metadataCache.setEssAliasTableNames(aliasTableNames);
      
      Map<String, IEssMember> essRootMembers = metadataCache.getEssRootMemberMap();
      Map<String, Map<String, String>> rootMemberCaptions = metadataCache.getRootMemberAliasNames();
      IEssMemberSelection mbrSel = openMbrSel();
      // One query fetches the root members of all dimensions at once, instead of one call per
      // dimension.
      mbrSel.executeQuery(" <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)", //$NON-NLS-1$
                                   buf.toString());
      // Extract alias information per alias table manually
      IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
      int essMembersCount = essbaseAPI.getCount(essMembers);
      for (int memberNo=0; memberNo<essMembersCount; ++memberNo)
      {
          IEssMember essMember = (IEssMember) essbaseAPI.getAt(essMembers, memberNo);
          String memberName = essbaseAPI.getMemberName(essMember);
          essRootMembers.put(memberName, essMember);
          
          Map<String, String> captions = new HashMap<String, String>();
          for (String aliasTableName : aliasTableNames)
          {
              String captionName = essbaseAPI.getAlias(essMember, aliasTableName);
              // Every alias table gets an entry. A member with no alias in a table uses its member
              // name, so lookups by caption never miss.
              if (captionName != null)
              {
                  captions.put(aliasTableName, captionName);
              }
              else
              {
                  // Use member name instead
                  captions.put(aliasTableName, memberName);
              }
          }
          rootMemberCaptions.put(memberName, captions);
      }
      // The selection is released only on the normal path. An exception above leaves it to
      // closeMbrSelection() in disconnect().
      releaseMbrSel(mbrSel);
    }

    /**
     * Get variables defined at cube level (including all linked application
     * variables). And save the value of the metadata update marker variable,
     * which is an indicator that a cube's metadata structure has changed.
     * 
     * @return
     */
    public MetadataUpdateMarkerEnum refreshSchemaUpdateMarkerValue() { 
        // no connection cube, no update marker
        IEssCube essCube = metadataCache.getEssConnectionCube();
        // With no connection cube there is nothing to check, and the stored marker value is left
        // unchanged.
        if (essCube == null) {
            return MetadataUpdateMarkerEnum.NOTDETECTED;
        }
        // Get all variables for one cube (including all linked application variables)
        String[][] svList = essbaseAPI.getSubstitutionVariables(essCube);
        // no variable defined?
        if (svList == null) {
            return MetadataUpdateMarkerEnum.NOTDETECTED;
        }
        for(int svNo=0; svNo<svList.length; ++svNo) {
            String svName = svList[svNo][0];
            // The name comparison ignores case, but the values below are compared exactly. For
            // example, "v1" against "V1" counts as CHANGED.
            if (metadataUpdateMarkerName.equalsIgnoreCase(svName))
            {
                // is variable value empty
                String svValue = svList[svNo][1];
                // An empty value is reported as NOTDETECTED and does not clear the previously
                // stored value.
                if (EssbaseUtil.isEmpty(svValue)) {
                    return MetadataUpdateMarkerEnum.NOTDETECTED;
                }
                
                // non-empty marker value!
                dataProvider.setMetadataUpdateMarkerValue(svValue);
                // if initially not set, set it and return no-changed
                if (metadataUpdateMarkerValue == null) {
                    // The first value becomes the baseline and is reported as NOTCHANGED. A later
                    // "B" after "A" is reported as CHANGED and becomes the new baseline.
                    metadataUpdateMarkerValue = svValue;
                    return MetadataUpdateMarkerEnum.NOTCHANGED;
                }
                // check if marker value has changed
                if (svValue.equals(metadataUpdateMarkerValue)) {
                    // no change detected
                    return MetadataUpdateMarkerEnum.NOTCHANGED;
                }
                // different from previous marker value
                // set the new marker 
                metadataUpdateMarkerValue = svValue;
                // debug log
                if (loggerConnect.isOn()) {
                    loggerConnect.log("Detected a new value of metadataUpdateMarker: " + svValue); //$NON-NLS-1$
                }
                return MetadataUpdateMarkerEnum.CHANGED;
            }
        }
        // no update marker variable found
        return MetadataUpdateMarkerEnum.NOTDETECTED;
    }
    
    /**
     * Get update marker value
     */
    public String getMetadataUpdateMarkerValue() {
        return metadataUpdateMarkerValue;
    }
    
    /**
     * Get the date/time when the API connected to Essbase server or 
     * reconnected
     * 
     * @return
     */
    public Date getConnectionUpdateDate() {
        return connectionUpdateDate;
    }
    
    /**
     * re-establish the connection
     */
    public void reconnect() {
        loggerConnect.log("Re-connecting to Essbase server."); //$NON-NLS-1$
        // disconnect current connection
        disconnect();
        // connect again
        try {
            // This uses the parameters from the last connect attempt, not the original
            // ConnectionParameters, so the reflection override is not consulted again.
            connect(essConnectParams.userID,
                    essConnectParams.userPassw,
                    essConnectParams.catalogName,
                    essConnectParams.cubeName,
                    essConnectParams.attributeRepresentation,
                    essConnectParams.namespace);
            // The date advances only when reconnecting succeeds. A failure leaves the previous
            // date and a disconnected state.
            connectionUpdateDate = new Date();
        } catch (EssException e) {
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_CONNECT_FAILURE, e);
        }
    }

    /**
     * @param mdx
     *            IN - MDX SQL statement
     * @return IEssMdDataSet
     */
    public IEssMdDataSet getMdDataSet(String catalogName, String cubeName, String mdx) {
      String methodname="getMdDataSet";
      IEssMdDataSet mddata = null;
      // retry the query for as long as the exception handler does not throw
      while (true)
      {
          try
          {
              // The cube view is opened once and then reused. After that, catalogName and cubeName
              // are ignored until disconnect() clears essCubeView.
              if (essCubeView == null) {
                  essCubeView = domain.openCubeView(STR_MDX_QUERY, essOlapSvrName,
                      catalogName, cubeName);
              }
              IEssOpMdxQuery op = essCubeView.createIEssOpMdxQuery();
              op.setQuery(false, true, mdx, false, IEssOpMdxQuery.EEssMemberIdentifierType.NAME);
              essCubeView.performOperation(op);
              mddata = essCubeView.getMdDataSet();
          }
          catch(EssException e)
          {
              // The handler either throws to end the loop or returns so the query is retried.
              // There is no retry limit in this method.
              mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, methodname, mdx);
              continue;
          }
          finally
          {
              // This runs after every attempt, whether it succeeded or failed, before the loop
              // either continues or returns.
              mEssbaseExceptionHandler.updateExceptionHandler();
          }
          // A null data set is not retried. It fails at once with the MDX text.
          if(mddata==null)
          {
              if (logger3rdp.isOn(LogLevel.ERROR)) {
                  logger3rdp.log(LogLevel.ERROR, "Essbase perform operation error: no data returned.");
              }
              throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_EXECUTE_MDX_ERROR, mdx);
          }
          return mddata;
      }
    }

    /**
     * Sets the poolDisabled flag
     * 
     * @param pooldisabled
     *            String that we convert to boolean
     */
    public void setPoolDisabled(String pooldisabled) {
        mPoolDisabled = pooldisabled;
    }

    /**
     * Gets the poolDisabled flag
     * 
     * @return boolean
     */
    public boolean getPoolDisabled() {
        if (mPoolDisabled != null) {
            // Only "true", in any letter case, disables the pool. Null or any other text means
            // enabled.
            return mPoolDisabled.equalsIgnoreCase("true");
        }
        return false;
    }
    
    /**
     * @return Reference to Essbase client API
     */
    public final EssbaseWrappers getEssAPI(){
        return essbaseAPI;
    }
    /**
     * @return Reference to current Essbase connection object
     */
    public IEssOlapServer getEssConnection(){
        return essConnection;
    }
    
    public String getMetadataUpdateMarkerName()
    {
        return metadataUpdateMarkerName;
    }

    public IEssMemberSelection openMbrSel()
    {
        // This fails if no cube was loaded at connect time, because memberSelectionHandlers is
        // then null.
        return memberSelectionHandlers.getMbrSelection();
    }

    public void releaseMbrSel(IEssMemberSelection mbrSel)
    {
        memberSelectionHandlers.releaseMbrSelection(mbrSel);
    }

    public void setInvalid()
    {
        isValid = false;
    }

    public boolean isValid()
    {
        return isValid;
    }
    public void disconnect()
    {
        // This does nothing unless a connect fully succeeded, so it is safe to call more than
        // once.
        if (!connected)
            return;

        // Member selections and cached metadata are released before the server handles they came
        // from.
        if (memberSelectionHandlers != null)
        {
            // close all opened member selections
            memberSelectionHandlers.closeMbrSelection();
        }
        if (null != metadataCache)
        {
            metadataCache.release();
        }
            
        try {
            // The order is cube view, then server, then sign-off. An EssException at any step
            // skips the remaining steps.
            if (null != essCubeView)
            {
                essCubeView.close();
                essCubeView = null;
            }
                
            if (null != essConnection)
            {
                if (essConnection.isConnected())
                {
                    essConnection.disconnect();
                }
                essConnection = null;
            }
            if (null != essbaseJAPI)
            {
                if (essbaseJAPI.isSignedOn())
                {   
                    essbaseJAPI.signOff();
                }
                essbaseJAPI = null;
                // domain is cleared together with the API object it was signed on through.
                domain = null;
            }
        }
        catch (EssException e)
        {
            // Log the disconnection error
            if (null != loggerConnect && loggerConnect.isOn(LogLevel.ERROR))
            {
                loggerConnect.log(LogLevel.ERROR, "Essbase disconnection eror: ", e);
            }
        }
        finally
        // Make sure "connected=false" happens
        {
            // connected is reset even if closing failed, so a later reconnect() is not blocked by
            // this flag.
            connected = false;
            if (null != loggerConnect && loggerConnect.isOn())
            {
                loggerConnect.log("Essbase connection ended.");
            }
        }
    }

    private class EssbaseConnectionParameters {
        String userID = null;
        String userPassw = null;
        String catalogName = null;
        String cubeName = null;
        String attributeRepresentation = null;
        String namespace = null;
        
        private void setParameters(String theUserID, String theUserPassw,
                        String theCatalogName,
                        String theCubeName,
                        String theAttrRepresentation,
                        String theNamespace) {
            userID = theUserID;
            userPassw = theUserPassw;
            catalogName = theCatalogName;
            cubeName = theCubeName;
            attributeRepresentation = theAttrRepresentation;
            namespace = theNamespace;
        }
    }

    public String getClientVersion()
    {
        // This returns null before any sign-on and after disconnect().
        if (null == essbaseJAPI)
        {
            // fail to get Client info
            return null;
        }
        String result = null;
        try
        {
            result = essbaseJAPI.getApiVersionDetail();
            
            // The detail is uppercased for consistency with the uppercase server version prefix.
            result=result.toUpperCase();
        }
        catch (EssException ex)
        {
            int status = ex.getCode();
            StringBuilder buffer = new StringBuilder();
            buffer.append(ERROR_RETURNED_FROM)
            .append("EssbaseConnection.getClientVersion(): ").append(status); //$NON-NLS-1$ 
            if(loggerConnect.isOn(LogLevel.ERROR))
            {
                loggerConnect.log(LogLevel.ERROR,buffer.toString());
            }
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            buffer.toString());
        }
       
        return result;
    }

    public String getServerVersion()
    {
        String result = null;
        // This returns null when disconnected. Otherwise the version is prefixed, for example
        // "ESSBASE SERVER " followed by the version text.
        if (essbaseAPI!=null&&essConnection!=null){
            result = ESSBASE_SERVER_VERSION_PREFIX+ essbaseAPI.getOlapServerVersion(essConnection);
        }
        return result;
    }

    public List<XQEMessage> getConnectionDetails()
    {
        return checkAndGetDetails(
                        "Client property", //$NON-NLS-1$
                        getClientVersion(),
                        "Server property", //$NON-NLS-1$
                        getServerVersion()
                        );
    }

    public List<XQEMessage> getConnectionBlackListDetails()
    {
        return checkAndGetBlackListDetails(
                        getClientVersion(),
                        getServerVersion());
    }
}
