package com.ibm.cubeservices.mdx.common;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.logger.LoggerProperties;
import com.ibm.cubeservices.metadata.api.Cube;
import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.CubePropertyMap;
import com.ibm.cubeservices.metadata.api.MDSchema;
import com.ibm.cubeservices.metadata.api.MetaObjectRoot;
import com.ibm.cubeservices.metadata.api.MetadataException;
import com.ibm.cubeservices.metadata.api.MetadataMessage;
import com.ibm.cubeservices.metadata.api.VirtualDatasource;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.datatools.dwe.log.impl.DWELogger;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 *         Administrative Services for the Cube Services Repository
 *         manager. This class provides a set of methods that are used by
 *         the administration utility to manage the repository
 *         metadata.
 */
public class AdminServices {
	
  private JNDIProvider mRepository = null;
  MetaObjectRoot mRoot = null;
  MetadataMessage mMessage = null;

  public static final String PROP_DATASOURCE = "datasource";

  public static final String PROP_MDSCHEMA = "MDSchemaName";
  public static final String PROP_CUBEMODEL = "CubeModelName";
  public static final String PROP_CUBE = "CubeName";

  public static final String PROP_VIRTUAL = "VirtualCubeProperties";
  public static final String VIRTUAL_VALUE = "VIRTUAL";
  
  public static final String PROP_DWEDBRESOURCEID = "DWEDBRESOURCEID";

  public static final int MDSCHEMA_SCOPE = 1;
  public static final int CUBEMODEL_SCOPE = 2;

  public static final String DELIM = "/";


  private Locale mClientLocale = null;		// the locale from the client side
  private DWELogger mLogger = null;

  protected SecuritySettings sec = null;

  private boolean mShowOutput = false;
  
  private ILogAdapter mLogAdapter;
  
    /**
     * Constructor without client locale. Default client locale is
     * en_US.
     */
    public AdminServices (JNDIProvider repository) {
	this(repository, (Locale) null);
    }

    /**
     * Constructor that sets output mode and uses default locale
     * (en_US)
     */
    public AdminServices (JNDIProvider repository, boolean showOutput) {
        this(repository, (Locale) null);
        mShowOutput = showOutput;
    }

    /**
     * Constructor with client locale specified.
     */
    public AdminServices (JNDIProvider repository, Locale clientLocale) {
	this(repository, clientLocale, (DWELogger) null);
    }

    /**
     * Constructor with client locale and logger specified.
     */
    public AdminServices (JNDIProvider repository, Locale clientLocale, DWELogger logger) {
	this(repository, clientLocale, logger, null);
    }

    /**
     * Constructor with client locale, logger, and root specified.
     */
    public AdminServices (JNDIProvider repository, Locale clientLocale, DWELogger logger, MetaObjectRoot root) {

	mRepository = repository;
	mLogger = logger;
        // A null locale defaults to en_US for exception messages.
        if (clientLocale == null)
            mClientLocale = new Locale ("en", "US");
        else {
            mClientLocale = clientLocale;
        }
        // A caller-supplied root leaves mMessage null. Methods that clear or read messages then
        // need a root built here.
        if (root == null) {
            mMessage = new MetadataMessage(mLogger);
            mRoot = new MetaObjectRoot (mRepository, mMessage, mClientLocale);
        }
        else {
            mRoot = root;
        }
    }
    
    /**
     * Constructor with client locale, log adapter, and root specified.
     */
    public AdminServices (JNDIProvider repository, Locale clientLocale, ILogAdapter logger, MetaObjectRoot root) {

	mRepository = repository;
	mLogAdapter = logger;
        if (clientLocale == null)
            mClientLocale = new Locale ("en", "US");
        else {
            mClientLocale = clientLocale;
        }
        if (root == null) {
            // mLogger is never set by this constructor, so the message object is built with a null
            // logger. Log output goes through the adapter passed to MetaObjectRoot.
            mMessage = new MetadataMessage(mLogger);
            mRoot = new MetaObjectRoot (mRepository, mMessage, mClientLocale, logger);
        }
        else {
            mRoot = root;
        }
    }
    
    /**
     * Return the metadata root class so it can be used by other classes
     */
    public MetaObjectRoot getMetadataRoot () {
        return mRoot;
    }
    
    /**
     * Return the metadata message so that user can printout the messages
     */
    public MetadataMessage getMetadataMsg() {
        return mMessage;
    }

    /**
     Update the value of a parameter for a specified cube server
     in the repository.
     @param csName the name of the cube server containing the
     parameter value to be updated
     @param paramName the name of the parameter to be updated
     @param paramValue the new value of the parameter to be updated
     */
    public void updateServerParams(String csName, String paramName, String paramValue) throws  AdminException, NamingException {
	
        // first see whether we need to translate a deprecated parameter name
        // or if we got a new name to signify that the password has been encrypted
        // then we only need to update the old password to blank
	Map params = mRepository.getServerParams(csName);
	assert (params != null);
	// Whether the password is being updated is recorded before translateDeprecParamName rewrites
	// the name. After translation, the caller's original spelling can no longer be recovered.
	boolean updatingRunasPassword = paramName.equalsIgnoreCase("RUNAS_PASSWORD") ||
	                                paramName.equalsIgnoreCase("RUNAS_PASSWORD.ENCRYPTED");
        paramName = DataSource.translateDeprecParamName(paramName, true);

	if (!DataSource.validateParamName(paramName)) {
	    throw new AdminException.SrvInvalidParamNameException (mClientLocale, paramName);
	}
	StringBuffer reason = new StringBuffer();
	Object parsedValue = DataSource.validateParamValue(paramName, paramValue, reason);
	if (parsedValue == null) {
	    throw new AdminException.SrvInvalidParamValueException (mClientLocale, paramName, paramValue, reason.toString());
	}

	// If parameter value not present, user may be creating a
	// parameter from scratch
	String key = (String)params.get(paramName);
	// A missing key is not an error: the parameter is created with the new value.
	if (key == null) {
	    System.err.println ("Parameter " + paramName + " not found for cube server " + csName + "; Creating the parameter...");
	}
	//
	// Encrypt the value if it is a parameter that is protected like
	// password
	//
	if (DataSource.isParamProtected(paramName)) {
			paramValue = CryptUtils.encryptString(paramValue);
	}
	params.put(paramName, paramValue);
	
	// if we are updating a password, we should initialize the old
	// version of the password to blank
        if (updatingRunasPassword &&
            params.containsKey("RUNAS_PASSWORD")) {
          params.put("RUNAS_PASSWORD", "");
        }

	mRepository.bindServerParams(csName, params);
	if (mShowOutput) {
	    params = mRepository.getServerParams(csName);
	    System.out.println("New parameter values in the repository: ");
	    showRepository(params);
	}
    }

    /**
     * Update logging parameters specifications for a cube server in the repoository
     * @param csName
     *            the cube server name
     * @param loggerType
     *            the Logger type with a pre-defined meaning
     * @param key
     *            the specific log Id under the same Logger type
     * @param paramName
     *            the parameter name
     * @param value
     *            the parameter value
     */
    public void updateLoggingParams(String csName, String loggerType, String key, String paramName, String value) throws AdminException, NamingException {
        // initialize the Logger Properties using the LoggerProperties class
        LoggerProperties lProp = new LoggerProperties(mRepository, csName, null);
        PropertyMap pMap = (PropertyMap) mRepository.getServerLogParams(csName);
        lProp.initialize(pMap);
        boolean success = lProp.updateProperty(loggerType, key, paramName, value);
        if (!success) {
            String errorMessage = lProp.getErrMsg();
            throw new AdminException.CannotUpdateLoggingParam(mClientLocale, csName, errorMessage);
        }
        // Update the parameter back to repository
        lProp.saveProperties(csName);
        if (mShowOutput) {
            Map params = mRepository.getServerLogParams(csName);
            System.out.println("New parameter values in the repository: ");
            showRepository(params);
        }
    }

    /**
     * Copy values from a cube server configuration file into a
     * specified cube server in the repository.
     */
    public void loadServerParams(String cfgFileName, String csName) throws Exception {
	File cfgFile = new File(cfgFileName);

	if (!cfgFile.exists()) {
	    System.err.println ("Could not find configuration file " + cfgFileName);
	    throw new AdminException.ConfigFileNotFoundException (mClientLocale, cfgFileName);

	}

	DataSource cubeserver = Config.getDataSource(csName, cfgFile);
	if (cubeserver == null) {
		System.err.println ("Could not find the cube server " + csName);
		throw new AdminException.CubeServerNotFoundException (mClientLocale, csName);
	}

    if (!cubeserver.isServerSet()) {
        cubeserver.setDefaultServer();
        System.out.println("Warning: using default server " + cubeserver.getServer()
                + " as the 'server' parameter was not found.");
    }
    if (!cubeserver.isPortSet()) {
      cubeserver.setDefaultPort();
      System.out.println("Warning: using default port " + cubeserver.getPort()
              + " as the 'port' parameter was not found.");
    }

	Properties properties = cubeserver.getAllProperties();

	mRepository.bindServerParams(csName, getPropertiesAsMap(properties));
	if (mShowOutput) {
	    Map params = mRepository.getServerParams(csName);
	    System.out.println("Parameter values in the repository: ");
	    showRepository(params);
	}
    }
    
    /**
     * Check that the relational datasource file exists; nothing is
     * loaded from it.
     */
    public void loadRelDataSources(String dataFileName, String urlKey) throws Exception {
	
	File dataFile = new File(dataFileName);

	if (!dataFile.exists()) {
	    System.out.println ("Could not find relational datasource file " + dataFileName);
	    return;
	}
    }

  /**
   * Create a new relational datasource object in the repository mananger.
   * The four parameters are required.
   */
  public void createRelDataSources(String dataName, String urlKey, String username, String password) throws  AdminException, NamingException{
    int validity = CommonFunctions.validateName(dataName);
    // validateName returns -1 for a valid name. Any other value is rejected.
    if (validity!=-1) {
      throw new AdminException.RelInvalidDataSourceNameException (mClientLocale, dataName);
    }

    if (urlKey == null) {
      throw new AdminException.InvalidDBUrl(mClientLocale, urlKey);
    }
    try{
      /* Make sure what was passed in is actually a URL */
      new URI (urlKey);
    }
    catch (URISyntaxException ex)
    {
      throw new AdminException.InvalidDBUrl(mClientLocale, urlKey);
    }

    Map params;
    try
    {
      params = mRepository.getRelDataSource(dataName);
      if (params != null) {
        throw new AdminException.RelDataSourceAlreadyExists(mClientLocale, dataName);
      }
    }
    catch (NamingException nex)
    {
    }
    RelationalDataSource relds = new RelationalDataSource (urlKey, username, password);
    Properties relprops = relds.getAllProperties();

    // we have a relation data source object validated at this point
    // let's bind it
    mRepository.bindRelDataSources(dataName, getPropertiesAsMap(relprops));
    if (mShowOutput) {
      params = mRepository.getRelDataSource(dataName);
      System.out.println("Relational data source values in the repository: ");
      showRepository(params);
    }
  }
  
  public void updateRelDataSourceParams(String dataName, String paramName, String paramValue) throws NamingException, AdminException{
    Map params = mRepository.getRelDataSource(dataName);
    if (params == null) {
      System.err.println ("Relational data source " + dataName + " not found in repository");
      throw new AdminException.RelDataSourceNotFoundException(mClientLocale, dataName);
    }

    // If parameter value not present, user may be creating a
    // parameter from scratch
    String key = (String)params.get(paramName);
    if (key == null) {
      System.err.println ("Parameter " + paramName + " not found for relational data source" + dataName + "; Creating the parameter...");
    }
    params.put(paramName, paramValue);
    mRepository.bindRelDataSources(dataName, params);
    if (mShowOutput) {
      params = mRepository.getRelDataSource(dataName);
      System.out.println("New parameter values in the repository: ");
      showRepository(params);
    }
}
  
  /**
   * create a new cube server instance in the repository
   * @param csName - cube server name
   * @param hostName - cube server host name
   * @param port - the port number for connecting to ABX server
   */
  public void createServerParams(String csName, String hostName, String port) throws  AdminException, NamingException{
    
    StringBuffer reason = new StringBuffer();

    String paramName = "PORT";
    String paramValue = port;
    Object parsedValue = DataSource.validateParamValue(paramName, paramValue, reason);
    if (parsedValue == null) {
        throw new AdminException.SrvInvalidParamValueException (mClientLocale, paramName, paramValue, reason.toString());
    }
   
    int validity = CommonFunctions.validateName(csName);
    if (validity!=-1) {
        throw new AdminException.SrvInvalidServerNameException (mClientLocale, csName);
    }
    
    // A NamingException from getServerParams means the server does not exist yet, which is the
    // normal path for a new name.
    try
    {
      Map params = mRepository.getServerParams(csName);
      if (params != null) {
        throw new AdminException.CubeServerAlreadyExists(mClientLocale, csName);
      }
      if (CommonFunctions.compareNameIgnoreCaseBin(csName, (String)params.get("CUBE_SERVER_INSTANCE")))
      {
        throw new AdminException.CubeServerAlreadyExists(mClientLocale, csName);
      }
    }
    catch (NamingException ne){
     
    }
    
    // Names are also compared against every existing server with compareNameIgnoreCaseBin, so a
    // name that differs only in case from an existing server is rejected.
    Map allServers = mRepository.getAllCubeServers();
    Set tempset = allServers.entrySet();
    Iterator iter = tempset.iterator();
    while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry)iter.next();
        String key = (String)entry.getKey();
        if (CommonFunctions.compareNameIgnoreCaseBin(key, csName)) {
         	throw new AdminException.CubeServerAlreadyExists(mClientLocale, csName);
        }
    }
    
    DataSource ds = DataSource.getDefaultDataSource(csName);
    ds.setName(csName);
    ds.setServer(hostName);
    ds.setPort(port);
    // Derived ports follow the base port: the admin port is +1, XMLA HTTP is +2 and XMLA SSL is
    // +3. For example, 1999 gives 2000, 2001 and 2002. The port was already checked by
    // validateParamValue above, so the Integer parse is expected to succeed.
    ds.setAdminPort(""+(new Integer(port).intValue()+1));
    ds.setXMLAHttpPort(""+(new Integer(port).intValue()+2));
    ds.setXMLASslPort(""+(new Integer(port).intValue()+3));
    Properties properties = ds.getAllProperties();

    mRepository.bindServerParams(csName, getPropertiesAsMap(properties));
    // Every new cube server gets a default logging property set bound next to its parameters.
    LoggerProperties lProp = new LoggerProperties(mRepository, csName);
    lProp.saveProperties(csName);
    if (mShowOutput) {
        Map params = mRepository.getServerParams(csName);
        System.out.println("Parameter values in the repository: ");
        showRepository(params);
    }
  }

    /**
     * Load a cube into the repository, given a relational
     * datasource name already in the repository. NOTE: This is not
     * implemented. Use importXMLtoRepository instead.
     */
    public void loadCube(String relDataSourceName, String cubeFileName) throws AdminException, IOException, NamingException {

	throw new UnsupportedOperationException ();

    }


    /**
     * Save XMLC for a given cube into an XMLC file.
     * @param cubeName the name of the cube for XMLC
     * @param fileName the name of the XMLC file into which the information will be saved
     * @throws NameNotFoundException
     * @throws MetadataException
     * @throws IOException
     */
    public void saveXMLCForCube(String cubeName, String fileName) throws NameNotFoundException, MetadataException, IOException, AdminException {
	
        Map cubeIdMap = null;
	try {
	    cubeIdMap = mRepository.getCubeIdMap(cubeName);
	}
	catch (NamingException ne) {
	    System.err.println (cubeName + " is either using ABX .properties in repository or cube was not found.");
	    throw new AdminException.CubeNotFoundException (mClientLocale, cubeName);
	}
	// Only the MD schema part of the cube ID map is used, and the whole schema is written to the
	// file.
	String mdSchemaID = (String)cubeIdMap.get(PROP_MDSCHEMA);
	mRoot.removeMDSchemaCol();
	mRoot.loadMetadataFromRepository(mdSchemaID, MDSCHEMA_SCOPE, false, null);
	mRoot.saveMetadataToFile(mdSchemaID, fileName, null);
    }

    /**
     * Import XML file into repository.
     * @param xmlfilename is the name of the XMLC file that contains the metadata
     * @param con is the connection object on which importing
     * the information is based
     * @param saveOption specifies whether the new information will
     * overwrite the existing information in the repository, will be
     * added to the existing information in the repository but will
     * rename the old, or will overwrite the existing information but
     * throw an exception.
     * @return a vector containing the MDschemas that were read from
     * the XML file.
     */
    public synchronized Vector importXMLtoRepository(String xmlfilename, Connection con, int saveOption) throws Exception {
	// The method is synchronized because the shared mRoot and mMessage are cleared and refilled
	// here.
	mMessage.clearMessageCollection();
	// The collection is emptied before loading, so that element 0 is the schema just read from the
	// file.
	mRoot.removeMDSchemaCol();
	mRoot.loadMetadataFromFile(xmlfilename, MDSCHEMA_SCOPE, false, mMessage, true);
	MDSchema myMdSchema = (MDSchema)mRoot.getMDSchemaCol().get(0);
        if (myMdSchema == null) {
      	  throw new AdminException.MetadataHasNullMDSchema (mClientLocale);
        }
	myMdSchema.setConnection(con);
	// When an ID can be derived from the connection, the MD schema is renamed to it, and its
	// default schema is used. The MD schema ID saved below then depends on the connection.
	String relationalID = getDWEDataSourceURLId(con);
	if (relationalID != null) {
	myMdSchema.setSchema(myMdSchema.getDefaultSchema());
	myMdSchema.setName(relationalID);
	}
	// The messages are cleared so that printMetadataMessage on failure shows only messages from
	// the save step.
	mMessage.clearMessageCollection();

        try {
     	    mRoot.saveMetadataToRepository(myMdSchema.toString(), saveOption, mMessage);
        }
        catch (Exception e)
        {
          mMessage.printMetadataMessage();
          throw e;
        }
	
	try {
	    mRoot.loadMetadataFromRepository(myMdSchema.toString(), MDSCHEMA_SCOPE, false, mMessage);
	}
	catch (Exception e) {
	    mMessage.printMetadataMessage();
	    throw e;
	}
	// The collection is returned after it has been reloaded from the repository, so it reflects
	// what was actually saved.
	return mRoot.getMDSchemaCol();
    }

    /**
     * Get the db2 connection map from the relational data source
     * id
     */
    public Map getDatabaseConnectionMap(String reldatasource) {
	Map relmap = null;
	if (reldatasource != null) {
	    try {
		relmap = mRepository.getRelDataSource(reldatasource);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    assert (relmap != null);
	}
	return relmap;
    }

    /**
     * Get a database connection from the relational data source id
     * @throws Exception 
     */

    private Connection getDatabaseConnection(String reldatasource) throws Exception {
	
	Connection con1 = null;
	String url = null;
	String userid = null;
	String passwd = null;
	Map relmap = null;
	if (reldatasource != null) {
	    try {
		relmap = mRepository.getRelDataSource(reldatasource);
	    } catch (NamingException e) {
		throw new AdminException.RelDataSourceNotFoundException (mClientLocale, reldatasource);
	    }
			assert (relmap != null);
			RelationalDataSource relsource = new RelationalDataSource(relmap);
			url = relsource.getJDBCUrl();
			userid = relsource.getUsername();
			passwd = relsource.getPassword();
		    }

		    // The DB2 JCC driver is loaded explicitly before DriverManager is used. A null data
		    // source name leaves the URL and credentials null.
		    Class.forName("com.ibm.db2.jcc.DB2Driver");
		    con1 = DriverManager.getConnection(url, userid, passwd);

		    return con1;
		}
  
    private boolean validateCubeNameLength (String name) throws AdminException {
      boolean success = true;
      // The security settings are created lazily, on first use, and shared by later calls.
      if (sec == null) {
        com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider DWERepo = mRepository.getDWECommonRepository();
        sec = new SecuritySettings(mClientLocale, DWERepo, null);
      }
      if (name != null && name.length() >0) {      
        String [] keys = new String [1];
        keys[0] = name;
        // A non-null result means the name failed the length check. A null or empty name passes.
        keys = sec.checkCubeNameLength(keys);
        if (keys != null) {
          success = false;
        }               
      }
      return success;
    }
  
    /**
     * Create cubes in the repository corresponding to the
     * mdSchemaList, which typically has been created from an XML
     * file with all the cube metadata.
     *
     * @param mdSchemaList is a vector containing one or more MDschema
     * objects that describe the cubes that are to be loaded into the
     * repository. Typically, the mdSchemaList vector comes directly
     * from the call to mRoot.getMDSchemaCol after an XML file has
     * been loaded.
     *
     * @param DBURL is the URL into the database that is to be used
     * for this particular set of cubes.
     *
     * @param populateScope is *one* of the following: MDSCHEMA_SCOPE,
     * in which case the cubes found in the MDSchemaList are
     * overwritten or added, but any extra cubes in the repository for
     * any cube model are left alone; or CUBEMODEL_SCOPE, in which
     * case the cube models are all distinguished by the cube id
     * string, and the cubes for every cube model corresponding to
     * those in mdSchemaList are overwritten or added, but any cubes
     * linked to the cube model coid but *not* in the MdSchemaList are
     * removed from the repository.
     */
    public void populateCubesFromMDSchemaList(Vector mdSchemaList, String DBURL, int populateScope)  throws  AdminException, NamingException{

    	assert (populateScope == MDSCHEMA_SCOPE || populateScope == CUBEMODEL_SCOPE);

        ArrayList<String> invalidMDSchemas = new ArrayList<String>();
        ArrayList<String> invalidCubeModels = new ArrayList<String>();
        ArrayList<String> invalidVirtualCubeModels = new ArrayList<String>();
        ArrayList<String> invalidCubes = new ArrayList<String>();

        for (int schemanum = 0; schemanum < mdSchemaList.size(); schemanum++) {
          MDSchema myMdSchema = (MDSchema)mdSchemaList.get(schemanum);
          assert (myMdSchema != null);
          String mdSchemaId = myMdSchema.toString(); // unique string
          //validate MDSchemaId
          int validity = CommonFunctions.validateNameLength(mdSchemaId);
          if (validity!=-1) {
            invalidMDSchemas.add(mdSchemaId);
            continue;
          }
	
          Map repoCubes = null;
          //this map will store cube models that we will keep in the repository (cube models in the xmlc)
          Map<String, String>cm_after = new HashMap<String, String>();
	
          // get list of cubes already in the repository that are
          // linked to this mdschema
          if (populateScope == MDSCHEMA_SCOPE) {
            repoCubes = getAllCubesFromRepository(myMdSchema.toString(), null);
          }

         for (int j = 0; j < myMdSchema.getVirtualCubeModelCol().size(); j++) {  
          	VirtualDatasource cube = (VirtualDatasource)myMdSchema.getVirtualCubeModelCol().get(j);
            assert (cube != null);
            String cubeId = cube.toString();
            //validate Cube Name
            validity = CommonFunctions.validateNameLength(cubeId);
            if (validity!=-1) {
              // An invalid name is recorded and skipped. All invalid names are reported together
              // in one exception after every schema has been processed, and valid entries have
              // already been bound by then.
              invalidCubes.add(mdSchemaId+"."+VIRTUAL_VALUE+"."+cubeId);
              continue;
            }       
          PropertyMap cubeIdMap = new PropertyMap ();
          cubeIdMap.put(PROP_MDSCHEMA, mdSchemaId);
          cubeIdMap.put(PROP_CUBEMODEL, VIRTUAL_VALUE);
          cubeIdMap.put(PROP_CUBE, cubeId);
          cubeIdMap.put(PROP_VIRTUAL, getBaseCubes(cube));
          
          String cubeName = cube.getName();
          // If the cube is already in the repository, rebind it
          if (repoCubes.get(cubeName) != null) {
            // replace the binding in the repository, preserving the deployment settings
            boolean replacedeployment = true; // let's replace
            // A cube that is already deployed is rebound without replacing its deployment
            // settings. An undeployed cube gets fresh settings.
            if (mRepository.isCubeDeployed(cubeName))
              replacedeployment = false;

            mRepository.bindCube(cubeName, cubeIdMap, replacedeployment);
            // A cube that is matched is removed from repoCubes. Whatever remains at the end is a
            // repository cube that is absent from the XMLC.
            repoCubes.remove(cube.getName());
          }
          else {
            // Virtual cubes are added with virtual tuning defaults.
            addCube(cubeName, cubeIdMap, true);
          }
	  
        }

          //cube model processing starts-----------------------------
          
            Map cm_before = getAllCubeModelsFromRepository(mdSchemaId);
            
            for (int i = 0; i < myMdSchema.getCubeModelCol().size(); i++) {           
                CubeModel cm = (CubeModel)myMdSchema.getCubeModelCol().get(i);
                assert (cm != null);
                String cmId = cm.toString();
                validity = CommonFunctions.validateNameLength(cmId);
                if (validity!=-1) {
                    invalidCubeModels.add(mdSchemaId+"."+cmId);
                    continue;
                }
		
                // get list of cubes already in the repository that are
                // linked to this cube model
                if (populateScope == CUBEMODEL_SCOPE) {
                  // In CUBEMODEL_SCOPE, repoCubes is rebuilt for each model. Leftover cubes are
                  // then removed per model. In MDSCHEMA_SCOPE the one map spans every model and is
                  // cleaned once after the loop.
                  repoCubes = getAllCubesFromRepository(myMdSchema.toString(), cmId);
                }
		
                assert (repoCubes != null);
                // Only cube models with valid names are recorded as kept. A model skipped for its
                // name is therefore dropped by detectAndDropDeletedCubeModels.
                cm_after.put(cmId,cmId);
                // add all of the cubes in the cube model to the repository manager
              for (int j = 0; j < cm.getCubeCol().size(); j++) {  
                Cube cube = (Cube)cm.getCubeCol().get(j);
                assert (cube != null);
                String cubeId = cube.toString();
                String cubeName = cube.getName();
                //validate Cube Name
                validity = CommonFunctions.validateNameLength(cubeId);
                 // A cube name must pass both the ID length check and the security settings length
                 // check.
                 if (validity!=-1 || !validateCubeNameLength(cubeName)) {
                      invalidCubes.add(mdSchemaId+"."+cmId+"."+cubeId);
                      continue;
                  }
                    PropertyMap cubeIdMap = new PropertyMap ();
                    cubeIdMap.put(PROP_MDSCHEMA, mdSchemaId);
                    cubeIdMap.put(PROP_CUBEMODEL, cmId);
                    cubeIdMap.put(PROP_CUBE, cubeId);
		
                    // If the cube is already in the repository, rebind it
                    if (repoCubes.get(cubeName) != null) {
                        // replace the binding in the repository, preserving the deployment settings
                        boolean replacedeployment = true; // let's replace
                        if (mRepository.isCubeDeployed(cubeName))
                            replacedeployment = false;
		    
                        mRepository.bindCube(cubeName, cubeIdMap, replacedeployment);
                        repoCubes.remove(cube.getName());
                    }
                    else {
                        addCube(cubeName, cubeIdMap);
                    }
	  
              }
	  
                // Leftover cubes in the cube model are removed here
                if (populateScope == CUBEMODEL_SCOPE && repoCubes.size() > 0) {
                    removeCubes(repoCubes);
                }
		
		// bind all cube models to the db resource ID
                String dweResourceId = "";
                try{
                  dweResourceId = getDatabaseResourceID(mdSchemaId, cmId);
                }
                catch(NamingException ne) {
                  //do nothing, as exception only occurs when db resource is not found
                  //and dweResourceId will remain "".
                }
                //setting the flag to delete a deleted cube model to false. Special case in which
                //no exception is needed if cube model is deleted during the binding process. 
                setDatabaseResourceID(mdSchemaId, cmId, dweResourceId, false);
	       
            
          }

            // Leftover cubes in the MD schema are removed here
            if (populateScope == MDSCHEMA_SCOPE && repoCubes.size() > 0) {
                removeCubes(repoCubes);
            }

	      // Remove deleted cube models (i.e. cube models that were not in the new XMLC)
	      
     	      detectAndDropDeletedCubeModels(mdSchemaId, cm_before, cm_after);
        }
      
  	// Invalid names are reported in the order MD schemas, cube models, virtual cube models, cubes,
  	// separated by spaces.
  	if (invalidMDSchemas.size()>0 || invalidCubeModels.size()>0 || invalidCubes.size()>0 || invalidVirtualCubeModels.size()>0) {
  		StringBuffer buf = new StringBuffer();
  		for (String invalidMDSchema: invalidMDSchemas) {
  			buf.append(invalidMDSchema+" ");
  		}
  		for (String invalidCubeModel: invalidCubeModels) {
  			buf.append(invalidCubeModel+" ");
  		}
  		for (String invalidVirtualCubeModel: invalidVirtualCubeModels) {
  			buf.append(invalidVirtualCubeModel+" ");
  		}
  		for (String invalidCube: invalidCubes) {
  			buf.append(invalidCube+" ");
  		}
  		throw new AdminException.MetadataInvalidNameException (mClientLocale, buf.toString());
  	}
  	}
    
	private String getBaseCubes (VirtualDatasource cube) {
		
		String base_cube_list ="";
		
			// Base cube names are joined with "/". For example, A and B give "A/B", and no base
			// cubes give "". The deploy and remove checks split on the same delimiter.
			for (int i = 0; i < cube.getBaseCubes().size(); i++) {	
				if (i > 0)
				base_cube_list = base_cube_list + DELIM;
				base_cube_list = base_cube_list + cube.getBaseCubes().get(i).getName();
			}

		return base_cube_list;
	}
	
	private void detectAndDropDeletedCubeModels (String MDSchemaID, Map cm_before,
			Map cm_after) throws NamingException
	{
		Iterator entries = cm_before.entrySet().iterator();
		//Iterate through the cube models we had before overwriting and remove any 
		//cube model that has not been found in the cube models kept after the xmlc load
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String cmId = (String)entry.getKey();
			//search for the cube model we had before in the cube models that must be kept
			String match = (String)cm_after.get(cmId);
		
			if(match == null)
				//we lost a cube model, we must get rid of it
				removeCubeModel(MDSchemaID, cmId);
		
		}
	}
    
    /**
     * Cleans up and removes all cubes under a mdSchemaID
     * @param mdSchemaId
     * @throws NamingException
     */
    public void removeAllCubesCubeModels(String mdSchemaId) throws NamingException,  AdminException{
      removeAllCubes(mdSchemaId);
      //now remove the MDSchema expanded branch but not the bind to the XMLC.
      mRepository.removeMDSchemaSubtree(mdSchemaId);
    }

    public void useReldatanameAndPopulateCubes(Vector mdSchemaList, String reldatasource) throws AdminException, NamingException {
	String url = null;
	if (reldatasource != null) {
	    url = getJDBCUrlFromRelDataSource (reldatasource);
	}
	populateCubesFromMDSchemaList(mdSchemaList, url, MDSCHEMA_SCOPE);
    }

    private String getJDBCUrlFromRelDataSource (String reldatasource) throws AdminException, NamingException {
        Map relmap = null;
        try {
            relmap = mRepository.getRelDataSource(reldatasource);
        } catch (NamingException e) {
          throw new AdminException.RelDataSourceNotFoundException (mClientLocale, reldatasource);
        }
        assert (relmap != null);
        RelationalDataSource relsource = new RelationalDataSource(relmap);
        return relsource.getJDBCUrl();
    }

    public Map getAllCubesFromRepository (String mdSchemaId, String cmId) throws NamingException {
        Map map = mRepository.getAllCubeIdMaps();
        Map cubeMap = new HashMap ();
        assert (mdSchemaId != null);
    	Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String cubename = (String)entry.getKey();
            Map cmap = (Map) entry.getValue();
            String schemaName = (String)cmap.get(PROP_MDSCHEMA);
            String modelName = (String)cmap.get(PROP_CUBEMODEL);
            // With a null cmId, every cube in the schema matches, including virtual cubes. The map
            // is cube name to cube ID.
            if (schemaName.equals(mdSchemaId))
                if (cmId != null) {
                    if (cmId.equals(modelName)) {
                        cubeMap.put(cubename, (String)cmap.get(PROP_CUBE));
                    }
                }
                else {
                  cubeMap.put(cubename, (String)cmap.get(PROP_CUBE));
                }
        }
        return cubeMap;
    }
    
    public Map getAllCubeModelsFromRepository (String mdSchemaId) throws NamingException {
        Map map = mRepository.getAllCubeIdMaps();
        Map cubeMap = new HashMap ();
        assert (mdSchemaId != null);
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String cubename = (String)entry.getKey();
            Map cmap = (Map) entry.getValue();
            String schemaName = (String)cmap.get(PROP_MDSCHEMA);
            String modelName = (String)cmap.get(PROP_CUBEMODEL);
            if (schemaName.equals(mdSchemaId)) {
            	// Virtual cubes are grouped under the model name VIRTUAL, which is not a real cube
            	// model, so they are left out.
            	if(!modelName.equals(VIRTUAL_VALUE))
                    cubeMap.put(modelName, modelName);
            }
                
        }
        return cubeMap;
    }
    
    protected void removeCubes (Map cubeMap) throws AdminException, NamingException {
        // remove all the cubes
        Iterator entries = cubeMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String cubeName = (String)entry.getKey();
            removeCube(cubeName, true);
        }
    }

    /**
     * Messages go to standard output when no DWE logger was supplied.
     */
    private void logInfo (String msg) {
        if (mLogger == null)
            System.out.println(msg);
        else
            mLogger.clInfo(msg);
    }
    
    /**
     * Import the contents of the XML file into the repository,
     * then load the cubes from the imported XML file into the
     * repository manager and associate the cubes with a database on a
     * relational data source.
     * @param xmlfilename (String) - Name of the xml file
     * @param relDataSourceName (String) - name of the Relational Datasource
     */
    public void importXMLAndLoadCubes (String xmlfilename, String relDataSourceName) throws Exception {
        // This overload uses a fixed save option. See importXMLtoRepository for what the option
        // controls.
        importXMLAndLoadCubes (xmlfilename, relDataSourceName, 41);
    }

    /**
     * Import the contents of the XML file into the repository,
     * then load the cubes from the imported XML file into the
     * repository manager and associate the cubes with a database on a
     * relational data source.
     *
     * @param xmlfilename (String) - Name of the xml file
     * @param relDataSourceName (String) - name of the Relational Datasource
     * @param saveOption specifies how the imported XMLC metadata is
     * saved relative to the existing XMLC metadata in the repository
     */
    public void importXMLAndLoadCubes (String xmlfilename, String relDataSourceName, int saveOption) throws Exception {

	Connection con = getDatabaseConnection (relDataSourceName);
	Vector mdSchemaList = importXMLtoRepository(xmlfilename, con, saveOption);
	useReldatanameAndPopulateCubes(mdSchemaList, relDataSourceName);
	Iterator iter = mdSchemaList.iterator();
	while (iter.hasNext()) {
	MDSchema mdschema = (MDSchema)iter.next();
	// The ID is regenerated from the schema and name, because importXMLtoRepository may have
	// renamed the MD schema.
	String mdschemaId = MDSchema.generateID(mdschema.getSchema(), mdschema.getName());
	setDatabaseResourceID(mdschemaId, relDataSourceName, true);
	}
	// Close failures are ignored, but an earlier exception leaves the connection open.
	try {
	    con.close();
	}
	catch (Exception e) {
	    // we don't care if we can't close the connection
	}
    }

    /**
     * List all metadata in the repository
     */
    public ArrayList listMetadataFromRepository() throws MetadataException {
	return mRoot.listMetadataFromRepository(null);
    }

    /**
     * Remove the metadata tree from the repository and all of the
     * cubes that are associated with it.
     */
    public void removeMetadata(String mdSchemaID) throws Exception {
	removeAllCubesCubeModels(mdSchemaID);
	// The XMLC text is deleted after the cubes and subtree are removed.
	mRepository.removeText("mdschemas", mdSchemaID);
        System.out.println("\nDeleted mdSchema, cubemodels and cubes related to " + mdSchemaID + "\n");
    }

  /**
   * Retrieve metadata information from repository manager.
   * The metadata information are stored in a Property Map and
   * specified through the cubeIdMap Property Map.
   */
    public Map getMetadataMapFromCubeId(Map cubeIdMap)  throws  AdminException{
      assert (cubeIdMap != null);
      String mdSchemaId = (String)cubeIdMap.get(PROP_MDSCHEMA);
      String cmId = (String)cubeIdMap.get(PROP_CUBEMODEL);
      String cubeId = (String)cubeIdMap.get(PROP_CUBE);
      mMessage.clearMessageCollection();
      mRoot.removeMDSchemaCol();
      try {
        mRoot.loadMetadataFromRepository(mdSchemaId, MDSCHEMA_SCOPE, false, mMessage);
      }
      catch (NameNotFoundException e) {
        throw new AdminException.RepositoryNameNotFoundException (mClientLocale, e);
      }
      catch (MetadataException me) {
        throw new AdminException.MetaDataRepositoryException (mClientLocale, me);
      }
      mMessage.clearMessageCollection();
	  
      Map metadataMap;
      try {
        metadataMap = mRoot.translateMetadataToPropertyMap(mdSchemaId, cmId, cubeId, false, mMessage);
        if (metadataMap == null) {
          Vector<String> list = mMessage.getErrorMessageCol();
          // Only the first error message is reported.
          assert (list.size()>1);
          String errormsg = list.get(0);
          throw new AdminException.bridgeCannotConvertException (mClientLocale, errormsg);
        }
      }
      catch (MetadataException me) {
        throw new AdminException.MetaDataRepositoryException (mClientLocale, me);
      }
      return metadataMap;
    }
    
    /**
     * tests if a cube can be mapped given its ID
     */
    public void testCubeCanMap(Map cubeIdMap)  throws  AdminException{
      assert (cubeIdMap != null);
      String mdSchemaId = (String)cubeIdMap.get(PROP_MDSCHEMA);
      String cmId = (String)cubeIdMap.get(PROP_CUBEMODEL);
      String cubeId = (String)cubeIdMap.get(PROP_CUBE);
      mMessage.clearMessageCollection();
      mRoot.removeMDSchemaCol();
      try {
        mRoot.loadMetadataFromRepository(mdSchemaId, MDSCHEMA_SCOPE, false, mMessage);
      }
      catch (NameNotFoundException e) {
        throw new AdminException.RepositoryNameNotFoundException (mClientLocale, e);
      }
      catch (MetadataException me) {
        throw new AdminException.MetaDataRepositoryException (mClientLocale, me);
      }

      //clear the messages so that you just send back the one associated with 
      //overflow issues
      mMessage.clearMessageCollection();
      boolean val;
      try {
        val = mRoot.checkCubeCanMap(mdSchemaId, cmId, cubeId, mMessage);
      }
      catch (MetadataException me) {
          throw new AdminException.MetaDataRepositoryException (mClientLocale, me);
      }
      if (val == false) {
        Vector<String> list = mMessage.getErrorMessageCol();
        assert (list.size()>0);
        String errormsg = list.get(0);
        throw new AdminException.bridgeCannotConvertException (mClientLocale, errormsg);        
      }
    }
    
    /**
     * Assign the cube metadata for an existing cube in the
     * repository manager to a cube server so that the cube server
     * will know about the cube. The cube and cube server are both
     * identified by cube and server names, respectively. By
     * default, the data source is validated.
     */
    public void deployCubeToServer (String cubeName, String csName) throws Exception {
      deployCubeToServer (cubeName, csName, true);
    }

    /**
     * Assign the cube metadata for an existing cube in the
     * repository manager to a cube server so that the cube server
     * will know about the cube. The cube and cube server are both
     * identified by cube and server names, respectively. The boolean
     * parameter determines whether the data source is validated or not.
     */
    public void deployCubeToServer (String cubeName, String csName, boolean validateDataSource) throws Exception {
      Map cubemap = getCubemapForServer(csName);
      String dbresourceId = null;
      Map cubeIdMap = null;

      int propType = mRepository.getCubePropertyType (cubeName);
      
      if (propType == -1) {
        System.err.println ("Cube "+ cubeName +" not found in the repository. " +
        "Please load the cube first before deploying");
        throw new AdminException.CubeNotFoundException (mClientLocale, cubeName);
      }
      else if (propType == 2) {
        cubeIdMap = mRepository.getCubeIdMap(cubeName);
       
        String mdSchemaId = (String) cubeIdMap.get("MDSchemaName");
        String cubeModelId = (String) cubeIdMap.get("CubeModelName");
       
        // Only non-virtual cubes have a database resource to validate. Virtual cubes instead
        // require all of their base cubes to be deployed to the same server.
        if (validateDataSource && !cubeModelId.equals(VIRTUAL_VALUE)) {
          dbresourceId = getDatabaseResourceID(mdSchemaId, cubeModelId);
          if (!mRepository.isRelDataSourcePresent(dbresourceId)) {
            throw new AdminException.RelDataSourceNotFoundException(mClientLocale, dbresourceId);            
          }
        }
        
        //if cubeModelid is not VIRTUAL, test to make sure cube can be mapped
        //if not, throw an error
        if (!cubeModelId.equals(VIRTUAL_VALUE)) {
          testCubeCanMap(cubeIdMap);
        }
        else if (cubeModelId.equals(VIRTUAL_VALUE)) {
        	String base_cube_string = (String) cubeIdMap.get(PROP_VIRTUAL);
        	String [] base_cubes = base_cube_string.split(DELIM);
        	String undeployed = "";
        	int ucount = 0;
        	for (int i = 0 ; i < base_cubes.length; i++) 
        	{ 
        		String basecube = base_cubes[i];
        		if(!mRepository.isCubeDeployedToServer(basecube, csName)) {
        			// Undeployed base cubes are joined as "A, B" for the error message.
        			if (ucount++>0)
        			{
        				undeployed = undeployed+", ";
        			}
        		
        			undeployed = undeployed + basecube;
        		}
        	}
        	if (!undeployed.equals(""))
        	{
        		throw new AdminException.BaseCubeNotDeployed(mClientLocale, cubeName, csName, undeployed);
        	}
        	
        }
      }
      
      // The deployment is recorded on both sides: the server's cube map here, and the cube's
      // server map below. The cube's default tuning parameters are copied to this server.
      cubemap.put(cubeName, "true");
      mRepository.bindCubesToServer(csName, cubemap);
      Map cubeTuningParams = mRepository.getCubeTuningParams(cubeName, null);
      mRepository.bindCubeTuningParams(cubeName, csName, cubeTuningParams);
      if (mShowOutput) {
        cubemap = mRepository.getCubesForServer(csName);
        System.out.println("The repository has the following cube deployments for this cube server: ");
        showRepository(cubemap);
      }
      Map servermap = mRepository.getServersForCube(cubeName);
      servermap.put(csName, "true");
      mRepository.bindServersToCube(cubeName, servermap);
    }
  
    /**
     * Remove the assignment of a cube from a cube server.
     * The cube and cube server are both identified by cube and
     * server names, respectively.
     * 
     * By default, we validate that no virtual cubes are deployed with this 
     * base cube
     */
    public void undeployCubeFromServer (String cubeName, String csName) throws NamingException,  AdminException {
        undeployCubeFromServer(cubeName, csName, false); //do validation step
    }
      
    protected void undeployCubeFromServer (String cubeName, String csName, boolean force) throws NamingException,  AdminException {
      Map cubemap = getCubemapForServer(csName);
      String key = (String)cubemap.get(cubeName);
      if (key == null) {
        System.err.println("Cube "+ cubeName +" not found for cube server " + csName);
        throw new AdminException.CubeNotFoundException (mClientLocale, cubeName);
      }
      
      String cubeModelId = (String) mRepository.getCubeIdMap(cubeName).get("CubeModelName");
      
      
      // Without force, undeploying is refused while a deployed virtual cube on this server lists
      // this cube as a base.
      if(!force){
        //refuse if a deployed virtual cube uses this cube
        String relatedVC = getRelatedVC(cubemap,cubeName);
        if (!relatedVC.equals("")) {
          throw new AdminException.VirtualCubeFoundDeployed(mClientLocale, cubeName, relatedVC);
        }
      }
      //remove the cube tuning params for the cube server combination
     
      mRepository.removeCubeTuningParams(cubeName, csName);
      cubemap.remove(cubeName);
      mRepository.bindCubesToServer(csName, cubemap);
      if (mShowOutput) {
        cubemap = mRepository.getCubesForServer(csName);
        System.out.println("The repository has the following cube deployments for this cube server: ");
        showRepository(cubemap);
      }
      // The cube-to-server link is removed last, after the server-side binding has been rewritten.
      removeServerFromCube(cubeName, csName);
      
    }

    private Map getCubemapForServer(String csName) throws AdminException.CubeServerNotFoundException {
      Map cubemap = null;
      try {
        cubemap =  mRepository.getCubesForServer(csName);
        return cubemap;
      }
      catch (NamingException e) {
          System.err.println ("Cube server " + csName + " not found in repository");
          throw new AdminException.CubeServerNotFoundException (mClientLocale, csName);
      }

    }

    private String getRelatedVC(Map cubemap, String cubeName) throws NamingException {
      String relatedVC = "";
      Iterator it = cubemap.keySet().iterator();
      int ucount =0;
      while ( it.hasNext() )
      {
         String elem = (String) it.next();
         Map cmap = mRepository.getCubeIdMap(elem);
         String cubeModelId = (String) cmap.get("CubeModelName");
         if(cubeModelId.equals(VIRTUAL_VALUE))
         {
           String base_cube_string = (String) cmap.get(PROP_VIRTUAL);
           String [] base_cubes = base_cube_string.split(DELIM);
           for (int i = 0 ; i < base_cubes.length; i++) 
           { 
             // The base cube list is matched by exact, case-sensitive name. Matching virtual cubes
             // are joined with ", ". An empty result means no dependents.
             if(base_cubes[i].equals(cubeName)){
               if (ucount++>0)
               {
                 relatedVC = relatedVC+", ";
               }
               relatedVC = relatedVC+elem;
             }
           } 
         }
      }
      return relatedVC;
    }

    private void removeServerFromCube(String cubeName, String csName) throws NamingException {
      Map servermap = mRepository.getServersForCube(cubeName);
      servermap.remove(csName);
      mRepository.bindServersToCube(cubeName, servermap);
    }
    
    /**
     * Determine if the relationship between relational datasource
     * and the cube server instance exists, if no, throw a proper exception
     */
    public void validateRelDataSource(String dbDescr) throws  AdminException {

      Map relmap = null;
      try {
        relmap = mRepository.getRelDataSource(dbDescr);
      } catch (NamingException e) {
        throw new AdminException.RelDataSourceNotFoundException(mClientLocale, dbDescr);
      }
      assert (relmap != null);
      RelationalDataSource relsource = new RelationalDataSource(relmap);
      String url = relsource.getJDBCUrl();
      String username = relsource.getUsername();
      String password = relsource.getPassword();
      if (url == null || username == null || password == null) {
        throw new AdminException.RelMissingInfoDataSourceException (mClientLocale, dbDescr);
      }
    }
  
    public void addCube (String cubeName, Map cubeIdMap) throws AdminException, NamingException {
    	this.addCube(cubeName, cubeIdMap, false);
    }
    
    /**
     * Add a cube name and cube ID info to the repository so that
     * it can be remotely deployed by the cube server.
     */
    public void addCube (String cubeName, Map cubeIdMap, boolean virtualCube) throws AdminException, NamingException {
        assert (mRepository != null);
        boolean cubeExists=true;
        cubeExists = mRepository.isCubePresent(cubeName);
        if (cubeExists) {
      	  throw new AdminException.CubeAlreadyExists (mClientLocale, cubeName);
        }
        mRepository.bindCube(cubeName, cubeIdMap, true);
        CubeTunables cubeTunables = new CubeTunables();

        Properties properties = null;
        
        if(virtualCube)
        	properties = CubeTunables.composeVirtualCubeTunables();
        	else
        		properties = cubeTunables.getCubeTunables();
      
    	mRepository.bindCubeTuningParams(cubeName, null, getPropertiesAsMap(properties));
    }
    
    /**
	 * Remove a cube, server association, and associated metadata from
	 * the repository for cube server to deploy.
	 */
    public void removeCube(String cubeName) throws AdminException, NamingException {
    	this.removeCube(cubeName, false);
    }
    
    protected void removeCube(String cubeName, boolean force) throws AdminException, NamingException {
      
      // Without force, removal is refused while any virtual cube in the repository uses this cube
      // as a base.
      if (!force) {
        //we need to check if the base cube is part of a virtual cube
        //for now this is the only validation check that is done
        Map cubesmap = mRepository.getAllCubeIdMaps();
        String relatedVC = getRelatedVC(cubesmap, cubeName);
        
        if (!relatedVC.equals("")) {
          throw new AdminException.VirtualCubeFound(mClientLocale, cubeName, relatedVC);
        }
      }
      
        // undeploy this cube from all cube servers, and remove each server's cube tuning parameters
        Map servermap = mRepository.getServersForCube(cubeName);
        Iterator iter = servermap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String csName = (String)entry.getKey();
        // The cube is undeployed from each server first, so that tuning parameters and the links
        // on both sides are cleared before the cube binding is removed.
        undeployCubeFromServer(cubeName, csName, force);
        }
        try {
            mRepository.removeCube(cubeName);
        } catch (NamingException e) {
            throw new AdminException.NoSuchCubeException (mClientLocale, cubeName);
        }
        if (sec == null) {
          com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider DWERepo = mRepository.getDWECommonRepository();
          sec = new SecuritySettings(mClientLocale, DWERepo, null);
        }
        // The security resource is deleted after the repository binding is gone.
        sec.deleteCubeResource(cubeName, false);
        if (mShowOutput) {
            System.out.println("Removed cube " + cubeName + " from repository manager.");
        }
    }

    /**
     * Get a list of cube servers from the specified repository as a Map
     */
    public Map getAllCubeServers () throws NamingException { return mRepository.getAllCubeServers(); }
    
    /**
     * Get parameter values for a particular cube server from the
     * specified repository
     */
    public Map getCubeServerParams (String csName) throws NamingException { 
    	Map params = mRepository.getServerParams(csName);
		// The encrypted password is returned in plain text under RUNAS_PASSWORD, and the encrypted
		// key is dropped. If decryption fails, RUNAS_PASSWORD keeps whatever value it had.
		if (params.containsKey("RUNAS_PASSWORD.ENCRYPTED")) {
			try {
				params.put ("RUNAS_PASSWORD",
				            CryptUtils.decryptString((String)params.get("RUNAS_PASSWORD.ENCRYPTED")));
			} catch (Exception e) {
				// ignore decryption failures
		    }
			params.remove("RUNAS_PASSWORD.ENCRYPTED");
		}
                
		// extract the DATA_CACHE_ROOT_DIR from the parameter list for backward compatibility
		String dataCacheDir = (String)params.get("DATA_CACHE_ROOT_DIR");
		if (dataCacheDir == null || dataCacheDir.length() == 0) {
		  String memberCacheDir = (String)params.get("MEMBER_CACHE_ROOT_DIR");
		  if (memberCacheDir != null && memberCacheDir.length() > 0)
		    params.put("DATA_CACHE_ROOT_DIR", memberCacheDir);
		  else
		    params.put("DATA_CACHE_ROOT_DIR", "cache");
		}
		return params;
	}
    
    /**
     * Get parameter values for a particular cube server logging params from the
     * specified repository
     */
    public Map getCubeServerLoggingParams (String csName) throws NamingException { 
    	return mRepository.getServerLogParams(csName);
	}
    
    /**
     * Get a list of cube servers in which the cube is deployed.
     */
    public Map getCubeServersForCube (String cubeName) throws NamingException {
    	return mRepository.getServersForCube(cubeName);
    }

    /**
     * Get a list of cubes deployed for a specified cube server in the
     * specified repository. We assume that when this method is called, 
     * the cube server already exists in the repository as a Properties object
     */
    public Map getCubesForServer (String csName) throws NamingException { return mRepository.getCubesForServer(csName); }

    /**
     * Get a list of relational data sources from the specified
     * repository
     */
    public Map getAllRelDataSources () throws NamingException {
	Map allRel = mRepository.getAllRelDataSources();
	return allRel;
    }
 
    /**
     * Get a list of deprecated AC data sources from the specified repository
     */
    public Map getOldACDataSources () throws NamingException {
	Map allAC = mRepository.getOldACDataSources();
	return allAC;
    }
    
    /**
     * Look up a datasource name from the given url
     */
    public String lookupDataSourceNameFromUrl(String dbUrl) throws AdminException {
      if (dbUrl == null) {
        throw new AdminException.InvalidDBUrl(mClientLocale, dbUrl);
      }
      Map urlMap;
      try {
        urlMap = mRepository.getAllRelDataSourcesHashedByURL();
      } catch (NamingException e) {
        throw new AdminException.RepositoryNamingException (mClientLocale, e);
      }
      ArrayList list = (ArrayList) urlMap.get(dbUrl);
      if (list == null || list.size() == 0) {
        throw new AdminException.RelDataSourceNotFoundException(mClientLocale, dbUrl);
      }
      // Several data sources can share a URL. The first name of the first entry is returned.
      ArrayList datasource = (ArrayList) list.get(0); // give back the first one
      String datasourcename = (String) datasource.get(0);
      return datasourcename;
    }

    /**
     * Get a list of parameter-value pairs on a specified Relational
     * Datasource in the specified repository
     */
    public Map getRelDataSourceParams (String dataName) throws NamingException { return mRepository.getRelDataSource(dataName); }

    /**
     * Return the relational data source for a given cube name
     */
    public String getRelDataSourceForCube (String cubeName) throws AdminException {
	String datasource = null;
        try {
	    Map map = mRepository.getCubeIdMap(cubeName);
	    datasource = (String) map.get(PROP_DATASOURCE);
	    if (datasource == null) {
		String mdschemaName = (String) map.get(PROP_MDSCHEMA);
		String cubeModelName = (String) map.get(PROP_CUBEMODEL);
		datasource = getDatabaseResourceID(mdschemaName, cubeModelName);
	    }
        } catch (NamingException ne) {
            throw new AdminException.NoSuchCubeException (mClientLocale, cubeName);
        }
	return datasource;
    }

    /**
     * return a list of cubes that are associated with the relational
     * data source
     *
     * @param dataName the name of the relational data source
     * @return ArrayList of cube names
     * @throws AdminException 
     */
    public ArrayList<String> getCubesForRelDataSource (String dataName) throws AdminException {
	try {
	    mRepository.getRelDataSource(dataName);
	} catch (NamingException e) {
	    throw new AdminException.RelDataSourceNotFoundException (mClientLocale, dataName);
	}
       
	ArrayList<String> cubeSubList = new ArrayList<String>();
	try {
	    // return the cubes and cube ids from the .XMLC file
	    cubeSubList.addAll(getCubesForRelDataSourceXMLC(dataName));
	} catch (NamingException e) {
	    throw new AdminException.RepositoryErrorGettingCubesException (mClientLocale, e);
	}
	return cubeSubList;
    }

    /**
     * return a list of cubes that are associated with the relational
     * data source, where the relational data source must come from the
     * XMLC metadata in the repository
     */
    private ArrayList<String> getCubesForRelDataSourceXMLC (String dataName) throws NamingException {

	ArrayList<String> cubeList = new ArrayList<String>();
	Map list2map = mRepository.getAllCubeIdMaps();
	Iterator entries = list2map.entrySet().iterator();
	while (entries.hasNext()) {
	    Map.Entry entry = (Map.Entry) entries.next();
	    String cubeName = (String)entry.getKey();
	    Map cubeIdmap = (Map)entry.getValue();
	    String mdschemaName = (String) cubeIdmap.get(PROP_MDSCHEMA);
	    String cubeModelName = (String) cubeIdmap.get(PROP_CUBEMODEL);
	    String datasource = getDatabaseResourceID(mdschemaName, cubeModelName);
	    // The comparison ignores case. getDatabaseResourceID returns null when no ID is bound.
	    if (dataName.equalsIgnoreCase(datasource)) {
		cubeList.add(cubeName);
	    }		
	}
	return cubeList;
    }

    /**
     * Return list of all cubes as an ArrayList
     *
     * (Getting the XML definition is not implemented in AdminServices but leaves room
     * for subclasses of AdminServices to overload it with an implementation.)
     */
	public ArrayList getAllCubes(boolean cubeDef) throws NamingException{
		return getAllCubes();
	}
	
	public ArrayList getAllCubes() throws NamingException{
		ArrayList cubeNameList=null;
		cubeNameList=this.mRepository.getAllCubes(false, null);
		return cubeNameList;
	}
    
    /**
     * Get cubeIdMap for this cube as a Property Map - Note this
     * cubeIdMap could be for a base cube (XMLC Cube) or its a
     * virtual cube.
     */
    public Map getCubeIdMap (String cubeName) throws NamingException{
      return mRepository.getCubeIdMap(cubeName);
    }
    
    /**
     * Remove a cube server from the repository, detaching it from the
     * cubes deployed on it
     * @param csName
     */
    public void removeServerParams (String csName) throws Exception {
      
      // Only the cube-to-server links are removed. The server entry is deleted afterward, together
      // with its own cube list.
      Map cubesMap = getCubesForServer(csName);
      Iterator iter = cubesMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        String cubeName = (String)entry.getKey();        
        removeServerFromCube(cubeName, csName);
      }
      mRepository.removeServerParams(csName);
    }

    /**
     * Remove a relational data source from the repository.
     */
    public void removeRelDataSource (String dataName) throws NamingException {
	mRepository.removeRelDataSource(dataName);
    }
    
    /**
     * Remove a AC data source from the repository.
     */
    public void removeACDataSource (String dataName) throws NamingException {
	mRepository.removeACDataSource(dataName);
    }


    /**
     * Convert a Java Properties object to an immutable Map object.
     */
    public static Map getPropertiesAsMap(Properties properties) {
	CubePropertyMap propsmap = new CubePropertyMap();
	Set tempset = properties.entrySet();
	Iterator iter = tempset.iterator();
	while (iter.hasNext()) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    propsmap.put((String)entry.getKey(), (String) entry.getValue());
	}
	// The returned map is immutable. Callers that need to add keys must copy it first.
	return propsmap.getImmutableMap();
    }

    /**
     * Producing printable output for the contents of a Map object.
     */
    public static void showRepository(Map reposMap, boolean keyAndValue) {
	Set tempset = reposMap.entrySet();
	Iterator iter = tempset.iterator();
	while (iter.hasNext()) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    String key = (String)entry.getKey();
	    if (keyAndValue) {
		String value = (String)entry.getValue();
		System.out.println(key + " = " + value);
	    }
	    else {
		System.out.println(key);
	    }
	}
    }

    public static void showRepository(Map reposMap) {
	showRepository(reposMap, true);
    }

    public static void showRepository(ArrayList reposList) {
	Iterator iter = reposList.iterator();
	while (iter.hasNext()) {
	    String entry = (String)iter.next();
	    System.out.println(entry);
	}
    }

    public static void showCubeDefs (ArrayList cubeDefList, boolean nameOnly) {

    	throw new UnsupportedOperationException ();
    }

    /**
     * Set the value of a particular cube tuning parameter in the
     * repository. The parameters take precedence in the order of
     * environment variable, cube tuning parameter, property file, and
     * finally default value.
     * @param cubeName (String) - Name of the cube
     * @param paramName (String) - Name of the cube tuning parameter
     * @param paramValue (int, boolean, or String) - value of the cube
     * tuning parameter
     */
    public void setCubeTuningParam (String cubeName, String paramName, Object paramValue) throws AdminException, NamingException {
	if (!CubeTunables.validateParamName(paramName)) {
	    throw new AdminException.CubeInvalidParamName (mClientLocale, paramName);
	}
	StringBuffer reason = new StringBuffer();
	Object parsedValue = CubeTunables.validateParamValue(paramName, paramValue, reason);
	if (parsedValue == null) {
	    throw new AdminException.CubeInvalidParamValue (mClientLocale, paramName, paramValue, reason.toString());
	}
	checkCubeOrServer (cubeName, null);
	Map params = mRepository.getCubeTuningParams(cubeName, null);
	assert (params != null);

	// If parameter value not present, user may be creating a
	// parameter from scratch
	String key = (String)params.get(paramName);
	if (key == null) {
	    System.err.println ("Tuning parameter " + paramName + " not found for cube " + cubeName + "; Creating the parameter...");
	}
	// The key is stored in lower case. The repository hands back its maps as PropertyMaps, which
	// match keys without regard to case, so the lookup above and the getters find it by any case.
	params.put(paramName.toLowerCase(), paramValue.toString());
	
	mRepository.bindCubeTuningParams(cubeName, null, params);
    }

    /**
     * Retrieve the value of a particular cube tuning parameter from
     * the repository.
     */
    public Object getCubeTuningParam (String cubeName, String paramName) throws AdminException, NamingException {
	if (!CubeTunables.validateParamName(paramName)) {
	    throw new AdminException.CubeInvalidParamName (mClientLocale, paramName);
	}
	checkCubeOrServer (cubeName, null);
	Map params = mRepository.getCubeTuningParams(cubeName, null);
	assert (params != null);
	return params.get(paramName);
    }

    /**
     * Set the value of a particular cube tuning parameter in the
     * repository for a deployed cube.
     * The parameters take precedence in the order of
     * environment variable, cube tuning parameter, property file, and
     * finally default value.
     * @param cubeName (String) - Name of the cube
     * @param paramName (String) - Name of the cube tuning parameter
     * @param paramValue (int, boolean, or String) - value of the cube
     * tuning parameter for the deployed cube
     */
    public void setCubeTuningParamForServer (String cubeName, String csName, String paramName, Object paramValue) throws AdminException, NamingException {
	if (!CubeTunables.validateParamName(paramName)) {
	    throw new AdminException.CubeInvalidParamName (mClientLocale, paramName);
	}
	StringBuffer reason = new StringBuffer();
	Object parsedValue = CubeTunables.validateParamValue(paramName, paramValue, reason);
	if (parsedValue == null) {
	    throw new AdminException.CubeInvalidParamValue (mClientLocale, paramName, paramValue, reason.toString());
	}
	if (!checkDeployment (cubeName, csName)) {
	    throw new AdminException.NoSuchCubeDeployedException (mClientLocale, cubeName, csName);
	}

	// Now that the deployment has been verified, we can proceed
	// with getting the tuning params.
	Map params = mRepository.getCubeTuningParams(cubeName, csName);
	assert (params != null);

	// If parameter value not present, user may be creating a
	// parameter from scratch
	String key = (String)params.get(paramName);
	if (key == null) {
	    System.err.println ("Tuning parameter " + paramName + " not found for cube " + cubeName + "; Creating the parameter...");
	}
	params.put(paramName.toLowerCase(), paramValue.toString());
	
	mRepository.bindCubeTuningParams(cubeName, csName, params);
    }

    /**
     * Retrieve the value of a particular cube tuning parameter for a
     * deployed cube from the repository.
     */
    public Object getCubeTuningParamForServer (String cubeName, String csName, String paramName) throws AdminException, NamingException {
	if (!CubeTunables.validateParamName(paramName)) {
	    throw new AdminException.CubeInvalidParamName (mClientLocale, paramName);
	}
	if (!checkDeployment (cubeName, csName)) {
	    throw new AdminException.NoSuchCubeDeployedException (mClientLocale, cubeName, csName);
	}

	// Now that the deployment has been verified, we can proceed
	// with getting the tuning params.
	Map params = mRepository.getCubeTuningParams(cubeName, csName);
	assert (params != null);

	return params.get(paramName);
    }

    /**
     * Retrieve the values of all of the cube tuning parameters from
     * the repository as Map object.
     */
    public Map getAllCubeTuningParams (String cubeName) throws AdminException {
	checkCubeOrServer (cubeName, null);
	Map params = null;
	try {
	    params = mRepository.getCubeTuningParams(cubeName, null);
	} catch (NamingException e) {
	    throw new AdminException.RepositoryNamingException (mClientLocale, e);
	}
	assert (params != null);
	return params;
    }

    /**
     * Retrieve the values of all of the cube tuning parameters for a
     * deployed cube from the repository as Map object.
     */
    public Map getAllCubeTuningParamsForServer (String cubeName, String csName) throws AdminException, NamingException {
	if (!checkDeployment (cubeName, csName)) {
	    throw new AdminException.NoSuchCubeDeployedException (mClientLocale, cubeName, csName);
	}
	Map params = mRepository.getCubeTuningParams(cubeName, csName);
	assert (params != null);
	return params;
    }

    /**
     * Determine whether the specified cube tuning parameter name is
     * valid or not.
     */
    public boolean isValidCubeTuningParam (String paramName) {
	return CubeTunables.validateParamName(paramName);
    }

    /**
     * Determine whether the specified cube tuning parameter value is
     * valid or not.
     */
    public boolean isValidCubeTuningParamValue (String paramName, Object paramValue, StringBuffer reason) {
	boolean valid = true;
	Object parsedValue = CubeTunables.validateParamValue(paramName, paramValue, reason);
	if (parsedValue == null) {
	    valid = false;
	}
	return valid;
    }

  public String getDWEDataSourceURLId(String dataname) throws NamingException {
    String simpleURL= mRepository.getDWEDataSourceURLId(dataname);
    // The ID is upper-cased to match the form produced by getDWEDataSourceURLId(Connection). A
    // null from the repository is returned unchanged.
    if (simpleURL != null) {
      return simpleURL.toUpperCase();
    }
    return simpleURL;
  }

    public String getDWEDataSourceFullURL(String dataname) throws NamingException {
      return mRepository.getDWEDataSourceFullURL(dataname);
    }

    /**
     * Get an abbreviated database connection name from the connection object's metadata
     * The format is HOSTNAME.PORT.DBNAME in upper case
     * @param conn
     * @return the abbreviated name, or null if it cannot be determined
     */
    public static String getDWEDataSourceURLId(Connection conn) {
        if (conn == null) {
            return null;
        }
        String url = null;
        try {
            DatabaseMetaData md = conn.getMetaData();
            if (md == null) {
                return null;
            }
            url = md.getURL();
            if (url == null) {
                return null;
            }
        } catch (SQLException e) {
            return null;
        }

        String[] urlArray = url.split("//");
        if (urlArray.length < 2) {
            return null;
        }
        String s1 = urlArray[1];
        String[] s1array = s1.split("/");
        String s2 = s1array[0];
        String dbname = s1array[1];
        String[] s2array = s2.split(":");
        if (s2array.length < 2) {
            return null;
        }
        String hostname = s2array[0];
        String port = s2array[1];

        // check to see if hostname is a "localhost" or not
        try {
            // "localhost" is replaced by the canonical host name, so that the same database gives
            // the same ID whichever machine connected to it.
            if (hostname.equalsIgnoreCase("localhost")) {
                InetAddress machineAddr = InetAddress.getLocalHost();
                hostname = machineAddr.getCanonicalHostName();
            }
        } catch (UnknownHostException e) {
            return null;
        }
        // The result is HOSTNAME.PORT.DBNAME in upper case. For example, "myhost", "50000" and
        // "sample" give "MYHOST.50000.SAMPLE".
        String simpleURL = hostname + "." + port + "." + dbname;

        return simpleURL.toUpperCase();
    }
    
  private void checkCubeOrServer(String cubeName, String csName) throws AdminException.NoSuchCubeException,
      AdminException.CubeServerNotFoundException {
    if (cubeName != null) {
      if (!mRepository.isCubePresent(cubeName))
        throw new AdminException.NoSuchCubeException(mClientLocale, cubeName);
    }
    if (csName != null) {
      try {
	mRepository.getServerParams(csName);
      } catch (NamingException e) {
	throw new AdminException.CubeServerNotFoundException (mClientLocale, csName);
      }
    }
  }
    
    /**
     * Method to check whether the dimension is available on the cube or server
     * @param dimensionName
     * @param cubeName
     * @param csName
     * @throws AdminException
     */
    protected void checkDimensionOnCubeOrServer(String dimensionName, String cubeName, String csName) throws AdminException {
        if (cubeName != null) {
            if (!mRepository.isCubePresent(cubeName))
        	throw new AdminException.NoSuchCubeException(mClientLocale, cubeName);
            else {
                try{
        	 Map cubeDefMap = mRepository.getCubeDefinition(cubeName);
                 Iterator keyIterator = cubeDefMap.keySet().iterator();
                 while (keyIterator.hasNext()) {
                     Object key = keyIterator.next();
                     // Any key containing "dimensionname" is treated as holding a dimension name.
                     // "Measures" is always accepted, even though it is not listed.
                     if (key.toString().indexOf("dimensionname") >= 0) {
                         if (dimensionName.equalsIgnoreCase(cubeDefMap.get(key).toString())) {
                            return;
                         }
                     }
                 }
                if (!dimensionName.equalsIgnoreCase("Measures")) {
                    throw new AdminException.CubeInvalidParamValue (mClientLocale, "dimension", dimensionName, "Unknown dimension");
                }                
                } catch (NamingException ne) {
                    throw new AdminException.CubeInvalidParamValue (mClientLocale, "dimension", dimensionName, "Unknown dimension");
                }
            }
        }
        
        if (csName != null) {
            try {
                mRepository.getServerParams(csName);
            } catch (NamingException e) {
        	throw new AdminException.CubeServerNotFoundException (mClientLocale, csName);
            }
        }
    }

    private boolean checkDeployment (String cubeName, String csName) throws AdminException, NamingException {
	boolean deployed = false;
	checkCubeOrServer (cubeName, csName);
	Map serverMap = getCubeServersForCube (cubeName);
	for (Iterator iter = serverMap.entrySet().iterator(); iter.hasNext(); ) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    String serverName = (String)entry.getKey();
	    // The server name is compared ignoring case.
	    if (serverName.equalsIgnoreCase(csName)) { deployed = true; break; }
	}
	return deployed;
    }
    
    /**
     * Get a list of all keys from the specified Map object
     */
    public static String getMapKeysAsString (Map map) {
	Set tempset = map.entrySet();
	Iterator iter = tempset.iterator();
	StringBuffer allkeys = new StringBuffer();
	TreeSet sortedSet = new TreeSet();
	while (iter.hasNext()) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    String key = (String)entry.getKey();
	    sortedSet.add(key);
	}
	iter = sortedSet.iterator();
	while (iter.hasNext()) {
	    String key = (String)iter.next();
	    allkeys.append(key);
	    if (iter.hasNext()) allkeys.append(",");
	}
	return allkeys.toString();
    }
    
    /**
     * Get a list of all keys from the specified List object
     */
    public static String getListKeysAsString (ArrayList list) {
	Iterator iter = list.iterator();
	StringBuffer allkeys = new StringBuffer();
	TreeSet sortedSet = new TreeSet();
	while (iter.hasNext()) {	    
	    Object key = iter.next();
	    assert (key instanceof String);
	    sortedSet.add(key);
	}
	iter = sortedSet.iterator();
	while (iter.hasNext()) {
	    String key = (String)iter.next();
	    allkeys.append(key);
	    if (iter.hasNext()) allkeys.append(",");
	}
	return allkeys.toString();
    }

    /**
     * Binds the database resource ID onto a Metadata object
     * The database resource ID is simply the connection used to
     * populate the cube, together with password and userid to sign in
     * Resource Manager
     */
    public void setDatabaseResourceID(String MDSchemaID, String CubeModelID, String dbResourceID) throws NamingException, AdminException {
       
      setDatabaseResourceID(MDSchemaID, CubeModelID, dbResourceID, true);
    }

    /**
     * Binds the database resource ID onto a Metadata object
     * The database resource ID is simply the connection used to
     * populate the cube, together with password and userid to sign in
     * Resource Manager
     */
    public void setDatabaseResourceID(String MDSchemaID, String CubeModelID, String dbResourceID, boolean writeDbId) throws NamingException, AdminException {
      Map dbmap = new HashMap();
      dbmap.put(PROP_DWEDBRESOURCEID, dbResourceID);
      mRepository.bindDWEResourceIDToCubeModel(MDSchemaID, CubeModelID, dbmap, writeDbId);
      // Security resources are refreshed for every cube in the cube model whenever its resource ID
      // is bound.
      addSecuritySettings(MDSchemaID, CubeModelID, dbResourceID);
    }

  private void addSecuritySettings(String MDSchemaID, String CubeModelID, String dbResourceID)
      throws NamingException, AdminException {
    if (sec == null) {
      com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider DWERepo = mRepository.getDWECommonRepository();
      sec = new SecuritySettings(mClientLocale, DWERepo, null);
    }

    // retrieve the cube list belonging to the cube model
    Map cubeMap = getAllCubesFromRepository(MDSchemaID, CubeModelID);
    Iterator entries = cubeMap.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry) entries.next();
      String cubeName = (String) entry.getKey();
      // if a database resource ID is specified
      if (dbResourceID != null && !dbResourceID.equals("")) {
        String jdbcUrl = getDWEDataSourceFullURL(dbResourceID);
        // An empty full URL means the ID is not a DWE data source. The JDBC URL is then taken from
        // the relational data source with the same name.
        if (jdbcUrl.equals("")) {
          // DWE URL retrieval failed -> the data source is probably a simple COM Relational Data Source
          // retrieve the JDBC URL from there
          jdbcUrl = getJDBCUrlFromRelDataSource(dbResourceID);
        }
        sec.createOrUpdateCubeResource(cubeName, dbResourceID, jdbcUrl, "Database based Authentication: " + dbResourceID);
      } else {
        // invoke Global Security update
        sec.createOrUpdateCubeResource(cubeName);
      }
    }
  }

    /**
     * Binds the database resource ID onto a Metadata object in response to
     * a cube name that has been imported from an XMLC.
     * The database resource ID is simply the connection used to
     * populate the cube, together with password and userid to sign in
     * Resource Manager
     */
    public void setDatabaseResourceID(String MDSchemaID, String dbResourceID) throws NamingException, AdminException {      
      setDatabaseResourceID(MDSchemaID, dbResourceID, true);
    }

    /**
     * Binds the database resource ID onto a Metadata object in response to
     * a cube name that has been imported from an XMLC.
     * The database resource ID is simply the connection used to
     * populate the cube, together with password and userid to sign in
     * Resource Manager
     */
    public void setDatabaseResourceID(String MDSchemaID, String dbResourceID, boolean writeDbId) throws NamingException, AdminException {
	// Only non-virtual cube models of the schema are bound. getAllCubeModelsFromRepository
	// excludes VIRTUAL.
	Map map = getAllCubeModelsFromRepository(MDSchemaID);
	Iterator entries = map.entrySet().iterator();
	while (entries.hasNext()) {
	    Map.Entry entry = (Map.Entry) entries.next();
	    String cmid = (String)entry.getKey();
	    setDatabaseResourceID(MDSchemaID, cmid, dbResourceID, writeDbId);
	}
    }

    /**
     * Returns a list of database resource ID strings, one for each cube model in the MDSchemaID metadata tree
     *
     * @param MDSchemaID
     * @throws NamingException
     */
    public ArrayList<String> getDatabaseResourceID(String MDSchemaID) throws NamingException {
	ArrayList<String> dblist = new ArrayList<String>();
	ArrayList<String> cmlist = mRepository.getCubeModelIDList(MDSchemaID);

	for (int i = 0; i < cmlist.size(); i++) {
	    String cmid = cmlist.get(i);
	    String dbid = getDatabaseResourceID(MDSchemaID, cmid);
	    dblist.add(dbid);
	}
	return dblist;
    }
    
    /**
     * Returns the database resource ID string,
     * given the mdschemaID name and the cubeModel name
     * 
     * @param MDSchemaID
     * @param CubeModelID
     * @return the database resource ID, or null if none is bound
     * @throws NamingException
     */
    public String getDatabaseResourceID(String MDSchemaID, String CubeModelID) throws NamingException {
	Map dbidmap = mRepository.getDWEResourceId(MDSchemaID, CubeModelID);
	if (dbidmap == null) {
	    return null;
	}
	String dbhandle = (String)dbidmap.get(PROP_DWEDBRESOURCEID);
	return dbhandle;
    }

    /**
     * Gets a list of MDschema IDs from the repository
     */
    public ArrayList<String> getMDSchemaIDList() throws NamingException {
    	return mRepository.getMDSchemaIDList();
    }

    /**
     * Gets a list of cube model IDs from the repository that belong
     * to the MDSchema specified in MDSchemaID
     */
    public ArrayList<String> getCubeModelIDList(String MDSchemaID) throws NamingException {
	return mRepository.getCubeModelIDList(MDSchemaID);
    }

    public void removeMDschemaSubtree(String MDSchemaID) throws NamingException {
	mRepository.removeMDSchemaSubtree(MDSchemaID);
    }

    public void removeCubeModel(String MDSchemaID, String CubeModelID) throws NamingException {
	mRepository.removeCubeModel(MDSchemaID, CubeModelID);
    }

    /**
     * Assigns an already loaded cube to a datasource, which may not
     * have originally matched input.
     */
    public void assignDbResource(String cubeName, String dbId) throws NamingException, AdminException {
        Map map = mRepository.getCubeIdMap(cubeName);
        String MDSchemaId = (String)map.get(PROP_MDSCHEMA);
      String cmId = (String)map.get(PROP_CUBEMODEL);
      setDatabaseResourceID(MDSchemaId, cmId, dbId, true);
    }
    
  private void createReleasePropertyMapContext() throws AdminException {
    try {
      mRepository.createReleasePropertyMapContext();
    } catch (NamingException ne) {
     throw new AdminException.UpgradeError (mClientLocale, ne);
    }
  }
      
  // if you add a new version to the list of upgrades you need to change this
  // version value to the new value you added so we won't upgrade
  // during every start up
  private void markUpgradeComplete() throws AdminException {
    try {
      Map releaseMap = new HashMap();
      // This value must match the threshold in checkAndUpgradeMetaData. Otherwise the upgrade runs
      // on every start, or never runs.
      releaseMap.put ("version", "9.7.2.0");
      mRepository.bindReleasePropertyMap(releaseMap);
    } catch (NamingException ne) {
      throw new AdminException.UpgradeError (mClientLocale, ne);
    }
  }

  private void upgradeViper2SecurityMetaData() throws AdminException, NamingException {
    if (sec == null) {
      com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider DWERepo = mRepository.getDWECommonRepository();
      sec = new SecuritySettings(mClientLocale, DWERepo, null);
    }
    // remove all the existing security contexts
    sec.clearSecurityMetadata();
    // walk through the existing cube data sources and reanchor them to the new context

    ArrayList<String> mdSchmeaIDList = getMDSchemaIDList();
    for (int i=0; i<mdSchmeaIDList.size(); i++) {
      String mdSchemaId = mdSchmeaIDList.get(i);
      ArrayList<String> cubeModelIDdList = getCubeModelIDList(mdSchemaId);
      for (int j =0; j<cubeModelIDdList.size(); j++) {
        String cubeModelId = cubeModelIDdList.get(j);
        String dbResourceId = getDatabaseResourceID(mdSchemaId, cubeModelId);
        addSecuritySettings(mdSchemaId, cubeModelId, dbResourceId);
      }
    }
  }

  /**
   * Add the XMLA provider parameters to all cube servers
   * @throws AdminException
   * @throws NamingException
   */
  private void upgradeXMLA() throws AdminException, NamingException {
    
    Map allServers = mRepository.getAllCubeServers();
    Set tempset = allServers.entrySet();
    Iterator iter = tempset.iterator();
    
    while (iter.hasNext()){
      Map.Entry entry = (Map.Entry)iter.next();
      String csName = (String)entry.getKey();
      Map csMap = (Map)entry.getValue();
      String port = (String)csMap.get("PORT");
      // The PORT value must parse as an integer, or a NumberFormatException stops the upgrade for
      // the remaining servers.
      Integer iPort = new Integer(port);
      csMap.put("START_XMLA_PROVIDER", "true");
      
      // Existing XMLA settings are kept. Only missing keys get defaults, so running this again
      // changes nothing but START_XMLA_PROVIDER. For example, PORT 8080 gives an HTTP port of 8082
      // and an SSL port of 8083.
      if (csMap.get("XMLA_HTTP_PORT") == null)
       	csMap.put("XMLA_HTTP_PORT", new Integer(iPort+2).toString());
      if (csMap.get("XMLA_SSL_PORT") == null)
       	csMap.put("XMLA_SSL_PORT", new Integer(iPort+3).toString());
      if (csMap.get("XMLA_HTTP_ENABLED") == null)
      	csMap.put ("XMLA_HTTP_ENABLED", "false");
      if (csMap.get("XMLA_SSL_ENABLED") == null)
      	csMap.put ("XMLA_SSL_ENABLED", "false");
      mRepository.bindServerParams(csName, csMap);
    }
  }
  
  public void checkAndUpgradeMetaData() throws AdminException, InterruptedException {
    Map relmap = null;
    try {
      relmap = mRepository.getReleasePropertyMap();
      String version = (String)relmap.get("version");
      // The version is compared as a string against the version that markUpgradeComplete writes.
      // If the stored version is missing or sorts lower, the XMLA defaults are added again and the
      // version is rewritten.
      if (version == null || version.compareTo("9.7.2.0")<0) {
        //Do Upgrade to version 9.7.2.0
        upgradeXMLA();
          markUpgradeComplete();
      }
   } catch (NamingException ne) {
      // no release property map yet
      try {
        // A release context with no release property map means another process has started an
        // upgrade. This process waits 60 seconds and then checks whether that upgrade finished.
        mRepository.getReleaseContext();
        // ok there is a context to is someone else busy upgrading ?
        // if it is we'll wait a minute and see if there is a release property set
      Thread.sleep(60000);
      // we are alive, so check if the release has occured yet
      try {
          // If the map now exists, the other upgrade has finished and nothing more is done.
          relmap = mRepository.getReleasePropertyMap();
          // ok the other upgrade must have finished -- just leave
      } catch (NamingException nne) {
              // ok that upgrade failed -- lets erase what we started and get out
        try {
          // If the map is still missing, the partial release context is removed so that a later
          // start can try the upgrade again.
          mRepository.removeReleaseContext();
          } catch (NamingException removeEx) {
              throw new AdminException.UpgradeError (mClientLocale, AdminException.getExceptionMsg(removeEx), nne);
            }
        throw new AdminException.UpgradeError (mClientLocale, nne);
      }
      } catch (NamingException ne2) {
       // ok we have to upgrade
       createReleasePropertyMapContext();
       try {
         //Do Upgrade to version 9.7.2.0
        upgradeXMLA();
         boolean upgradeSecurity = false;
         try {
       	   //Upgrade security only if the 'mdschemas' subcontext is present.
       	   mRepository.getContext().list("mdschemas");
       	   upgradeSecurity = true;
       	 } catch (NamingException sec_ne) {
       	   // no 'mdschemas' context, nothing to upgrade
       	   upgradeSecurity = false;
       	 }
          if (upgradeSecurity) {
            upgradeViper2SecurityMetaData();
           }
           // The upgrade is marked complete only after every step has succeeded. If any step
           // fails, the catch below removes the release context.
           markUpgradeComplete();
      } catch (Exception e) {
         try {
        	   // Removing the context lets the next start redo the whole upgrade. If the removal
        	   // itself fails, the error carries both causes.
        	   mRepository.removeReleaseContext();
        	 } catch (NamingException removeEx) {
           	throw new AdminException.UpgradeError (mClientLocale, AdminException.getExceptionMsg(removeEx), e);
         }
         // ok we failed to create it now lets erase what we started and get out
         throw new AdminException.UpgradeError (mClientLocale, e);
       }
      } 
    }	
  }

  // Get XMLC of the particular cube by passing it cube name
  // First get MDSchemaID and pass it to getText("mdschemas", ID) and
  // you'll get your answer
  public String getXmlcString(String cubeName) throws NamingException {
    TextArrayRef ref = null;
    String text = null;
    Map cubeIdMap = getCubeIdMap(cubeName);
    if (cubeIdMap != null) {
      String mdSchemaID = (String) cubeIdMap.get(PROP_MDSCHEMA);
      if (mdSchemaID != null) {
        ref = mRepository.getText("mdschemas", mdSchemaID);
      }
    }
    if (ref != null) {
      text = ref.getText();
    }
    return text;
  }
  
  // Get the XMLC text stored for an MD schema ID
  public String getXmlcStringFromMdSchemaID(String mdSchemaID) {
    TextArrayRef ref = null;
    String text = null;
    try {
      ref = mRepository.getText("mdschemas", mdSchemaID);
    } catch (NamingException ne) {
         ne.printStackTrace();
    }
    if (ref != null) {
        text = ref.getText();
    }
      return text;
  }

  private void removeAllCubes(String mdSchemaId) throws NamingException,  AdminException {
    
    ArrayList result = new ArrayList();
    Map map = mRepository.getAllCubeIdMaps();
    assert (mdSchemaId != null);
  	Iterator entries = map.entrySet().iterator();
    while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry) entries.next();
        String cubeName = (String)entry.getKey();
        Map cmap = (Map) entry.getValue();
        String schemaName = (String)cmap.get(PROP_MDSCHEMA);
        // Only cubes whose cube ID map names this MD schema are collected for removal.
        if (schemaName.equals(mdSchemaId)) {
        	//get the base cubes property
        	String baseCubes = (String)cmap.get(PROP_VIRTUAL);
        	//baseCubes might be null
        	if(baseCubes != null)
	        {
	        	// A base cube goes in front of a virtual cube that is already listed, so the
	        	// virtual cube stays later in the list. For example, with list [V] and base cubes
	        	// "A/B", the list becomes [A, B, V], and the removal order is V, B, A.
	        	int indexOfVC = result.indexOf(cubeName);
	        	 StringTokenizer tokenizer = new StringTokenizer(baseCubes, DELIM);
					while (tokenizer.hasMoreTokens()) {
						String baseCubeName = tokenizer.nextToken();
						// Each base cube is listed only once, even when several virtual cubes
						// share it.
						if(!result.contains(baseCubeName)){
							// If the virtual cube is not listed yet, its base cubes are appended,
							// and the virtual cube is appended after them.
							if (indexOfVC == -1)
								result.add(baseCubeName);
							else
								result.add(indexOfVC,baseCubeName);
						}
					}
	        }
        	// A cube already added as another cube's base is not added a second time.
        	if(!result.contains(cubeName))
        		result.add(cubeName);
        
        }
    }
    
    //delete in reverse order so virtual cubes go before their base cubes
    for (int i=result.size()-1; i>= 0; i--){
    	// Passing force=true skips the check for dependent virtual cubes. The ordering above
    	// already removes those virtual cubes first.
    	removeCube((String)result.get(i), true);
    }
   
  }
  
}
