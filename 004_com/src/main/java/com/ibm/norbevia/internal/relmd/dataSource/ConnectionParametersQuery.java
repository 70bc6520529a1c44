/*
 * Builds the connection parameters for a relational metadata import by querying a content manager
 * service through the given port. It checks the session's import capability, settles on one usable
 * data source connection, parses its command blocks, and expands macros in the connection string
 * through a REST call. A connection string carrying the Kerberos or integrated-security marker
 * runs a negotiation loop that repeats a signon query while the server answers with a negotiate
 * fault. It then ends construction early with a parser bound to an anonymous signon object.
 * Otherwise stored or supplied credentials (an API token replaces them when both exist) are
 * decrypted through the toolkit, the string is parsed with them, and an optional proxy credential
 * is looked up. After construction the accessors delegate to that parser and those credentials,
 * and the shared header is what the negotiation loops mutate and macro expansion reads.
 */
package com.ibm.norbevia.internal.relmd.dataSource;

import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.Commands;
import com.ibm.cognos.internal.relmd.dataSource.DataSourceConnectionCommandBlock;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;

import com.norbevia.ccl4j.util.CCLWeb64;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.AnyTypeProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.CookieVar;
import com.norbevia.developer.schemas.bibus._3.Credential;
import com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlock;
import com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp;
import com.norbevia.developer.schemas.bibus._3.DataSourceConnection;
import com.norbevia.developer.schemas.bibus._3.DataSourceSignon;
import com.norbevia.developer.schemas.bibus._3.Guid;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.data.providers.secbridge.relmd.CAMImpersonate;
import com.norbevia.xqe.data.providers.secbridge.relmd.LocaleConverter;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnectionProxySignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnectionStringParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnnectionSignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;

/**
 * The Class ConnectionParametersQuery.
 */
public class ConnectionParametersQuery implements ConnectionParameters {

	/** The Constant IBMCOGNOS_AUTHENTICATION_JAVA_KRB5. */
	private final static String IBMCOGNOS_AUTHENTICATION_JAVA_KRB5 = "ibmcognos.authentication=java_krb5"; //$NON-NLS-1$

	/** The Constant PART_NAME. */
	private final static String PART_NAME = "biBusHeader"; //$NON-NLS-1$

	/** The Constant NAMESPACE. */
	private final static String NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/"; //$NON-NLS-1$
	
	/** The Session search path */
	public static final String SESSION_SEARCHPATH="~~";
	
	/** The Default name search path */
	public static final String DEFAULTNAME_SEARCHPATH="~";
	
	/** The ADMINROOT search path */
	public static final String ADMINROOT_SEARCHPATH="CAMID(\":\")";	
	
	/** The XPATH constant for password.*/
	public static final String PASSWORD = "password"; //$NON-NLS-1$

	/** The XPATH constant for username.*/
	public static final String USERNAME = "username"; //$NON-NLS-1$
	
	/**
	 * Quote characters used to wrap names in search paths: a name that contains a single quote is
	 * wrapped in double quotes, any other name in single quotes.
	 */
	public static final String DOUBLE_QUOTE = "\""; //$NON-NLS-1$
	public static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$	


	/** The integrated security param */
	private final static String INTEGRATED_SECURITY = "integratedSecurity=true";//$NON-NLS-1$
	
	/** The constants of exception.*/
    private static final String EXCEPTION = "exception";
    /**
     * Element names read from the CAM part of a fault header: exception/errorCodeString holds the
     * fault code and exception/promptInfo/securityBlob the server's blob for the next negotiation
     * round.
     */
    private static final String ERRORCODESTRING = "errorCodeString";    
	private static final String PROMPT_INFO = "promptInfo";
	private static final String SECURITYBLOB = "securityBlob";
	
	/**
	 * Substring a connection string must contain for connectionQuery to keep it when the query
	 * returns several connections.
	 */
	private static final String JDBC_CONNECTION_STRING_PREFIX = "URL=jdbc:";//$NON-NLS-1$
	/**
	 * Fault code, compared ignoring case, that parseAuthException treats as a request to continue
	 * negotiating rather than a real failure.
	 */
	protected static final String CAM_AUTH_NEGOTIATE = "camAuthNegotiate";
	
	/**
	 * Element names inside a stored command block document as parseCommandBlock reads it: commands
	 * holds the command elements, arguments holds name/value pairs, sql holds the statement text.
	 */
	private static final String ELEM_SQL="sql"; //$NON-NLS-1$
	private static final String ELEM_ARGUMENTS="arguments"; //$NON-NLS-1$
	private static final String ELEM_COMMANDS="commands"; //$NON-NLS-1$
	private static final String ELEM_VALUE="value";
	private static final String ELEM_NAME="name";
	
	private static final String CONNECTION_STRING_PROPERTY = "connectionString";
	private static final String DISABLED_STRING_PROPERTY = "disabled";

	/**
	 * Command element names that select a block type; any other element under commands produces no
	 * block and is skipped.
	 */
	private static final String CMD_SESSION_START="sessionStartCommand"; //$NON-NLS-1$
	private static final String CMD_SESSION_END="sessionEndCommand"; //$NON-NLS-1$	
	private static final String CMD_SQL="sqlCommand"; //$NON-NLS-1$	
	

	/** The connection string parser */
	private ConnectionStringParameters m_connectionStringParser;

	/** The credentials decrypter */
	private ConnnectionSignonParameters m_credentialsDecrypt;

	/** The proxy credentials decrypter */
	private ConnectionProxySignonParameters m_proxyCredentialsDecrypt;

	/** The vendor type */
	private Database.EVendorType m_vendorType;

	/** The raw vendor type */
	private Database.EVendorType m_rawVendorType;
	
    /** The delegated credential*/
    private JCAMImpersonator.DelegatedCredential credential;
 
    /** Is kerberos connection */
    private boolean m_isKerberos; 
    
    /**
     * Built once in the constructor by parseCommandBlocks; a key is present only for the command
     * properties the connection actually carries.
     */
    private EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands; 
    
    /**
     * Cookie name/value pairs copied lazily from the header's session on the first expandMacro
     * call; it stays null when the header has none, so the copy is retried on each call.
     */
    private Map<String, String> cookies = null;
    /**
     * Web64-encoded passport cookie built lazily by generatePassportFromCAM from the header's CAM
     * passport; stays null when the header has no passport.
     */
    private String passport = null;
    
    /**
     * Header shared with the caller: the negotiation loops set and then clear its security blob,
     * and macro expansion reads cookies and the passport from it.
     */
    private BiBusHeader biBusHeader = null;
    
    private String cPassportId = null;
    
	/**
	 * Set only on the integrated-security path, together with the locales filled by
	 * retrieveLocaleFromUserPreferenceVars; the product locale is what the crypto handle
	 * negotiation is given.
	 */
	private boolean m_isIntegratedSecurity = false;

	private String  m_contentLocale = null;
	private String  m_productLocale = null;
	/**
	 * Crypto handle id returned by the last negotiation round in
	 * retrieveCryptoHandleForIntegratedSecurity; null outside the integrated-security path.
	 */
	private String  m_cryptoHandle = null;
	
    /**
     * ConnectionParametersQuery constructor.
     * @param dataSource
     * @param port
     * @throws Exception
     */
    	
    public ConnectionParametersQuery(MetadataSource dataSource, ContentManagerService_PortType port, ValueDecryption valueDecrypter) throws Exception {
        // Delegates with a newly created header, so every later step that reads or writes the
        // header works on that object.
        this(dataSource, port, valueDecrypter, new BiBusHeader());
    }
    
    /**
     * Steps run in a fixed order: capability check, connection lookup, command blocks, macro
     * expansion, then the authentication mode. The Kerberos and integrated-security tests look for
     * their markers in the already expanded string, so moving expansion after them would change
     * which path is taken.
     */
    public ConnectionParametersQuery(MetadataSource dataSource, ContentManagerService_PortType port, ValueDecryption valueDecrypter , BiBusHeader header) throws Exception {
        biBusHeader = header;
        
        // Get the connection
        // Specify the search path
        SearchPathMultipleObject sessionSearchPath = new SearchPathMultipleObject(SESSION_SEARCHPATH);
        
        // Only userCapabilities is requested; the first object returned for the session path is
        // taken as the session.
        PropEnum[] props = {PropEnum.userCapabilities};
        
 		Session session = (Session)port.query(sessionSearchPath, props, null, null)[0];
 		UserCapabilityEnum[] userCapabilities = session.getUserCapabilities().getValue();
 		List<UserCapabilityEnum> userCapabilitiesList = Arrays.asList(userCapabilities);

		// A session without canImportRelationalMetadata fails with insufficentCapabilities before
		// any data source is queried.
		if ( -1 == userCapabilitiesList.indexOf(UserCapabilityEnum.canImportRelationalMetadata) ) {
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.insufficentCapabilities);
		}
        
        // Find the data source connection
        String dataSourceConnectionPath = buildDataSourceConnectionSearchPath(dataSource);
       
        // Throws dataSourceConnectionNotFound when nothing usable matches, or
        // ambiguousDataSourceConnections when several enabled JDBC connections remain.
        DataSourceConnection dataSourceConnection = connectionQuery(dataSourceConnectionPath, port);

        // Parse command blocks for this ds connection
        commands = parseCommandBlocks(dataSourceConnection); 
        
        // Get required properties
        //
        StringProp cmDataSourceConnectionSearchPath = dataSourceConnection.getSearchPath();
        // Replaces the built path with the path the server reports for the chosen connection, so
        // the signon and proxy paths below hang off that exact object instead of the filtered
        // query.
        dataSourceConnectionPath = cmDataSourceConnectionSearchPath.getValue();

        StringProp dataSourceConnectionStringProp = dataSourceConnection
                .getConnectionString();
        String dataSourceConnectionString = dataSourceConnectionStringProp
                .getValue();
        
        // The API token is optional; it stays null when either the property or its value is
        // missing.
        String apiToken = null;
        if (dataSourceConnection.getApiToken() != null && dataSourceConnection.getApiToken().getValue() != null) {
        	apiToken = dataSourceConnection.getApiToken().getValue();
        }
       
		// A '#' is taken as the sign of a macro; only then is the REST expansion called, so a
		// string without '#' passes through unchanged.
		if (dataSourceConnectionString.contains("#")) {
			dataSourceConnectionString = expandMacro(dataSourceConnectionString);
		}
		
		// get toolkit
		MetadataSourceToolkit dataSourceToolkit = RelmdGateway.relmd().xmlApiToolkit().metadataSourceToolkit();

        // return ds connection if kerberos connection
        if (ifKerberosConnection(dataSource, port, header, dataSourceConnectionString, dataSourceToolkit)) return;
        
        // get the signon credentials
        String encryptedCredentialsXml = null;
        
        // Credentials supplied with the data source take precedence and skip the signon query
        // entirely.
        Boolean hasEncryptedCredentialsXml = dataSource.hasEncryptedCredentialsXml();
        if (hasEncryptedCredentialsXml) {
            encryptedCredentialsXml = dataSource.encryptedCredentialsXml();
        } else {
            // Default signon path: signons that are children of the resolved connection.
            String signonSearchPath = dataSourceConnectionPath
                    + "/dataSourceSignon"; //$NON-NLS-1$

            Boolean hasDataSourceSignonName = dataSource.hasDataSourceSignonName();
            String dataSourceSignonName = dataSource.dataSourceSignonName();
            if (hasDataSourceSignonName) {
                // With a signon name the children are filtered by that name, inserted between
                // single quotes as given.
                signonSearchPath += "[@name='" + dataSourceSignonName + "']"; //$NON-NLS-1$; //$NON-NLS-2$
            } else {
                // Without a signon name the path is replaced by a lookup of signons by data source
                // name rather than a child path; signonQuery then keeps only those whose parent
                // store ID matches the connection.
                String dataSourceName = dataSource.dataSourceName();
                signonSearchPath = "dataSourceSignon(" + quoteSearchPathName(dataSourceName) + ")";
            }

	        // Null when no enabled matching signon exists; more than one match throws
	        // ambiguousDataSourceCredentials.
	        DataSourceSignon signon = signonQuery(signonSearchPath, port, dataSourceConnection, dataSourceSignonName);

	        // When no signon is found the encrypted credentials stay null and the connection is
	        // parsed without credentials.
	        if (null != signon) {
	            // Decrypt credentials
	            AnyTypeProp credentialsProp = signon.getCredentials();
	            // A signon that exists but carries no credentials is an error rather than an
	            // anonymous signon.
	            if (null == credentialsProp) {
	                throw new RelmdException(
	                        RelmdException.EErrorType.client,
	                        RelmdException.EErrorCode.missingEncryptedSignonCredentials);
	            }
	            encryptedCredentialsXml = credentialsProp.getValue();
	        }
        }

        // Decrypted credentials back userName(), password() and the OIDC and API token accessors.
        if (encryptedCredentialsXml != null) {
            m_credentialsDecrypt = dataSourceToolkit
                    .decryptCredentials(encryptedCredentialsXml, valueDecrypter);
        }
        // An API token, when present, replaces any credentials decrypted just above.
        if (apiToken != null) {
        	m_credentialsDecrypt = dataSourceToolkit
        	                    .decryptCredentials(apiToken, valueDecrypter);		
        }
        // return ds connection if Integrated Security
        if(isIntegratedSecurityConnection(dataSource, port, header, dataSourceConnectionString, dataSourceToolkit)) return;
        // Normal path: the parser receives the decrypted credentials, which may be null.
        m_connectionStringParser = dataSourceToolkit
                .parseConnectionString(dataSourceConnectionString, biBusHeader, m_credentialsDecrypt);

        // The proxy credential is looked up by the name proxy under the connection; when it is
        // absent or has no credentials the proxy accessors return null.
        String proxySignonSearchPath = dataSourceConnectionPath + "/credential"; //$NON-NLS-1$
        proxySignonSearchPath += "[@name='proxy']"; //$NON-NLS-1$
        Credential proxySignon = proxysignonQuery(proxySignonSearchPath, port);
  
        if (proxySignon != null) {
            // Decrypt credentials
            AnyTypeProp proxyCredentials = proxySignon.getCredentials();
            if (proxyCredentials != null) {
                m_proxyCredentialsDecrypt = dataSourceToolkit
                        .decryptProxyCredentials(proxyCredentials.getValue(), valueDecrypter);
            }
        }
	}


   /**
    * Returns false with no side effects when the marker is absent. Otherwise it sets the flag,
    * reads the locales, negotiates a crypto handle and parses with an anonymous signon. It runs
    * after credential decryption, so the anonymous object's userName and password can defer to
    * m_credentialsDecrypt.
    */
   private boolean isIntegratedSecurityConnection(
			final MetadataSource dataSource,
			final ContentManagerService_PortType port, final BiBusHeader header,
			final String dataSourceConnectionString,
			final MetadataSourceToolkit dataSourceToolkit) {
    	// The marker is matched as a plain substring anywhere in the connection string, so
    	// "a=b;integratedSecurity=true;c=d" takes this path.
    	if (dataSourceConnectionString.contains(INTEGRATED_SECURITY)) {
    		m_isIntegratedSecurity = true;
    		// Must run before the negotiation, which converts m_productLocale into the locale it
    		// passes on.
    		retrieveLocaleFromUserPreferenceVars();
    		m_cryptoHandle = retrieveCryptoHandleForIntegratedSecurity(dataSource, port, header);
    		// The anonymous signon reads the enclosing fields at call time, so its user name,
    		// password, crypto handle and content locale follow those fields rather than copies
    		// taken here.
    		m_connectionStringParser = dataSourceToolkit.parseConnectionString(dataSourceConnectionString, biBusHeader, 
                    new ConnnectionSignonParameters() {
    					@Override
    					public String userName() {
                            return (m_credentialsDecrypt != null) ? m_credentialsDecrypt.userName() : 
                                    null;
                        }
    					
    		            @Override
    		            public String password() {
                            return (m_credentialsDecrypt != null) ? m_credentialsDecrypt.password() :
                                   null;
                        }

                        /** @sse ConnectionParameters#getDelegatedCredential() */
                        @Override
                        public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
                            return null;
                        }

                        @Override
                        public boolean isKerberos() {
                            return false;
                        }

						@Override
						public boolean isIntegratedSecurity() {
							return true;
						}

						@Override
						public String getCryptoHandle() {
							return m_cryptoHandle;
						}

						@Override
						public String getContentLocale() {
							return m_contentLocale;
						}

						@Override
						public OIDCCredentialsSignon getOIDCCredentialsSignon() {
							return null;
						}

						@Override
						public ApiTokenSignon getApiTokenSignon() {
							return null;
						}
    				});
    		// The constructor returns right after this, so on this path the proxy credential is
    		// never looked up and the proxy accessors return null.
    		return true;
    	}
		return false;
	}


	/**
	 * 
	 * @param dataSource
	 * @param port
	 * @param header
	 * @param dataSourceConnectionString
	 * @param dataSourceToolkit
	 * @return
	 */
	private boolean ifKerberosConnection(
			final MetadataSource dataSource,
			final ContentManagerService_PortType port, final BiBusHeader header,
			final String dataSourceConnectionString,
			final MetadataSourceToolkit dataSourceToolkit) {
		// Runs before any credentials are resolved, so the Kerberos path never uses stored signon
		// credentials. m_isKerberos is set even when generateCredential returns false; the
		// constructor then continues down the normal path with the flag still true.
		if (dataSourceConnectionString.contains(IBMCOGNOS_AUTHENTICATION_JAVA_KRB5)) {
        	 m_isKerberos = true;
             if (generateCredential(dataSource, port, header)) {
         		// The parser gets a signon with no user name or password; authentication rests on
         		// the delegated credential, read from the field at call time.
         		m_connectionStringParser = dataSourceToolkit.parseConnectionString(dataSourceConnectionString, biBusHeader, 
                        new ConnnectionSignonParameters() {

	    					@Override
	    					public String userName() {
	                            return null;
	                        }
	    					
	    		            @Override
	    		            public String password() {
	                            return null;
	                        }

	                        /** @sse ConnectionParameters#getDelegatedCredential() */
	                        @Override
	                        public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
	                            return credential;
	                        }

	                        @Override
	                        public boolean isKerberos() {
	                            return true;
	                        }

							@Override
							public boolean isIntegratedSecurity() {
								return false;
							}

							@Override
							public String getCryptoHandle() {
								return null;
							}

							@Override
							public String getContentLocale() {
								return null;
							}

							@Override
							public OIDCCredentialsSignon getOIDCCredentialsSignon() {
								return null;
							}

							@Override
							public ApiTokenSignon getApiTokenSignon() {
								return null;
							}	    					
        				});
         		// Tells the constructor to stop here, so no signon, API token or proxy lookup
         		// happens on the Kerberos path.
         		return true;
            }
        }    
		return false;
	}


   /** 
     * Generate credential
     * @param dataSource
     * @param port
     * @param header
     * @return
     */
	private boolean generateCredential(final MetadataSource dataSource,
			final ContentManagerService_PortType port, final BiBusHeader header) {
		// Each round queries the signon's credentials with the current blob in the CAM header. If
		// the very first query succeeds, no negotiation is needed and the method returns false. A
		// fault with the negotiate code yields a server blob that the impersonator answers, and
		// the loop repeats. A success after negotiating ends the loop, and any other fault is
		// rethrown wrapped.
		String base64EncodedSecurityBlob = null;
		boolean isNegotiating = false;
		JCAMImpersonator impersonator = null;
    	// The CAM element of the shared header is mutated in place and the header is re-attached
    	// to the stub each round, so every query carries the latest blob.
    	CAM cam = header.getCAM();
        do {
			SearchPathMultipleObject smo = new SearchPathMultipleObject("dataSourceSignon(" + quoteSearchPathName(dataSource.dataSourceName()) + ")");
			PropEnum[] props = {PropEnum.credentials};

			// On the first round nothing is set, so the header is sent with whatever blob it
			// already holds.
			if(base64EncodedSecurityBlob != null)
				cam.setSecurityBlob(base64EncodedSecurityBlob.getBytes());
		        
			((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE); //$NON-NLS-1$
	        ((Stub)port).setHeader(NAMESPACE, PART_NAME, header);			
			try {
				port.query(smo, props, null, null);
				// A success with no pending negotiation means the server never asked to negotiate,
				// so there is no delegated credential to produce.
				if(!isNegotiating)
					return false;
				else
					isNegotiating = false;
			}catch (Throwable e) {
				// Reset first so that a fault which is not a negotiate request leaves the flag
				// false and is rethrown below.
				isNegotiating = false;
				try {
					BIBusEnvelope envelope = getBIBusEnvelope((Stub)port); 
					if(parseAuthException(envelope)) {
						// The server's next blob, taken from the fault's promptInfo element.
						base64EncodedSecurityBlob = envelope.getCAM().element(EXCEPTION).element(PROMPT_INFO).element(SECURITYBLOB).getText();
						if(impersonator == null)
							impersonator = new JCAMImpersonator();
						// One impersonator is kept across rounds so its negotiation state carries
						// over and the final delegated credential can be read from it.
						base64EncodedSecurityBlob = impersonator.camImpUsrNegotiate(base64EncodedSecurityBlob);
						isNegotiating = true;
					}
				} catch (Exception e1) {
					// A failure while reading the fault replaces the original exception as the
					// cause of the RuntimeException thrown below.
					e = e1;
				}
				if(!isNegotiating)
					throw new RuntimeException(e);
			}
        }while(isNegotiating);
        // Reached only after at least one negotiate round, and that round created the
        // impersonator, so it is non-null here.
        credential = impersonator.getDelegatedCredential();
    	// Clears the blob so later calls using the shared header do not resend it.
    	cam.setSecurityBlob(null);
    	return true;
	}

	/**
	 * get crypto handle here for Integrated Security case
	 * @param dataSource
	 * @param port
	 * @param header
	 * @return
	 */
	private String retrieveCryptoHandleForIntegratedSecurity(final MetadataSource dataSource,
			final ContentManagerService_PortType port, final BiBusHeader header) {
		// Same loop as generateCredential, but each round negotiates through CAMImpersonate with
		// the product locale and the handle id from the previous round. Returns null when the
		// first query succeeds without a negotiate fault, otherwise the handle id from the last
		// round.
		String camSecBlobCryptoHandle = null;
		String tmpCryptoHandleId = null;
		String base64EncodedSecurityBlob = null;
		boolean isNegotiating = false;
		CAM cam = header.getCAM();
        do {
			SearchPathMultipleObject smo = new SearchPathMultipleObject("dataSourceSignon(" + quoteSearchPathName(dataSource.dataSourceName()) + ")");
			PropEnum[] props = {PropEnum.credentials};
			if(base64EncodedSecurityBlob != null)
				cam.setSecurityBlob(base64EncodedSecurityBlob.getBytes());
		        
			((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE); //$NON-NLS-1$
	        ((Stub)port).setHeader(NAMESPACE, PART_NAME, header);			
			try {
				port.query(smo, props, null, null);
				if(!isNegotiating)
					return null;
				else
					isNegotiating = false;
			}catch (Throwable e) {
				isNegotiating = false;
				try {
					BIBusEnvelope envelope = getBIBusEnvelope((Stub)port); 
					if(parseAuthException(envelope)) {
						base64EncodedSecurityBlob = envelope.getCAM().element(EXCEPTION).element(PROMPT_INFO).element(SECURITYBLOB).getText();

						// The reply combines the next blob and a crypto handle id, separated by
						// "<>".
						camSecBlobCryptoHandle = CAMImpersonate.camImpUsrNegotiate(LocaleConverter.strToLocale(m_productLocale), 
								base64EncodedSecurityBlob, tmpCryptoHandleId);
						// decode camSecBlobCryptoHandle into secBLob and crytoHandleID
						int index = camSecBlobCryptoHandle.indexOf("<>");
						// Example: "abc<>42" gives index 3 and length 7, above 5, so the blob is
						// "abc" and the handle "42". "abc<>" has length 5, no more than index+2,
						// so it is rejected.
						if (index == -1 || camSecBlobCryptoHandle.length() <= index+2) {
							if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName()))  {
								Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
								logger.log(Level.WARNING, "Unexpected exception occurred while parsing camSecBlobCryptoHandle");
								RelmdLoggerFactory.flush(logger);
							}
							// Thrown inside the inner try, so it is caught just below and, with
							// isNegotiating still false, ends up wrapped in a RuntimeException.
							throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.CAM_NEGOTIATION_FAILURE);
						} 
						// The blob part is base64-encoded before it is sent back on the next
						// round, and the handle id is passed to the next negotiation call.
						base64EncodedSecurityBlob = base64.encode(0, camSecBlobCryptoHandle.substring(0, index).getBytes());
						tmpCryptoHandleId = camSecBlobCryptoHandle.substring(index + 2);
						isNegotiating = true;
					}
				} catch (Exception e1) {
					e = e1;
				}
				if(!isNegotiating)
					throw new RuntimeException(e);
			}
        }while(isNegotiating);
    	cam.setSecurityBlob(null);
    	// The handle id from the final round, after the blob has been cleared from the shared
    	// header.
    	return tmpCryptoHandleId;
	}

	/**
	 * Parse auth exception
	 * @param envelope
	 * @return
	 */
	private boolean parseAuthException(BIBusEnvelope envelope) {
		// True only when every level of exception/errorCodeString exists and its text equals the
		// negotiate code ignoring case; any missing level gives false.
		Element camFault = envelope.getCAM();
		if((null != camFault)
				&& (null != camFault.element(EXCEPTION))
				&& (null != camFault.element(EXCEPTION).element(ERRORCODESTRING))
				&& (null != camFault.element(EXCEPTION).element(ERRORCODESTRING).getText())) {
			return camFault.element(EXCEPTION).element(ERRORCODESTRING).getText().equalsIgnoreCase(CAM_AUTH_NEGOTIATE);
		}
		return false;
	}
	
    /**
     * Reads the biBusHeader of the last response, falling back to the
     * request header when the response has none.
     * 
     * @param port the web service
     * @return the parsed header
     * @throws Exception
     */
    private BIBusEnvelope getBIBusEnvelope(Stub port) throws Exception {
        // Converts the chosen SOAP header from DOM into a dom4j element for BIBusEnvelope. When
        // neither header exists this fails with an exception, which the callers' catch blocks
        // wrap.
        SOAPHeaderElement she = port.getResponseHeader(NAMESPACE, PART_NAME);
        if (she == null) {
            she = port.getHeader(NAMESPACE, PART_NAME);
        }
        BIBusEnvelope envelope = new BIBusEnvelope();
        DOMReader reader = new DOMReader();
        Document doc2 = reader.read(she.getAsDocument());
        envelope.setBIBusHeader(doc2.getRootElement());
        return envelope;
    }

	/**
	 * Fetches the connections matching the path, with the props later needed for command blocks,
	 * signon matching and connection strings.
	 */
	private DataSourceConnection connectionQuery(
			String dataSourceConnectionPath,
			ContentManagerService_PortType port) throws RemoteException,
			RelmdException {
	    SearchPathMultipleObject dataSourceConnectionQuerySearchPath = new SearchPathMultipleObject(dataSourceConnectionPath);
		PropEnum[] props = { PropEnum.defaultName, PropEnum.objectClass, PropEnum.searchPath, PropEnum.connectionString,
		                     PropEnum.apiToken, PropEnum.disabled, PropEnum.storeID, PropEnum.parent,
	                         PropEnum.openConnectionCommands, PropEnum.closeConnectionCommands, PropEnum.openSessionCommands, PropEnum.closeSessionCommands
		                   };

		BaseClass[] results = port.query(dataSourceConnectionQuerySearchPath, props, null, null);
		// A null or empty result falls through to dataSourceConnectionNotFound below.
		if (results != null && 0 != results.length) {
			// may be 1 or more results
			// we need only one result
			//
			if (results.length == 1) {
				// A single result is returned as-is, without the enabled and JDBC checks applied
				// to multiple results.
				DataSourceConnection outConns = (DataSourceConnection) results[0];
				return outConns; // single object returned, just return it
			}
			
			ArrayList<DataSourceConnection> listOfEnabledConnections = new ArrayList<DataSourceConnection>();

			int i = 0;
			//bypass all disabled & NON JDBC-based connections
			// we need only one result
			//

			while (i < results.length) {
				// Among several results, only non-null connections with a disabled property are
				// considered.
				DataSourceConnection connection = (DataSourceConnection) results[i];

				if (connection != null)
					if (connection.getDisabled() != null) {
						StringProp dataSourceConnectionStringProp = connection.getConnectionString();
						String dataSourceConnectionString = dataSourceConnectionStringProp.getValue();

						// The connection string should contain the JDBC URL prefix
						boolean isJDBCConnectionString = true;
						// A null connection string still counts as JDBC; a string lacking
						// "URL=jdbc:", such as "DSN=x", is dropped.
						if((dataSourceConnectionString != null) && (dataSourceConnectionString.indexOf(JDBC_CONNECTION_STRING_PREFIX) == -1))
							isJDBCConnectionString = false;

						boolean bIsConnectionDisabled = (connection.getDisabled()).isValue();
						if (!bIsConnectionDisabled && isJDBCConnectionString) {
							listOfEnabledConnections.add(connection);
						}
					}
				i++;
			}

			DataSourceConnection outConns = null; 
			// Filtering leaves zero, one or many connections: zero is not found, one is returned,
			// and several raise an ambiguity error listing their connection strings.
			if (listOfEnabledConnections != null && listOfEnabledConnections.size() == 0) {
				throw new RelmdException(RelmdException.EErrorType.client,RelmdException.EErrorCode.dataSourceConnectionNotFound);
			} else if (listOfEnabledConnections != null && listOfEnabledConnections.size() == 1) {
				outConns = listOfEnabledConnections.get(0);
				return outConns; // there's only object present, returning it
			} else {
				ArrayList<String> listOfConnectionStrings = new ArrayList<String>();
				i = 0;
				while (i < listOfEnabledConnections.size()) {
					DataSourceConnection connection = listOfEnabledConnections.get(i);
					listOfConnectionStrings.add(connection.getConnectionString().getValue());  // collecting all connection strings
					i++;
				}		
				throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.ambiguousDataSourceConnections, 
											listOfConnectionStrings);
			}
		}
		throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.dataSourceConnectionNotFound);
	}

	/**
	 * Example: O'Neil becomes "O'Neil" in double quotes, while Sales becomes 'Sales' in single
	 * quotes.
	 */
	private static String quoteSearchPathName(String name) {
		if (name != null && name.contains(SINGLE_QUOTE)) {
			return DOUBLE_QUOTE + name + DOUBLE_QUOTE;
		}
		return SINGLE_QUOTE + name + SINGLE_QUOTE;
	}

	private String buildDataSourceConnectionSearchPath(MetadataSource dataSource) {
		String dataSourceName = dataSource.dataSourceName();
		String dataSourceConnectionPath = ADMINROOT_SEARCHPATH+"/dataSource[@name=";
		String readPermission = "[permission('read')]";
		
		if (dataSourceName.contains(SINGLE_QUOTE)) {
			dataSourceConnectionPath = dataSourceConnectionPath + DOUBLE_QUOTE + dataSourceName + DOUBLE_QUOTE + "]" + "/dataSourceConnection" + readPermission;
		} else {
			dataSourceConnectionPath = dataSourceConnectionPath + SINGLE_QUOTE + dataSourceName + SINGLE_QUOTE + "]" + "/dataSourceConnection" + readPermission;	
		}	
		
		if(dataSource.hasDataSourceConnectionName())
		{
			String dataSourceConnectionName = dataSource.dataSourceConnectionName();
			if (dataSourceConnectionName != null && dataSourceConnectionName.contains(SINGLE_QUOTE)) {
				dataSourceConnectionPath = dataSourceConnectionPath + "[@name=" + DOUBLE_QUOTE + dataSourceConnectionName + DOUBLE_QUOTE + "]" + readPermission;
			} else {
				dataSourceConnectionPath = dataSourceConnectionPath + "[@name=" + SINGLE_QUOTE + dataSourceConnectionName + SINGLE_QUOTE + "]" + readPermission;
			}
		}
		
		return dataSourceConnectionPath;
	}

	/**
     * Query for a dataSourceSignon object.
     * 
     * @param signonSearchPath
     * @param m_port
     * @return the cmDataSourceSignon
     * @throws MalformedURLException
     * @throws ServiceException
     * @throws CCLConfigurationException
     * @throws RemoteException
     */
    public DataSourceSignon signonQuery(String signonSearchPath, ContentManagerService_PortType m_port, 
    		DataSourceConnection dataSourceConnection, String dataSourceSignonName) 
    	throws MalformedURLException, ServiceException,
        CCLConfigurationException, RemoteException {
        
    	// Keeps results that are signons, enabled, named as requested and parented by the
    	// connection. Exactly one is returned, none gives null, and several raise
    	// ambiguousDataSourceCredentials.
    	SearchPathMultipleObject smo = new SearchPathMultipleObject(
                signonSearchPath);

        PropEnum[] props = { PropEnum.defaultName, PropEnum.credentials, 
				        	PropEnum.disabled, PropEnum.storeID, PropEnum.parent };
                           
        BaseClass[] results = m_port.query(smo, props, null, null);

        // The connection's store ID, requested by connectionQuery, is what the parent check
        // compares against.
        Guid connectionID = dataSourceConnection.getStoreID().getValue();
        DataSourceSignon aSignon = null;
        ArrayList<DataSourceSignon> signons = new ArrayList<DataSourceSignon>();
        for (BaseClass obj : results) {
        	if((obj instanceof DataSourceSignon)
        			&& isEnabled(obj)
        			&& hasName(obj, dataSourceSignonName)
        			&& hasParent(obj, connectionID)) {
        		signons.add((DataSourceSignon) obj);
        	}
		}
        if(signons.size() == 1) {
        	aSignon = signons.get(0);
        }
        else if(signons.size() > 1) {
        	throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.ambiguousDataSourceCredentials);
        }
        return aSignon;
    }

	private boolean isEnabled(BaseClass obj) {
		return !obj.getDisabled().isValue();
	}

	/**
	 * A null name accepts every signon; otherwise it must equal the signon's default name exactly.
	 */
	private boolean hasName(BaseClass obj, String name) {
		if(name == null) {
			return true;
		}
		return name.equals(obj.getDefaultName().getValue());
	}
	
	/**
	 * Uses the first parent only; a parent with an empty store ID value is accepted as a match.
	 */
	private boolean hasParent(BaseClass obj, Guid parentStoreID) {
		BaseClass parent = obj.getParent().getValue()[0];
		return parent.getStoreID().getValue().get_value().isEmpty() 
				|| parentStoreID.equals(parent.getStoreID().getValue());
	}
	
    
	/**
	 * Returns the last Credential among the results, or null when there is none.
	 */
	private Credential proxysignonQuery(String proxySignonSearchPath,
    		ContentManagerService_PortType port) throws RemoteException {
    	
	    SearchPathMultipleObject smo = new SearchPathMultipleObject(
	    		proxySignonSearchPath);
	    PropEnum[] props = { PropEnum.searchPath, PropEnum.credentials };
	
	    BaseClass[] results = port.query(smo, props, null, null);
	    
	    Credential proxySignon = null;
	    if(results != null) {
	    	for(int i=0; i<results.length;i++) {
	    		BaseClass baseClass = results[i];
	    		if(baseClass instanceof Credential) {
	    			proxySignon = (Credential)baseClass;
	    		}
	    	}
	    }
	    return proxySignon;
	}

    /**
     * @see ConnectionParameters#jdbcConnectionString()
     */
    @Override
    public String jdbcConnectionString() {
        // m_connectionStringParser is assigned on every path through which the constructor returns
        // normally, so these accessors rely on a completed construction.
        return m_connectionStringParser.jdbcConnectionString();
    }
    
    /**
     * @see ConnectionParameters#getProperties()
     */
    @Override
    public Properties getProperties() {
        return m_connectionStringParser.getProperties();
    }
    
    /**
     * @see ConnectionParameters#driverClass()
     */
    @Override
    public String driverClass() {
        return m_connectionStringParser.driverClass();
    }
    
    /**
     * @see ConnectionParameters#userName()
     */
    @Override
    public String userName() {
        // Null when no credentials were resolved, which is always the case on the Kerberos path.
        return (m_credentialsDecrypt != null) ? m_credentialsDecrypt.userName() : 
                null;
    }
    
    /**
     * @see ConnectionParameters#password()
     */
    @Override
    public String password() {
        return (m_credentialsDecrypt != null) ? m_credentialsDecrypt.password() :
                null;
    }

    /**
     * @see ConnectionParameters#proxyUserName()
     */
    @Override
    public String proxyUserName() {
        // Null unless the proxy lookup on the normal path found credentials.
        if (m_proxyCredentialsDecrypt == null) {
            return null;
        } else {
            return m_proxyCredentialsDecrypt.proxyUserName();
        }
    }
    
    /**
     * @see ConnectionParameters#proxyPassword()
     */
    @Override
    public String proxyPassword() {
        if (m_proxyCredentialsDecrypt == null) {
            return null;
        } else {
            return m_proxyCredentialsDecrypt.proxyPassword();
        }
    }
    
    /**
     * @see ConnectionParameters#vendorType()
     */
    @Override
    public Database.EVendorType vendorType() {
        return m_connectionStringParser.vendorType();
    }
    
    /**
     * @see ConnectionParameters#rawVendorType()
     */
    @Override
    public Database.EVendorType rawVendorType() {
        return m_connectionStringParser.rawVendorType();
    }
    
    
    /**
     * @see ConnectionParameters#language()
     */
    @Override
    public String language() {
        // Always "en", independent of the locales read from the header.
        return "en";
    }
    
    /**
     * @see ConnectionParameters#extendedParameterLookup()
     */
    @Override
    public ExtendedParameterLookup extendedParameterLookup() {
        // The lookup answers null for every parameter name.
        ExtendedParameterLookup extendedParameterLookup = new ExtendedParameterLookup() {
            @Override
            public Object parameter(String parameterName) {
                return null;
            }
        };
        return extendedParameterLookup;
    }
    
    /**
     * Stores the vendor type.
     */
    @Override
    public void setVendorType(Database.EVendorType vendorType) {
        m_vendorType = vendorType;
    }

    /**
     * Stores the raw vendor type.
     */
    @Override
    public void setRawVendorType(Database.EVendorType rawVendorType) {
        m_rawVendorType = rawVendorType;
    }  
    
    /** @sse ConnectionParameters#getDelegatedCredential() */
    @Override
    public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
        return credential;
    }
    
   @Override
   public Database.ECatalogSupport catalogSupport() {
    	// Catalogs are always reported as not supported.
    	return Database.ECatalogSupport.catalogsNotSupported;
    }

	
	@Override
	public boolean isKerberos() {
		// True once the Kerberos marker was seen, even if the negotiation returned false.
		return m_isKerberos;
	}
	
	@Override
	public boolean isIntegratedSecurity() {
		return m_isIntegratedSecurity;
	}
	
	@Override
	public String getCryptoHandle() {
		return m_cryptoHandle;
	}
	
	@Override
	public String getContentLocale() {
		return m_contentLocale;
	}

	
	@Override
	public EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands() {
		// The map built in the constructor, returned directly.
		return commands;
	}

	
	/**
	 * Each of the four command properties is optional, and a missing property or null value leaves
	 * its key absent. Each present value is parsed on its own, and a parse failure aborts the
	 * constructor with a RuntimeException.
	 */
	private EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> parseCommandBlocks(DataSourceConnection dataSourceConnection) {
		
		EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands = new EnumMap<Commands, List<IDataSourceConnectionCommandBlock>>(Commands.class);
		DataSourceCommandBlockProp cmdProp;
		
        // open connection
        cmdProp = dataSourceConnection.getOpenConnectionCommands();
        if (cmdProp != null) {
        	DataSourceCommandBlock cmd = cmdProp.getValue();
        	if (cmd != null) {
        		commands.put(Commands.CMD_OPEN_CONNECTION, 
        			parseCommandBlock(cmd.get_value()));
        	}
        }
        
        // open session
        cmdProp = dataSourceConnection.getOpenSessionCommands();
        if (cmdProp != null) {
        	DataSourceCommandBlock cmd = cmdProp.getValue();
        	if (cmd != null) {
        		commands.put(Commands.CMD_OPEN_SESSION, 
        			parseCommandBlock(cmd.get_value()));
        	}
        }

        // close connection
        cmdProp = dataSourceConnection.getCloseConnectionCommands();
        if (cmdProp != null) {
        	DataSourceCommandBlock cmd = cmdProp.getValue();
        	if (cmd != null) {
        		commands.put(Commands.CMD_CLOSE_CONNECTION, 
        			parseCommandBlock(cmd.get_value()));
        	}
        }
        
        // close session
        cmdProp = dataSourceConnection.getCloseSessionCommands();
        if (cmdProp != null) {
        	DataSourceCommandBlock cmd = cmdProp.getValue();
        	if (cmd != null) {
        		commands.put(Commands.CMD_CLOSE_SESSION, 
        			parseCommandBlock(cmd.get_value()));
        	}
        }        
		
		return commands;
	}
	
	
	/**
	 * Expects root/commands with one child per command. Session start and end commands take
	 * name/value arguments, where only the Oracle-style user name and password names are kept and
	 * others ignored. An sqlCommand requires an sql element. Every value containing '#' is
	 * macro-expanded.
	 */
	private List<IDataSourceConnectionCommandBlock> parseCommandBlock(String input) {
		
		List<IDataSourceConnectionCommandBlock> commandBlocks = new ArrayList<IDataSourceConnectionCommandBlock>();
		
		SAXReader reader = new SAXReader();
		// The stored block arrives with its markup escaped, so &lt; and &gt; are turned back into
		// tags before parsing. Other entities are left for the parser.
		input  = input.replaceAll("&lt;", "<") 
				      .replaceAll("&gt;", ">");
		try {
			// command blocks never carry a DTD; refuse one to keep external entities out
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Doctype declarations are refused, so the input cannot pull in external entities.
			Document doc = reader.read(new StringReader(input));
			
			// A document without a commands element fails here and is wrapped by the catch below.
			List<Element> commandElements = doc.getRootElement().element(ELEM_COMMANDS).elements();

			for (Element commandElement:commandElements) {
			
				DataSourceConnectionCommandBlock commandBlock = null;
				String comandName = commandElement.getName();
				
				Map<String, Object> commandProps = new HashMap<String, Object>();
			
				if (comandName.equals(CMD_SESSION_START) || comandName.equals(CMD_SESSION_END)) {
				
					if (comandName.equals(CMD_SESSION_START)) {
						commandBlock = new DataSourceConnectionCommandBlock(IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_START_COMMAND, commandProps);
					} else {
						commandBlock = new DataSourceConnectionCommandBlock(IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_END_COMMAND, commandProps);
					}
					
					Element argumentsElement = commandElement.element(ELEM_ARGUMENTS);

					if (argumentsElement != null)  {
						
						List<Element> arguments = argumentsElement.elements();
						for (int j=0;j<arguments.size(); j++) {
						
							Element argument = arguments.get(j);
							Element nameElement =  argument.element(ELEM_NAME);
							
							// An argument without a name element is skipped, but one with a name
							// and no value element is an error.
							if (nameElement != null) {
								String nameStr = nameElement.getText();
								String valueStr = null;
																
								Element valueElement = argument.element(ELEM_VALUE);
								if (valueElement != null) {
									valueStr = valueElement.getText(); 
								} else {
									throw new RuntimeException("Missing Command Block Element:" + ELEM_VALUE);
								}
								
								if (valueStr.contains("#")) {
									valueStr = expandMacro(valueStr);
								}
								
								// OCI_ATTR_USERNAME is stored under the key userName and
								// OCI_ATTR_PASSWORD under the PASSWORD key; other argument names
								// are dropped.
								if (nameStr.equals("OCI_ATTR_USERNAME")) {
									commandProps.put("userName", valueStr);		
								} else if (nameStr.equals("OCI_ATTR_PASSWORD")) {
									commandProps.put(PASSWORD, valueStr);
								}
							}	
						}
					}
				} else if (comandName.equals(CMD_SQL)) {

					commandBlock = new DataSourceConnectionCommandBlock(IDataSourceConnectionCommandBlock.CommandBlockType.SQL_COMMAND, commandProps);
					
					Element sqlElement = commandElement.element(ELEM_SQL);
					
					if (sqlElement != null) {
						
						String sqlStr = sqlElement.getText();
						if (sqlStr.contains("#")) {
							sqlStr = expandMacro(sqlStr);
						}						
						commandProps.put(ELEM_SQL, sqlStr);

					} else {
						throw new RuntimeException("Missing Command Block Element:" + ELEM_VALUE);
					}
					
				}
				
				// Commands of other types leave commandBlock null and add nothing.
				if (commandBlock != null) {
					commandBlocks.add(commandBlock);
				}
			}
		} catch (Exception e) {
			// Every failure, including a missing element or a failed macro expansion, is rethrown
			// with the original cause.
			throw new RuntimeException("Unable to parse command block", e);
		}
		return commandBlocks;
	}


	/** @sse ConnectionParameters#getOIDCCredentialsSignon() */
	@Override
	public OIDCCredentialsSignon getOIDCCredentialsSignon() {
		// Delegates to the decrypted credentials; null when none were resolved.
		if (m_credentialsDecrypt != null) {
			return m_credentialsDecrypt.getOIDCCredentialsSignon();
		}
		return null;
	}
	
	/** @sse ConnectionParameters#getApiTokenSignon() */
	@Override
	public ApiTokenSignon getApiTokenSignon() {
		if (m_credentialsDecrypt != null) {
			return m_credentialsDecrypt.getApiTokenSignon();
		}
		return null;
	}	
	
	/**
	 * Calls a REST endpoint with a URL-encoded JSON function spec whose expressions array holds
	 * just this string, authenticated with the header's cookies and passport. Any status other
	 * than 200 raises expandMacroFailure; otherwise the target of the first expandedMacros entry
	 * is returned.
	 */
	public String expandMacro(String toExpandMacroString) throws Exception {
		if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName()))  {
			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());

			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("Before macro expand: ");
			msgBuilder.append("toExpandMacroString is ");
			msgBuilder.append(toExpandMacroString);
			logger.info(msgBuilder.toString());
			RelmdLoggerFactory.flush(logger);
		}
		// Each call builds a fresh config and client; only the cookies and passport are cached on
		// the instance.
		RESTClientConfig config = new RESTClientConfig("relmd");
		if(cookies == null)
			getCookiesFromHdrSession();
		// add cookies into config
		if(cookies != null) {
			// Example: cookies {a=1, b=2} become "a=1; b=2"; the map is a TreeMap, so names appear
			// in sorted order.
			StringBuilder cookieHeader = new StringBuilder();
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				if (cookieHeader.length() > 0)
					cookieHeader.append("; ");
				cookieHeader.append(cookie.getKey()).append('=').append(cookie.getValue());
			}
			config.setRequestHeader("Cookie", cookieHeader.toString());
		}
		if(passport == null)
			generatePassportFromCAM();
		// add Passport into config
		if(passport != null)
			config.setPassportCookie(passport);

		JSONObject functionSpecJSON = new JSONObject();
		functionSpecJSON.put("moserFunctionType", "expandMacros");
		JSONArray macroJSONArray = new JSONArray();
		macroJSONArray.add(toExpandMacroString);
		functionSpecJSON.put("expressions", macroJSONArray);
		String functionSpecJSONURLEncoded = URLEncoder.encode(functionSpecJSON.toString(), "UTF-8"); 
		String url = "/bi/v1/mosercommand?functionSpec="+functionSpecJSONURLEncoded;

		if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName()))  {
			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());

			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("url is ");
			msgBuilder.append(url);
			logger.info(msgBuilder.toString());
			RelmdLoggerFactory.flush(logger);
		}
		
		RESTClient client = null;
		try {
			 // Any failure to obtain a client is replaced by a RelmdException that does not keep
			 // the original cause.
			 client = RESTClientFactory.getInstance().getClient(config);
		}
		catch(Exception e) {
			throw new RelmdException(RelmdException.EErrorType.client, 
					RelmdException.EErrorCode.RESTClientFactoryGetClient, 
					"Failed to create a RESTClient.");
		}
		
		int status = client.getResource(url);		
		if(status != HttpURLConnection.HTTP_OK) {
			throw new RelmdException(RelmdException.EErrorType.client, 
					RelmdException.EErrorCode.expandMacroFailure, 
					"Failed to expand a macro: " + toExpandMacroString + ". Status: " + status + ".");
		}		

		JSONObject result = JSONObject.parse(client.getResponseStream());
		JSONArray expandedMacros = (JSONArray)result.get("expandedMacros");
		
		if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName()))  {
			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());

			String expandedMacroString = (String)((JSONObject)expandedMacros.get(0)).get("target");
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("after macro expand: ");
			msgBuilder.append("toExpandMacroString is ");
			msgBuilder.append(expandedMacroString);
			logger.info(msgBuilder.toString());
			RelmdLoggerFactory.flush(logger);
		}

		
		// Only the first expansion is used, matching the single expression sent.
		return (String)((JSONObject)expandedMacros.get(0)).get("target");
	}
	
	/**
	 * Fills cookies from the header session's cookie vars; a later var with the same name
	 * overwrites an earlier one, and no vars leave the map null.
	 */
	public void getCookiesFromHdrSession() {
		if (biBusHeader.getHdrSession() == null || biBusHeader.getHdrSession().getCookieVars() == null)
			return;
		CookieVar[] cVars = biBusHeader.getHdrSession().getCookieVars();
		for(CookieVar var: cVars) {
			String nameStr = var.getName();
			String valueStr = var.getValue();
			if(cookies == null)
				cookies = new TreeMap<String, String>();
			cookies.put(nameStr, valueStr);
		}
		
	}
	
	/**
	 * Fields are joined by ";" with a trailing ";": version 1, passport id, log flag as 0/1,
	 * generation, can-call-logon as 0/1. Example: id p1, logging on, generation 3, logon off gives
	 * "1;p1;1;3;0;", which is then web64-encoded.
	 */
	public String generatePassportFromCAM() {
		if(biBusHeader == null)
			return null;
		CAM cSecurity = biBusHeader.getCAM();
		if(cSecurity != null) {
			CAMPassport cPassport = cSecurity.getCAMPassport();
			if(null != cPassport) {
				int version = 1;
				String dot = ";";
				cPassportId = cPassport.getId();
				boolean logEnabled = cPassport.isLogEnabled();
				int generation = cPassport.getGeneration();
				boolean canCallLogon = cPassport.isCanCallLogon();
				String stringToCookie = String.valueOf(version) + dot + cPassportId + dot + String.valueOf(logEnabled ? 1 : 0) + dot + String.valueOf(generation) + dot + String.valueOf(canCallLogon ? 1 : 0) + dot;
				passport = CCLWeb64.encode(stringToCookie.getBytes());
			}

		}
		return passport;
	}

	/**
	 * Names are matched exactly; a later duplicate overwrites an earlier value, and a missing
	 * preference leaves its locale null.
	 */
	public void retrieveLocaleFromUserPreferenceVars() {
		UserPreferenceVar[] vars = biBusHeader.getUserPreferenceVars();
		if (vars == null)
			return;
		for(UserPreferenceVar var : vars) {
			String nameStr = var.getName();
			if(nameStr.equals("contentLocale")) {
				m_contentLocale = var.getValue();
			} else if (nameStr.equals("productLocale")) {
				m_productLocale = var.getValue();
			}
		}
	}
}
