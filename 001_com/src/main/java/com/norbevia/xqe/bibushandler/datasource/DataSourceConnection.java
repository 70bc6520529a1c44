/*
 * Represents one named connection of a data source and works out which signon (set of credentials)
 * a query runs with. getSignon first calls prepareSignons, which fills the shared signons map
 * once, under a write lock, from four sources in turn. It stops at the first source that yields
 * anything: the connection element of the request's spec, the Content Manager connection, the
 * user's personal credential from the user profile service, and finally the API token. getSignon
 * then picks one entry by signon name and caches it in resolvedSignon until
 * invalidateResolvedSignon clears both fields. The static retrieveCredentials and decryptSignon
 * turn an encrypted credential XML into a Credentials holder and then a signon, and most instance
 * methods need an execution environment bound to the current thread. A connection string that
 * points to an assembly is expanded by tryExpand into child connections, one per dataset of a JSON
 * assembly file.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.pogo.util.base64;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMConnection;
import com.norbevia.xqe.bibushandler.content.ICMDataSource;
import com.norbevia.xqe.bibushandler.content.ICMSignon;
import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
import com.norbevia.xqe.data.json.JSONAssemblyHelper;
import com.norbevia.xqe.data.model.AmbiguousSignonException;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.SignonNotFoundException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.ConnectionStringBuilder;
import com.norbevia.xqe.data.providers.relational.TraceRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.security.EncryptedObject;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqe.util.reference.IResourceHolder;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;
import com.norbevia.xqemoser.UserProfileServiceClient;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.collections.map.Flat3Map;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Keeps its own signon cache, guarded by signonsLock, and a synchronized map of connection
 * parameters through which callers pass flags such as SKIP_SIGNONS.
 */
public class DataSourceConnection
    implements IDataSourceConnection
{
    private final String name;
    private String searchPath;
    /**
     * Raw connection string; signon values are substituted only into the strings returned by
     * getConnectionString, never into this field.
     */
    private final String connectionString;
    private final String isolationLevel;
    private final String apiToken;
    /**
     * Null until prepareSignons runs, and null again after invalidateResolvedSignon. Keys are
     * Content Manager signon default names, DEFAULT_NAME_PROPERTY for a spec or personal signon,
     * or the signon's own name for an API-token signon. The field is replaced and read under
     * signonsLock.
     */
    private Map<String, IDataSourceConnectionSignon> signons = null; 
    private final ReadWriteLock signonsLock = new ReentrantReadWriteLock();
    /**
     * Keys are free-form strings; a missing key reads as null, which callers treat as the flag
     * being off.
     */
    private final Map<String,Object> connectionParameters = Collections.synchronizedMap(new HashMap<String,Object>());
    protected final DataSource dataSource;

    private IDataSourceConnectionSignon resolvedSignon = null; // resolvedSignon is chosen from signons and is for runtime use.
    protected DataSourceCapabilities capabilities = null;
    /**
     * Map key for the single signon that comes from the spec or the user profile service rather
     * than from a named Content Manager signon.
     */
    protected static final String DEFAULT_NAME_PROPERTY = "defaultName";
    
    /**
     * DATASOURCE_CREDENTIAL names personal signons built by getSignonFromUPS, and V5_CREDENTIAL
     * names signons built from spec elements by populateWithSignonFromV5Spec.
     */
    public static final String DATASOURCE_CREDENTIAL = "DataSourceCredential";
    public static final String V5_CREDENTIAL = "V5Credential";
    public static final String OIDC_CREDENTIAL = "OIDCCredential";
    public static final String API_TOKEN = "ApiToken";

    protected final String namespace;
    /**
     * Worked out once from the final connection string, so it never changes for this object;
     * tryExpand acts only when it is true.
     */
    private final boolean isAssembly;
    /**
     * Child connections built by tryExpand. The list stays empty until then, and always for
     * connections that are not assemblies; its own monitor guards the expand step.
     */
    private final List<DataSourceConnection> connectionsAssembly = Collections.synchronizedList(new ArrayList<DataSourceConnection>());
 
    public DataSourceConnection(String  theName,
                                String  theConnectionString,
                                DataSource theDatasource)
    {
        // Leaves search path, namespace, isolation level and API token null; with a null API
        // token, prepareSignons never reaches the token fallback.
        this(theName, null, theConnectionString, theDatasource, null, null, null);
    }

    public DataSourceConnection(String  theName, 
                                String  theSearchPath,
                                String  theConnectionString,
                                DataSource theDatasource)
    {
        // Same as the full constructor with namespace, isolation level and API token set to null.
        this(theName, theSearchPath, theConnectionString, theDatasource, null, null, null);
    }

    public DataSourceConnection(String  theName, 
                                String  theSearchPath,
                                String  theConnectionString, 
                                DataSource theDatasource,
                                String theNamespace,
                                String theIsolationLevel,
                                String theApiToken)
    {
        name = theName;
        searchPath = theSearchPath;
        connectionString = theConnectionString;
        dataSource = theDatasource;
        namespace = theNamespace;
        isolationLevel = theIsolationLevel;
        apiToken = theApiToken;
        // Decided from the connection string at construction, so the assembly check is not
        // repeated on each tryExpand call.
        this.isAssembly = ConnectionUtil.pointsToAnAssemblyOfConnections(connectionString);
    }

    @Override
    public String getConnectionString(IDataSourceConnectionSignon signon)
    {
        // With a signon, its values are substituted into a copy of the stored string, so each call
        // starts again from the raw string. A null signon returns the raw string, which toString
        // relies on.
        if (null != signon) {
            return ConnectionStringBuilder.substituteSignonInConnectionString(connectionString, signon);
        }
        return connectionString;
    }

    @Override @Deprecated
    public String getConnectionString()
    {
        // Uses whatever signon is cached. Before getSignon has resolved one, this is null and the
        // raw connection string comes back.
        return getConnectionString(resolvedSignon);
    }

    @Override
    public IDataSourceConnectionSignon getSignon() throws DataSourceException, XQESOAPFaultException
    {
        // A cached result wins: once a signon is resolved, no source is consulted again until
        // invalidateResolvedSignon runs.
        if ( hasResolvedSignon() ) {
            return resolvedSignon;
        }
              
        // Without an execution environment on the current thread, an internal error is thrown
        // before any signon work starts.
        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(env == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        // Fills the map only if it is null. prepareSignons takes and releases the write lock
        // before the read lock below is taken, so the two locks are never held together here.
        prepareSignons(env.getRequestEnvironment().getCAMPassport());
        signonsLock.readLock().lock();
        try {            
            // The spec's signon element either names the entry directly or gives a search path
            // that is resolved to a name; null means the spec does not say which signon to use.
            String signonName =  getSignonName(env.getRequestEnvironment(), env.getConnectionElement());
            if (signonName != null) {
                resolvedSignon = signons.get(signonName);
                if ( resolvedSignon == null) {
                    // For example, if the map holds one entry and the spec names a signon that is
                    // not in it, that lone entry is used. With two entries and no match,
                    // SignonNotFoundException is thrown.
                    if ( signons.size() == 1) // if cannot find signon name, but there's only 1 signon, use to it
                        resolvedSignon = signons.values().iterator().next();
                    else
                        throw new SignonNotFoundException(dataSource, signonName, env.getConnectionSearchPath());
                }   
            }
            else { // no referenced signon name
                // No source produced a signon, so null is returned and nothing is cached. Because
                // signons is now an empty non-null map, later calls also return null until
                // invalidateResolvedSignon resets it.
                if ( signons.isEmpty()) {
                    return null;
                }
                int numSignons = signons.size();
                if (numSignons > 1) {
                    // With several signons and a relational query running in the ROLAP context, an
                    // entry named DynamicCubes (ignoring case) is returned directly, without being
                    // stored in resolvedSignon. Otherwise the choice is ambiguous.
                    if (ROLAPContext.isRelQueryExecuting() ) {
                        for(String signon : signons.keySet()) {
                            if (signon.equalsIgnoreCase("DynamicCubes")) {
                                return signons.get(signon);
                            }
                        }
                    }
                    // The exception carries every signon name in the map.
                    throw new AmbiguousSignonException(dataSource, new ArrayList(signons.keySet()));
                }
                // else, signon has only 1 matching signon
                resolvedSignon = signons.values().iterator().next();  
            }             
            return resolvedSignon;
        } 
        finally {
            signonsLock.readLock().unlock();
        }
    }

    /**
     * Finds the connection element that applies to this data source, then reads the name from its
     * signon child. A non-null name value is used as is; otherwise a non-empty searchPath value is
     * resolved through Content Manager to that object's dataSourceSignon property. Returns null
     * when neither is present, and connectionElement must not be null.
     */
    public String getSignonName(IRequestEnvironment reqEnv, Element connectionElement)
    {
        // Prefers a nested connection whose dataSource names this data source. Failing that, it
        // takes the deepest nested connection to the same Content Manager data source, or the
        // given element itself.
        Element actualConnection = getConnectionElementWithMatchingDatasourceName(connectionElement);
        if (actualConnection == null)
        {
            actualConnection = getMostNestedConnectionElement(connectionElement);            
        }
         
        String signonName = null;
        Element signonElement = actualConnection.element("signon");
        if (signonElement != null)
        {
            Element nameElement = signonElement.element(NAME);
            if (nameElement != null)                
                signonName = nameElement.attributeValue("value");
            
            // A name element whose value attribute is missing counts as undefined, so the search
            // path is tried instead.
            if (signonName == null) // if not defined or NULL         
            {
                Element searchPathElement = signonElement.element(SEARCH_PATH);
                if (searchPathElement != null)
                {
                    String signonSearchPath = searchPathElement.attributeValue("value");
                    if (signonSearchPath != null && signonSearchPath.length() > 0)
                        signonName = ContentManager.getSearchPathPropName(reqEnv,signonSearchPath, "dataSourceSignon");
                }
            }
        }
        return signonName;
    }

    /*
     * Returns the encrypted credential of the matching signon from Content Manager.
     */
    @Override
    public String getEncryptedSignon() {
        // Looks up this connection by name under the Content Manager data source and compares its
        // signons with the signon name taken from the request's spec.
        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        IRequestEnvironment reqEnv = env.getRequestEnvironment();
        
        ICMDataSource ds = ContentManager.getDataSource(reqEnv, dataSource.getCMDataSourceName());
        ICMConnection conn = ds.getConnection(getName());
        Collection<ICMSignon> cmSignons = conn.getSignons();
        String signonName = getSignonName(reqEnv, env.getConnectionElement());
        
        if (cmSignons != null) {
            // A single signon is taken only when no name is requested. A requested name is matched
            // against default names ignoring case, and a name that matches nothing returns null
            // rather than falling back to the single signon.
            if (signonName == null && cmSignons.size() == 1 ) {
                return cmSignons.iterator().next().getCredential();
            }
            
            for(ICMSignon cmSignon : cmSignons) {
                if(cmSignon.getDefaultName().equalsIgnoreCase(signonName))
                    return cmSignon.getCredential();
            }
        }

        return null;
    }

    /**
     * Depth-first search of the connection element tree for a leaf connection whose dataSource
     * value equals either this data source's name or its Content Manager name. Only elements
     * without nested connection children are tested, so a parent that names the data source is
     * passed over in favour of its children. Returns null when the data source has no name or
     * nothing matches.
     */
    private Element getConnectionElementWithMatchingDatasourceName(Element connectionElement)
    {
        if (dataSource.getName() == null)
        {
            return null;
        }
        Element connectionToReturn = null;
        List<?> connections = connectionElement.elements("connection");
        if (connections.isEmpty())
        {
            Element dataSourceElement = connectionElement.element("dataSource");
            if (dataSourceElement != null)
            {
                // check for dataSource name or CM datasource name
                if (dataSource.getName().equals(dataSourceElement.attributeValue("value")) ||
                    dataSource.getCMDataSourceName().equals(dataSourceElement.attributeValue("value")))
                    return connectionElement;
            }
        }
        else
        {
            Iterator<?> nestedConnectionIterator = connections.iterator();
            // Stops at the first child subtree that yields a match, so the earliest match in
            // document order wins.
            while (connectionToReturn == null && nestedConnectionIterator.hasNext())
            {
                connectionToReturn = getConnectionElementWithMatchingDatasourceName((Element)nestedConnectionIterator.next());
            }
        }
        
        return connectionToReturn;
    }

    /**
     * Follows only the first connection child at each level, all the way down, and keeps the
     * deepest element whose dataSource matches the Content Manager data source name. When none
     * match, the starting element is returned. For example, root, then A (another source), then B
     * (this source), then C (another source) gives B.
     */
    private Element getMostNestedConnectionElement(Element connectionElement)
    {
        Element nestedconnectionElement = connectionElement.element("connection");
        while (nestedconnectionElement != null)
        {
            if (sameDataSource(nestedconnectionElement))
            {   // a nested connection to the same datasource is used instead
                connectionElement = nestedconnectionElement;
            }
            
            nestedconnectionElement = nestedconnectionElement.element("connection");
        }
        return connectionElement;
    }

    /**
     * Element names looked up in the spec's connection element and in decrypted credential XML;
     * NAME and SEARCH_PATH are also written by asXML.
     */
    private static final String CLOSE_BRACKET = "]";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String AUTHKEY = "authKey";
    private static final String SECRETKEY = "secretKey";
    private static final String ACCESSTOKEN = "access_token";
    private static final String IDTOKEN = "id_token";
    private static final String SAP_TICKET = "SAPLogonTicket";
    /**
     * Connection parameter key. Any non-null value stops Content Manager signons from being read
     * for TM data source types, and stops the Content Manager credential lookup in
     * getDBUserNameFromConnectionElementOrCredential.
     */
    public static final String SKIP_SIGNONS = "SkipSignons";
    private static final String CUBE_PASSWORD = "cubePassword";
    private static final String SEARCH_PATH =  "searchPath";
    private static final String NAME = "name";
    /**
     * Immutable holder of the values parsed from one decrypted credential document, where any
     * field is null when its element was absent. Secrets stay wrapped in IEncryptedObject, while
     * the user name, SAP ticket and namespace are plain strings.
     */
    public static class Credentials {
        private final String username;
        private final IEncryptedObject<String> password;
        private final String sapTicket;
        private final IEncryptedObject<String> cubePassword;
        private final String namespace;
        private final IEncryptedObject<String> accessToken;
        private final IEncryptedObject<String> idToken;
        private final IEncryptedObject<String> authKey;
        private final IEncryptedObject<String> secretKey;


        Credentials(String un, IEncryptedObject<String> pw, String st, IEncryptedObject<String> cpwd, String ns, IEncryptedObject<String> at, IEncryptedObject<String> it, IEncryptedObject<String> ak, IEncryptedObject<String> sk)
        {
            username = un;
            password = pw;
            sapTicket = st;
            cubePassword = cpwd;
            namespace = ns;
            accessToken  = at;
            idToken  = it;
            authKey  = ak;
            secretKey  = sk;
        }

        public String getUsername() { return username; }

        public IEncryptedObject<String> getPassword() { return password; }

        public String getSapTicket() { return sapTicket; }

        public IEncryptedObject<String> getCubePassword() { return cubePassword; }

        public String getNameSpace() { return namespace; }

        public IEncryptedObject<String> getAccessToken() { return accessToken; }

        public IEncryptedObject<String> getIdToken() { return idToken; }

        public IEncryptedObject<String> getAuthKey() { return authKey; }

        public IEncryptedObject<String> getSecretKey() { return secretKey; }

    }

    /**
     * Builds a signon from username and password or cubePassword elements placed directly on the
     * applicable connection element of the request's spec, and stores it under
     * DEFAULT_NAME_PROPERTY. It runs first in prepareSignons, so credentials in the spec take
     * precedence over Content Manager signons. If createSignon returns null, the map stays empty
     * for the next source.
     */
    private void populateWithSignonFromV5Spec(ExecutionEnvironment env, String camPassport, DataSource aDataSource) {
        // V5 spec take precedence
        // In certain cases, Report Spec connection points to the same datasource, but overrides signon(search path)
        IRequestEnvironment reqEnv = env.getRequestEnvironment();
        Element connectionElement = env.getConnectionElement();
        // The request's Content Manager user name is passed along to the signon.
        String cmUserName = ContentManager.getUserName(reqEnv);
        
        Element matchingConnectionElement = getConnectionElementWithMatchingDatasourceName(connectionElement);
        if (matchingConnectionElement != null)
            connectionElement = matchingConnectionElement;
        else
            connectionElement = getMostNestedConnectionElement(connectionElement);
        
        String userName = null;
        IEncryptedObject<String> password = null;
        IEncryptedObject<String> cubePassword = null;

        try {
            Element userNameElement = connectionElement.element(USERNAME);
            if (userNameElement != null)
                userName = userNameElement.attributeValue("value");
            
            Element cubePasswordElement = connectionElement.element(CUBE_PASSWORD);
            Element passwordElement = connectionElement.element(PASSWORD);
            
            // cube case
            if ( cubePasswordElement != null )
            {   // swap password to cubePassword later
                // When both elements exist, cubePassword is read in place of password. The value
                // read is moved to cubePassword below, so the signon carries only one of the two.
                passwordElement = cubePasswordElement; 
            }
            
            if (passwordElement != null) {
                // A non-empty plain value attribute is wrapped as is. An empty or absent one means
                // the password may be given, as base64 of protected UTF-8 bytes, in an
                // encryptedValue child. When that is also missing or empty, an empty
                // EncryptedObject is used, so a password element with no value still yields a
                // non-null password.
                if ( passwordElement.attributeValue("value") != null && 
                     passwordElement.attributeValue("value").length() != 0){   // not NULL at this point  
                        password = new EncryptedObject<String>(passwordElement.attributeValue("value").toString());
                    
                      }
                else {  // blank indicates can be from encrypted
                    Element encryptedPswdElement = passwordElement.element("encryptedValue");
                    if (encryptedPswdElement != null) {
                        if ( encryptedPswdElement.attributeValue("value") != null &&
                                encryptedPswdElement.attributeValue("value").length() > 0) {    // Not NULL at this point  
                            password = EncryptedObject.fromProtectedUTF8(base64.decode(0, encryptedPswdElement.attributeValue("value")));
                        }
                        else  // blank
                            password = new EncryptedObject<String>();
                    }
                    else  // encryptedPassword = null
                        password = new EncryptedObject<String>(); 
                }
            }
            if (cubePasswordElement != null) {
                cubePassword = password;
                password = null;
            }
                
        } 
        catch (Exception ex) 
        {
            // Any failure, including bad base64 or protected bytes, is reported as a signon
            // decryption error.
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToDecryptDataSourceSignon, ex);
        }
        
        // Only the provider type, the V5_CREDENTIAL name, the user name, the password, the request
        // user name and the cube password are supplied; the other positions are null.
        IDataSourceConnectionSignon signon = DataSourceConnectionSignon.createSignon(aDataSource.getType(),
                                                                                     V5_CREDENTIAL,
                                                                                     null,
                                                                                     userName,
                                                                                     password,
                                                                                     null,
                                                                                     cmUserName,
                                                                                     cubePassword,
                                                                                     null,
                                                                                     null,
                                                                                     null);
        // A null signon leaves the map empty, so prepareSignons goes on to Content Manager.
        if ( signon != null ) {
            signons.put(DEFAULT_NAME_PROPERTY, signon);
        }
    }

    /**
     * Third source: stores the user's personal credential from the user profile service under
     * DEFAULT_NAME_PROPERTY when one exists.
     */
    private void populateWithSignonFromPersonalDSCredentials(IRequestEnvironment reqEnv, String camPassport) {
      IDataSourceConnectionSignon signon = getSignonFromUPS(camPassport, reqEnv, dataSource);
      if ( signon != null ) {
          signons.put(DEFAULT_NAME_PROPERTY, signon);
      }
    }

    /**
     * Decrypts every signon of this connection in Content Manager with the data source's crypto
     * handle and delegated credential, and stores each non-null result under its default name. For
     * TM data source types, a non-null SKIP_SIGNONS parameter skips the whole step.
     */
    private void populateWithSignonsFromDSConnection(IRequestEnvironment reqEnv,
                                                     String camPassport) {
        // fetch from CM
        ICMDataSource ds = ContentManager.getDataSource(reqEnv, dataSource.getCMDataSourceName());
        ICMConnection conn = ds.getConnection(getName());
        IDataSourceConnectionSignon signon = null;
        
        if ( !DataSourceTypeEnum.isTM(dataSource.getType()) || (null == getConnectionParameter(SKIP_SIGNONS))) {
            Collection<ICMSignon> cmSignons = conn.getSignons();
            if ( cmSignons != null ) {
                for(ICMSignon cmSignon : cmSignons) {
                    signon = decryptSignon(dataSource.getType(), cmSignon.getDefaultName(), cmSignon.getSearchPath(), cmSignon.getCredential(), ds.getCryptoHandle(), camPassport, connectionString, ds.getDelegatedCredential());
                    if ( signon != null ) {
                        signons.put(cmSignon.getDefaultName(), signon);
                    }
                }
             }   
        }
    }

    /**
     * Final source: decrypts the API token as credential XML and builds a signon from only its
     * auth key and secret key, stored under the signon's own name. A token that cannot be parsed
     * or decrypted throws an XQERuntimeException, which passes through prepareSignons unchanged.
     */
    private void populateWithSignonFromApiToken() {
        Credentials creds = retrieveCredentials(apiToken);
        IDataSourceConnectionSignon signon = DataSourceConnectionSignon.createSignon(null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     creds.getAuthKey(),
                                                                                     creds.getSecretKey());

        if (signon != null) {
            signons.put(signon.getName(), signon);
        }
    }

    /**
     * Compares only with the Content Manager data source name, not the plain name. A missing
     * dataSource child or value attribute gives false.
     */
    private boolean sameDataSource(Element nestedConnection)
    {
        Element datasourceElement = nestedConnection.element("dataSource");
        if (datasourceElement != null)
        {
            if (dataSource.getCMDataSourceName().equals(datasourceElement.attributeValue("value")))
                return true;
        }
        
        return false;
    }

    /**
     * Fills signons once, under the write lock, trying each source only while the map is still
     * empty, so the first source that yields anything supplies all the signons. When signons is
     * already non-null, even if it is empty, nothing is done. camPassport is passed through to the
     * sources that decrypt or call services.
     */
    private void prepareSignons(String camPassport)
    {
        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(env == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }        
        
        signonsLock.writeLock().lock();
        try {
            IRequestEnvironment reqEnv = env.getRequestEnvironment();
            if ( signons == null ) {
                // Flat3Map keeps up to three entries in fields and switches to a hash map beyond
                // that. The map is assigned before any source runs, so an exception part way
                // through leaves a non-null map, and later calls do not retry until the map is
                // reset.
                signons = new Flat3Map();

                // 1. get signon from model (v5)
                populateWithSignonFromV5Spec(env, camPassport, dataSource);

                // 2 get signon from datasource connection
                if (signons.isEmpty()) {
                    populateWithSignonsFromDSConnection(reqEnv, camPassport);
                }

                // 3 fallback: per-user (personal) credentials
                if (signons.isEmpty()) {  // ALWAYS ADOPT as DEFAULT
                    populateWithSignonFromPersonalDSCredentials(reqEnv, camPassport);
                }

                // 4. fall back to API Token if used
                if (signons.isEmpty() && null != apiToken) {
                    // Reached only for connections constructed with an API token.
                    populateWithSignonFromApiToken();
                }
            }
        }
        catch (XQERuntimeException rte) {
            // A data source missing from Content Manager is not an error here: the method returns
            // with whatever the spec step put in the map. Any other XQERuntimeException passes
            // through unchanged, and every other throwable is wrapped with the connection and data
            // source names.
            if (rte.getMessageKey() == XQEMessageKeys.DS_DataSourceNotFound){
                return;
            }
            throw rte;
        }
        catch ( Throwable ex) {
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToRetrieveDataSourceSignons, ex,  this.getName(), dataSource.getCMDataSourceName());
        }
        finally {
            signonsLock.writeLock().unlock(); 
        }
    }

    /**
     * Asks the user profile service, using the passport and request cookies, for the personal
     * credential of this data source and connection. Returns null when the service has none, and
     * any failure becomes a decryption error.
     */
    private IDataSourceConnectionSignon getSignonFromUPS(final String camPassport,
                                                         final IRequestEnvironment reqEnv, final DataSource ds) {
        IDataSourceConnectionSignon signon = null;
        
        // For personal signons, we will get the signon from UPS
        try {
            UserProfileServiceClient upsClient = new UserProfileServiceClient(camPassport, reqEnv.getCookies());
            String[] encryptedCredential = upsClient.getPersonalDataSourceCredential(dataSource.getCMDataSourceName(), getName());
            if ( encryptedCredential == null ) {
                return signon;
            }
            
            // Re-create a DataSourceConnectionSignon from the retrieved signon
            String encryptedXML = "<credential><encryptedValue>" + encryptedCredential[1]+"</encryptedValue></credential>";
            // The reply carries a store ID at index 0 and the encrypted value at index 1. These
            // are rebuilt into the credential/encryptedValue document shape that
            // retrieveCredentials parses and a storeID search path, then decrypted with no crypto
            // handle or delegated credential.
            String signonSearchPath = "storeID(\"" + encryptedCredential[0] + "\")";
         
            signon = decryptSignon(dataSource.getType(), DATASOURCE_CREDENTIAL, signonSearchPath, encryptedXML, null, camPassport, connectionString, null);
            if ( signon == null ) {
                return signon;
            }
            signons.put(DEFAULT_NAME_PROPERTY, signon);
        }
        catch(Exception ex) {
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToDecryptDataSourceSignon, ex); 
        }

        return signon;
    }

    // ##############################################
    // DataSourceConnection
    // ##############################################
    @Override
    public List<IDataSourceConnectionCommandBlock> getCommandBlock(Commands key)
    {
        // Returns the Content Manager command blocks stored for this connection under the key, in
        // the request's run locale. Returns null when the data source is not in Content Manager.
        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(env == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        RequestEnvironment reqEnv = env.getRequestEnvironment();

        try
        {
            ICMDataSource ds = ContentManager.getDataSource(reqEnv, getDataSource().getCMDataSourceName());
            ICMConnection conn = ds.getConnection(getName());
            
            return conn.getCommandBlocks(reqEnv, reqEnv.getRunLocale(), key);
        }
        catch (XQERuntimeException rte)
        {
            if (rte.getMessageKey() == XQEMessageKeys.DS_DataSourceNotFound) {
                return null; 
            }
            throw rte;
        }        
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getIsolationLevel()
    {
        return isolationLevel;
    }

    @Override
    public String getApiToken()
    {
        return apiToken;
    }

    @Override
    public Element asXML()
    {
        // Writes name and search path, plus each signon's own XML once signons have been prepared;
        // before prepareSignons or after invalidation, only name and search path appear.
        Element connectionElement = DocumentHelper.createElement("connection");
        // @name
        Element nameElement = connectionElement.addElement(NAME);
        nameElement.addAttribute("value", this.name);
        
        // search path
        Element searchPathElement = connectionElement.addElement(SEARCH_PATH);
        searchPathElement.addAttribute("value", searchPath);
        
        if (signons != null) {
            signonsLock.readLock().lock();
            try {
                for ( Iterator<IDataSourceConnectionSignon> it = signons.values().iterator(); it.hasNext();) {
                    IDataSourceConnectionSignon aSignon = it.next();
                    connectionElement.add(aSignon.asXML());
                }
            }
            finally {
                signonsLock.readLock().unlock();
            }
        }

        return connectionElement;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    @Override
    /*
     *  Use connection parameters to communicate with providers.
     */
    public Object getConnectionParameter(String key) {
        Object o;
        synchronized(connectionParameters)
        {
            o = connectionParameters.get(key);
        }
        return o;
    }

    @Override
    public void setConnectionParameter(String key, Object value)
    {
        // Goes through the synchronized wrapper, so a value set here is visible to
        // getConnectionParameter on other threads.
        connectionParameters.put(key, value);
    }

    /**
     * Same as the two-argument form with no namespace default.
     */
    public static Credentials retrieveCredentials(final String encryptedXML)
    {
        return retrieveCredentials(encryptedXML, null);
    }
    
    /**
     * Parses in two passes. The outer XML's encryptedValue text is base64-decoded and decrypted by
     * CryptoProvider into UTF-8 credential XML, which is then searched for each known child
     * element. A null input, unparsable outer or inner XML, or a missing encryptedValue throws an
     * unable-to-parse error; a failed decryption throws an unable-to-decrypt error. aNamespace is
     * used when the inner document has no namespace element.
     */
    public static Credentials retrieveCredentials(final String encryptedXML, final String aNamespace)
    {
        if (encryptedXML == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToParseDataSourceSignon); 
        }

        // This is the base64 encoding of the encrypted value
        String base64EncodedString = null;
        String decryptedCredentials = null;
        String username = null;
        IEncryptedObject<String> password = null;
        String sapTicket = null;
        IEncryptedObject<String> cubePassword = null;
        String namespace = aNamespace;
        IEncryptedObject<String> accessToken = null;
        IEncryptedObject<String> idToken = null;
        IEncryptedObject<String> authKey = null;
        IEncryptedObject<String> secretKey = null;

        XQESAXReaderPool pool = XQESAXReaderPool.getInstance();

        try {
            // Readers come from a shared pool and are returned in finally even when parsing fails.
            SAXReader reader = pool.borrowReader();
            try
            {
                Document doc = reader.read(new StringReader(encryptedXML));
                Element encryptedValueElement = doc.getRootElement().element("encryptedValue");
                // If the root has no encryptedValue child, the resulting NullPointerException is
                // caught below and reported as a parse error.
                base64EncodedString = encryptedValueElement.getText();
            }
            finally
            {
                pool.returnReader(reader);
            }
        }
        catch (Exception e)
        {
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToParseDataSourceSignon, e);
        }
        if (base64EncodedString == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToParseDataSourceSignon);
        }
        
        byte decodedVal[] = base64.decode(0, base64EncodedString);
        try
        {
            decodedVal = CryptoProvider.decrypt(decodedVal);
            decryptedCredentials = new String(decodedVal, UTF_8_CHARSET);
        }
        catch (Exception ex)
        {
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToDecryptDataSourceSignon, ex);
        }
        
        String validdecryptedCredentials = decryptedCredentials;
        try {
            SAXReader reader = pool.borrowReader();
            try{
                
                // Every occurrence of MISS_SPELLED_PSWD_TAG is replaced by PASSWORD_TAG in a copy
                // of the text before parsing, while decryptedCredentials keeps the text as
                // decrypted.
                if (decryptedCredentials.contains(MISS_SPELLED_PSWD_TAG)) {
                    // replace the misspelled password tag before parsing
                    validdecryptedCredentials = decryptedCredentials.replace(MISS_SPELLED_PSWD_TAG, PASSWORD_TAG);
                }

                Document doc = reader.read(new StringReader(validdecryptedCredentials));
                Element credentialsElement = doc.getRootElement();
    
                // Each element is optional and an absent one leaves its field null. Element text
                // is taken as is, so an empty element gives an empty value rather than null.
                Element usernameElement = credentialsElement.element(USERNAME);
                if (usernameElement != null)
                {
                    username = usernameElement.getText();
                }
    
                Element passwordElement = credentialsElement.element(PASSWORD);
                if (passwordElement != null)
                {
                    password = new EncryptedObject<String>(passwordElement.getText());
                }
    
                Element sapTicketElement = credentialsElement.element(SAP_TICKET);
                if (sapTicketElement != null)
                {
                    sapTicket = sapTicketElement.getText();
                }
                Element cubePasswordElement = credentialsElement.element(CUBE_PASSWORD);
                if (cubePasswordElement != null)
                {
                    cubePassword = new EncryptedObject<>(cubePasswordElement.getText());
                }
    
                Element namespaceElement = credentialsElement.element("namespace");
                if (namespaceElement!=null)
                {
                    namespace = namespaceElement.getText();
                }
    
                Element accesTokenElement = credentialsElement.element(ACCESSTOKEN);
                if (accesTokenElement!=null)
                {
                    accessToken = new EncryptedObject<String>(accesTokenElement.getText());
                }
    
                Element idTokenElement = credentialsElement.element(IDTOKEN);
                if (idTokenElement!=null)
                {
                    idToken = new EncryptedObject<String>(idTokenElement.getText());
                }
    
                Element authKeyElement = credentialsElement.element(AUTHKEY);
                if (authKeyElement!=null)
                {
                    authKey = new EncryptedObject<String>(authKeyElement.getText());
                }
    
                Element secretKeyElement = credentialsElement.element(SECRETKEY);
                if (secretKeyElement!= null)
                {
                    secretKey = new EncryptedObject<String>(secretKeyElement.getText());
                }
            }
            finally
            {
                pool.returnReader(reader);
            }
        }
        catch(Exception e){
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToParseDataSourceSignon, e); 
        }

        return new Credentials(username, password, sapTicket, cubePassword, namespace, accessToken, idToken, authKey, secretKey);
    }

    /**
     * Decrypts the credential document, then builds the signon for the provider type with the
     * request user name, the crypto handle reference and the delegated credential. For a JDBC
     * provider type that yields a user-name and password signon, the JDBC provider is told which
     * database user this encrypted credential belongs to; a tracing wrapper around the provider is
     * unwrapped first. Needs an execution environment on the current thread.
     */
    public static IDataSourceConnectionSignon decryptSignon(String providerType,
                                                            String defaultName,
                                                            String path,
                                                            String encryptedXML,
                                                            IResourceHolder<? extends ICryptoHandle> cryptoHandleRef,
                                                            String camPassport,
                                                            String connectionString,
                                                            JCAMImpersonator.DelegatedCredential delegatedCredential)
    {
        if (encryptedXML == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToParseDataSourceSignon);
        }

        // Parsed with no namespace default.
        Credentials credentials = retrieveCredentials(encryptedXML);

        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();

        IDataSourceConnectionSignon signon = DataSourceConnectionSignon.createSignon(
            providerType, defaultName, path, credentials, ContentManager.getUserName(env.getRequestEnvironment()), cryptoHandleRef, 
            connectionString, delegatedCredential);
        
        if (signon != null && signon instanceof UsernamePasswordSignon && DataSourceTypeEnum.isJDBC(providerType)) {
            IDataProvider provider =  ProviderManager.getInstance().getProvider(providerType);
            if (provider instanceof TraceRelationalDataProvider) {
                provider = ((TraceRelationalDataProvider) provider).getProvider();
            }

            if (provider instanceof JDBCDataProvider) {
                ((JDBCDataProvider)provider).registerCredentialToDBUser(encryptedXML, credentials.username);
            }
        }
        
        return signon;
    }

    @Override
    public String getSearchPath() {
        return searchPath;
    }

    @Override
    public String getNamespace()
    {
        return this.namespace;
    }

    @Override
    public boolean hasResolvedSignon()
    {   
        if (resolvedSignon != null) {
            return true;
        }
        return false;
    }
    
    /**
     * True when signons were prepared but came out empty and nothing is resolved, which is the
     * state getSignon leaves after returning null.
     */
    public boolean signonInInvalidState() { // signons cached before the first signons resolved is invalid
        if ( (signons != null) && signons.isEmpty() && (resolvedSignon == null) ) {
            return true;
        }
        return false;
    }
    
    /**
     * Clearing both fields under the write lock makes the next getSignon rebuild the map from all
     * sources and choose again.
     */
    @Override 
    public void invalidateResolvedSignon()
    {
        signonsLock.writeLock().lock();
        try {
            resolvedSignon = null;
            signons = null;
        } finally {
            signonsLock.writeLock().unlock();
        }
    }

    @Override
    public String toString()
    {
        // Uses the raw connection string with no signon substituted.
        StringBuilder buffer = new StringBuilder();
        buffer.append("DataSourceConnection[name=").append(getName());
        buffer.append(", connectionString=").append(getConnectionString(null));
        buffer.append("]");
        return buffer.toString();
    }
    
    /**
     * Looks up this connection by Content Manager data source name and connection name. A null
     * result is turned into an internal error by both callers.
     */
    private ICMConnection getCMConnection()
    {
        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(env == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        
        return ContentManager.getConnection(env.getRequestEnvironment(), getDataSource().getCMDataSourceName(), name);
    }
    
    @Override
    public String getUserGroups()
    {
        String userGroups = null;
        
        ICMConnection cs = getCMConnection();
        if (null != cs) { 
            userGroups = cs.getUserGroups();
            return userGroups;            
        }
        else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          "CM connection missing.");  
        }  
    }
    
    @Override
    public void setUserGroups(String userGroups)
    {
        ICMConnection cs = getCMConnection();    
        if (null != cs) { 
            cs.setUserGroups(userGroups);            
        }
        else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          "CM connection missing");
        }
    }

    /**
     * Replaces the whole map without touching resolvedSignon, so a signon that is already resolved
     * keeps being returned by getSignon. A null map makes the next getSignon prepare signons
     * again.
     */
    public void setSignons(Map<String, IDataSourceConnectionSignon> newSignons)
    {
        signonsLock.writeLock().lock();
        try {
           this.signons = newSignons;
        } finally {
            signonsLock.writeLock().unlock();
        }
    }
    
    /**
     * Works out the database user for JDBC data sources without resolving a signon. A resolved
     * signon answers directly; otherwise a username element in the spec is used, and then Content
     * Manager signons. Returns null for non-JDBC types or providers, when there is no execution
     * environment, for Microsoft or Java-Kerberos sources whose data source has a crypto handle,
     * when SKIP_SIGNONS is set, when there are no signons, or when a requested name matches
     * nothing.
     */
    @Override
    public String getDBUserNameFromConnectionElementOrCredential()
    {
        if(!DataSourceTypeEnum.isJDBC(dataSource.getType())) {
            return null;
        }
        
        IDataProvider provider = ProviderManager.getInstance().getProvider(dataSource.getType());
        if (provider instanceof TraceRelationalDataProvider) {
            provider = ((TraceRelationalDataProvider) provider).getProvider();
        }

        if (!(provider instanceof JDBCDataProvider)) {
            return null;
        }
        
        // fast path:
        if (resolvedSignon != null) {
            // Any other kind of resolved signon gives null rather than falling back to the spec or
            // Content Manager.
            if (resolvedSignon instanceof UsernamePasswordSignon) {
                return ((UsernamePasswordSignon)resolvedSignon).getUserName();
            }
            return null;
        }
        
        ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if (env == null) {
            return null;
        }

        if (DataSourceTypeEnum.isMicrosoft(dataSource.getType()) ||
            DataSourceTypeEnum.supportsJavaKerberos(dataSource.getType(), connectionString)
            ) {
            // no user name when the datasource has a crypto handle
            ICMDataSource cmDS = ContentManager.getDataSource(env.getRequestEnvironment(), dataSource.getCMDataSourceName());
            // For these types, a crypto handle on the Content Manager data source means no user
            // name is reported.
            if (cmDS.getCryptoHandle() != null) {
                return null;
            }
        }

        Element connnectionElement = env.getConnectionElement();
        Element matchingConnectionElement = getConnectionElementWithMatchingDatasourceName(connnectionElement);
        if (matchingConnectionElement != null)
            connnectionElement = matchingConnectionElement;
        else
            connnectionElement = getMostNestedConnectionElement(connnectionElement);
        
        // A username on the spec's applicable connection element takes precedence over Content
        // Manager signons, as it does in populateWithSignonFromV5Spec.
        Element userNameElement = connnectionElement.element(USERNAME);
        if (userNameElement != null)
            return userNameElement.attributeValue("value");
        
        if (null != getConnectionParameter(SKIP_SIGNONS)) {
            return null;
        }

        ICMDataSource cmDS = ContentManager.getDataSource(env.getRequestEnvironment(), dataSource.getCMDataSourceName());
        ICMConnection cmConn = cmDS.getConnection(getName());
        Collection<ICMSignon> cmSignons = cmConn.getSignons();
        if (cmSignons.isEmpty()) {
            return null;
        }

        // fast path: non ambiguous signon
        if (cmSignons.size() == 1) {
            // With one signon, its credential is used whatever name the spec gives. With several,
            // the spec's name must equal a default name exactly, case included, unlike
            // getEncryptedSignon.
            return ((JDBCDataProvider)provider).getDBUserFromCredential(cmSignons.iterator().next().getCredential());
        }

        String signonName =  getSignonName(env.getRequestEnvironment(), env.getConnectionElement());
        if (signonName != null) {     
            for(ICMSignon cmSignon : cmSignons) {
                if(signonName.equals(cmSignon.getDefaultName()))
                    return ((JDBCDataProvider)provider).getDBUserFromCredential(cmSignon.getCredential());
            }
       }
        return null; // NULL indicates nothing on the connection element or signons.
    }

    /**
     * Always true for this class.
     */
    @Override
    public boolean isModelConnection() {
        return true;
    }

    public boolean isAssemblyOfConnections(){
        return this.isAssembly;
    }
 
    public List<DataSourceConnection> getAssemblyOfConnections(){
        return this.connectionsAssembly;
    }

    public void tryExpand() {
        synchronized (this.connectionsAssembly) {
            if (isAssemblyOfConnections() && this.connectionsAssembly.isEmpty()) {
                String[] uriKeyValue = ConnectionUtil.extractKeyValuePair(connectionString, "URL");
                // A URL containing a macro pound sign is rejected before it is split.
                if (MacroExpander.containsPound(uriKeyValue[1])){
                    throw new XQERuntimeException(XQEMessageKeys.GEN_UnsupportedAssemblyURLWithMacros, uriKeyValue[1]);
                }
                String[] uris = uriKeyValue[1].split(URI_DELIMITER_REGEX);
                for (String uri: uris){
                    if (!uri.startsWith("file://")) {
                        throw new UnsupportedOperationException("Only FILE protocol is supported for Assembly URIs.");
                    }
                    
                    String fileExt = FilenameUtils.getExtension(uri);
                    // The extension is upper-cased and must name a FileType constant; otherwise
                    // valueOf throws IllegalArgumentException before the switch, and that includes
                    // an empty extension.
                    FileUtil.FileType assemblyType = FileUtil.FileType.valueOf(fileExt.toUpperCase());
                    switch (assemblyType) {
                        case JSON:      
                            populateAssemblyOfConnections(JSONAssemblyHelper.getJSONAssemblyHelper(this));
                            break;
                        case XML:
                            throw new UnsupportedOperationException("XML assembly files are not supported.");
                        default:
                            throw new UnsupportedOperationException("Assembly files of type UNKNOWN are not supported.");
                    }
                }
            }
        }
    }

    /**
     * Construct new connections as AssemblyOfDatasets and add to connectionsAssembly.
     * 
     * @param jsonAssemblyHelper data holder for parsing results of JSON assembly
     */
    private void populateAssemblyOfConnections(JSONAssemblyHelper jsonAssemblyHelper) {
        
        JSONArray datasets = jsonAssemblyHelper.getDatasets();
        
        // Each dataset becomes a child connection named after the dataset and sharing this
        // connection's DataSource. The short constructor is used, so children have no search path,
        // namespace or API token.
        for (int i = 0; i < datasets.size(); i++) {
            JSONObject dataset = (JSONObject) datasets.get(i);
            StringBuilder newConnectionString = new StringBuilder(ConnectionUtil.generateConnectionString(jsonAssemblyHelper, dataset));
                     
            //If the inner connection has no SUBTYPE key/value but this connection has one, copy it to the inner connection string
            String [] newSubtypeKVPair = ConnectionUtil.extractKeyValuePair(newConnectionString.toString(), "SUBTYPE");
            String [] currSubtypeKVPair = ConnectionUtil.extractKeyValuePair(this.connectionString, "SUBTYPE");       
            // For example, if this connection string has SUBTYPE=x and a dataset's generated
            // string has none, then ;SUBTYPE=x is appended. A dataset that already has a SUBTYPE
            // keeps its own.
            if (newSubtypeKVPair == null && currSubtypeKVPair != null){
                newConnectionString.append(';');
                newConnectionString.append("SUBTYPE");
                newConnectionString.append("=");
                newConnectionString.append(currSubtypeKVPair[1]);
            }
            
            DataSourceConnection dsConnection = new DataSourceConnection(jsonAssemblyHelper.getDatasetName(dataset), newConnectionString.toString(), this.getDataSource());
            this.connectionsAssembly.add(dsConnection);
        }        
    }
    
    /**
     * Charset used to turn the decrypted credential bytes into XML text.
     */
    private static final String UTF_8_CHARSET = "UTF-8";
    /**
     * Pattern.quote makes the plus sign a literal for String.split instead of a regex quantifier.
     */
    private static final String URI_DELIMITER_REGEX = Pattern.quote("+");
    private static final String MISS_SPELLED_PSWD_TAG = "</passwrod>";
    private static final String PASSWORD_TAG = "</password>";
}
