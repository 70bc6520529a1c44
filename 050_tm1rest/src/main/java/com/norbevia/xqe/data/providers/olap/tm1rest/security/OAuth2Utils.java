package com.norbevia.xqe.data.providers.olap.tm1rest.security;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientResponse;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTResourceName;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Utility class for OAuth2 operations such as the Bearer retrieval.
 *
 */
public abstract class OAuth2Utils {

    public static final String OAUTH2_ACCESS_TOKEN = "queryExecution.oauth2AccessToken[@value]";
    public static final String OAUTH2_USE_IUI = "queryExecution.oauth2UseIUI[@value]";
    public static final String OAUTH2_IUI = "queryExecution.oauth2IUI[@value]";

    /**
     * Name of the system property or environment variable that has the Level 2 security key.
     */
    static final String PA_OAUTH2_SECRET = "PAOAuth2Secret";

    private static final String ACCEPT = "Accept";
    private static final String USER_ID = "userId";
    private static final String LOGIN_ID = "loginId";
    private static final String GRANT_TYPE = "grant_type";
    private static final String CLIENT_CREDENTIALS = "client_credentials";
    private static final String SCOPE = "scope";
    private static final String SCOPE_VALUE = "tm1Context";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";

    /**
     * @param client    - the HTTP client that will be used.
     * @param path      - the URI that will be used to communicate with TM1 backend.
     * @param userId    - the user id of the authenticated user
     * @param iui       - the unique security name of the authenticated user
     * @return an OAuth2Token instance with the bearer and expiration times.
     */
    public static OAuth2Token retrieveOAuth2Bearer(CloseableHttpClient client, String path,
                                                   String userId, String iui) {

        HttpResponse response = null;
        RESTClientResponse restClientResponse = null;
        OAuth2Token oauth2Token = null;

        // Retrieve all properties we need to configure headers (e.g. USER_ID header for IUI)
        final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        final boolean useIUI = configuration.getBooleanProperty(OAuth2Utils.OAUTH2_USE_IUI, false);
        // The configured IUI wins over the caller's iui; the argument is only the fallback when
        // the property is absent.
        final String uniqueSecurityName = configuration.getStringProperty(OAuth2Utils.OAUTH2_IUI, iui);

        // string parameters of the form
        final List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair(GRANT_TYPE, CLIENT_CREDENTIALS));
        form.add(new BasicNameValuePair(SCOPE, SCOPE_VALUE));

        // The form body is grant_type=client_credentials&scope=tm1Context, UTF-8 encoded.
        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);
        final HttpPost httpPost = new HttpPost(path);

        try {
            httpPost.setEntity(entity);
            httpPost.setHeader(ACCEPT, RESTResourceName.MEDIATYPE_APPLICATION_JSON);
            // Exactly one identity header is sent: userId when the IUI is in use, otherwise
            // loginId.
            if (useIUI) {
                // The IUI is passed in the USER_ID header
                httpPost.setHeader(USER_ID, uniqueSecurityName);
            } else {
                // If useIUI is not set, the user id is passed in the LOGIN_ID header
                httpPost.setHeader(LOGIN_ID, userId);
            }
            // The level 2 secret comes from a system property, or else from an environment variable
            byte[] encoded = Base64.encodeBase64(System.getProperty(PA_OAUTH2_SECRET,System.getenv(
                PA_OAUTH2_SECRET)).getBytes());
            // The secret goes as Basic credentials, Base64 encoded from the platform default
            // charset; when neither the property nor the variable is set, getBytes is called on
            // null and the catch below wraps the exception.
            httpPost.setHeader("Authorization", "Basic " + new String(encoded));

            // Timing covers only the execute call and is reported in the INFO message that
            // follows.
            long startTime = System.currentTimeMillis();
            response = client.execute(httpPost);
            long elapsedTime = System.currentTimeMillis() - startTime;

            // The log line names both identity values whichever header was actually sent.
            String infoMsg = String.format("Retrieve OAuth2Token - useIUI: %s, header 'userId': '%s', header 'loginId': '%s', path: '%s' in %d milliseconds.",
                    useIUI, uniqueSecurityName, userId, path, elapsedTime);
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, LogLevel.INFO, infoMsg);

            int statusCode = response.getStatusLine().getStatusCode();

            // Any 4xx or 5xx status fails with the status code and reason phrase; 1xx to 3xx
            // responses are parsed as a token body.
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_BAD_REQUEST,
                        String.format("[%d] %s", statusCode, response.getStatusLine().getReasonPhrase()));
            } else {
                restClientResponse = new RESTClientResponse(response);
                IJsonObject jsonResponse = restClientResponse.getJSONResponse();
                String bearerToken = jsonResponse.getStringValue(ACCESS_TOKEN);
                String expiresIn = jsonResponse.getStringValue(EXPIRES_IN);
                // expires_in is read as a string and parsed; a missing or non-numeric value ends
                // in a NumberFormatException, wrapped below.
                long expirationPeriodSeconds = Long.parseLong(expiresIn);

                oauth2Token = new OAuth2Token(bearerToken, expirationPeriodSeconds);
            }
        } catch (TM1RESTODPException tm1e) {
            // Rethrown as is so the status detail is not wrapped a second time by the generic
            // handler.
            throw tm1e;
        } catch (Exception e) {
            throw new TM1RESTODPException(e);
        } finally {
            // The entity is drained even on failure so the connection can go back to the client's
            // pool.
            if (null != response) {
                EntityUtils.consumeQuietly(response.getEntity());
                response = null;
            }

            if (null != restClientResponse) {
                restClientResponse.close();
            }
        }

        return oauth2Token;
    }

    /**
     * The test version does not perform an actual Access Token retrieval. It simply gets the Access Token from the
     * properties and creates an instance.
     *
     * @param client    - the HTTP client that will be used.
     * @param path      - the URI that will be used to communicate with TM1 backend.
     * @param userId    - the user id of the authenticated user
     * @param iui       - the unique security name of the authenticated user
     * @return an OAuth2Token instance with the bearer and expiration times.
     */
    public static OAuth2Token retrieveOAuth2BearerTest(CloseableHttpClient client, String path,
                                                   String userId, String iui) {
        final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // For this method we simple get the access token from the config
        String accessToken = configuration.getStringProperty(OAuth2Utils.OAUTH2_ACCESS_TOKEN,"");

        // A fixed one hour lifetime, which the constructor turns into 55 minutes; a missing
        // property gives a token built from an empty string.
        OAuth2Token oauth2Token = new OAuth2Token(accessToken, 3600L);

        return oauth2Token;
    }
}
