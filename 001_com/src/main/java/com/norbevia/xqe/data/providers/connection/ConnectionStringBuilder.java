/*
 * Turns a map of connection properties into a semicolon-delimited connection string, and later
 * fills that string's credential placeholders from a signon. getConnectionString picks one of
 * seven private builders by the PROVIDER_TYPE entry. Each builder starts with writeProviderType,
 * appends its required and optional key=value pairs through writeConnectionProperty, and ends with
 * writeCredentialPlaceHolders, so every result has the shape ";LOCAL;<type>;key=value;...;".
 * Credentials are never written at build time: UID and PWD get the %s placeholder, which
 * substituteSignonInConnectionString replaces afterwards. All members are static and no mutable
 * state is shared between calls.
 */
package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.data.model.ICubePasswordSignon;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * Holds only static constants and static methods, so it carries no per-instance state.
 */
public class ConnectionStringBuilder
{

    private static final String EQUALS = "=";

    private static final String SEMICOLUMN = ";";

    /**
     * The leading delimiter makes the first token empty and the second one LOCAL when the string
     * is split on ";", which is the positional layout ConnectionStringParser expects.
     */
    private static final String CONN_STR_PARAM_LOCAL = ";LOCAL;";

    /**
     * Written as the value of UID and PWD at build time. substituteSignonInConnectionString then
     * matches ";UID=%s" and ";PWD=%s" with replaceAll; neither % nor s has a regex meaning there,
     * so those patterns match literally.
     */
    private static final String PLACEHOLDER = "%s";

    // User id related properties
    private static final String USER_ID_REQUIRED_MARKER = "^User ID:";

    /**
     * Both required markers are looked for with String.contains, so the ^ and ? in them are plain
     * characters. When either marker is missing, both are prepended together.
     */
    private static final String PASSWORD_REQUIRED_MARKER = "^?Password:";

    // Connection Properties
    private static final String SERVER = "SERVER";

    private static final String CATALOG = "CATALOG";

    private static final String CUBE = "CUBE";

    private static final String UID = "UID";

    private static final String PWD = "PWD";

    private static final String SSL = "SSL";

    // SAPBW ODP Driver String props
    private static final String SERVER_TYPE = "serverType";

    private static final String LOGON_GROUP = "logonGroup";

    private static final String SYSID = "sysid";

    private static final String SYSNR = "sysnr";

    private static final String CLIENT = "client";

    private static final String CODE_PAGE = "codePage";

    // ODBO string props
    private static final String LCID = "LCID";

    private static final String TRUSTED_CONNECTION = "Trusted_Connection";

    // PC String props
    private static final String WIN_PATH = "WIN_PATH";

    private static final String UNIX_PATH = "UNIX_PATH";

    // TM1 connection string properties
    private static final String TM1_ADMIN_HOST = "TM1AdminHost";

    private static final String TM1_SERVER_NAME = "TM1ServerName";

    // TM1REST connection string properties
    public static final String TM1_PROTOCOL = "TM1Protocol";

    /**
     * Public like TM1_PROTOCOL; within this class both are read only by buildTMRConnectionString.
     */
    public static final String TM1_SERVER_PORT = "TM1ServerPort";

    /**
     * Builds a connection string of the form <b>;LOCAL;PROVIDER_TYPE;key=value;...</b> from the given
     * properties. If UID or PWD are present, the placeholder %s is written in place of their values.
     * 
     * @param connectionProperties
     *            a Map with properties
     * @throws RuntimeException
     *             if the provider type is not supported
     * @throws NullPointerException
     *             if the provider type or a required property is null
     */
    @Deprecated
    public static String getConnectionString(Map<String, String> connectionProperties)
    {
        // The type chosen here is also written verbatim as the second positional token by
        // writeProviderType. For example, {PROVIDER_TYPE=X5, SERVER=h, UID=u} goes to the XMLA
        // builder and gives ";LOCAL;X5;SERVER=h;UID=%s;".
        String providerType = connectionProperties.get("PROVIDER_TYPE");
        String sBuilder = "";

        // The literal codes are compared first, and the DataSourceTypeEnum checks are consulted
        // only when none of them match, so a code that both tests would accept takes the literal
        // branch.
        if ("BW".equals(providerType))
        {
            sBuilder = buildSBWODPConnectionString(connectionProperties);
        }
        else if ("XI".equals(providerType)
            || "X5".equals(providerType)
            || "X8".equals(providerType)
            || "XO".equals(providerType))
        {
            sBuilder = buildXMLAConnectionString(connectionProperties);
        }
        else if ("PC".equals(providerType))
        {
            sBuilder = buildPCConnectionString(connectionProperties);
        }
        else if ("TM".equals(providerType))
        {
            sBuilder = buildTM1ConnectionString(connectionProperties);
        }
        else if ("TMR".equals(providerType))
        {
            sBuilder = buildTMRConnectionString(connectionProperties);
        }
        else if (DataSourceTypeEnum.isEssbase(providerType))
        {
            sBuilder = buildEBConnectionString(connectionProperties);
        }
        else if (DataSourceTypeEnum.isODBOMSAS(providerType))
        {
            sBuilder = buildODBOConnectionString(connectionProperties);
        }
        else
        {
            // A type that no branch matches fails here instead of producing an empty string.
            throw new RuntimeException("Unsupported Provider Type: " + providerType);
        }
        return sBuilder;
    }

    /**
     * User the security information contained within the {@link IDataSourceConnectionSignon} to complete
     * the connection string. The connection string used as input should have substitution parameters
     * defined for the type of signon supplied
     *
     * @param connectionString
     *            the connection string to augment
     * @param signon
     *            the signon credentials to apply
     * @return an updated connection string with the {@link IDataSourceConnectionSignon} object parameters added
     */
    public static String substituteSignonInConnectionString(String connectionString,
        IDataSourceConnectionSignon signon)
    {
        // On the CUBE_PASSWORD path with a null password, no replacement is made, this stays null,
        // and null is returned.
        String result = null;
        // When either argument is null, the input is returned as is, so a null connection string
        // comes back as null.
        if (null != signon && null != connectionString)
        {
            switch (signon.getType())
            {
            case CUBE_PASSWORD:
                ICubePasswordSignon cubpasswSignon = (ICubePasswordSignon)signon;
                if (cubpasswSignon.getPassword() != null)
                {
                    // replaceAll replaces every ";cubePassword=%s" occurrence; a string without
                    // that token comes back unchanged.
                    result = connectionString.replaceAll(";cubePassword=" + PLACEHOLDER, ";cubePassword=" + cubpasswSignon.getPassword().hashCode());
                }
                break;
            case USERNAME_PASSWORD:

                // First make sure the connection string has the two required substitutions.
                String connString = connectionString;
                // If either marker is absent, both are prepended. For example, ";LOCAL;PC;UID=%s;"
                // becomes "^User ID:^?Password:;LOCAL;PC;UID=%s;" before the placeholders are
                // filled.
                if (!connectionString.contains(USER_ID_REQUIRED_MARKER)
                    || !connectionString.contains(PASSWORD_REQUIRED_MARKER))
                {
                    connString = USER_ID_REQUIRED_MARKER + PASSWORD_REQUIRED_MARKER + connectionString;
                }

                // Replace the place holders in the string with the signon values
                IUsernamePasswordSignon useridSignon = (IUsernamePasswordSignon)signon;
                // quoteReplacement keeps any $ or \ in the user name literal; without it a name
                // such as "a$1" would be read as a group reference and the call would fail. Every
                // ";UID=%s" is replaced, while ";UID=" followed by any other value is left alone.
                result = connString.replaceAll(SEMICOLUMN + UID + EQUALS + PLACEHOLDER, Matcher.quoteReplacement(SEMICOLUMN + UID + EQUALS
                    + useridSignon.getUserName()));

                // When the password is null or its hasValue is false, ";PWD=%s" stays in the
                // result unreplaced.
                if (useridSignon.getPassword() != null
                    && useridSignon.getPassword().hasValue())
                {
                    result = result.replaceAll(SEMICOLUMN + PWD + EQUALS + PLACEHOLDER, SEMICOLUMN + PWD + EQUALS
                        + useridSignon.getPassword().hashCode());
                }
                break;
            default:
                // Signon types other than the two above pass the string through untouched.
                result = connectionString;
                break;
            }
        }
        else
        {
            result = connectionString;
        }
        return result;
    }

    /**
     * Requires PROVIDER_TYPE, TM1AdminHost and TM1ServerName; if any one is missing, a write
     * helper throws NullPointerException.
     */
    private static String buildTM1ConnectionString(Map<String, String> connectionProperties)
    {
        // Admin Host, Server Name, Provider Type, Signon credentials
        StringBuilder buffer = new StringBuilder();
        writeProviderType(connectionProperties, buffer);
        writeConnectionProperty(TM1_ADMIN_HOST, connectionProperties.get(TM1_ADMIN_HOST), buffer);
        writeConnectionProperty(TM1_SERVER_NAME, connectionProperties.get(
            TM1_SERVER_NAME), buffer);
        writeCredentialPlaceHolders(connectionProperties, buffer);

        return buffer.toString();
    }

    /**
     * Same fields as the TM1 builder, plus TM1Protocol and TM1ServerPort. All four keys are
     * required and are written in this fixed order, followed by the credential placeholders.
     */
    private static String buildTMRConnectionString(Map<String, String> connectionProperties)
    {
        StringBuilder buffer = new StringBuilder();
        writeProviderType(connectionProperties, buffer);
        writeConnectionProperty(TM1_ADMIN_HOST, connectionProperties.get(TM1_ADMIN_HOST), buffer);
        writeConnectionProperty(TM1_SERVER_NAME, connectionProperties.get(TM1_SERVER_NAME), buffer);
        writeConnectionProperty(TM1_PROTOCOL, connectionProperties.get(TM1_PROTOCOL), buffer);
        writeConnectionProperty(TM1_SERVER_PORT, connectionProperties.get(TM1_SERVER_PORT), buffer);
        writeCredentialPlaceHolders(connectionProperties, buffer);

        return buffer.toString();
    }

    /**
     * WIN_PATH is required. It is written before the optional UNIX_PATH, so the key order stays
     * fixed whether or not UNIX_PATH is present.
     */
    private static String buildPCConnectionString(Map<String, String> connectionProperties)
    {
        StringBuilder buffer = new StringBuilder();
        writeProviderType(connectionProperties, buffer);

        writeConnectionProperty(WIN_PATH, connectionProperties.get(WIN_PATH), buffer);
        // UNIX_PATH is written only when present in the map.
        String tmp = connectionProperties.get(UNIX_PATH);
        if (tmp != null)
        {
            writeConnectionProperty(UNIX_PATH, tmp, buffer);
        }
        writeCredentialPlaceHolders(connectionProperties, buffer);
        return buffer.toString();
    }

    /**
     * Only SERVER is required here; CATALOG, LCID and Trusted_Connection are each written only
     * when their map value is non-null.
     */
    private static String buildODBOConnectionString(Map<String, String> connectionProperties)
    {
        StringBuilder buffer = new StringBuilder();
        writeProviderType(connectionProperties, buffer);
        writeConnectionProperty(SERVER, connectionProperties.get(SERVER), buffer);

        String tmp = connectionProperties.get(CATALOG);
        if (tmp != null)
        {
            writeConnectionProperty(CATALOG, tmp, buffer);
        }

        // LCID and Trusted_Connection are specific to the ODBO provider
        tmp = connectionProperties.get(LCID);
        if (tmp != null)
        {
            writeConnectionProperty(LCID, tmp, buffer);
        }

        tmp = connectionProperties.get(TRUSTED_CONNECTION);
        if (tmp != null)
        {
            writeConnectionProperty(TRUSTED_CONNECTION, tmp, buffer);
        }

        writeCredentialPlaceHolders(connectionProperties, buffer);
        return buffer.toString();
    }

    /**
     * SERVER, serverType, client and codePage are required, and a missing one throws
     * NullPointerException. CATALOG, CUBE, logonGroup, sysid and sysnr are skipped when absent,
     * and the credential placeholders still come last.
     */
    private static String buildSBWODPConnectionString(Map<String, String> connectionProperties)
    {
        StringBuilder buffer = new StringBuilder();
        writeProviderType(connectionProperties, buffer);
        writeConnectionProperty(SERVER, connectionProperties.get(SERVER), buffer);
        writeConnectionProperty(SERVER_TYPE, connectionProperties.get(SERVER_TYPE), buffer);

        String tmp = connectionProperties.get(CATALOG);
        if (null != tmp)
        {
            writeConnectionProperty(CATALOG, tmp, buffer);
        }

        tmp = connectionProperties.get(CUBE);
        if (null != tmp)
        {
            writeConnectionProperty(CUBE, tmp, buffer);
        }

        // these values can all be null
        tmp = connectionProperties.get(LOGON_GROUP);
        if (null != tmp)
        {
            writeConnectionProperty(LOGON_GROUP, tmp, buffer);
        }

        tmp = connectionProperties.get(SYSID);
        if (null != tmp)
        {
            writeConnectionProperty(SYSID, tmp, buffer);
        }

        tmp = connectionProperties.get(SYSNR);
        if (null != tmp)
        {
            writeConnectionProperty(SYSNR, tmp, buffer);
        }
        writeConnectionProperty(CLIENT, connectionProperties.get(CLIENT), buffer);
        writeConnectionProperty(CODE_PAGE, connectionProperties.get(CODE_PAGE), buffer);
        writeCredentialPlaceHolders(connectionProperties, buffer);
        return buffer.toString();
    }

    /**
     * SERVER is required; CATALOG and SSL are written only when present.
     */
    private static String buildXMLAConnectionString(Map<String, String> connectionProperties)
    {
        StringBuilder buffer = new StringBuilder();
        writeProviderType(connectionProperties, buffer);
        writeConnectionProperty(SERVER, connectionProperties.get(SERVER), buffer);

        // Catalog is optional
        String tmp = connectionProperties.get(CATALOG);
        if (tmp != null)
        {
            writeConnectionProperty(CATALOG, tmp, buffer);
        }

        // SSL is optional
        tmp = connectionProperties.get(SSL);
        if (null != tmp)
        {
            writeConnectionProperty(SSL, tmp, buffer);
        }

        writeCredentialPlaceHolders(connectionProperties, buffer);
        return buffer.toString();
    }

    /**
     * SERVER is required; CATALOG and CUBE are written only when present.
     */
    private static String buildEBConnectionString(Map<String, String> connectionProperties)
    {
        StringBuilder buffer = new StringBuilder();
        writeProviderType(connectionProperties, buffer);
        writeConnectionProperty(SERVER, connectionProperties.get(SERVER), buffer);

        // Catalog is optional
        String tmp = connectionProperties.get(CATALOG);
        if (tmp != null)
        {
            writeConnectionProperty(CATALOG, tmp, buffer);
        }

        // The database (cube) is optional
        tmp = connectionProperties.get(CUBE);
        if (tmp != null)
        {
            writeConnectionProperty(CUBE, tmp, buffer);
        }

        writeCredentialPlaceHolders(connectionProperties, buffer);
        return buffer.toString();
    }

    /**
     * The type is checked here rather than in writeConnectionProperty because it is written bare,
     * with no key and no "=".
     */
    private static void writeProviderType(Map<String, String> connectionProperties, StringBuilder buffer)
    {
        // all connection strings start out the same
        String providerType = connectionProperties.get("PROVIDER_TYPE");
        if (null == providerType) {
            throw new NullPointerException("providerType was null");
        }

        // Reads the map entry a second time and produces ";LOCAL;" followed by the type and ";",
        // for example ";LOCAL;TM;".
        buffer.append(CONN_STR_PARAM_LOCAL).append(connectionProperties.get("PROVIDER_TYPE"));
        buffer.append(SEMICOLUMN);
    }

    /**
     * Only the presence of the UID or PWD key matters: any value, even an empty string, is
     * replaced by %s. With neither key present, nothing is appended and substitution later finds
     * no placeholder to fill.
     */
    private static void writeCredentialPlaceHolders(Map<String, String> connectionProperties, StringBuilder buffer)
    {
        // UID and PWD values are not known at this point, write place holders
        String tmp;
        tmp = connectionProperties.get(UID);
        if (tmp != null)
        {
            writeConnectionProperty(UID, PLACEHOLDER, buffer);
        }

        tmp = connectionProperties.get(PWD);
        if (tmp != null)
        {
            writeConnectionProperty(PWD, PLACEHOLDER, buffer);
        }
    }

    /**
     * Each property is written as name=value followed by ";", so the buffer always ends with a
     * delimiter and the next property needs no separator. Values are appended as given, so a ";"
     * inside a value becomes a token boundary when ConnectionStringParser splits the string.
     */
    private static void writeConnectionProperty(String name,
                                                String value,
                                                StringBuilder buffer)
    {
        if (null == name) {
            throw new NullPointerException("name was null");
        }

        // Reject null so that the "null" literal is never written
        if (null == value) {
            throw new NullPointerException("value was null");
        }

        buffer.append(name);
        buffer.append(EQUALS);
        buffer.append(value);
        buffer.append(SEMICOLUMN);
    }

}
