/*
 * Holds the settings one REST client needs to reach a server: scheme, server, port, locales,
 * credentials, identity tokens and the fixed service root "/api/v1/". One constructor takes
 * explicit values plus optional connection parameters; the other reads everything from connection
 * parameters. In both, a port of -2 switches on OAuth2: an identity-provider token URL is built
 * from the host URI, and needsOAuth2Authentication then returns true. getOAuth2Token caches the
 * bearer token in this object and fetches a new one through OAuth2Utils only when none is cached
 * or the cached one has expired.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProductLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTServerSecurity;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTAdminHostParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerPortParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerProtocolParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.security.OAuth2Token;
import com.norbevia.xqe.data.providers.olap.tm1rest.security.OAuth2Utils;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.security.IEncryptedObject;

import java.net.URI;
import java.util.Locale;

import org.apache.http.impl.client.CloseableHttpClient;

public class RESTClientConfig extends BaseHttpClientConfig {
    /**
     * Only the field's initial value; both constructors overwrite port with their argument or
     * parameter.
     */
    private static final int MAGIC_80 = 80;
    private static final String DEF_API_VERSION = "v1"; // default API version
    private static final String API_ROOT_FORMAT = "/api/%s/";
    private static final String OAUTH2_PATH = "/oauth2/token";

    /**
     * Raw admin-host parameter as given, kept even when the scheme and server are derived from it;
     * null when the first constructor receives no parameters.
     */
    private final String mHostConnectionParam;
    private String mScheme = "http";
    private String mServer = "localhost";
    private String mUserName = null;
    private String mPassword = null;
    private String mUserIdentityName = null;
    private String mUserUniqueSecurityName = null;
    private String mRunLocale = null;
    private Locale mProductLocale = null;
    private String mCAMPassport = null;
    private String mCAMCryptoHandle = null;

    private String mOIDCIdToken = null;
    /**
     * Kept encrypted; getOIDCAccessToken decrypts it on every call.
     */
    private IEncryptedObject<String> mOIDCAccessToken = null;

    /**
     * Cached bearer token, read and replaced only inside the synchronized getOAuth2Token.
     */
    private OAuth2Token mOAuth2Token = null;
    /**
     * Non-null only when a constructor saw port -2; this is what needsOAuth2Authentication tests.
     */
    private String mOAuth2IdentityProvider = null;

    private final String mServiceRoot;

    //default
    private int port = MAGIC_80;
    private TM1RESTServerSecurity.SecurityMode integratedSecurityMode = TM1RESTServerSecurity.SecurityMode.BASIC;
    private boolean detectSecurityMode = false;

    private IDataSource mDataSource;

    /**
     * Stays "/" because nothing in this class reassigns it.
     */
    private String context = "/";

    public RESTClientConfig(
            final String ascheme,
            final String aserver,
            final int aport,
            final Locale runLocale,
            final Locale productLocale,
            final ConnectionParameters connectionParameters) {
        // A null connectionParameters is allowed here and leaves both the host parameter and the
        // data source null.
        this.mHostConnectionParam = null == connectionParameters ? null
                : connectionParameters.valueOf(TM1RESTAdminHostParameter.class, String.class);
        this.mScheme = ascheme;
        this.mServer = aserver;
        this.port = aport;
        // Both locales must be non-null, because setRunLocale calls toString on its argument.
        setRunLocale(runLocale);
        setProductLocale(productLocale);
        mServiceRoot = String.format(API_ROOT_FORMAT, DEF_API_VERSION);
        mDataSource = null == connectionParameters ? null
                : connectionParameters.valueOf(DataSourceParameter.class, IDataSource.class);

        if (-2 == aport){ // OAuth2 on URI
            try {
                URI uri = new URI(this.mServer);
                mOAuth2IdentityProvider = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), OAUTH2_PATH, null, null).toString(); // Replace the path with the OAUTH2_PATH
            } catch (Exception e) {
                throw new TM1RESTODPException(e);
            }
        }
    }

    public RESTClientConfig(ConnectionParameters connectionParameters) {

        // A missing port parameter defaults to 8001; -2 instead means the host parameter is a full
        // OAuth2 URI.
        int portNumber = connectionParameters.intValueOf(TM1RESTServerPortParameter.class, 8001);

        this.mHostConnectionParam = connectionParameters.valueOf(TM1RESTAdminHostParameter.class, String.class);

        if(-2 == portNumber) { // indicator for OAuth2 endpoint
            try {
                URI uri = new URI(connectionParameters.valueOf(TM1RESTAdminHostParameter.class, String.class));

                mScheme = uri.getScheme();
                mServer = uri.getAuthority();
                mOAuth2IdentityProvider = new URI(mScheme, null, uri.getHost(), uri.getPort(), OAUTH2_PATH, null, null).toString(); // Replace the path with the OAUTH2_PATH

            } catch (Exception e) {
                throw new TM1RESTODPException(e);
            }
        } else {
            // For ordinary ports the scheme comes from the protocol parameter and the server is
            // the host parameter unchanged.
            this.mScheme = connectionParameters.valueOf(TM1RESTServerProtocolParameter.class, String.class);
            this.mServer = connectionParameters.valueOf(TM1RESTAdminHostParameter.class, String.class);
        }

        this.port = portNumber;
        this.setRunLocale(connectionParameters.valueOf(RunLocaleParameter.class, Locale.class));
        this.setProductLocale(connectionParameters.valueOf(ProductLocaleParameter.class, Locale.class));
        mServiceRoot = String.format(API_ROOT_FORMAT, DEF_API_VERSION);
        mDataSource = connectionParameters.valueOf(DataSourceParameter.class, IDataSource.class);

    }

    public String getHostConnectionParam() {
        return this.mHostConnectionParam;
    }

    public String getScheme() {
        return this.mScheme;
    }

    public String getServer() {
        return this.mServer;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(final String userName) {
        this.mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(final String password) {
        this.mPassword = password;
    }

    public String getCAMPassport() {
        return mCAMPassport;
    }

    public void setCAMPassport(final String camPassport) {
        this.mCAMPassport = camPassport;
    }

    public String getCAMCryptoHandle() {
        return mCAMCryptoHandle;
    }

    public void setCAMCryptoHandle(final String camCryptoHandle) {
        this.mCAMCryptoHandle = camCryptoHandle;
    }

    public String getContext() {
        return context;
    }

    /** Set the security mode to be used for integrated authentication.
     */
    public void setIntegratedSecurityMode(TM1RESTServerSecurity.SecurityMode aSecurityMode) {
        this.integratedSecurityMode = aSecurityMode;
    }

    public TM1RESTServerSecurity.SecurityMode getIntegratedSecurityMode() {
        return this.integratedSecurityMode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Produces a key such as "https-tm1host-8001".
        sb.append(mScheme).append("-").append(mServer).append("-").append(port);
        return sb.toString();
    }

    public String getRunLocale() {
        return mRunLocale;
    }

    public void setRunLocale(final Locale locale) {
        // Stored as the locale's string form, e.g. "en_US", not as a Locale.
        mRunLocale = locale.toString();
    }

    public Locale getProductLocale() {
        return mProductLocale;
    }

    public void setProductLocale(Locale locale) {
        mProductLocale = locale;
    }

    public boolean getDetectSecurityMode() {
        return this.detectSecurityMode;
    }

    public String getServiceRoot() {
        return this.mServiceRoot;
    }

    public IDataSource getDataSource() {
        return this.mDataSource;
    }

    public static String getDefaultServiceRoot() { return String.format(API_ROOT_FORMAT, DEF_API_VERSION); }

    public String getOIDCIdToken(){
        return this.mOIDCIdToken;
    }

    public void setOIDCIdToken(String aOIDCIdToken){
        this.mOIDCIdToken = aOIDCIdToken;
    }

    public String getOIDCAccessToken(){
        // Returns an empty string rather than null when no token has been set.
        return null == this.mOIDCAccessToken ? "" : this.mOIDCAccessToken.decrypt();
    }

    public void setOIDCAccessToken(IEncryptedObject<String> aOIDCAccessToken) {
        this.mOIDCAccessToken = aOIDCAccessToken;
    }

    public String getUserIdentityName() {
        return this.mUserIdentityName;
    }

    public void setUserIdentityName(String aUserIdentityName) {
        this.mUserIdentityName = aUserIdentityName;
    }

    public String getUserUniqueSecurityName() {
        return this.mUserUniqueSecurityName;
    }

    public void setUserUniqueSecurityName(String aUserUniqueSecurityName) {
        this.mUserUniqueSecurityName = aUserUniqueSecurityName;
    }

    /**
     * Synchronized so that concurrent callers share one refresh instead of each requesting a
     * token. It assumes the OAuth2 endpoint was set, that is, the port was -2.
     */
    public synchronized String getOAuth2Token(CloseableHttpClient client) {
        if (null == mOAuth2Token || mOAuth2Token.hasExpired())
            mOAuth2Token = OAuth2Utils.retrieveOAuth2Bearer(client, getOAuth2IDPTokenEndpointURL(), getUserIdentityName(), getUserUniqueSecurityName());

        return mOAuth2Token.getAccessToken();
    }

    public String getOAuth2IDPTokenEndpointURL() { return mOAuth2IdentityProvider; }
    public boolean needsOAuth2Authentication() { return mOAuth2IdentityProvider != null; }
}
