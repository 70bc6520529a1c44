/*
 * Holds the name, search path and signon type shared by every data source signon, and decides
 * which concrete signon to build from the provider type and the credentials at hand. The shorter
 * createSignon overloads fill their missing arguments with null and forward, directly or through
 * one another, to the sixteen-argument version. That version tests provider families in a fixed
 * order and returns the first signon that fits, or null when none does. Once a provider family's
 * branch is entered, later branches are not tried, even if that branch yields nothing. Subclasses
 * must supply equals and hashCode.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.util.reference.IResourceHolder;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class DataSourceConnectionSignon implements IDataSourceConnectionSignon {
    private static final String NAME = "name";
    private static final String SEARCH_PATH = "searchPath";
    
    private static final String INTEGRATED_SECURITY = "integratedSecurity";
    /**
     * Lists the connection string keys the parser may return; the set below is built from it once,
     * when the class loads.
     */
    public static final String[] CONN_STRIGN_PARAMETERS =
    {
        INTEGRATED_SECURITY
    };
    public static final Set<String> ALLOWED_CONN_STRIGN_PARAMETERS = new HashSet<String>(Arrays
        .asList(CONN_STRIGN_PARAMETERS));

    private String name;
    private String searchPath;
    private SignonType signonType;
    
    /**
     * Package-private, so the concrete signons in this package fix the type that getType later
     * reports.
     */
    DataSourceConnectionSignon(SignonType theSignonType, String theName, String theSearchPath)
    {
        this.signonType = theSignonType;
        this.name = theName;
        this.searchPath = theSearchPath;
    }

    /**
     * Passes no content manager user, crypto handle, connection string or delegated credential, so
     * the crypto-handle, delegated-credential and Kerberos branches can never be chosen through
     * this form.
     */
    public static IDataSourceConnectionSignon createSignon(String providerType, String signonName, String searchPath, String username, IEncryptedObject<String> password, String ssoTicket, IEncryptedObject<String> cubePassword)
    {
        return createSignon(providerType, signonName, searchPath, username, password, ssoTicket, null, cubePassword, null, null, null);
    }
    
    public static IDataSourceConnectionSignon createSignon(String providerType, String signonName, String searchPath, String username, IEncryptedObject<String> password, String ssoTicket, String cmUserName, IEncryptedObject<String> cubePassword, IResourceHolder<? extends ICryptoHandle> cryptoHandleRef, String connectionString, JCAMImpersonator.DelegatedCredential jaasSubject)
    {
        return createSignon(providerType, signonName, searchPath, username, password, ssoTicket, cmUserName, cubePassword, null, cryptoHandleRef, connectionString, jaasSubject, null, null, null, null);
    }
    
    /**
     * Unpacks a Credentials object; when it is null every credential argument is null, so only the
     * crypto-handle or delegated-credential branches can still produce a signon.
     */
    public static IDataSourceConnectionSignon createSignon(String providerType, String signonName, String searchPath, DataSourceConnection.Credentials credentials, String cmUserName, IResourceHolder<? extends ICryptoHandle> cryptoHandleRef, String connectionString, JCAMImpersonator.DelegatedCredential jaasSubject)
    {
        if (null == credentials) {
            return createSignon(providerType, signonName, searchPath, 
                                    null, null, null, cmUserName, null, null, 
                                        cryptoHandleRef, connectionString, jaasSubject, null, null, null, null);
        } // else
        // userClassIds, authKey and secretKey are always null from this overload, so user-class
        // and API-token signons are never built through it.
        return createSignon(providerType, signonName, searchPath, 
                                credentials.getUsername(), 
                                    credentials.getPassword(), 
                                        credentials.getSapTicket(), 
                                            cmUserName, credentials.getCubePassword(), 
                                                null, cryptoHandleRef, connectionString, jaasSubject, 
                                                    credentials.getIdToken(), credentials.getAccessToken(), null, null);
    }
    
    public static IDataSourceConnectionSignon createSignon(String providerType, String signonName, String searchPath, String username, IEncryptedObject<String> password, String ssoTicket, String cmUserName, IEncryptedObject<String> cubePassword, String userClassIds, IResourceHolder<? extends ICryptoHandle> cryptoHandleRef, String connectionString, JCAMImpersonator.DelegatedCredential credential, IEncryptedObject<String> oidcIdToken, IEncryptedObject<String> oidcAccessToken, IEncryptedObject<String> authKey, IEncryptedObject<String> secretKey)
    {
        IDataSourceConnectionSignon signon = null;

        UserClassIDSignon userClassIdSignon = null;
        // An empty userClassIds string is treated like null, and no user-class signon is made.
        if (userClassIds != null && userClassIds.length() > 0) {
            userClassIdSignon = new UserClassIDSignon(userClassIds);
        }
        
        boolean integratedSecurity = false;
        if (connectionString != null)
        {
            Map<String, String> connectionParams =
                ConnectionStringParser.parse(connectionString, ALLOWED_CONN_STRIGN_PARAMETERS);
            integratedSecurity = Boolean.parseBoolean(connectionParams.get(INTEGRATED_SECURITY));

        }

        // For PowerCube, a cube password whose hasValue is true and user class IDs are combined,
        // and either one alone is used by itself; with neither the result is null. For example, a
        // cube password plus userClassIds "a" gives CombinedSignon(CubePasswordSignon,
        // UserClassIDSignon).
        if (DataSourceTypeEnum.isPowerCube(providerType))
        {
            boolean cubepswd = false;
			if (cubePassword != null && cubePassword.hasValue()) {
                cubepswd = true;
            }
            
            if (cubepswd && userClassIdSignon != null) {
                signon = new CombinedSignon(new CubePasswordSignon(signonName, searchPath, cubePassword), userClassIdSignon);
            }
            else if (cubepswd){
                signon = new CubePasswordSignon(signonName, searchPath, cubePassword);
            }
            else if (userClassIdSignon != null){
                signon = userClassIdSignon;
            }
        }
        else if (DataSourceTypeEnum.isTM1(providerType))
        {
            // TM1 relies on CAM passport authentication, but also allows additional user/password information
            if (cryptoHandleRef != null) {
                // A crypto handle takes precedence over any username or user class IDs; otherwise
                // a non-empty username is enough, and the password is passed as given, possibly
                // null.
                signon = new CamCryptoSignon(signonName, searchPath, cryptoHandleRef);
            } else if (username != null && username.length() > 0 && userClassIdSignon != null) {
                signon =
                    new CombinedSignon(new UsernamePasswordSignon(signonName, searchPath, username, password),
                        userClassIdSignon);
            } else if (username != null && username.length() > 0) {
                signon = new UsernamePasswordSignon(signonName, searchPath, username, password);
            } else if (userClassIdSignon != null){
                signon = userClassIdSignon;
            }
        }
        else if (DataSourceTypeEnum.isTMR(providerType))
        {
            // TMR follows the same order as TM1, then as a last choice uses OIDC tokens, but only
            // when both the ID token and the access token are non-null.
            if (cryptoHandleRef != null) {
                signon = new CamCryptoSignon(signonName, searchPath, cryptoHandleRef);
            } else if (username != null && username.length() > 0 && userClassIdSignon != null) {
                signon = new CombinedSignon(new UsernamePasswordSignon(signonName, searchPath, username, password), userClassIdSignon);
            } else if (username != null && username.length() > 0) {
                signon = new UsernamePasswordSignon(signonName, searchPath, username, password);
            } else if (userClassIdSignon != null){
                signon = userClassIdSignon;
            } else if ((oidcIdToken != null) && (oidcAccessToken != null)) {
                signon = new OIDCCredentialsSignon(oidcIdToken, oidcAccessToken);
            }
        }
        else if (DataSourceTypeEnum.isSAPBW(providerType) && ((credential != null) || (ssoTicket != null)))
        {
            // If ssoTicket is available, use this to create the signon.
            if (ssoTicket != null) {

               /*
                * Employ a combined signon for sapbw when the following
                * conditions are met:
                * 1. single value sign-on is enabled (identified by the presence of a ticket).
                * 2. username is not set on the connection.
                * 3. cm user name is set.
                * 
                * Condition 2 is met when single value sign-on is enabled at the namespace level but not 
                * at the data source connection level.  In this scenario, the content manager user name 
                * is used as the identity of the connecting user.
                */
                if (username == null && cmUserName != null && cmUserName.length() > 0) {
                    signon = new CombinedSignon(
                        new UsernamePasswordSignon(signonName, searchPath, cmUserName, password),
                        new TicketSignon(signonName, searchPath, ssoTicket));
                 } else {
                    // Used when a username was given, even an empty one, or when cmUserName is
                    // null or empty: the ticket alone then forms the signon.
                    signon = new TicketSignon(signonName, searchPath, ssoTicket);
                }

            } else {
                // Reached only with a delegated credential and no ticket, since the branch
                // condition needs one of the two.
                signon = new DelegatedCredentialSignon(signonName, searchPath, credential);
            }
        }
        else if (DataSourceTypeEnum.isMicrosoft(providerType) && (cryptoHandleRef != null))
        {
            // A Microsoft provider without a crypto handle skips this branch and can still reach
            // the later Kerberos, OIDC, API-token or username checks.
            signon = new CamCryptoSignon(signonName, searchPath, cryptoHandleRef);
        }
        else if (DataSourceTypeEnum.supportsJavaKerberos(providerType, connectionString)
                 && (cryptoHandleRef != null || (credential != null && connectionString != null && connectionString
                                                                                                     .contains("ibmcognos.authentication=java_krb5"))))
        {
            // With the java_krb5 marker in the connection string and a delegated credential
            // present, the credential wins even if a crypto handle is also present; otherwise the
            // entry condition guarantees that a crypto handle exists.
            if (credential != null && connectionString != null && connectionString.contains("ibmcognos.authentication=java_krb5"))
            {
                signon = new DelegatedCredentialSignon(signonName, searchPath, credential);
            }
            else
            {
                signon = new CamCryptoSignon(signonName, searchPath, cryptoHandleRef);
            }
        }
        else if (DataSourceTypeEnum.isOIDCSupported(providerType) && (oidcIdToken != null) && (oidcAccessToken != null))
        {
            // Both tokens must be non-null; with only one, evaluation moves on to the API-token
            // and username checks.
            signon = new OIDCCredentialsSignon(oidcIdToken, oidcAccessToken);
        }
        else if(null != authKey || null != secretKey)
        {
            // Either key alone is enough, so ApiTokenSignon may receive one null argument.
            signon = new ApiTokenSignon(authKey, secretKey);
        } 
        else if (username != null && username.length() > 0)
        {
            // Final fallback for providers not caught by an earlier branch; a null or empty
            // username leaves the result null.
            signon = new UsernamePasswordSignon(signonName, searchPath, username, password);
        }
        return signon;
    }
    
    /**
     * @see com.norbevia.xqe.data.model.IDataSourceConnectionSignon#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @see com.norbevia.xqe.data.model.IDataSourceConnectionSignon#getSearchPath()
     */
    @Override
    public String getSearchPath()
    {
        return searchPath;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.data.model.IDataSourceConnectionSignon#asXML()
     */
    @Override
    public Element asXML()
    {
        // Children are added only for a non-null name and search path, so a signon with neither
        // yields an empty signon element.
        Element signonElement = DocumentHelper.createElement("signon");
        if (this.name != null)
        {
            Element element = signonElement.addElement(NAME);
            element.addAttribute("value", name);
        }
        if (this.searchPath != null)
        {
            Element element = signonElement.addElement(SEARCH_PATH);
            element.addAttribute("value", searchPath);
        }
        return signonElement;
    }

    @Override
    public final SignonType getType()
    {
        // Final, so subclasses cannot change the type fixed at construction; the equals
        // implementations compare it.
        return signonType;
    }

    /**
     * Abstract, so every concrete signon must define its own equality together with a matching
     * hashCode.
     */
    @Override
    public abstract boolean equals(Object theOther);
    
    @Override
    public abstract int hashCode();
}
