package com.norbevia.xqerdp.odata;

import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.Locale;

/**
 * I am a connection to a data source.
 */
public class ODataConnection extends AbstractConnection
  {
    private static final String FORWARD_SLASH = "/";

    private static final String EQUALS = "=";

    /**
     * The keyword used by the Data Source Connection to indicate that the
     * connection string contains the service URL.
     */
    private static final String URL = "URL";

    /**
     * Property defined for the maximum response limit in MB
     */
    private static final String QUERY_EXECUTION_O_DATA_RESPONSE_LIMIT = "queryExecution.OData.responseLimit[@value]";

    /**
     * ONE KB
     */
    private static final int ONE_KB = 1024;

    /**
     * ONE MB
     */
    private static final int ONE_MB = ONE_KB*ONE_KB;

    /**
     * Default response limit : 16 MB
     */
    private static final int DEFAULT_RESPONSE_LIMIT = 16;
    
    /**
     * Maximum allowed response limit for OData source : 1GB
     */
    private static final int MAX_ALLOWED_RESPONSE_LIMIT = 1024 * ONE_MB;

    private int availableResponseLimit = 0;

    /**
     * Allowable response limit in bytes.
     */
    public static int RESPONSE_LIMIT;

    /**
     * The limit is read once per class load from the configured value in MB, so a change in
     * configuration takes effect only after a restart.
     */
    static
      {
        final XQEConfiguration configuration = XQEConfigurationManager
                .getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The product is taken as a long so that a large configured value cannot overflow before
        // the 1 GB check; for example, 2048 MB gives 2147483648 bytes.
        long inputResponseLimit = configuration.getIntegerProperty(
                QUERY_EXECUTION_O_DATA_RESPONSE_LIMIT, DEFAULT_RESPONSE_LIMIT)
                .longValue() * ONE_MB;
        
        // A value above 1 GB falls back to 16 MB (16777216 bytes) and is not capped at 1 GB. A
        // value of exactly 1024 MB is still accepted.
        if(inputResponseLimit > MAX_ALLOWED_RESPONSE_LIMIT)
          {
            //if user has set a value more than 1GB :: reset to default value of 16 MB
            RESPONSE_LIMIT = DEFAULT_RESPONSE_LIMIT * ONE_MB;
          }
        else
          {
            // The cast is safe here because the value is at most 1073741824 bytes, which fits in
            // an int.
            RESPONSE_LIMIT = (int) (inputResponseLimit);
          }
      }

    /**
     * The collation name.
     */
    protected String collationName = "en:P";

    /**
     * The URI we use for this connection.
     */
    protected String uri;

    /**
     * Constructor.
     * 
     * @param dataSource
     *          the data source to use
     */
    public ODataConnection(IDataSource dataSource)
      {
        super(dataSource);

        // Each new connection starts with the full configured budget, because
        // availableResponseLimit begins at 0.
        increaseAvailableResponseLimit(RESPONSE_LIMIT);
      }

    /**
     * Connects to the data source.
     * 
     * @param runLocale
     *          the locale for report text for visual presentation purposes
     */
    @Override
    public void connect(Locale runLocale)
      {
        // Without a run locale, the collation stays at the default "en:P".
        if (runLocale != null)
          collationName = LocaleConverter.toString(runLocale) + ":P";

        IDataSourceConnection dsConnection = dataSource
                .getDataSourceConnection();
        IDataSourceConnectionSignon dataSourceConnectionSignon = dsConnection
                .getSignon();
        String connectionString = dsConnection
                .getConnectionString(dataSourceConnectionSignon);

        // Take the OData service URI from the URL=... entry of the connection string.
        String tokens[] = connectionString.split(";");
        for (String token : tokens)
          {
            // Any token that begins with "URL" matches, and the last matching token wins. All the
            // text after the first '=' is kept, so a value may itself contain '='.
            if (token.startsWith(URL))
              {
                uri = token.split(EQUALS, 2)[1];
              }
          }
        
        // If no URL token is present, uri is still null here and this line throws
        // NullPointerException. The trailing slash lets relative resource paths be appended
        // directly.
        if( !uri.endsWith(FORWARD_SLASH) )
          {
            uri += FORWARD_SLASH;
          }
      }

    /**
     * Disconnects from the database and frees up any resources used.
     */
    public void disconnect()
      {
        // do nothing.
      }

    /**
     * Returns the database URI.
     * 
     * @return Returns the database URI.
     */
    public String getURI()
      {
        return uri;
      }

    /**
     * Returns the connection collation sequence for the database.
     * 
     * @return Returns the connection collation sequence.
     */
    @Override
    public String getConnectionCollationSequence()
      {
        return collationName;
      }

    /**
     * Get the default collation sequence.
     * 
     * @return the default collation sequence
     */
    @Override
    public String getDatabaseCollationSequence()
      {
        return collationName;
      }

    /**
     * Returns the database character set.
     * 
     * @return Returns the database character set.
     */
    @Override
    public String getDatabaseCharset()
      {
        return null;
      }

    /**
     * Gets a procedure.
     * 
     * @param procName
     *          name of the procedure
     * @param argTypes
     *          argument types
     * @return always <code>null</code>; procedures are not supported.
     */
    @Override
    public IProcedure getProcedure(String procName, IDataType[] argTypes)
      {
        return null;
      }

    /**
     * Retrieves records from the database.
     * 
     * @param context
     *          the xdata context
     * @param pooledConnection
     *          connection we're using for this result
     * @param queryArgs
     *          the query arguments
     * @param nodeId
     *          integer that identifies the QueryNode that is calling this
     *          function
     * @param dataProvider
     *          the odata data provider that's creating this resultset
     * @return results from the database
     */
    public ITabularResultSet getResultSet(XDataContext context,
            IPooledConnection pooledConnection, SQLQueryArguments queryArgs,
            Integer nodeId, ODataDataProvider dataProvider)
      {
        CancelManager cancelMgr = context.getEnvironment().getCancelManager();
        // The cancel handler is registered before the result set is returned, so a cancel can
        // reach the query as soon as the caller has it.
        ODataTabularResult resultSet = new ODataTabularResult(context,
                pooledConnection, queryArgs, nodeId, dataProvider);
        ODataCancelHandler ch = new ODataCancelHandler(resultSet);
        cancelMgr.addCancelHandler(ch);
        return resultSet;
      }

    /**
     * Constructs the proper query builder for the data source type.
     * 
     * @param formatted
     *          <code>true</code> for formatted output or <code>false</code> for
     *          unformatted
     * @return an implementation of QueryFormatter for the data source type
     */
    @Override
    public QueryFormatter getQueryBuilder(boolean formatted)
      {
        // "formatted" is ignored
        return new ODataQueryBuilder();
      }

    /**
     * Get the available response limit of this connection. This is set in the
     * constructor to the configured response limit. The value
     * decreases as the member function
     * {@link #decreaseAvailableResponseLimit(int)} is invoked. The invocation
     * decrements the available response limit by the amount specified by the
     * parameter allocatedBytes.
     * 
     * @return the available memory
     */
    public int getAvailableResponseLimit()
      {
        return (availableResponseLimit);
      }

    /**
     * Increase the available memory of this connection by availableBytes
     * 
     * @param availableBytes
     *          the available memory that will be made available for use
     */
    public void increaseAvailableResponseLimit(int availableBytes)
      {
        availableResponseLimit += availableBytes;
      }

    /**
     * Decrease the available memory by allocatedBytes
     * 
     * @param allocatedBytes
     *          the memory that will be used
     */
    public void decreaseAvailableResponseLimit(int allocatedBytes)
      {
        // A request for more than the remaining budget leaves the limit negative and throws
        // AssertionError. Callers must check getAvailableResponseLimit first.
        availableResponseLimit -= allocatedBytes;
        if (availableResponseLimit < 0)
          throw new AssertionError("Available Response Limit cannot be negative!");
      }

    /**
     * This restores the full configured budget, unlike increaseAvailableResponseLimit, which adds
     * to whatever is left.
     */
    public void resetAvailableResponseLimit()
      {
        availableResponseLimit = RESPONSE_LIMIT;
      }
  }
