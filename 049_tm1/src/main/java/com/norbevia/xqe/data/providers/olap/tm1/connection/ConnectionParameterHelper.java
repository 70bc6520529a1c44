package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.ICAMCryptoSignon;
import com.norbevia.xqe.data.model.ICombinedSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.data.providers.connection.parameters.CAMCryptoHandleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProductLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Log;
import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.xml.stax.StaxUtil;
import com.ibm.norbevia.tm1.SecurityMode;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

// -------------------------------------------------------------------------
public final class ConnectionParameterHelper
// -------------------------------------------------------------------------
{
    // -------------------------------------------------------------------------
    // Private Static Constants
    // -------------------------------------------------------------------------

    private static final String CAMID_PREFIX = "CAMID(\"";

    private static final String CAMID_SUFFIX = "\")";

    /**
     * The final value assigned to the DOM element "requestID".
     */
    public static final String DOM_REQUEST_ID = "requestID";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "value".
     */
    private static final String DOM_VALUE = "value";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "connection".
     */
    private static final String DOM_CONNECTION = "connection";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "password".
     */
    private static final String DOM_PASSWORD = "password";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "username".
     */
    private static final String DOM_USERNAME = "username";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "dataSourceType".
     */
    private static final String DOM_DATA_SOURCE_TYPE = "dataSourceType";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "catalog".
     */
    private static final String DOM_CATALOG = "catalog";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "cube".
     */
    private static final String DOM_CUBE = "cube";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "CAMPassport".
     */
    private static final String DOM_CAM_PASSPORT = "CAMPassport";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "SSODelegationHandle".
     */
    private static final String DOM_SSO_DELEGATION_HANDLE = "SSODelegationHandle";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "productLocale".
     */
    private static final String DOM_PROD_LOCALE = "productLocale";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "runLocale".
     */
    private static final String DOM_RUN_LOCALE = "runLocale";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "userClassIds".
     */
    private static final String DOM_USERCLASSIDS = "userClassIds";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "TM1AdminHost".
     */
    private static final String DOM_TM1_ADMIN_HOST = "TM1AdminHost";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "TM1ServerName".
     */
    private static final String DOM_TM1_SERVER_NAME = "TM1ServerName";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "namespace".
     */
    private static final String DOM_NAMESPACE = "namespace";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "dataSource".
     */
    private static final String DOM_DATA_SOURCE = "dataSource";

    // -------------------------------------------------------------------------

    /**
     * The final value assigned to the DOM element "modelPath".
     */
    private static final String DOM_MODEL_PATH = "modelPath";

    // -------------------------------------------------------------------------
    // Public Static Methods
    // -------------------------------------------------------------------------

    /**
     * Creates a new ConnectionParameters object from a given data source and
     * connection element.
     * 
     * @param env
     *            the execution environment
     * @param connectionElement
     *            the request DOM report element
     * @param dataSource
     *            the data source
     * @param runLocale
     *            the run locale or null if not available
     * @return the new ConnectionParameters object
     */

    public static ConnectionParameters constructConnectionParameters(
            ExecutionEnvironment env, Element connectionElement,
            IDataSource dataSource, Locale runLocale)
    {
        // The helper gathers parameters for every data source type; only the "TM" type goes on to
        // probe the server's security mode and resolve signons.
        ConnectionParameters params = constructConnectionParametersHelper(env, connectionElement, dataSource, runLocale);
        if ("TM".equals(dataSource.getType()))
        {
            IDataSourceConnection dataSourceConnection = dataSource.getDataSourceConnection();
            String tm1AdminHost = params.valueOf(TM1AdminHostParameter.class, String.class);
            String tm1ServerName= params.valueOf(TM1ServerNameParameter.class, String.class);            
            // The admin host and server name come from the connection string or the connection
            // element; either may be null if neither supplied them.
            SecurityMode securityMode = TM1Connection.getStaticTM1ServerSecurityMode(tm1AdminHost, tm1ServerName, runLocale);
            // Only the WIA, Basic and Mixed security modes take the data source signons into the
            // parameters; any other mode marks the connection to skip signons instead.
            switch (securityMode)
            {
                case WIA:
                case Basic:                    
                case Mixed:
                    resolveSignon(dataSource.getType(),
                    		dataSource.getDataSourceConnection().getSignon(), params, env);
                    break;
                default:
                    // This flag is set on the data source connection object itself, not on the
                    // returned parameters.
                    dataSourceConnection.setConnectionParameter(
                        "SkipSignons", true);
                    break;
            }
        }

        return params;
    }

    // -------------------------------------------------------------------------

    /**
     * This method inserts the cube and catalog properties defined in the
     * metadata of the data source.
     *
     * @param dataSource
     *            the data source
     * @param params
     *            the connection parameters
     */

    private static void resolveMetadataProperties(IDataSource dataSource,
            ConnectionParameters params)
    {
        // See if anything was specified in the imported dataSource element
        Map<String, Object> properties = dataSource.getMetadataProperties();

        // Metadata properties are applied first, so any later source that puts a cube or catalog
        // replaces these values.
        Object cubeName = properties.get("cube");
        if (cubeName != null)
        {
            // Non-string metadata values are stored by their String.valueOf form.
            params.put(new CubeParameter(String.valueOf(cubeName), false));
        }

        Object catalogName = properties.get("catalog");
        if (catalogName != null)
        {
            params.put(new CatalogParameter(String.valueOf(catalogName), false));
        }
    }

    // -------------------------------------------------------------------------
    
    /**
     * This method inserts namespace from datasource connection into the connection parameters.
     *
     * @param dataSource
     *            the data source
     * @param params
     *            the connection parameters
     */
      
    private static void resolveNameSpace(IDataSource dataSource,
    		ConnectionParameters params)
    {
    	// The namespace is optional and is expected in the form of CAMID("XXXXX")
    	IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
    	String nameSpaceString = dsConnection.getNamespace();
    	if (nameSpaceString != null)
    	{
    		// The CAMID wrapper is stripped, so CAMID("abc") yields the namespace abc. Both the
    		// prefix and the suffix must match, or the value is kept whole.
    		if (nameSpaceString.startsWith(CAMID_PREFIX) &&
    			nameSpaceString.endsWith(CAMID_SUFFIX))
    		{
    			params.put(new TM1NameSpaceParameter(
                    nameSpaceString.substring(CAMID_PREFIX.length(), nameSpaceString.length() - CAMID_SUFFIX.length())));
    		}
    		else
    		{
    			// Found a namespace in an unexpected format, it is used as is
                TM1Log.TM1LogWrapper.log(TM1Log.CONN_PARAMETERS, LogLevel.WARN,
                    "Unexpected namespace format in connection string [%s] expected 'namespace=CAMID(\"XXXXX\")'.",
                    dsConnection.getConnectionString(null));
                // A namespace without the expected wrapper is still used, only with a warning
                // logged.
                params.put(new TM1NameSpaceParameter(nameSpaceString));
    		}
        }
    }
    
    /**
     * Collects the connection parameters from the data source metadata, the
     * connection string, the namespace, the connection element, the locales,
     * the passport and the model path.
     * 
     * @param env
     *            the execution environment
     * @param connectionElement
     *            the request DOM report element
     * @param dataSource
     *            the data source
     * @param runLocale
     *            the run locale or null if not available
     * @return the new ConnectionParameters object
     */
    
    public static ConnectionParameters constructConnectionParametersHelper(
            ExecutionEnvironment env, Element connectionElement,
            IDataSource dataSource, Locale runLocale)
    {
        ConnectionParameters params = new ConnectionParameters();

        // The order sets precedence. Metadata, then the connection string, then the namespace each
        // overwrite earlier entries. The connection element only fills gaps, because it checks
        // contains() before each put.
        resolveMetadataProperties(dataSource, params); // less specific over write with more specific

        resolveConnectionString(dataSource, params); // over write with these

        resolveNameSpace(dataSource, params); // over write with these

        // See if anything was specified in the connection element
        if (connectionElement != null)
        {
        	// The passport here is not matchable, which differs from the element parser's other
        	// callers who may pass true.
        	resolveConnectionElement(dataSource, connectionElement, params, false);
        }

        // The run and product locales are put after the connection element, so they overwrite any
        // locale values read from it when they are non-null.
        resolveLocales(env, runLocale, params);

        // Resolve passport
        CAMPassportParameter.resolveCAMPassport(env, params, false);
        // The model path runs after the connection element, so a "dataSource" entry from the
        // element takes priority over the request's model path.
        resolveModelPath(dataSource, env, params);

        // The data source parameter is always added last. writeXML never serialises it.
        params.put(new DataSourceParameter(dataSource));
        return params;
    }

    private static void resolveLocales(ExecutionEnvironment env, Locale runLocale, ConnectionParameters params)
    {
        // A null environment fails here before any locale work, even if runLocale alone could be
        // stored.
        if (env == null)
        {
            throw new XQERuntimeException(
                XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        
        if (runLocale != null)
        {
            params.put(new RunLocaleParameter(runLocale, false));
        }

        // This assumes the request environment is a RequestEnvironment; any other implementation
        // fails with a ClassCastException.
        Locale productLocale = env
        .getRequestEnvironment().getProductLocale();

        if (productLocale != null)
        {
            params.put(new ProductLocaleParameter(productLocale, false));
        }
    }

    // -------------------------------------------------------------------------


    /**
     * Handles data source signons of type user name and password, CAM crypto
     * or combined signons made up of these.
     * 
     * @param dataSourceType the TM1 provider type (i.e. 'TM')
     * @param signon the signon to be resolved
     * @param params  the connection parameters
     * @param execEnv the execution environment
     */

    private static void resolveSignon(String dataSourceType, IDataSourceConnectionSignon signon,
    		ConnectionParameters params, ExecutionEnvironment execEnv)
    {
        // See if anything was specified in the data source connection signon element
        if (null != signon)
        {
        	// Combined signons are flattened recursively. A later sub signon of the same kind
        	// replaces the parameters of an earlier one, and an empty array adds nothing.
        	if (signon.getType() == IDataSourceConnectionSignon.SignonType.COMBINED)
        	{
                //If we have a Combined signon then iterate over its sub signons and add each one in turn.  
                IDataSourceConnectionSignon[] signons = ((ICombinedSignon)signon).getSignons();
                for (IDataSourceConnectionSignon aSignon:signons)
                {
                    resolveSignon(dataSourceType, aSignon, params, execEnv);
                }
        	}
        	else if (signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD)
        	{
        		IUsernamePasswordSignon upSignon = (IUsernamePasswordSignon)signon;

        		// Datasource specified a username and password
        		params.put(new TM1UserNameParameter(upSignon.getUserName()));
        		// A username/password signon always puts both parameters, even when one of the
        		// values is null.
        		params.put(new TM1PasswordParameter(upSignon.getPassword()));
        	}
        	else if (signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO)
        	{
        	    ICAMCryptoSignon cryptoSignon = (ICAMCryptoSignon) signon;
        	    
                // Datasource specified a CamCrypto token
                params.put(new CAMCryptoHandleParameter(cryptoSignon.getCryptoHandle()));
        	}
        	else
        	{
        		// Any signon type other than combined, username/password or CAMCRYPTO aborts
        		// parameter construction.
        		throw new TM1ODPException(TM1MessageKeys.CON_UNSUPPORTED_SIGNON_TYPE, signon.getType().toString());
        	}
        }
	}
    
    // -------------------------------------------------------------------------

    /**
     * This method retrieves the model path from the request environment and
     * inserts it into the given ConnectionParameters object, unless a model
     * path is already present.
     *
     * @param dataSource
     *            the data source
     * @param env
     *            the execution environment
     * @param params
     *            the ConnectionParameters instance into which the model path
     *            should be inserted
     */

    private static void resolveModelPath(IDataSource dataSource,
    		ExecutionEnvironment env, ConnectionParameters params)
    {
    	// Resolve the model (cube) path
    	if (!params.contains(ModelPathParameter.class))
    	{
    		// This check only runs when no model path is present yet, so a null environment goes
    		// unnoticed if the connection element already supplied one.
    		if (env == null)
    		{
    			throw new XQERuntimeException(
    					XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
    		}
    		
    		String modelPath = 
    			env.getRequestEnvironment().getModelPath();
    		if (modelPath != null)
    		{
    			// The model path is only matchable for the "TM" data source type
    			if ("TM".equals(dataSource.getType()))
    			{
                    // Only for the "TM" type does the request model path become a matchable
                    // pooling key; other types carry it unmatchable.
                    params.put(new ModelPathParameter(modelPath, true));
    			}
    			else
    			{
                    params.put(new ModelPathParameter(modelPath, false));
    			}
    		}
    	}
    }

    // -------------------------------------------------------------------------

	/**
     * This method retrieves the data connection string from the data source
     * connection object associated with the given data source and inserts it
     * into the given ConnectionParameters object.
     *
     * @param dataSource
     *            the data source
     * @param params
     *            the ConnectionParameters instance into which the
     *            connection
     *            parameters should be inserted
     */

    private static void resolveConnectionString(IDataSource dataSource,
            ConnectionParameters params)
    {
        // See if anything was specified in the imported connection string
        IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
        String connectionString = dsConnection.getConnectionString(null);
        if (connectionString != null)
        {
            ConnectionStringParser.parse(connectionString,
                new ConnectionStringParser.TokenHandler()
                {
                	private ProviderManager.ProviderInfo providerInfo = null;

                    @Override
                    public void onSimpleToken(String token)
                    {
                    	// Only the exact token "TM" is recognised; the length test is redundant
                    	// with equals.
                    	if (token.length() == 2 && token.equals("TM"))
                    	{
                    		providerInfo = ProviderManager.getInstance().getProviderInfo(token);
                    		if (providerInfo != null)
                    		{
                               // Nothing is added if the provider manager has no entry for "TM",
                               // and that also leaves later key/value tokens ignored.
                               params.put(new DataSourceTypeParameter(providerInfo.getProviderName()));
                    		}
                    	}
                    }

                    @Override
                    public void onKeyValueToken(String key, String value)
                    {
                    	// Key/value tokens are only taken once the TM1 provider was recognized
                    	if (providerInfo != null)
                    	{
                    		// Key names are matched case-sensitively, and other keys are silently
                    		// dropped.
                    		if (key.equals("TM1AdminHost"))
                    		{
                    			params.put(new TM1AdminHostParameter(value));
                    		}
                    		if(key.equals("TM1ServerName"))
                    		{
                    			params.put(new TM1ServerNameParameter(value));
                    		}
                    	}
                    }
                });
        }
    }

    // -------------------------------------------------------------------------

    /**
     * This method retrieves the parameter values defined within
     * the "connection" element, if present, and inserts them into the given
     * ConnectionParameters object.
     *
     * @param dataSource
     *            the data source
     * @param connectionElement
     *            the DOM connection element
     * @param params
     *            the ConnectionParameters instance into which the param
     *            values should be inserted
     * @param matchablePassport
     *            is the CAMPassport parameter matchable
     */

    private static void resolveConnectionElement(IDataSource dataSource, Element connectionElement,
            ConnectionParameters params, boolean matchablePassport)
    {
        // An element not named "connection" contributes nothing, and its children are not
        // examined.
        if (DOM_CONNECTION.equals(connectionElement.getName()))
        {
        	Iterator<Element> itr = connectionElement.elementIterator();
        	while (itr.hasNext())
        	{
        		Element element = itr.next();
        		String name = element.getName(), value = element.attributeValue(DOM_VALUE);
        		// Children without a "value" attribute are skipped. Unknown names are skipped too.
        		if (name != null && value != null)
        		{
        			// Values already present in the parameters are not overwritten
        			if (name.equals(DOM_DATA_SOURCE) && !params.contains(ModelPathParameter.class))
        			{
        				// The "dataSource" child element is stored as the model path, not as a
        				// data source parameter, and is always matchable.
        				params.put(new ModelPathParameter(value, true));
        			}
        			else if (name.equals(DOM_CATALOG) && !params.contains(CatalogParameter.class))
        			{
        				params.put(new CatalogParameter(value, false));
        			}
        			else if (name.equals(DOM_CUBE) && !params.contains(CubeParameter.class))
        			{
        				params.put(new CubeParameter(value, false));
        			}
                else if (name.equals(DOM_CAM_PASSPORT)
                    && !params.contains(CAMPassportParameter.class))
        			{
        				params.put(new CAMPassportParameter(value, matchablePassport));
        			}
        			else if (name.equals(DOM_DATA_SOURCE_TYPE)
                    && !params.contains(DataSourceTypeParameter.class))
        			{
        				params.put(new DataSourceTypeParameter(value));
        			}
        			else if (name.equals(DOM_PROD_LOCALE)
                    && !params.contains(ProductLocaleParameter.class))
        			{
        				// The locale string is parsed by LocaleConverter, and the result may be
        				// overwritten later by resolveLocales.
        				params.put(new ProductLocaleParameter(
                        LocaleConverter.strToLocale(value), false));
        			}
        			else if (name.equals(DOM_RUN_LOCALE)
                    && !params.contains(RunLocaleParameter.class))
        			{
        				params.put(new RunLocaleParameter(
                        LocaleConverter.strToLocale(value), false));
        			}
        			else if (name.equals(DOM_TM1_ADMIN_HOST) && !params.contains(TM1AdminHostParameter.class))
        			{
        				params.put(new TM1AdminHostParameter(value));
        			}
        			else if (name.equals(DOM_TM1_SERVER_NAME) && !params.contains(TM1ServerNameParameter.class))
        			{
        				params.put(new TM1ServerNameParameter(value));
        			}
        			else if (name.equals(DOM_NAMESPACE) && !params.contains(TM1NameSpaceParameter.class))
        			{
        				params.put(new TM1NameSpaceParameter(value));
        			}
        		}
        	}
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Writes out the XML representation of the given ConnectionParameters object
     * to a given StringBuilder.
     *
     * @param buffer
     *            the StringBuilder to which the XML representation of the
     *            ConnectionParameters object should be written
     * @param forLogging
     *            if true, logging sensitive data will be substituted with
     *            substitution characters
     * @throws Exception
     *             the exception that is thrown if an error occurs
     */
    public static void writeXML(ConnectionParameters params,
            StringBuilder buffer, boolean forLogging) throws Exception
    {
        XMLStreamWriter writer = null;
        try
        {
            StringWriter strWriter = new StringWriter();
            writer = StaxUtil.createXMLStreamWriter(strWriter);
            writeXML(params, writer, forLogging);
            writer.flush();
            // The writer is flushed before the buffer is read, so buffered output is not lost. The
            // caller's buffer is only appended to on success.
            buffer.append(strWriter.getBuffer());
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }
    
    /**
     * Writes out the XML representation of the given ConnectionParameters object
     * to a given StringBuffer.
     *
     * @param buffer
     *            the StringBuffer to which the XML representation of the
     *            ConnectionParameters object should be written
     * @param forLogging
     *            if true, logging sensitive data will be substituted with
     *            substitution characters
     * @throws Exception
     *             the exception that is thrown if an error occurs
     */
    public static void writeXML(ConnectionParameters params,
            StringBuffer buffer, boolean forLogging) throws Exception
    {
        XMLStreamWriter writer = null;
        try
        {
            StringWriter strWriter = new StringWriter();
            writer = StaxUtil.createXMLStreamWriter(strWriter);
            writeXML(params, writer, forLogging);
            writer.flush();
            // This is the same as the StringBuilder overload but for a StringBuffer target.
            buffer.append(strWriter.getBuffer());
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }    

    // -------------------------------------------------------------------------

    /**
     * Writes out the XML representation of the given ConnectionParameters object
     * to a given XMLStreamWriter object.
     *
     * @param writer
     *            the XMLStreamWriter object to which the XML representation of
     *            the ConnectionParameters object should be written
     * @param forLogging
     *            if true, logging sensitive data will be substituted with
     *            substitution characters
     * @throws XMLStreamException
     *             the XMLStreamException exception thrown
     */

    public static void writeXML(ConnectionParameters params, XMLStreamWriter writer, boolean forLogging)
            throws XMLStreamException
    {

        // Open the "connection" element
        writer.writeStartElement(DOM_CONNECTION);
            // Iterate over all the parameters for this connection and write out
        for (IConnectionParameter<?> param : params)
        {
        	// Exact class comparison is used, so subclasses of these parameter types are not
        	// written.
        	Class<?> paramType = param.getClass(); 
        	Object value = param.value();
        	
        	// Parameters with null values are omitted entirely, not written as empty attributes.
        	if (null==value)
        	{
        		// Do not persist null parameters (i.e. parameters without values)
        		continue;
        	}
        	// replace EncryptedString objects with regular Strings
            if (value instanceof IEncryptedObject)
            {
                // Encrypted values are decrypted before the loggable check, so the plain text is
                // written whenever forLogging is false.
                value = ((IEncryptedObject)value).decrypt();
            }
            // If only getting sub value of this parameter check if we can log sensitive data
            if (forLogging && !param.isLoggable())
            {
                // Masking replaces the value with a String. Locale parameters must therefore stay
                // loggable, or the Locale casts below would fail.
                value = "*****";
            }

            if (ModelPathParameter.class == paramType)
            	{
            		// write "modelPath" element
            		writer.writeEmptyElement(DOM_MODEL_PATH);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (DataSourceTypeParameter.class == paramType)
            	{
            		// write "dataSourceType" element
            		writer.writeEmptyElement(DOM_DATA_SOURCE_TYPE);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (TM1AdminHostParameter.class == paramType)
            	{
            		// write "TM1AdminHost" element
            		writer.writeEmptyElement(DOM_TM1_ADMIN_HOST);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (TM1ServerNameParameter.class == paramType)
            	{
            		// write "TM1ServerName" element
            		writer.writeEmptyElement(DOM_TM1_SERVER_NAME);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (CAMPassportParameter.class == paramType)
            	{
            		// write "CAMPassport" element
            		writer.writeEmptyElement(DOM_CAM_PASSPORT);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (CAMCryptoHandleParameter.class == paramType)
            	{
            		// write "SSODelegationHandle" element
            	    writer.writeEmptyElement(DOM_SSO_DELEGATION_HANDLE);
                    writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (UserClassIDsParameter.class == paramType)
            	{
            		// write "userClassIds" element
            		writer.writeEmptyElement(DOM_USERCLASSIDS);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (RunLocaleParameter.class == paramType)
            	{
            		// write "runLocale" element
            		writer.writeEmptyElement(DOM_RUN_LOCALE);
            		// Locales are written lowercase with hyphens, for example en_US becomes en-us.
            		writer.writeAttribute(DOM_VALUE, getNormalizedLocaleString((Locale)value));
            	}
            	else if (ProductLocaleParameter.class == paramType)
            	{
            		// write "productLocale" element
            		writer.writeEmptyElement(DOM_PROD_LOCALE);
            		writer.writeAttribute(DOM_VALUE, getNormalizedLocaleString((Locale)value));
            	}
            	else if (TM1UserNameParameter.class == paramType)
            	{
            		// write "username" element
            		writer.writeEmptyElement(DOM_USERNAME);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (TM1PasswordParameter.class == paramType)
            	{
            		// write "password" element
            		writer.writeEmptyElement(DOM_PASSWORD);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (CubeParameter.class == paramType)
            	{
            		// write "cube" element
            		writer.writeEmptyElement(DOM_CUBE);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	else if (CatalogParameter.class == paramType)
            	{
            		// write "catalog" element
            		writer.writeEmptyElement(DOM_CATALOG);
            		writer.writeAttribute(DOM_VALUE, (String) value);
            	}
            	// The data source parameter and any other parameters are not written
            }

        // Close the "connection" element
        writer.writeEndElement();
    }
    
    // -------------------------------------------------------------------------
    
    private static String getNormalizedLocaleString(Locale locale)
    {
    	String localeAsString = null;
    	
		if (locale != null)
		{
			// The output is lowercase with "-" separators. For example, fr_CA gives fr-ca, and an
			// empty locale gives an empty string.
			localeAsString = locale.toString().toLowerCase().replace("_", "-");
		}

		return localeAsString;
    }
}
