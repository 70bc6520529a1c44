/*
 * Reads SAP connection settings out of a data source and checks that the SAP system can be
 * reached. connect pulls the username and decrypted password from the signon, then parses the
 * connection string into instance fields. It builds an SAPConnectionInfo from those fields and
 * tests the destination with it. getSAPClient later reads the same fields to build an SAPClient,
 * so connect must run first. The constructor always throws ERPException with
 * DS_DataSourceTypeNotSupported after calling super, so no instance finishes construction.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.erp.ERPConnection;
import com.norbevia.xqe.data.providers.relational.erp.ERPDataProvider;
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPAdvancedProperties;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPConnectionInfo;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPDestinationManager;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLoggerFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Locale;

/**
 * ERP connection whose fields are all filled by parseConnectionString during connect and read back
 * through the private getters below.
 */
public class SAPConnection extends ERPConnection {

    // Separator tokens
    private static final String EMPTY_STRING = "";
    /**
     * EQUALS_OPERATOR splits the router token into name and value. EMPTY_STRING is the router
     * fallback and also turns ints into strings by concatenation.
     */
    private static final String EQUALS_OPERATOR = "=";

    // Location in the string when using load balancing
    private static final int MESSAGE_SERVER_INDEX = 2;
    /**
     * Token positions after splitting the basic properties on ":" when token 1 is "LB".
     */
    private static final int SYSTEM_ID_INDEX = 3;
    private static final int LOGON_GROUP_INDEX = 4;

    // Location in the string when using unicast
    private static final int SERVER_INDEX = 1;
    /**
     * Token positions in unicast mode, where token 1 is the application server itself.
     */
    private static final int SYSTEM_NO_INDEX = 2;
    
    // Common locations, but dependent on load balancing flag
    private static final int CLIENT_INDEX = 4;
    /**
     * For "SAP:host1:00:R=/H/r/:100:EN" in unicast mode, client is token 4 ("100") and language is
     * token 5 ("EN"). In load-balancing mode they move to tokens 6 and 7. The router token is read
     * at index 3 in both modes.
     */
    private static final int LANGUAGE_INDEX = 5;
    private static final int CLIENT_LB_INDEX = 6;
    private static final int LANGUAGE_LB_INDEX = 7;
    private static final int ROUTER_STRING_INDEX = 3;
    
    // Metadata Parameters
    private static final String MAX_CONNECTIONS = "MAX_CONN";
    /**
     * Names of the optional ";NAME=value" settings after the basic properties, matched
     * case-sensitively.
     */
    private static final String TABLE_READ_FUNCTION = "READ_TABLE_FUNCTION_NAME";
    private static final String TABLE_READ_COUNT = "TABLE_READ_COUNT";
    private static final String ABAP_QUERY_ACCESS_LIMIT = "ABAP_QUERY_DB_ACCESSES";
    
    // Instance variables
    private String server;
    private String systemNo;
    private String client;
    private String user;
    private String password;
    private String language;
    /**
     * The int settings stay 0 and the string settings stay null when the connection string omits
     * them.
     */
    private int maxConn;
    private String tableReadFunction;
    private int tableRowCount;
    private int abapqueryDBAcessLimit;
    private String messageServer;
    private String systemId;
    private String logonGroup;
    private String routerString;

    // Logger
    private static SAPLogger logger = SAPLoggerFactory.getLogger(SAPConnection.class);

    public SAPConnection(IDataSource dataSource) {
        super(dataSource);
        // Thrown unconditionally, after the superclass has stored the data source.
        throw new ERPException(XQEMessageKeys.DS_DataSourceTypeNotSupported, "SAP ECC");
    }

    @Override
    public void connect(Locale locale) {

        // Order matters: the credentials and the parsed fields must be set before
        // getSAPConnectionInfo copies them.
        IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();

        // get the signon object
        IDataSourceConnectionSignon dataSourceConnectionSignon = dsConnection.getSignon();
        // With any other signon type, or none, user and password keep their earlier values, which
        // are null on a first call. The password is decrypted only when one is present.
        if (dataSourceConnectionSignon != null && dataSourceConnectionSignon instanceof IUsernamePasswordSignon) {
            user = ((IUsernamePasswordSignon) dataSourceConnectionSignon).getUserName();
            if (((IUsernamePasswordSignon) dataSourceConnectionSignon).getPassword() != null)
                password = ((IUsernamePasswordSignon) dataSourceConnectionSignon).getPassword().decrypt();
        } else {
            if (logger.isDebug())
                logger.debug("SignOn details null");
        }

        // The resulting string is split apart by parseConnectionString. Malformed input surfaces
        // there as ERPException, an array index exception or NumberFormatException.
        String connectionString = dsConnection.getConnectionString(null);
        parseConnectionString(connectionString);
        
        // Get the Connection
        SAPConnectionInfo connInfo = getSAPConnectionInfo();
        
        // Check whether the destination is proper
        SAPConnectionInfo testConn = (SAPConnectionInfo)connInfo.clone();
        testConn.setPoolingEnabled(false);
        
        try {
            // Any failure in the destination test is logged and rethrown as ERPException with
            // ERP_ConnectionError. In that case the signon property below is not set.
            SAPDestinationManager.testDestination(connInfo);
        } catch (Exception e) {
            logger.error("Error in testing destination",e);
            throw new ERPException(XQEMessageKeys.ERP_ConnectionError,e);
        }

        // Reached only when the destination test succeeds.
        setProperty("signon", dsConnection.getSignon());
    }

    /**
     * Example: "URL=SAP:host1:00:R=/H/r/:100:EN;MAX_CONN=5;DRIVER_NAME=d" drops everything from
     * ";DRIVER_NAME=" on. It keeps the text after "URL=" and splits it on ";" into
     * "SAP:host1:00:R=/H/r/:100:EN" and "MAX_CONN=5". The first part then yields server host1,
     * systemNo 00, router "/H/r/", client 100 and language EN, and the second sets maxConn to 5.
     */
    private void parseConnectionString(String connectionString) {

        if (logger.isDebug())
            logger.debug("Parsing connection string " + connectionString);
        
        String[] tokens = connectionString.split(";DRIVER_NAME=");
        
        String[] urlTokens = tokens[0].split("URL=");
        
        if (urlTokens.length < 1)
            throw new ERPException(XQEMessageKeys.ERP_InvalidConnStringFormat);

        // Index 1 exists only if the string contains "URL=". Any text before the first "URL=" is
        // ignored.
        String connPropString = urlTokens[1];

        String[] connPropTokens = connPropString.split(";");

        String basicProperties = connPropTokens[0];

        // Process the subsequent properties
        for (int index = 1; index < connPropTokens.length; index++) {
            String token = connPropTokens[index];
            // A token is used only if it splits into exactly two parts. So "X" or "A=B=C" are
            // skipped, and unknown names are ignored. A non-numeric value for an int setting
            // throws NumberFormatException.
            String[] params = token.split("=");
            if (params.length == 2) {
                String paramName = params[0];
                if (paramName.equals(MAX_CONNECTIONS)) {
                    maxConn = Integer.parseInt(params[1]);
                } else if (paramName.equals(ABAP_QUERY_ACCESS_LIMIT)) {
                    abapqueryDBAcessLimit = Integer.parseInt(params[1]);
                } else if (paramName.equals(TABLE_READ_COUNT)) {
                    tableRowCount = Integer.parseInt(params[1]);
                } else if (paramName.equals(TABLE_READ_FUNCTION)) {
                    tableReadFunction = params[1];
                }
            }
        }
        

        // Get the basic properties
        boolean loadBalancing = false;


        String[] connBasicPropTokens = basicProperties.split(":");
        // The first basic token must be "SAP" in any case, or the string is rejected as badly
        // formatted.
        if (!connBasicPropTokens[0].equalsIgnoreCase("SAP"))
            throw new ERPException(XQEMessageKeys.ERP_InvalidConnStringFormat);
        // Token 1 picks the layout: "LB" in any case means load balancing, anything else is read
        // as the server name.
        if (connBasicPropTokens[1].equalsIgnoreCase("LB"))
            loadBalancing = true;

        if (loadBalancing) {
            messageServer = connBasicPropTokens[MESSAGE_SERVER_INDEX];
            systemId = connBasicPropTokens[SYSTEM_ID_INDEX];            
            logonGroup = connBasicPropTokens[LOGON_GROUP_INDEX];
            client = connBasicPropTokens[CLIENT_LB_INDEX];
            language = connBasicPropTokens[LANGUAGE_LB_INDEX];            

        } else {
            server = connBasicPropTokens[SERVER_INDEX];
            systemNo = connBasicPropTokens[SYSTEM_NO_INDEX];
            client = connBasicPropTokens[CLIENT_INDEX];
            language = connBasicPropTokens[LANGUAGE_INDEX];
        }

        // Only the part after the first "=" is kept, so "R=/H/r/" gives "/H/r/". A token without
        // "=" gives the empty string.
        routerString = connBasicPropTokens[ROUTER_STRING_INDEX];
        String routerStringTokens[] = routerString.split(EQUALS_OPERATOR);
        if (routerStringTokens.length > 1) {
            routerString = routerStringTokens[1];
        } else
            routerString = EMPTY_STRING;            
    }

    /**
     * Copies both the unicast and the load-balancing fields. Those of the unused mode stay null,
     * and maxConn becomes the pool peak limit.
     */
    private SAPConnectionInfo getSAPConnectionInfo() {
        
        SAPConnectionInfo connInfo = new SAPConnectionInfo();
        
        connInfo.setServer(getServer());        
        connInfo.setRouterString(getRouterString());
        connInfo.setSystemNo(getSystemNumber());
        connInfo.setClient(getClient());
        connInfo.setLanguage(getLanguage());
        connInfo.setLogonGroup(getLogonGroup());
        int maxConnsInPool = getMaxConnections();
        connInfo.setConnPoolPeakLimit(maxConnsInPool);            
        connInfo.setMessageServer(getMsgServer());
        connInfo.setSystemId(getSystemID());           
        
        connInfo.setUser(getUsername());
        connInfo.setPassword(getDecryptedPassword());

        return connInfo;
    }

    private String getDecryptedPassword() {
        return password;
    }

    private String getUsername() {
        return user;
    }

    private String getSystemID() {
        return systemId;
    }

    private String getMsgServer() {
        return messageServer;
    }

    private int getMaxConnections() {
        return maxConn;
    }

    private String getLogonGroup() {
        return logonGroup;
    }

    private String getLanguage() {
        return language;
    }

    private String getClient() {
        return client;
    }

    private String getSystemNumber() {
        return systemNo;
    }

    private String getServer() {
        return server;
    }

    private String getRouterString() {
        return routerString;
    }

    private String getTableReadFunctionName() {
        return tableReadFunction;
    }
    
    private int getTableRowCount() {
        return tableRowCount;
    }
    
    private int getAbapqueryDBAcessLimit() {
        return abapqueryDBAcessLimit;
    }

    /**
     * Only builds the result set from the arguments given, after an optional debug log. No SAP
     * call happens here.
     */
    @Override
    protected SAPTabularResultSet getResultSetImpl(XDataContext context, IPooledConnection pooledConnection,
            SQLQueryArguments queryArgs, Integer nodeId, ERPDataProvider dataProvider) {

        if (logger.isDebug())
            logger.debug("DATA_REQUEST_STARTED");

        return new SAPTabularResultSet(context, pooledConnection, queryArgs, nodeId, dataProvider);
    }

    /**
     * Needs connect to have parsed READ_TABLE_FUNCTION_NAME. If it was not given,
     * tableReadFunction is null and equalsIgnoreCase throws NullPointerException.
     */
    protected SAPClient getSAPClient() {       
        
        SAPAdvancedProperties advProp = new SAPAdvancedProperties();
        
        String tableReadFunctionName = getTableReadFunctionName();
        
        // Only these two function names change the decimal parsing and data field length: 512 for
        // RFC_READ_TABLE and 4012 for YRFC_READ_TABLE. Any other name leaves the
        // SAPAdvancedProperties defaults.
        if(tableReadFunctionName.equalsIgnoreCase("RFC_READ_TABLE")) {      
            advProp.setParseDecimalValues(false); 
            advProp.setTableReadFunDataFieldMaxLength(512);
        }
        else if(tableReadFunctionName.equalsIgnoreCase("YRFC_READ_TABLE")) {
            advProp.setParseDecimalValues(true);
            advProp.setTableReadFunDataFieldMaxLength(4012);
        }        
        
        // Builds a fresh SAPConnectionInfo from the current fields each time, so it reflects the
        // values from the latest connect.
        advProp.setReadTableFunctionName(getTableReadFunctionName());        
        // Ints become strings by concatenation, so a setting missing from the connection string is
        // passed as "0".
        advProp.setAbapQueryDbAccesses(getAbapqueryDBAcessLimit() + EMPTY_STRING);
        advProp.setRowCount(getTableRowCount() + EMPTY_STRING);
        
        // Get the SAP client
        SAPClient sapClient = SAPClientFactory.getSAPClient(getSAPConnectionInfo(),advProp);
        return sapClient;
    }
    
    @Override
    public void disconnect() {
        // Adds nothing to the superclass disconnect, and the parsed fields are left as they are.
        super.disconnect();
    }

}
