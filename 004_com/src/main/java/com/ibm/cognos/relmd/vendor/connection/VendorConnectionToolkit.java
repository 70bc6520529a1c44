package com.ibm.cognos.relmd.vendor.connection;

import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.norbevia.relmd.metadata._schema.Database;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Builds ConnectionParameters from raw values and opens JDBC connections from them. Each
 * deprecated connectionParameters overload has a current counterpart with the same leading
 * arguments plus a trailing Properties argument, so prefer those overloads.
 */
public interface VendorConnectionToolkit
{
        /**
         * Creates new instance of ConnectionParameters,
         * @param vendorType The type of vendor being connected to, e.g. vendorType.IBMDB2
         * @param rawVendorType The raw type of vendor being connected to, (unmapped).
         * @param catalogSupport The level of catalog support to use with this datasource, e.g. LIMITED
         * @param jdbcConnectionString The connection URL/string to use with the JDBC driver, e.g. jdbc:db2://myserver/SAMPLE
         * @param driverClass The name of the JDBC driver class, e.g. com.ibm.db2.jcc.DB2Driver
         * @param userName The user name - used for locating driver/source or show in user interfaces. Also used with 'password' to log into datasource
         * @param password The password - used with 'userName' to log into datasource
         * @param extendedParameterLookup additional properties relevant to the connection.
         * @param language keeps track of what language according to code page to give results
         * @param properties additional connection properties
         * @return the new connection parameters
         */
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, Database.ECatalogSupport catalogSupport, String jdbcConnectionString, String driverClass,
                        String userName, String password, ExtendedParameterLookup extendedParameterLookup, String language, Properties properties);
        
        /**
         * Creates new instance of ConnectionParameters,
         * @param vendorType The type of vendor being connected to, e.g. vendorType.IBMDB2
         * @param rawVendorType The raw type of vendor being connected to, (unmapped).
         * @param jdbcConnectionString The connection URL/string to use with the JDBC driver, e.g. jdbc:db2://myserver/SAMPLE
         * @param driverClass The name of the JDBC driver class, e.g. com.ibm.db2.jcc.DB2Driver
         * @param userName The user name - used for locating driver/source or show in user interfaces. Also used with 'password' to log into datasource
         * @param password The password - used with 'userName' to log into datasource
         * @param extendedParameterLookup additional properties relevant to the connection.
         * @param language keeps track of what language according to code page to give results
         * @param delegatedCredential the user that this should be delegated too.
         * @param isKerberos true if this is a kerberos connection
         * @param isWindowsIntegrated true if this is integrated windows authentication, including impersonation
         * @param cryptoHandle the handle to use to decrypt the signon information
         * @param contentLocale the user's content locale, e.g. en-US.
         * @param oidcCredentialsSignon used for Open ID Connect(OIDC) authentication.
         * @param apiTokenSignon used for Api token based authentication.
         * @param properties additional connection properties
         * @return the new connection parameters
         */
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, String jdbcConnectionString, String driverClass,
                        String userName, String password, ExtendedParameterLookup extendedParameterLookup, String language, JCAMImpersonator.DelegatedCredential delegatedCredential, boolean isKerberos, boolean isWindowsIntegrated, String cryptoHandle, String contentLocale, OIDCCredentialsSignon oidcCredentialsSignon, ApiTokenSignon apiTokenSignon, Properties properties);
               
        /**
         * Creates new instance of ConnectionParameters,
         * @param vendorType The type of vendor being connected to, e.g. vendorType.IBMDB2
         * @param rawVendorType The raw type of vendor being connected to, (unmapped)
         * @param jdbcConnectionString The connection URL/string to use with the JDBC driver, e.g. jdbc:db2://myserver/SAMPLE
         * @param driverClass The name of the JDBC driver class, e.g. com.ibm.db2.jcc.DB2Driver
         * @param userName The user name - used for locating driver/source or show in user interfaces. Also used with 'password' to log into datasource
         * @param password The password - used with 'userName' to log into datasource
         * @param extendedParameterLookup additional properties relevant to the connection.
         * @param language keeps track of what language according to code page to give results
         * @param properties additional connection properties
         * @return the new connection parameters
         */
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, String jdbcConnectionString, String driverClass,
                        String userName, String password, ExtendedParameterLookup extendedParameterLookup, String language, Properties properties);

        /**
         * Helper method that looks up a data source's connection properties.
         * @param dataSourceName The data source name.
         *
         * @return A set of connection properties defined for the specified data source.
         */
        public Map<String, String> dataSourceConnectionPropertyMap(String dataSourceName);
        
        /**
         * Creates a new Connection, using parameters described by specified ConnectionParameters.
         * @param connectionParameters
         * @throws java.lang.ClassNotFoundException
         * @throws java.sql.SQLException
         * @throws org.xml.sax.SAXException
         * @throws java.io.IOException
         * @throws javax.xml.parsers.ParserConfigurationException
         */
        public Connection connection(ConnectionParameters connectionParameters) throws ClassNotFoundException, SQLException, SAXException, IOException, ParserConfigurationException;
                
        /**
         * Deprecated: gives no extended lookup, language or properties; use the overload that ends
         * with Properties.
         */
        @SuppressWarnings("javadoc")
        @Deprecated
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, String jdbcConnectionString, String driverClass,
                        String userName, String password);

        /**
         * Creates new instance of ConnectionParameters,
         * @param vendorType The type of vendor being connected to, e.g. 'vendorType.IBMDB2'
         * @param rawVendorType The raw type of vendor being connected to, (unmapped)
         * @param jdbcConnectionString The connection URL/string to use with the JDBC driver, e.g. 'jdbc:db2://myserver/SAMPLE'
         * @param driverClass The name of the JDBC driver class, e.g. 'com.ibm.db2.jcc.DB2Driver'
         * @param userName The user name - used for locating driver/source or show in user interfaces. Also used with 'password' to log into datasource
         * @param password The password - used with 'userName' to log into datasource
         * @param properties additional connection properties
         * @return the new connection parameters
         */
        @Deprecated
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, String jdbcConnectionString, String driverClass,
                        String userName, String password, Properties properties);

        /**
         * Deprecated counterpart of the catalog-support overload that ends with a Properties
         * argument.
         */
        @SuppressWarnings("javadoc")
        @Deprecated
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, Database.ECatalogSupport catalogSupport, String jdbcConnectionString, String driverClass,
                        String userName, String password, ExtendedParameterLookup extendedParameterLookup, String language);

        /**
         * Deprecated counterpart of the full sign-on overload; it takes the same arguments without
         * the trailing Properties.
         */
        @SuppressWarnings("javadoc")
        @Deprecated
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, String jdbcConnectionString, String driverClass,
                        String userName, String password, ExtendedParameterLookup extendedParameterLookup, String language, JCAMImpersonator.DelegatedCredential delegatedCredential, boolean isKerberos, boolean isWindowsIntegrated, String cryptoHandle, String contentLocale, OIDCCredentialsSignon oidcCredentialsSignon, ApiTokenSignon apiTokenSignon);

        /**
         * Deprecated counterpart of the overload that adds a trailing Properties argument.
         */
        @SuppressWarnings("javadoc")
        @Deprecated
        public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendorType, String jdbcConnectionString, String driverClass, String userName, String password, ExtendedParameterLookup extendedParameterLookup, String language);
}
