/*
 * Plugs JSON sources into the pooled-connection framework. borrowConnection gives the pool a
 * factory and a selector. The factory builds a CouchDB, Cloudant or plain JSON connection by data
 * source type and connects it. The selector decides whether a pooled connection can serve the
 * current data source: SUBTYPE and AUTHENTICATION_TYPE must be equal, and credentialed types also
 * need matching signons. testConnection builds a connection through the same factory, probes it,
 * then passes it to the empty destroyConnection overload. Running queries through this provider is
 * not implemented.
 */
package com.norbevia.xqerdp.json;

import com.norbevia.xqe.authentication.AuthenticationType;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqerdp.json.cloudant.CloudantConnection;
import com.norbevia.xqerdp.json.cloudant.CouchDBConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class JSONDataProvider extends DataProviderBase implements
    IRelationalDataProvider {

  private final JSONConnectionSelector connectionSelector = new JSONConnectionSelector();

  private final JSONConnectionFactory connectionFactory = new JSONConnectionFactory();

  public static final String TYPE = "JSON";

  private static XQELogger mErrorLogger = XQELog.getLogger(
      ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

  public JSONDataProvider(String instanceName, Properties properties) {
    super(instanceName, new Properties());
  }
  
  @Override
  public void releaseImpl() {
    // Intentionally left blank
  }

  @Override
  public IConnectionFactory getConnectionFactory() {
    return connectionFactory;
  }

  @Override
  public IConnectionSelector getConnectionSelector() {
    return connectionSelector;
  }

  @Override
  public ITabularResultSet query(XDataContext context,
      SQLQueryArguments queryArgs) throws XQEException, LogonFailureException {
    throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
        "JSONDataProvider.query");
  }

  @Override
  public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments) {
    IDataSource dataSource = theQueryArguments.getDataSource();

    List<XQEMessage> connectionDetails = new ArrayList<XQEMessage>();

    try {
      Locale runLocale = theQueryArguments.getExecutionEnvironment()
          .getRequestEnvironment().getRunLocale();
      ConnectionParameters connectionParameters = ConnectionUtil
          .createConnectionParameters(runLocale, dataSource);

      // createConnection returns Object, so the cast is needed to reach testConnection, which is
      // protected in JSONConnection and reachable here through the shared package.
      JSONConnection connection = (JSONConnection) connectionFactory
          .createConnection(connectionParameters);

      connection.testConnection();

      connectionFactory.destroyConnection(connection);
    } catch (LogonFailureException e) {
      if (e.getDataSource() == null) {
        e.setDataSource(dataSource);
      }
      throw e;
    } catch (Exception e) {
      throw new XQERuntimeException(e);
    }

    return connectionDetails;
  }

  @Override
  public IPooledConnection borrowConnection(
      ConnectionParameters connectionParameters,
      IExecutionEnvironment executionEnvironment) {
    return executionEnvironment.getConnectionPool().borrowConnection(
        getProviderInstanceName(), connectionParameters,
        getConnectionSelector(), getConnectionFactory());
  }

  /**
   * Stateless, so one instance serves every borrow through this provider.
   */
  private static class JSONConnectionSelector implements IConnectionSelector {

    @Override
    public ReturnCode selectConnection(ConnectionParameters connectionParameters,
        ISelectorContext context, IPooledConnection pooledConnection) {
      JSONConnection connectionToBeBorrowed = (JSONConnection) pooledConnection.getConnection();

      IDataSource currentDataSource = connectionParameters.valueOf(
          DataSourceParameter.class, IDataSource.class);
      // Read with a null signon, whereas JSONConnection.connect passes the source's signon; only
      // SUBTYPE and AUTHENTICATION_TYPE are taken from this string.
      String currentConnString = currentDataSource.getDataSourceConnection()
          .getConnectionString(null);
      Map<String, String> currentConnProperties = parseConnectionString(currentConnString);
      String currAuthType = currentConnProperties
          .get("AUTHENTICATION_TYPE");
      String connToBeBorrowedAuthType = (String) connectionToBeBorrowed.properties
          .get("AUTHENTICATION_TYPE");

      // A different API subtype or authentication type rules out reuse, e.g. a pooled connection
      // parsed with AUTHENTICATION_TYPE=BASIC never serves a request whose string says NONE.
      if (!currentConnProperties.get("SUBTYPE").equals(
          connectionToBeBorrowed.properties.get("SUBTYPE"))
          || !currAuthType.equals(connToBeBorrowedAuthType)) {
        return ReturnCode.NOT_MATCH;
      }

      // NONE reuses any connection that passed the checks above; the four credentialed types also
      // need matching signons; any other type is refused.
      switch (AuthenticationType.getType(currAuthType)) {
      case NONE:
        break;
      case BASIC:
      case APIKEY:
      case OAUTH1:
      case OAUTH2:
        if (compareSignons(currentDataSource, connectionToBeBorrowed))
          return ReturnCode.MATCH;
        return ReturnCode.NOT_MATCH;
      default:
        return ReturnCode.NOT_MATCH;
      }

      return ReturnCode.MATCH;
    }

    /**
     * Same parsing rules as JSONConnection.connect: each token is split at its first "=", and a
     * later duplicate key wins.
     */
    private static Map<String, String> parseConnectionString(String connectionString) {
      Map<String, String> properties = new HashMap<String, String>();
      String[] tokens = connectionString.split(";");
      for (String token : tokens) {
        String[] keyValue = token.split("=", 2);
        if (keyValue.length == 2) {
          String key = keyValue[0];
          String value = keyValue[1];
          properties.put(key, value);
        }
      }
      return properties;
    }
    
    /**
     * Equal encrypted signons match first. Otherwise both signons are cast to username/password
     * and matched by user name and password.
     */
    public static boolean compareSignons(IDataSource currentDataSource,
        JSONConnection connectionToBeBorrowed) {

      String currentEncrSignon = currentDataSource.getDataSourceConnection()
          .getEncryptedSignon();
      String connToBeBorrowedEncrSignon = connectionToBeBorrowed
          .getDataSource().getDataSourceConnection().getEncryptedSignon();
      // A null encrypted signon on the current source never matches here, even when the pooled one
      // is null too; the check then falls through to the plain signons.
      if (currentEncrSignon != null
          && currentEncrSignon.equals(connToBeBorrowedEncrSignon)) {
        return true;
      }

      // Signons match if userName and password match
      IDataSourceConnectionSignon currSignon = currentDataSource
          .getDataSourceConnection().getSignon();
      IDataSourceConnectionSignon connToBeBorrowedSignon = connectionToBeBorrowed
          .getDataSource().getDataSourceConnection().getSignon();
      // If either signon is null the result is false.
      if (currSignon != null && connToBeBorrowedSignon != null) {

        // Both signons must be username/password signons here; another signon type makes the cast
        // throw ClassCastException.
        IUsernamePasswordSignon currUNPASSSignon = (IUsernamePasswordSignon) currSignon;
        IUsernamePasswordSignon connToBeBorrowedUNPASSSignon = (IUsernamePasswordSignon) connToBeBorrowedSignon;

        String currUserName = currUNPASSSignon.getUserName();
        String connToBeBorrowedUserName = connToBeBorrowedUNPASSSignon
            .getUserName();
        // User names are compared with equals on the current one, and passwords with
        // Objects.equals, so two null passwords count as equal.
        if (currUserName.equals(connToBeBorrowedUserName)
            && Objects.equals(currUNPASSSignon.getPassword(),
                connToBeBorrowedUNPASSSignon.getPassword())) {
          return true;
        } 
      } 
      return false;
    }
  }

  private static class JSONConnectionFactory implements IConnectionFactory {

    @Override
    public Object createConnection(ConnectionParameters parameters) {
      // The data source and run locale come from the parameters built by ConnectionUtil or passed
      // in by the pool.
      IDataSource dataSource = parameters.valueOf(DataSourceParameter.class,
          IDataSource.class);
      Locale runLocale = parameters.valueOf(RunLocaleParameter.class, Locale.class);
      
      String dbType = dataSource.getType();
      JSONConnection connection;

      // CouchDB is tested first, then Cloudant, and anything else gets a plain JSONConnection; the
      // result has already run connect, so its properties and collation are set when returned.
      if (DataSourceTypeEnum.isCouchDB(dbType)) {
        connection = new CouchDBConnection(dataSource);
      }
      else if (DataSourceTypeEnum.isCloudant(dbType)) {
        connection = new CloudantConnection(dataSource);
      } else {
        connection = new JSONConnection(dataSource);
      }
      connection.connect(runLocale);

      return connection;
    }

    @Override
    public void destroyConnection(IPooledConnection pooledConnection) {
      try {
        // Any exception while destroying is logged at error level and not rethrown.
        destroyConnection((JSONConnection) pooledConnection.getConnection());
      } catch (Exception e) {
        mErrorLogger.log(e);
        e = null; // Encountered some issues closing connection, exception is
                  // ignored
      }
    }

    /**
     * Empty, so destroying a pooled JSON connection only unwraps it and calls this.
     */
    public void destroyConnection(JSONConnection connection) {
      // Intentionally empty
    }
  }

}
