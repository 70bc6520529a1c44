/*
 * Builds the ConnectionParameters for an MDDS connection and writes them back out as a flat XML
 * "connection" element. constructConnectionParameters fills one parameter set in a fixed order:
 * metadata properties, the data source's connection string, an optional XML connection element,
 * then locales, CAM passport, request ID and model path from the execution environment, and
 * finally signon values. Data moves from the sources into typed parameter objects, each keyed by
 * its class. The writeXML methods walk the finished set and map each known parameter class to one
 * child element with a "value" attribute. Platform-dependent paths are filtered once per JVM
 * through IS_WINDOWS.
 */
package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.data.model.ICAMCryptoSignon;
import com.norbevia.xqe.data.model.ICombinedSignon;
import com.norbevia.xqe.data.model.ICubePasswordSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUserClassIDSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.data.providers.connection.parameters.CAMCryptoHandleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.NamespaceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProductLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSConnection;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/*
 * Helper class for manipulating connection parameters
 * 
 */
@SuppressWarnings("nls")
public final class ConnectionParameterHelper {

  /**
   * Connection-string keys, compared case-sensitively in onKeyValueToken; only the one matching
   * IS_WINDOWS is ever kept.
   */
  private static final String CS_WIN_PATH = "WIN_PATH"; //$NON-NLS-1$
  private static final String CS_UNIX_PATH = "UNIX_PATH"; //$NON-NLS-1$

  /**
   * Child element names shared by reading and writing, though not symmetric:
   * resolveConnectionElement reads "dataSource" into ModelPathParameter, while writeXML emits
   * ModelPathParameter as "modelPath".
   */
  public static final String DOM_REQUEST_ID = "requestID"; //$NON-NLS-1$
  private static final String DOM_VALUE = "value"; //$NON-NLS-1$
  private static final String DOM_CONNECTION = "connection"; //$NON-NLS-1$
  private static final String DOM_CUBE_PASSWORD = "cubePassword"; //$NON-NLS-1$
  private static final String DOM_PASSWORD = "password"; //$NON-NLS-1$
  private static final String DOM_USERNAME = "username"; //$NON-NLS-1$
  private static final String DOM_DATA_SOURCE_TYPE = "dataSourceType"; //$NON-NLS-1$
  private static final String DOM_CATALOG = "catalog"; //$NON-NLS-1$
  private static final String DOM_CUBE = "cube"; //$NON-NLS-1$
  private static final String DOM_CAM_PASSPORT = "CAMPassport"; //$NON-NLS-1$
  private static final String DOM_SSO_DELEGATION_HANDLE = "SSODelegationHandle"; //$NON-NLS-1$
  private static final String DOM_PROD_LOCALE = "productLocale"; //$NON-NLS-1$
  private static final String DOM_RUN_LOCALE = "runLocale"; //$NON-NLS-1$
  private static final String DOM_WIN_DATA_SOURCE = "winDataSource"; //$NON-NLS-1$
  private static final String DOM_UNIX_DATA_SOURCE = "unixDataSource"; //$NON-NLS-1$
  private static final String DOM_READ_CACHE_SIZE = "readCacheSize"; //$NON-NLS-1$
  private static final String DOM_USERCLASSIDS = "userClassIds"; //$NON-NLS-1$
  private static final String DOM_TM1_ADMIN_HOST = "TM1AdminHost"; //$NON-NLS-1$
  private static final String DOM_TM1_SERVER_NAME = "TM1ServerName"; //$NON-NLS-1$
  private static final String DOM_NAMESPACE = "namespace"; //$NON-NLS-1$
  private static final String DOM_DATA_SOURCE = "dataSource"; //$NON-NLS-1$
  private static final String DOM_MODEL_PATH = "modelPath"; //$NON-NLS-1$

  /**
   * Evaluated once at class load; it decides whether the WIN or UNIX path is accepted from both
   * the connection string and the XML element.
   */
  private static final boolean IS_WINDOWS = System.getProperty("os.name").indexOf("Windows") >= 0; //$NON-NLS-1$ //$NON-NLS-2$

  /*
   * Constructs an object of class ConnectionParameters and initializes all of the built in properties
   * with the supplied metadata properties, connection string, and XML connection element.
   * 
   * Unless skipRequestId is set, the request ID of the execution environment is added to the
   * parameters.
   * 
   * @param env - the Execution Environment @param connectionElement - the element to open up @param
   * dataSource - the dataSource @param runLocale - the runLocale @param skipRequestId - a boolean flag
   * indicating whether or not to skip the check for a requestID element.
   */
  public static ConnectionParameters constructConnectionParameters(IExecutionEnvironment env,
      Element connectionElement, IDataSource dataSource, Locale runLocale, boolean skipRequestId) {
    // Initialize connection parameters from all sources in the order of
    // precedence.
    // 1. Metadata properties
    // 2. Connection Information
    // 3. XML Connection Element
    ConnectionParameters params = new ConnectionParameters();
    // 1. Metadata properties.
    resolveMetadataProperties(dataSource, params);
    // 2. Connection string.
    resolveConnectionString(dataSource, params);
    // 3. XML connection element.
    if (connectionElement != null) {
      // The element reader adds a parameter only when its class is not already present, so values
      // from metadata and the connection string win over the same values in the element.
      resolveConnectionElement(dataSource, connectionElement, params);
    }
    // 4. Process request context parameters.
    resolveLocales(env, runLocale, params);
    CAMPassportParameter.resolveCAMPassport(env, params, false);
    // When the ID is not skipped, a null env or a missing multi-request context throws instead of
    // leaving the ID out.
    if (skipRequestId == false) {
      resolveRequestID(env, params);
    }
    // Fallback only: the request environment's model path is used when the XML element supplied no
    // "dataSource" child.
    resolveModelPath(dataSource, env, params);

    // Carries the whole data source object. writeXML has no branch for this class, so it never
    // appears in the XML output.
    params.put(new DataSourceParameter(dataSource));

    // 5. Set from dataSource connection info.
    boolean bNeedToResolveSignon = true;
    // TM only: the admin host and server name come from whatever the connection string or element
    // put in params, and are null if neither supplied them. If the server has its own security and
    // cannot need WIA, signons are skipped, and "SkipSignons" is written onto the data source's
    // own connection object, so the flag outlives this params.
    if ("TM".equals(dataSource.getType())) {
    	IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
        // check whether signon does not need to be resolved
        String sAdmin = params.valueOf(TM1AdminHostParameter.class, String.class);
        String sServer = params.valueOf(TM1ServerNameParameter.class, String.class);
        TM1ServerSecurityModeEnum serverMode = MDDSConnection.getStaticTM1ServerSecurityMode(sAdmin, sServer);
        if (serverMode.hasTM1Security() && !serverMode.mightRequireWIA()) {
        	bNeedToResolveSignon = false;
        	dsConnection.setConnectionParameter("SkipSignons", true);
        }
    	// The namespace is added only for TM and only when it is non-empty.
    	String namespace = dsConnection.getNamespace();
        if (namespace != null && namespace.length() > 0) {
        	params.put(new NamespaceParameter(namespace));
        }
    }
    // Every non-TM source, and any TM server that fails the check above, goes through signon
    // dispatch.
    if (bNeedToResolveSignon) {
    	resolveSignon(dataSource.getType(), dataSource.getDataSourceConnection().getSignon(), params, env);
    }
    return params;
  }

  /*
   * Extracts the catalog and cube from the metadata properties and add them to the params.
   */
  private static void resolveMetadataProperties(IDataSource dataSource, ConnectionParameters params) {
    // Only cube and catalog are taken from metadata. String.valueOf turns non-string values into
    // text, and a missing key yields null and is skipped.
    Map<String, Object> properties = dataSource.getMetadataProperties();
    Object propertyValue = properties.get(DOM_CUBE);
    if (propertyValue != null) {
      // The second CubeParameter flag is false for PC and true otherwise; resolveConnectionElement
      // repeats this rule and must stay in step.
      if ("PC".equals(dataSource.getType())) {
        params.put(new CubeParameter(String.valueOf(propertyValue), false));
      } else {
        params.put(new CubeParameter(String.valueOf(propertyValue), true));
      }
    }
    propertyValue = properties.get(DOM_CATALOG);
    if (propertyValue != null) {
      params.put(new CatalogParameter(String.valueOf(propertyValue), false));
    }
  }

  /**
   * Requires both env and its multi-request context; the ID itself is stored as returned, even if
   * null.
   */
  private static void resolveRequestID(IExecutionEnvironment env, ConnectionParameters params) {
    if (env == null) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
    }
    if (env.getMultiRequestContext() == null) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_RequestIdMissing);
    }
    String requestId = env.getRequestID();
    params.put(new RequestIdParameter(requestId));
  }

  /**
   * env is required even when runLocale is null, so a null env always fails here. This runs after
   * the XML element, so a locale can arrive from both; which one remains is up to
   * ConnectionParameters.put.
   */
  private static void resolveLocales(IExecutionEnvironment env, Locale runLocale, ConnectionParameters params) {
    if (env == null) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
    }
    if (runLocale != null) {
      params.put(new RunLocaleParameter(runLocale, false));
    }
    Locale productLocale = env.getRequestEnvironment().getProductLocale();
    if (productLocale != null) {
      params.put(new ProductLocaleParameter(productLocale, false));
    }
  }

  /**
   * Adds signon parameters by type, and the allowed types depend on the provider. PC accepts only
   * CUBE_PASSWORD and USER_CLASSID, while every other provider accepts only USERNAME_PASSWORD and
   * CAMCRYPTO. A null signon adds nothing.
   */
  private static void resolveSignon(String providerType, IDataSourceConnectionSignon signon,
      ConnectionParameters params, IExecutionEnvironment execEnv) {
    if (null != signon) {
      boolean isPowerCube = "PC".equals(providerType);

      // COMBINED recurses into each child signon, so nested combined signons are flattened. An
      // empty child array adds nothing, and one bad child throws partway, after earlier children
      // were already added.
      if (signon.getType() == IDataSourceConnectionSignon.SignonType.COMBINED) {
        IDataSourceConnectionSignon[] signons = ((ICombinedSignon) signon).getSignons();
        for (IDataSourceConnectionSignon aSignon : signons) {
          resolveSignon(providerType, aSignon, params, execEnv); // recursive call for each signon
        }

      } else if (!isPowerCube && signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
        IUsernamePasswordSignon userPasswordSignon = (IUsernamePasswordSignon) signon;
        params.put(new TM1UserNameParameter(userPasswordSignon.getUserName()));
        params.put(new TM1PasswordParameter(userPasswordSignon.getPassword()));

      } else if (!isPowerCube && signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO) {
        ICAMCryptoSignon camCryptoSignon = (ICAMCryptoSignon) signon;
        // Set the CAMCrypto ccParameter.
        params.put(new CAMCryptoHandleParameter(camCryptoSignon.getCryptoHandle()));

      } else if (isPowerCube && signon.getType() == IDataSourceConnectionSignon.SignonType.CUBE_PASSWORD) {
        ICubePasswordSignon cubePasswordSignon = (ICubePasswordSignon) signon;
        params.put(new CubePasswordParameter(cubePasswordSignon.getPassword()));

      } else if (isPowerCube && signon.getType() == IDataSourceConnectionSignon.SignonType.USER_CLASSID) {
        IUserClassIDSignon userClassIDSignon = (IUserClassIDSignon) signon;
        String userClassIDs = userClassIDSignon.getUserClassIDS();
        params.put(new UserClassIDsParameter(userClassIDs));

      } else {
        // Any other type-provider pair ends here, for example CUBE_PASSWORD on TM or
        // USERNAME_PASSWORD on PC.
        throw new MDDSException(MDDSMessageKeys.CON_CONNECT_FAILURE, "Unsupported signon type: " + signon.getType()); //$NON-NLS-1$
      }
    }
  }

  /**
   * Parses the connection string and and adds the values that it contains to the connection parameters
   * object.
   * 
   * @param dataSource
   *          the datasource that contains the connection string which needs to be parsed.
   * @param params
   *          the connection parameters to which the values of the connection string are to be added.
   */
  private static void resolveConnectionString(IDataSource dataSource, final ConnectionParameters params) {
    // A null connection string adds nothing, and later sources then supply those values.
    String connectionString = dataSource.getDataSourceConnection().getConnectionString(null);
    if (connectionString != null) {
      ConnectionStringParser.parse(connectionString, new ConnectionStringParser.TokenHandler() {

        // State shared by both callbacks, so the order of tokens matters. Key/value tokens are
        // kept only after a simple token "PC" or "TM" resolved to a registered provider. A
        // TM1AdminHost pair that comes before the TM token is dropped; one that comes after it is
        // kept.
        private ProviderManager.ProviderInfo providerInfo = null;

        public void onSimpleToken(String value) {
          // The length test is a cheap pre-check; only the exact values "PC" and "TM" go on to the
          // provider lookup.
          if (value.length() == 2) {
            if (value.equals("PC") || value.equals("TM")) { //$NON-NLS-1$ //$NON-NLS-2$
              providerInfo = ProviderManager.getInstance().getProviderInfo(value);
              if (providerInfo != null) {
                params.put(new DataSourceTypeParameter(providerInfo.getProviderName()));
              }
            }
          }
        }

        public void onKeyValueToken(String key, String value) {
          if (providerInfo != null) {
            // Unknown keys are ignored without error. Unlike the element reader, these puts do not
            // check whether a parameter is already present.
            if (key.equals(CS_WIN_PATH) && IS_WINDOWS) {
              params.put(new WinPathParameter(value));
            } else if (key.equals(CS_UNIX_PATH) && !IS_WINDOWS) {
              params.put(new UnixPathParameter(value));
            } else if (key.equals(DOM_READ_CACHE_SIZE)) {
              params.put(new ReadCacheSizeParameter(value));
            } else if (key.equals(DOM_TM1_ADMIN_HOST)) {
              params.put(new TM1AdminHostParameter(value));
            } else if (key.equals(DOM_TM1_SERVER_NAME)) {
              params.put(new TM1ServerNameParameter(value));
            }
          }
        }
      });
    }
  }

  private static void resolveConnectionElement(IDataSource dataSource, Element connectionElement,
      ConnectionParameters params) {
    // Any root whose name is not "connection" is ignored entirely, without error.
    if (DOM_CONNECTION.equals(connectionElement.getName())) {
      @SuppressWarnings("unchecked")
      Iterator<Element> itr = connectionElement.elementIterator();

      while (itr.hasNext()) {
        Element element = itr.next();
        String name = element.getName();
        String value = element.attributeValue(DOM_VALUE);
        // Children without a "value" attribute are skipped. Because each branch also requires the
        // parameter to be absent, the first child of a given name wins over later duplicates.
        if (name != null && value != null) {
          // A "dataSource" child becomes the model path; the true/false flag follows the TM rule
          // that resolveModelPath also uses.
          if (name.equals(DOM_DATA_SOURCE) && !params.contains(ModelPathParameter.class)) {
            if ("TM".equals(dataSource.getType())) {
              params.put(new ModelPathParameter(value, true));
            } else {
              params.put(new ModelPathParameter(value, false));
            }
          } else if (name.equals(DOM_CATALOG) && !params.contains(CatalogParameter.class)) {
            params.put(new CatalogParameter(value, false));
          } else if (name.equals(DOM_CUBE) && !params.contains(CubeParameter.class)) {
            if ("PC".equals(dataSource.getType())) {
              params.put(new CubeParameter(value, false));
            } else {
              params.put(new CubeParameter(value, true));
            }
          } else if (name.equals(DOM_CAM_PASSPORT) && !params.contains(CAMPassportParameter.class)) {
            params.put(new CAMPassportParameter(value, false));
          } else if (name.equals(DOM_DATA_SOURCE_TYPE) && !params.contains(DataSourceTypeParameter.class)) {
            params.put(new DataSourceTypeParameter(value));
          } else if (name.equals(DOM_PROD_LOCALE) && !params.contains(ProductLocaleParameter.class)) {
            // Locale text is parsed with LocaleConverter.strToLocale before it is stored.
            params.put(new ProductLocaleParameter(LocaleConverter.strToLocale(value), false));
          } else if (name.equals(DOM_RUN_LOCALE) && !params.contains(RunLocaleParameter.class)) {
            params.put(new RunLocaleParameter(LocaleConverter.strToLocale(value), false));
          } else if (name.equals(DOM_WIN_DATA_SOURCE) && !params.contains(WinPathParameter.class)
              && IS_WINDOWS) {
            // Path children are taken only on the matching platform; a winDataSource child on a
            // non-Windows JVM is silently dropped.
            params.put(new WinPathParameter(value));
          } else if (name.equals(DOM_UNIX_DATA_SOURCE) && !params.contains(UnixPathParameter.class)
              && !IS_WINDOWS) {
            params.put(new UnixPathParameter(value));
          } else if (name.equals(DOM_TM1_ADMIN_HOST) && !params.contains(TM1AdminHostParameter.class)) {
            params.put(new TM1AdminHostParameter(value));
          } else if (name.equals(DOM_TM1_SERVER_NAME) && !params.contains(TM1ServerNameParameter.class)) {
            params.put(new TM1ServerNameParameter(value));
          }
        }
      }
    }
  }

  /*
   * Adds the model path of the request environment if no model path has been set yet.
   */
  private static void resolveModelPath(IDataSource dataSource, IExecutionEnvironment env,
      ConnectionParameters params) {
    // Runs after the element reader, so a "dataSource" child always takes precedence. A null env
    // throws only when a fallback is actually needed, and a null request model path leaves the
    // parameter unset.
    boolean containsModelPath = params.contains(ModelPathParameter.class);
    if (!containsModelPath) { // no model path set yet
      // Process the modelPath from the request environment.
      if (env == null) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
      }
      String modelPath = env.getRequestEnvironment().getModelPath();
      if (modelPath != null) {
        if ("TM".equals(dataSource.getType())) {
          params.put(new ModelPathParameter(modelPath, true));
        } else {
          params.put(new ModelPathParameter(modelPath, false));
        }
      }
    }
  }

  /*
   * Writes the connection parameters to the specified StringBuilder using XML format.
   */
  public static void writeXML(ConnectionParameters params, StringBuilder buffer, boolean forLogging)
      throws Exception {
    // Builds the XML in a private StringWriter and appends it to the caller's buffer only if
    // writing succeeds; on an exception the buffer is left unchanged.
    XMLStreamWriter writer = null;
    try {
      StringWriter strWriter = new StringWriter();
      writer = StaxUtil.createXMLStreamWriter(strWriter);
      writeXML(params, writer, forLogging);
      // Flushing before reading the StringWriter makes sure every event the writer buffered
      // reaches the string.
      writer.flush();
      buffer.append(strWriter.getBuffer());
    } finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  /*
   * Writes the connection parameters to the specified XMLStreamWriter.
   */
  public static void writeXML(ConnectionParameters params, XMLStreamWriter writer, boolean forLogging)
      throws XMLStreamException {

    // Write out the root connection element.
    writer.writeStartElement(DOM_CONNECTION);

    // Write out the builtin properties.
    for (IConnectionParameter<?> param : params) {
      // Dispatch below compares exact classes, so a subclass of a known parameter type matches no
      // branch and is not written.
      Class<?> paramType = param.getClass();
      Object value = param.value();
      // Parameters with null values produce no element at all.
      if (null == value) {
        continue;
      } else if (value instanceof IEncryptedObject) {
        // Encrypted values are decrypted first, so without masking the output holds plain text.
        value = ((IEncryptedObject) value).decrypt();
      }
      // Mask non-loggable parameters when writing for logging purposes.
      if (forLogging && !param.isLoggable()) {
        // Masking runs after decryption, so in logging mode a non-loggable value is replaced
        // whatever its original form.
        value = "*****";
      }
      // One branch per known parameter class; any class without a branch, such as
      // DataSourceParameter, is skipped. Some element names differ from the class names:
      // CAMCryptoHandleParameter is written as "SSODelegationHandle", and TM1UserNameParameter as
      // "username".
      if (ModelPathParameter.class == paramType) {
        writer.writeEmptyElement(DOM_MODEL_PATH);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (DataSourceTypeParameter.class == paramType) {
        writer.writeEmptyElement(DOM_DATA_SOURCE_TYPE);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (WinPathParameter.class == paramType) {
        writer.writeEmptyElement(DOM_WIN_DATA_SOURCE);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (UnixPathParameter.class == paramType) {
        writer.writeEmptyElement(DOM_UNIX_DATA_SOURCE);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (TM1AdminHostParameter.class == paramType) {
        writer.writeEmptyElement(DOM_TM1_ADMIN_HOST);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (TM1ServerNameParameter.class == paramType) {
        writer.writeEmptyElement(DOM_TM1_SERVER_NAME);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (ReadCacheSizeParameter.class == paramType) {
        writer.writeEmptyElement(DOM_READ_CACHE_SIZE);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (CAMPassportParameter.class == paramType) {
        writer.writeEmptyElement(DOM_CAM_PASSPORT);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (CAMCryptoHandleParameter.class == paramType) {
        writer.writeEmptyElement(DOM_SSO_DELEGATION_HANDLE);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (UserClassIDsParameter.class == paramType) {
        writer.writeEmptyElement(DOM_USERCLASSIDS);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (RequestIdParameter.class == paramType) {
        writer.writeEmptyElement(DOM_REQUEST_ID);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (RunLocaleParameter.class == paramType) {
        writer.writeEmptyElement(DOM_RUN_LOCALE);
        // Locale parameters are the only ones whose value is not cast to String; they are written
        // through the normalizing helper.
        writer.writeAttribute(DOM_VALUE, getNormalizedLocaleString((Locale) value));
      } else if (ProductLocaleParameter.class == paramType) {
        writer.writeEmptyElement(DOM_PROD_LOCALE);
        writer.writeAttribute(DOM_VALUE, getNormalizedLocaleString((Locale) value));
      } else if (TM1UserNameParameter.class == paramType) {
        writer.writeEmptyElement(DOM_USERNAME);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (TM1PasswordParameter.class == paramType) {
        writer.writeEmptyElement(DOM_PASSWORD);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (CubePasswordParameter.class == paramType) {
        writer.writeEmptyElement(DOM_CUBE_PASSWORD);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (CubeParameter.class == paramType) {
        writer.writeEmptyElement(DOM_CUBE);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (CatalogParameter.class == paramType) {
        writer.writeEmptyElement(DOM_CATALOG);
        writer.writeAttribute(DOM_VALUE, (String) value);
      } else if (NamespaceParameter.class == paramType) {
        writer.writeEmptyElement(DOM_NAMESPACE);
        writer.writeAttribute(DOM_VALUE, (String) value);
      }
    }

    // End the connection element.
    writer.writeEndElement();
  }

  /*
   * Returns the normalized string representation of the specified locale object. Replaces the underscore
   * with a dash and forces all characters to lower case.
   */
  private static String getNormalizedLocaleString(Locale locale) {
    // Returns null for a null locale. For any other locale it lowercases the converted text and
    // turns underscores into dashes, so a form like "en_US" becomes "en-us".
    String strLocale = null;
    if (locale != null) {
      strLocale = LocaleConverter.toString(locale).toLowerCase().replace("_", "-");
    }
    return strLocale;
  }
}
