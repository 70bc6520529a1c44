/*
 * Decides whether a pooled JDBC connection can serve a new request. selectConnection rejects
 * connections that are not reusable, then compares the type, name, connection string, transaction
 * access mode and isolation level of the requested and pooled data sources. It then compares the
 * signon: the encrypted signon strings when both sides have one, otherwise the crypto handle,
 * delegated credential, user name and password. Each comparison treats two nulls as equal and a
 * null against a value as different. On a match the pooled connection is rebound to the requested
 * data source.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.bibushandler.datasource.DelegatedCredentialSignon;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.ICAMCryptoSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import java.util.Map;

public class JDBCConnectionSelector implements IConnectionSelector
{
    public JDBCConnectionSelector()
    {

    }

    @Override
    public ReturnCode selectConnection(ConnectionParameters parameters,
            ISelectorContext context, IPooledConnection pooledConnection)
    {
        // The pool is expected to hold JDBCConnection instances here; the cast fails for any other
        // type.
        JDBCConnection connection = (JDBCConnection)pooledConnection.getConnection();

        if (!connection.isReusable()) {
            return ReturnCode.NOT_MATCH;
        }

        IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);

        IDataSource pooledDataSource = connection.getDataSource();

        IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
        
        // Capabilities are copied onto the requested data source before any comparison, so this
        // happens even when the result is NOT_MATCH.
        dataSource.setCapabilities(connection.getCapabilities());

        // first compare all the common connection properties, such as ds type name etc.
        boolean status = compareCommonConnProperties(dataSource, pooledDataSource, connection, dsConnection);
        if (status == false)
            return ReturnCode.NOT_MATCH;

        // check if encrypted signon is the same
        String currentEncryptedString = null;
        String pooledEncryptedString = null;
        // With no data source connection both strings stay null and compareSignon decides.
        // compareSignon reads the data source connection again and needs it to be non-null.
        if (dsConnection != null) {
            currentEncryptedString = dsConnection.getEncryptedSignon();
            pooledEncryptedString = (String) connection.getProperty("encryptedSignon");
        }
        // The encrypted strings decide alone only when both exist. For example, a request with an
        // encrypted signon against a pooled connection whose encryptedSignon property is null
        // falls back to compareSignon.
        if (currentEncryptedString != null && pooledEncryptedString != null) {
            status = currentEncryptedString.equals(pooledEncryptedString);
        }
        else {
            status = compareSignon(dataSource, pooledDataSource, connection, dsConnection);
        }

        if (status){
            // Rebinding makes later use of the connection see the requesting data source instead
            // of the one it was created for.
            connection.setDataSource(dataSource);
            return ReturnCode.MATCH;
        }
        return ReturnCode.NOT_MATCH;
    }

    // Compares type, name, connection string, transaction access mode and isolation level
    private boolean compareCommonConnProperties(IDataSource dataSource, IDataSource pooledDataSource, JDBCConnection connection, IDataSourceConnection dsConnection) {
        // All pooled-side values start null and stay null when the pooled connection has no data
        // source, so such a connection matches only a request whose values are null too.
        String pooledDSType = null;
        String pooledDSName = null;
        String pooledCxnString = null;
        String pooledDSTransactionAccessMode = null;
        String pooledDSIsolationLevel = null;

        if (pooledDataSource != null) {
            pooledDSType = pooledDataSource.getType();
            pooledDSName = pooledDataSource.getName();
            if (connection.getConnectionString() != null){
                // The pooled string is taken in its no-signon form and the request string is built
                // with a null signon below; signon equality is checked separately afterwards.
                pooledCxnString = connection.getConnectionStringNoSignon();
            }

            Map<String, Object> dsMetadataProperties = pooledDataSource.getMetadataProperties();
            // The metadata property map must be non-null, and a present transactionAccessMode
            // value must be a String or the cast throws.
            Object property = dsMetadataProperties.get("transactionAccessMode");
            if (property != null) {
                String transaction = (String)property;
                pooledDSTransactionAccessMode = transaction;
            }            

            IDataSourceConnection pooledConn = null;
            try{
                // Any exception while reading the pooled connection is ignored. The pooled
                // isolation level then stays null, which matches only a request without one.
                pooledConn= pooledDataSource.getDataSourceConnection();
            }catch (Exception e) {
            }

            if (pooledConn != null) {
                pooledDSIsolationLevel = pooledConn.getIsolationLevel();                
            }
        }

        String dsType = null;
        String dsName = null;
        String dsConnectionString = null;
        String dsTransactionAccessMode = null;
        String dsIsolationLevel = null;

        if (dataSource != null) {
            dsType = dataSource.getType();
            dsName = dataSource.getName();
            if(null != dsConnection) {
                dsConnectionString = dsConnection.getConnectionString(null);
                dsIsolationLevel = dsConnection.getIsolationLevel();
            }

            Map<String, Object> dsMetadataProperties = dataSource.getMetadataProperties();
            Object property = dsMetadataProperties.get("transactionAccessMode");
            if (property != null) {
                String transaction = (String)property;
                dsTransactionAccessMode = transaction;
            }
        }

        // Each property follows the same null-safe rule and returns at the first mismatch. For
        // example, request type X against pooled type null gives false at once, while null against
        // null passes on to the name check.
        boolean status = false;
        if (dsType == null) {
            status = (pooledDSType == null);            
        } 
        else {
            status = dsType.equals(pooledDSType);
        }
        if (!status) {
            return false;
        }

        if (dsName == null) {
            status = (pooledDSName == null);            
        } 
        else {
            status = dsName.equals(pooledDSName);
        }        
        if (!status) {
            return false;
        }

        if (dsConnectionString == null) {
            status = (pooledCxnString == null);            
        }
        else {
            status = dsConnectionString.equals(pooledCxnString);
        }

        if (!status) {
            return false;
        }

        if(dsTransactionAccessMode == null) {
            status = (pooledDSTransactionAccessMode == null);
        }
        else {
            status = dsTransactionAccessMode.equals(pooledDSTransactionAccessMode);
        }
        if (!status) {
            return false;
        }

        if(dsIsolationLevel == null) {
            status = (pooledDSIsolationLevel == null);
        }
        else {
            status = dsIsolationLevel.equals(pooledDSIsolationLevel);
        }
        return status;
    }

    // Compares crypto handle, delegated credential, user name and password of the signons
    private boolean compareSignon(IDataSource dataSource, IDataSource pooledDataSource, JDBCConnection connection, IDataSourceConnection dsConnection) {
        // Unlike selectConnection, this reads the requested data source connection without a null
        // check, so one must be present.
        IDataSourceConnectionSignon signon = dataSource.getDataSourceConnection().getSignon();
        String userName = null;
        IEncryptedObject<String> password = null;
        // Only the field matching the signon type is filled on each side. A request with user name
        // and password against a pooled crypto-handle signon fails at the first check, because the
        // handle is null on one side only.
        if ((signon != null) && (signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD)) {
            userName = ((IUsernamePasswordSignon) signon).getUserName();

            password = ((IUsernamePasswordSignon) signon).getPassword();
        }

        IDataSourceConnectionSignon pooledSignon = null;
        // A DataSourceException while reading the pooled signon leaves every pooled field null.
        // The connection then matches only a request whose signon is null or of none of the three
        // compared types.
        try{
            pooledSignon = (IDataSourceConnectionSignon) connection.getProperty("signon");   
        }catch (DataSourceException de){
            pooledSignon = null;
        }

        String pooledCryptoHandle = null;
        String cryptoHandle = ((signon != null) && (signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO))
                ? ((ICAMCryptoSignon) signon).getCryptoHandle() : null;
        String pooledUserName = null;
        IEncryptedObject<String> pooledPassword = null;
        JCAMImpersonator.DelegatedCredential credential = ((signon != null) && (signon.getType() == IDataSourceConnectionSignon.SignonType.JAASSUBJECT))
                ? ((DelegatedCredentialSignon) signon).getDelegatedCredential() : null;
        JCAMImpersonator.DelegatedCredential pooledCredential = null;
        if(pooledSignon != null) {
            if (pooledSignon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
                pooledUserName = ((IUsernamePasswordSignon) pooledSignon).getUserName();
                pooledPassword = ((IUsernamePasswordSignon) pooledSignon).getPassword();
            }
            else if (pooledSignon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO) {
                // get CryptoHandle from ICAMCryptoSignon
                pooledCryptoHandle = ((ICAMCryptoSignon)pooledSignon).getCryptoHandle();          

                // The request's crypto handle and credential are read whatever the pooled signon
                // type is. If the types differ, one side stays null and the comparison below fails.
                if(signon != null) {
                    if (signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO) {
                        cryptoHandle = ((ICAMCryptoSignon)signon).getCryptoHandle();                
                    }
                }  
            } else if (pooledSignon.getType() == IDataSourceConnectionSignon.SignonType.JAASSUBJECT) {
                pooledCredential = ((DelegatedCredentialSignon) pooledSignon).getDelegatedCredential();
                if (signon != null) {
                    if (signon.getType() == IDataSourceConnectionSignon.SignonType.JAASSUBJECT) {
                        credential = ((DelegatedCredentialSignon) signon).getDelegatedCredential();
                    }
                }
            }
        }


        boolean status = false;
        if (cryptoHandle == null) {
            status =  (pooledCryptoHandle == null);            
        }
        else {
            status =  cryptoHandle.equals(pooledCryptoHandle);
        }
        if (!status) {
            return false;
        }

        if (credential == null) {
            status = (pooledCredential == null);
        } else {
            // Here credential is not null, so a null pooledCredential does not match.
            status = (pooledCredential != null) && pooledCredential.equals(credential);
        }
        if (!status) {
            return false;
        }

        if (userName == null) {
            status =  (pooledUserName == null);            
        }
        else {
            status =  userName.equals(pooledUserName);
        }
        if (!status) {
            return false;
        }
        // Passwords are compared with the encrypted object's equals, and only after the user names
        // already agree.
        if (password == null) {
            status = (pooledPassword == null);
        } else {
            status = password.equals(pooledPassword);            
        }
        return status;
    }   
}
