package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.ICAMCryptoSignon;
import com.norbevia.xqe.data.model.ICombinedSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IOIDCSignon;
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
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTServerSecurity;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * Helper class for building and writing connection parameters for the TM1 REST provider.
 * 
 */
public final class ConnectionParameterHelper {
	private static final String CAMID_PREFIX = "CAMID(\""; //$NON-NLS-1$
	private static final String CAMID_SUFFIX = "\")"; //$NON-NLS-1$
	
	public static final String DOM_REQUEST_ID = "requestID"; //$NON-NLS-1$
	
	private static final String DOM_VALUE = "value"; //$NON-NLS-1$
	private static final String DOM_CONNECTION = "connection"; //$NON-NLS-1$
	private static final String DOM_PASSWORD = "password"; //$NON-NLS-1$
	private static final String DOM_USERNAME = "username"; //$NON-NLS-1$
	private static final String DOM_DATA_SOURCE_TYPE = "dataSourceType"; //$NON-NLS-1$
	private static final String DOM_CATALOG = "catalog"; //$NON-NLS-1$
	private static final String DOM_CUBE = "cube"; //$NON-NLS-1$
	private static final String DOM_CAM_PASSPORT = "CAMPassport"; //$NON-NLS-1$
	private static final String DOM_SSO_DELEGATION_HANDLE = "SSODelegationHandle"; //$NON-NLS-1$
	private static final String DOM_PROD_LOCALE= "productLocale"; //$NON-NLS-1$
	private static final String DOM_RUN_LOCALE= "runLocale"; //$NON-NLS-1$
	private static final String DOM_USERCLASSIDS= "userClassIds"; //$NON-NLS-1$
	private static final String DOM_TM1_ADMIN_HOST = "TM1AdminHost"; //$NON-NLS-1$
	private static final String DOM_TM1_SERVER_NAME = "TM1ServerName"; //$NON-NLS-1$
	private static final String DOM_TM1_PROTOCOL = "TM1Protocol"; //$NON-NLS-1$
	private static final String DOM_TM1_SERVER_PORT = "TM1ServerPort"; //$NON-NLS-1$
	private static final String DOM_NAMESPACE = "namespace"; //$NON-NLS-1$
	private static final String DOM_DATA_SOURCE = "dataSource"; //$NON-NLS-1$
	private static final String DOM_MODEL_PATH = "modelPath"; //$NON-NLS-1$
	
	/**
	 * Creates a ConnectionParameters store from a connectionParametersElement and a dataSource.  The connectionParametersElement
	 * may be null but the dataSource must not be.
	 * 
	 * @param connectionParametersElement		The connection parameters element - may be null
	 * @param dataSource						The IDataSource for which the connection parameters will be constructed - may not be null
	 * @param runLocale                         The run locale
	 * @return									A ConnectionParameters instance
	 */
	public static ConnectionParameters constructConnectionParameters(ExecutionEnvironment env, Element connectionParametersElement, IDataSource dataSource, Locale runLocale) {
		// The helper's result decides the security mode, so every parameter it adds is visible to
		// that check; signon values are added only afterwards.
		ConnectionParameters params = constructConnectionParametersHelper(env, connectionParametersElement, dataSource, runLocale);
		TM1RESTServerSecurity.SecurityMode securityMode = TM1RESTServerSecurity.getStaticTM1ServerSecurityMode(params);
		
		// Constant-first comparison keeps a null data source type out of the signon branch instead
		// of throwing.
		if (TM1RESTServerSecurity.SecurityMode.CAM != securityMode && "TMR".equals(dataSource.getType())) { //$NON-NLS-1$
			// Non-CAM TM1 REST data sources carry the data source signon in the connection parameters
			resolveSignon(dataSource.getType(), dataSource.getDataSourceConnection().getSignon(), params, env);
		} else {
			// Assign SkipSignons flag to data source connection
			IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
			// Any CAM-mode source, or any source whose type is not "TMR", takes this branch and
			// has its signons marked as skipped.
			dsConnection.setConnectionParameter("SkipSignons", true); //$NON-NLS-1$
		}
		return params;
	}

	/**
	 * Resolves the dataSource's metadata properties, adding them to the ConnectionParameters store
	 * 
	 * @param dataSource	The IDataSource for which the connection parameters will be constructed - may not be null
	 * @param params Store
	 */
	private static void resolveMetadataProperties(IDataSource dataSource, ConnectionParameters params)
	{
		// Cube Name
		Map<String, Object> properties = dataSource.getMetadataProperties();
		// Metadata values are stored with String.valueOf, so a non-string value becomes its string
		// form; absent keys add nothing.
		Object cubeName = properties.get("cube"); //$NON-NLS-1$
		if (cubeName != null) { 
			params.put(new CubeParameter(String.valueOf(cubeName), false));
		}
		
		// Catalog Name
		Object catalogName = properties.get("catalog"); //$NON-NLS-1$
		if (catalogName != null) {
			params.put(new CatalogParameter(String.valueOf(catalogName), false));
		}
	}	
	
	private static void resolveNameSpace(IDataSource dataSource, ConnectionParameters params){
		// Scope
		String nameSpaceString = dataSource.getDataSourceConnection().getNamespace();
		if (nameSpaceString != null) {
			// The scope is expected in the form 'namespace=CAMID("XXXXX")'; extract 'XXXXX' and put that in the connection.
			if (nameSpaceString.startsWith(CAMID_PREFIX) && nameSpaceString.endsWith(CAMID_SUFFIX)) {
				// Example: CAMID("ns1") yields ns1, the text between the prefix and the closing
				// quote and parenthesis.
				params.put(new TM1RESTNameSpaceParameter(nameSpaceString.substring(CAMID_PREFIX.length(), nameSpaceString.length() - CAMID_SUFFIX.length())));
			} else {
				// For other forms, just grab what is there
				TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_PARAMETERS, LogLevel.WARN, "Unexpected namespace format in connection string [%s], expected 'namespace=CAMID(\"XXXXX\")'.", dataSource.getDataSourceConnection().getConnectionString(null));
				// Any other non-null value is stored unchanged, so an empty namespace string also
				// lands here.
				params.put(new TM1RESTNameSpaceParameter(nameSpaceString));
			}
		}		
	}

	/**
	 * Constructs a ConnectionParameters store from a connection parameters element and dataSource.
	 * @param runLocale The run locale.
	 */
	public static ConnectionParameters constructConnectionParametersHelper(ExecutionEnvironment env, Element connectionParametersElement, IDataSource dataSource, Locale runLocale)
	{
		// Order matters: metadata and the connection string run first, and the connection element
		// later only fills parameter types still absent.
		ConnectionParameters params = new ConnectionParameters();
        
        /////// 1) Metadata properties
        resolveMetadataProperties(dataSource, params);

        /////// 2) Extract settings from the connection string
        resolveConnectionString(dataSource, params);

        ///////3)  Scope 
		resolveNameSpace(dataSource, params);
        
		///////4)  Connection Element
		if (connectionParametersElement != null) {
			// The passport from the element is put as non-matchable here.
			resolveConnectionElement(dataSource, connectionParametersElement, params, false);
		}
		
		/////// 5) Locale
		resolveLocales(env, runLocale, params);
        
        /////// 6) Other non-signon settings
		
        CAMPassportParameter.resolveCAMPassport(env, params, false);
        // These resolvers run after the element step, so a passport already taken from the element
        // is present when they run.
        CMUserIdentity.resolveCMUserIdentity(env, params, false);
        CMUserUniqueSecurityName.resolveCMUserUniqueSecurityName(env, params, false);
        
        // Model Path
        resolveModelPath(dataSource, env, params);
        //DataSource
        params.put(new DataSourceParameter(dataSource));
        
        // Unchecked cast: the "project_locales" metadata value must be a Set of strings or this
        // throws ClassCastException.
        Set<String> keySet = (Set<String>) dataSource.getMetadataProperties().get("project_locales"); //$NON-NLS-1$
        if(keySet != null){
        	// Copies the set into a list, so order follows the set's iteration order.
        	List<String> projectLocales = new ArrayList<String>(keySet);
        	DataSourceProjectLocales dataSourceProjectLocales = new DataSourceProjectLocales(projectLocales);
        	params.put(dataSourceProjectLocales);
        }
		return params;
	}
	
	private static void resolveLocales(ExecutionEnvironment env, Locale runLocale, ConnectionParameters params) {
		
		// A missing environment is an internal error; the product locale below needs it.
		if(env == null){
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

		if(runLocale != null){
			params.put(new RunLocaleParameter(runLocale, false));
		}
		
		// Assumes the request environment is a RequestEnvironment; any other type throws
		// ClassCastException.
		Locale productLocale = env.getRequestEnvironment().getProductLocale(); 
        if(productLocale != null){
            params.put(new ProductLocaleParameter(productLocale, false));
        }
	}

	private static void resolveSignon(String providerType, IDataSourceConnectionSignon signon, ConnectionParameters params, ExecutionEnvironment execEnv) {
		if(null != signon) {
            // A combined signon is flattened recursively; a later inner signon of the same
            // parameter type may replace an earlier one, depending on how put handles duplicates.
            if (signon.getType() == IDataSourceConnectionSignon.SignonType.COMBINED) {            	
                IDataSourceConnectionSignon[] signons = ((ICombinedSignon)signon).getSignons();
                //recursive call to resolveSignon per signon in combined
                for (IDataSourceConnectionSignon aSignon : signons) {
                    resolveSignon(providerType, aSignon, params, execEnv);
                }
            } else if (signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
            	IUsernamePasswordSignon userPasswordSignon = ((IUsernamePasswordSignon)signon);
                params.put(new TM1RESTUserNameParameter(userPasswordSignon.getUserName()));
                params.put(new TM1RESTPasswordParameter(userPasswordSignon.getPassword()));
            } else if (signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO) {
            	ICAMCryptoSignon camCryptoSignon = ((ICAMCryptoSignon)signon);
            	params.put(new CAMCryptoHandleParameter(camCryptoSignon.getCryptoHandle()));
            } else if (signon.getType() == IDataSourceConnectionSignon.SignonType.OIDC) {
            	IOIDCSignon oidcSignon = ((IOIDCSignon)signon);
            	params.put(new TM1RESTOIDCIdTokenParameter(oidcSignon.getIdToken()));
            	params.put(new TM1RESTOIDCAccessTokenParameter(oidcSignon.getAccessToken()));
            } else {
                // Any other signon type stops construction with an exception; a null signon adds
                // nothing.
                throw new TM1RESTODPException(TM1RESTMessageKeys.CON_UNSUPPORTED_SIGNON_TYPE, signon.getType().toString());
            }
		}
	}
	
	private static void resolveModelPath(IDataSource dataSource, ExecutionEnvironment env, ConnectionParameters params) {
		
		// A model path already taken from the connection element's dataSource entry wins over the
		// request environment.
		if(!params.contains(ModelPathParameter.class)) {
			if(env == null){
	            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
	        }
			// try to retrieve from the request environment
			String modelPath = env.getRequestEnvironment().getModelPath();
	        
	        if (modelPath == null) {		        	
	        	// Falls back to the request document only when the environment holds no model
	        	// path.
	        	modelPath = env.getRequestEnvironment().getModelPathFromRequestDocument();
	        }                        
			if(modelPath != null){
	            params.put(new ModelPathParameter(modelPath,false));
	        }
		} 
	}

	private static void resolveConnectionString(IDataSource dataSource, final ConnectionParameters params) {
		String connectionString = dataSource.getDataSourceConnection().getConnectionString(null);
        if (connectionString != null) {
			ConnectionStringParser.parse(connectionString, new ConnectionStringParser.TokenHandler() {
				
				// If the connection is determined to be for this provider then set to ProviderInfo, otherwise keep null
				private ProviderManager.ProviderInfo providerInfo = null;
				
				@Override
				public void onSimpleToken(String value) {
					// Only the exact token "TMR" enables the key-value handling below; keys seen
					// before it are dropped.
					if (value.equals("TMR")) { //$NON-NLS-1$
						providerInfo = ProviderManager.getInstance().getProviderInfo(value);
						if (providerInfo != null) {
							params.put(new DataSourceTypeParameter(providerInfo.getProviderName()));
						}
					}
				}
				
				@Override
				public void onKeyValueToken(String key, String value) {
					if (providerInfo != null) {
						if (key.equals(DOM_TM1_ADMIN_HOST)) {
							params.put(new TM1RESTAdminHostParameter(value));
						} else if (key.equals(DOM_TM1_SERVER_NAME)) {
							params.put(new TM1RESTServerNameParameter(value));
						} else if (key.equals(DOM_TM1_SERVER_PORT)) {
							// A non-numeric port is stored as -1 instead of failing, unlike the
							// element path, which throws NumberFormatException.
							int port = -1;
							try {
								port = Integer.parseInt(value);
							} catch (NumberFormatException nfe) {
								port = -1;
							}
							params.put(new TM1RESTServerPortParameter(port));
						} else if (key.equals(DOM_TM1_PROTOCOL)) {
							params.put(new TM1RESTServerProtocolParameter(value));
						} /* nothing happens if the token is not matched */
					} 
				}
			});
        }
		
	}

	/**
	 * Resolves the connection element, adding everything to the ConnectionParameters store.
	 * 
	 * @param dataSource				IDataSource, can be null
	 * @param connectionElement			Xml Element
	 * @param params 					ConnectionParameters, must not be null
	 * @param matchablePassport 		Determines whether the passport setting is matchable
	 */
	private static void resolveConnectionElement(IDataSource dataSource, Element connectionElement, ConnectionParameters params, boolean matchablePassport) {
		// Elements with any other name are ignored entirely.
		if ( DOM_CONNECTION.equals(connectionElement.getName())) {
			Iterator<Element> itr = connectionElement.elementIterator();
			while (itr.hasNext()) {
				Element element = itr.next();
				String name = element.getName();
				String value = element.attributeValue(DOM_VALUE);
				// Child elements lacking a value attribute are skipped.
				if(name != null && value != null) {
					// The dataSource child element is stored as the model path, not as a data
					// source parameter.
					if(name.equals(DOM_DATA_SOURCE) && !params.contains(ModelPathParameter.class)) {
						params.put(new ModelPathParameter(value, false));
					} else if (name.equals(DOM_CATALOG) && !params.contains(CatalogParameter.class)) {
						params.put(new CatalogParameter(value, false));
					} else if (name.equals(DOM_CUBE) && !params.contains(CubeParameter.class)) {
						params.put(new CubeParameter(value, false));
					} else if (name.equals(DOM_CAM_PASSPORT) && !params.contains(CAMPassportParameter.class)) {
						params.put(new CAMPassportParameter(value, matchablePassport));
					} else if (name.equals(DOM_DATA_SOURCE_TYPE) && !params.contains(DataSourceTypeParameter.class)) {
						params.put(new DataSourceTypeParameter(value));
					} else if (name.equals(DOM_PROD_LOCALE) && !params.contains(ProductLocaleParameter.class)) {
						params.put(new ProductLocaleParameter(LocaleConverter.strToLocale(value), false));
					} else if (name.equals(DOM_RUN_LOCALE) && !params.contains(RunLocaleParameter.class)) {
						params.put(new RunLocaleParameter(LocaleConverter.strToLocale(value), false));
					} else if (name.equals(DOM_TM1_ADMIN_HOST) && !params.contains(TM1RESTAdminHostParameter.class)) {
						params.put(new TM1RESTAdminHostParameter(value));
					} else if (name.equals(DOM_TM1_SERVER_NAME) && !params.contains(TM1RESTServerNameParameter.class)) {
						params.put(new TM1RESTServerNameParameter(value));
					} else if (name.equals(DOM_TM1_SERVER_PORT) && !params.contains(TM1RESTServerPortParameter.class)) {
						// A non-numeric port here throws NumberFormatException.
						params.put(new TM1RESTServerPortParameter(Integer.parseInt(value)));
					} else if (name.equals(DOM_TM1_PROTOCOL) && !params.contains(TM1RESTServerProtocolParameter.class)) {
						params.put(new TM1RESTServerProtocolParameter(value));
					} else if (name.equals(DOM_NAMESPACE) && !params.contains(TM1RESTNameSpaceParameter.class)) {
						params.put(new TM1RESTNameSpaceParameter(value));
					} /* nothing happens if the token is not matched */
				}
			}
		}		
	}
	
	
	/**
	 * Write the parameters as a connection XML element.
	 * 
	 * @param parameters		Connection parameters to be written
	 * @param buffer			Buffer that will hold the resulting XML for the parameter connection document
	 * @param forLogging		Indicates if the result will be used for a log by substituting non-loggable values with '*****'
	 * @throws Exception		Any exceptions resulting from writing or decryption
	 */
	public static void writeXML(ConnectionParameters parameters, StringBuilder buffer, boolean forLogging) throws Exception {
		XMLStreamWriter writer = null;
		try {
			StringWriter strWriter = new StringWriter();
			writer = StaxUtil.createXMLStreamWriter(strWriter);
			writeXML(parameters, writer, forLogging);
			writer.flush();
			// Appended only after a successful write and flush, so a failure leaves the buffer
			// unchanged.
			buffer.append(strWriter.getBuffer());
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Write the parameters as a connection XML element.
	 * 
	 * @param parameters		Connection parameters to be written
	 * @param buffer			Buffer that will hold the resulting XML for the parameter connection document
	 * @param forLogging		Indicates if the result will be used for a log by substituting non-loggable values with '*****'
	 * @throws Exception		Any exceptions resulting from writing or decryption
	 */
	public static void writeXML(ConnectionParameters parameters, StringBuffer buffer, boolean forLogging) throws Exception {
		XMLStreamWriter writer = null;
		try {
			StringWriter strWriter = new StringWriter();
			writer = StaxUtil.createXMLStreamWriter(strWriter);
			writeXML(parameters, writer, forLogging);
			writer.flush();
			buffer.append(strWriter.getBuffer());
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Write the parameters as a connection XML element.
	 * 
	 * @param parameters		Connection parameters to be written
	 * @param writer			An XMLStreamWriter that is open and pointing to where to write the parameters
	 * @param forLogging		Indicates if the result will be used for a log by substituting non-loggable values with '*****'
	 * @throws XMLStreamException	Any exceptions resulting from writing the XML
	 */
	public static void writeXML(ConnectionParameters parameters, XMLStreamWriter writer, boolean forLogging) throws XMLStreamException {
		writer.writeStartElement(DOM_CONNECTION);
		// Parameters are written in the store's iteration order, each as an empty element with a
		// value attribute.
		for (IConnectionParameter<?> param : parameters) {
			Class<?> paramType = param.getClass();
			Object value = param.value();
			
			if (null == value) {
				continue;
			}
			
			if (value instanceof IEncryptedObject) {
				// Encrypted values are decrypted before the loggability check, so masking still
				// applies to them.
				value = ((IEncryptedObject)value).decrypt();
			}

			// Some parameters needs to be hidden
			if (forLogging) {
				if (!param.isLoggable()) {
					// Masking replaces the value with a String; the Locale casts below would then
					// throw ClassCastException for a non-loggable locale parameter.
					value = "*****"; //$NON-NLS-1$
				}
			}

			// Exact class match, so subclasses of these parameter types are not written.
			if (ModelPathParameter.class == paramType) {
				writer.writeEmptyElement(DOM_MODEL_PATH);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (DataSourceTypeParameter.class == paramType) {
				writer.writeEmptyElement(DOM_DATA_SOURCE_TYPE);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (TM1RESTAdminHostParameter.class == paramType) {
				writer.writeEmptyElement(DOM_TM1_ADMIN_HOST);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (TM1RESTServerNameParameter.class == paramType) {
				writer.writeEmptyElement(DOM_TM1_SERVER_NAME);
				writer.writeAttribute(DOM_VALUE, (String)value);
			}  else if (CAMPassportParameter.class == paramType) {
				writer.writeEmptyElement(DOM_CAM_PASSPORT);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (CAMCryptoHandleParameter.class == paramType) {
				writer.writeEmptyElement(DOM_SSO_DELEGATION_HANDLE);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (UserClassIDsParameter.class == paramType){
				writer.writeEmptyElement(DOM_USERCLASSIDS);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (RunLocaleParameter.class == paramType){
				writer.writeEmptyElement(DOM_RUN_LOCALE);
				writer.writeAttribute(DOM_VALUE, getNormalizedLocaleString((Locale) value));
			} else if (ProductLocaleParameter.class == paramType){
				writer.writeEmptyElement(DOM_PROD_LOCALE);
				writer.writeAttribute(DOM_VALUE, getNormalizedLocaleString((Locale) value));
			}else if (TM1RESTUserNameParameter.class == paramType){
				writer.writeEmptyElement(DOM_USERNAME);
				writer.writeAttribute(DOM_VALUE, (String)value);
			}else if (TM1RESTPasswordParameter.class == paramType){
				writer.writeEmptyElement(DOM_PASSWORD);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (CubeParameter.class == paramType) {
				writer.writeEmptyElement(DOM_CUBE);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} else if (CatalogParameter.class == paramType) {
				writer.writeEmptyElement(DOM_CATALOG);
				writer.writeAttribute(DOM_VALUE, (String)value);
			} 
			
			// else ignore unknown parameters...
			

		}
		writer.writeEndElement();
	}
	
	private static String getNormalizedLocaleString(Locale locale)
	{
		String result = null;
		if(locale != null) {
			// Example: Locale en_US becomes "en-us".
			result = locale.toString().toLowerCase().replace("_", "-"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}
	
}
