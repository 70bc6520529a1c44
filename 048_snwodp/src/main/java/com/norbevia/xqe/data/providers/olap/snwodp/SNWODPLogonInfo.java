/*
 * Builds the property set for an RFC logon from pooled connection parameters.
 * parseConnectionParams validates its input in a fixed order: server type, then the host fields
 * for that type, then client, then code page. It then fills in the credentials: a user and
 * password, an SSO ticket taken from the SSO cache (over HTTP or as a Kerberos JAAS subject), or a
 * ticket passed in as a parameter. Last come the language, the type and the trace flag. Both
 * isHTTPSSOEnabled and getSSOTicket read properties that parseConnectionParams wrote earlier, so
 * they only work after the server type and host keys are set.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.data.providers.connection.parameters.JAASSubjectParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserIDParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.trace.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * Logon properties for an SAP connection, built from connection parameters by
 * parseConnectionParams. Keys in the upper-case group are the ones written here for the logon
 * itself; the "norbevia.sap" keys hold the server type and host so later steps, such as ticket
 * lookup, can read them back.
 */
class SNWODPLogonInfo extends java.util.Properties {
    private static final String STARS = "*****"; //$NON-NLS-1$
    public static final String STR_SERVER = "server";
    public static final String STR_SERVER_TYPE = "serverType";
    public static final String STR_DATA_SOURCE = "Data Source";
    public static final String STR_SYSNR = "sysnr";
    public static final String STR_LOGONGROUP = "logonGroup";
    public static final String STR_SYSID = "sysid";
    public static final String STR_CLIENT = "client";
    public static final String STR_CODEPAGE = "codePage";
    public static final String STR_ROUTERSTRING = "routerString";
    public static final String STR_UID = "username";
    public static final String STR_PWD = "password";
    public static final String STR_CUBE = "cube";
    public static final String STR_CATALOG = "catalog";
    public static final String STR_SSO = "sapSSO";
    public static final String STR_KEYDATE = "keyDate";
    public static final String STR_SIGNON = "signon";
    public static final String STR_APP_SERVER = "applicationServer";
    public static final String STR_MSG_SERVER = "messageServer";
    public static final String STR_DEST_SERVER = "destination";
    /**
     * A user ID equal to this literal is rejected as if it were empty.
     */
    public static final String STR_PLACEHOLDER = "%s";

    /**
     * Host value copied here for every server type, so getSSOTicket can build its cache lookup
     * from it whatever logon key the type uses.
     */
    public static final String STR_NORBEVIA_SAP_HOST = "norbevia.sap.host";
    public static final String STR_NORBEVIA_SAP_SERVER_TYPE = "norbevia.sap.serverType";
    public static final String STR_SAP_USER = "USER";
    public static final String STR_SAP_ASHOST = "ASHOST";
    public static final String STR_SAP_MSHOST = "MSHOST";
    public static final String STR_SAP_DEST = "DEST";
    public static final String STR_SAP_PASSWD = "PASSWD";
    public static final String STR_SAP_SSO = "MYSAPSSO2";
    public static final String STR_SAP_SYSNR = "SYSNR";
    public static final String STR_SAP_R3NAME = "R3NAME";
    public static final String STR_SAP_LANG = "LANG";
    public static final String STR_SAP_CODEPAGE = "CODEPAGE";
    /**
     * Regex character class used with split to detect disallowed password characters: a split into
     * more than one piece means at least one match.
     */
    public static final String CONTROL_CHARS = "[\"\\;=]";

    private static final long serialVersionUID = 1L;

    /**
     * Maps two-character language keys to locale strings; filled once by the constructor and used
     * only by keyed lookups in parseConnectionParams.
     */
    private java.util.Map<String, String> localeToLanguageMap;

    /**
     * The language map must exist before parseConnectionParams runs, because the run-locale step
     * dereferences it without a null check.
     */
    public SNWODPLogonInfo() {
        setupLanguageMap();
    }

    /**
     * Fills this object in place and throws on the first missing or invalid parameter, so a failed
     * call can leave some keys already set. Each error comes from the else branch of the nested
     * contains checks for server type, client and code page, or from an early throw inside a type
     * branch.
     */
    public void parseConnectionParams(ConnectionParameters connectionParameters)
            throws SNWODPException {
        if (connectionParameters.contains(ServerTypeParameter.class)) {
            // Empty by default, so with no route parameter the host and system ID below are stored
            // unchanged.
            String route = "";

            String type = (String) connectionParameters
                    .valueOf(ServerTypeParameter.class);
            // Written before any other check so isHTTPSSOEnabled can read it later in this call;
            // an unknown type still leaves this key set when the exception is thrown.
            setProperty(STR_NORBEVIA_SAP_SERVER_TYPE, type);

            if (connectionParameters.contains(RouteParameter.class)) {
                route = (String) connectionParameters
                        .valueOf(RouteParameter.class);
            }

            // The type string must match one of the three server-type constants exactly; any other
            // value, including a different letter case, falls through to ERR_UNKNOWN_SRVR_TYPE.
            if (type.equals(STR_DEST_SERVER)) {
                if (!connectionParameters.contains(SAPServerParameter.class)) {
                    throw new SNWODPException(
                            SNWODPMessageKeys.ERR_MISSING_DEST_HOST);
                }
                String value = (String) connectionParameters
                        .valueOf(SAPServerParameter.class);
                setProperty(STR_SAP_DEST, value);
                setProperty(STR_NORBEVIA_SAP_HOST, value);

            }

            else if (type.equals(STR_APP_SERVER)) {
                if (!connectionParameters.contains(SAPServerParameter.class)) {
                    throw new SNWODPException(
                            SNWODPMessageKeys.ERR_MISSING_APP_HOST);
                }
                String host = (String) connectionParameters
                        .valueOf(SAPServerParameter.class);

                setProperty(STR_NORBEVIA_SAP_HOST, host);
                // Only the application-server key gets the route prefix, while the plain host key
                // stays bare; for example, route "R/" and host "app1" give ASHOST "R/app1" and
                // host "app1".
                setProperty(STR_SAP_ASHOST, route + host);

                if (!connectionParameters.contains(SystemNumberParameter.class)) {
                    throw new SNWODPException(
                            SNWODPMessageKeys.ERR_MISSING_SYS_NUMBER);
                }
                setProperty(STR_SAP_SYSNR,
                        (String) connectionParameters
                                .valueOf(SystemNumberParameter.class));
            }

            else if (type.equals(STR_MSG_SERVER)) {
                if (!connectionParameters.contains(SAPServerParameter.class)) {
                    throw new SNWODPException(
                            SNWODPMessageKeys.ERR_MISSING_MSG_HOST);
                }
                String value = (String) connectionParameters
                        .valueOf(SAPServerParameter.class);
                setProperty(STR_SAP_MSHOST, value);
                setProperty(STR_NORBEVIA_SAP_HOST, value);
                if (!connectionParameters.contains(SystemIDParameter.class)) {
                    throw new SNWODPException(
                            SNWODPMessageKeys.ERR_MISSING_SYS_ID);
                }
                // For a message server the route is prefixed to the system ID, not to MSHOST.
                setProperty(
                        STR_SAP_R3NAME,
                        route
                                + (String) connectionParameters
                                        .valueOf(SystemIDParameter.class));
                if (!connectionParameters.contains(LogonGroupParameter.class)) {
                    throw new SNWODPException(
                            SNWODPMessageKeys.ERR_MISSING_LOGON_GRP);
                }
                // Written with a literal key that has no constant in this class.
                setProperty("GROUP",
                        (String) connectionParameters
                                .valueOf(LogonGroupParameter.class));
            } else {
                throw new SNWODPException(
                        SNWODPMessageKeys.ERR_UNKNOWN_SRVR_TYPE, type);
            }

            // Client and code page are both required for every server type; the whole credential
            // and language block runs only when both are present.
            if (connectionParameters.contains(ClientParameter.class)) {
                setProperty("CLIENT",
                        (String) connectionParameters
                                .valueOf(ClientParameter.class));

                if (connectionParameters.contains(CodePageParameter.class)) {
                    // This literal is the same key as STR_SAP_CODEPAGE, so the run-locale step
                    // below can overwrite the value stored here.
                    setProperty("CODEPAGE",
                            (String) connectionParameters
                                    .valueOf(CodePageParameter.class));

                    // Stays null unless a password parameter with a non-null value is found; the
                    // checks at 189 and 281 use that to tell password logon from ticket logon.
                    String pwd = null;

                    if (connectionParameters.contains(UserIDParameter.class)) {
                        String uid = (String) connectionParameters
                                .valueOf(UserIDParameter.class);
                        // Rejects an empty user ID or the unfilled placeholder before any user key
                        // is stored.
                        if ("".equals(uid) || uid.equals(STR_PLACEHOLDER)) {
                            throw new SNWODPException(
                                    SNWODPMessageKeys.ERR_NO_USERID);
                        }
                        setProperty(STR_SAP_USER, uid);

                        if (connectionParameters
                                .contains(PasswordParameter.class)) {
                            pwd = (String) connectionParameters
                                    .valueOf(PasswordParameter.class);

                            if (pwd != null) {
                                // Upper-casing happens before the character check, so the check
                                // and the stored value both see the converted password.
                                if (SNWODPConfig.instance().getUppercasePwd()) {
                                    pwd = pwd.toUpperCase();
                                }
                                // The -1 limit keeps trailing empty strings. So "abc=" splits into
                                // "abc" and "" (length 2) and is rejected; without the limit the
                                // trailing empty piece would be dropped, the length would be 1,
                                // and the password would be stored.
                                String[] controlChars = pwd.split(CONTROL_CHARS, -1);

                                if (controlChars.length > 1) {
                                    throw new JBapiException(
                                            "Unsupported character(s) " + "\""
                                                    + "\\" + ";" + "=" + " "
                                                    + "found in the " + "password"
                                                    + " for user " + uid);
                                }
                                setProperty(STR_SAP_PASSWD, pwd);
                            } else if (isHTTPSSOEnabled()) {
                                // Reached only when the password parameter is present but its
                                // value is null. It tries an HTTP SSO ticket for the USER set
                                // above, and getSSOTicket sets nothing when the cache returns no
                                // ticket.
                                getSSOTicket(false);
                            }
                        }

                        // A user with no password is rejected only when there is neither an SSO
                        // ticket parameter nor a ticket already fetched from the cache.
                        if (pwd == null
                                && !connectionParameters
                                        .contains(SSOTicketParameter.class)
                                && null == getProperty(STR_SAP_SSO)) {
                            throw new SNWODPException(
                                    SNWODPMessageKeys.ERR_NO_PASSWD);
                        }
                    }

                    // See if we are using JAAS signon.
                    if (connectionParameters
                            .contains(JAASSubjectParameter.class)) {
                        // The stream exists only when tracing is on; KerberosTask redirects
                        // standard output into it, and with a null stream output is left alone.
                        ByteArrayOutputStream os = null;
                        if (SNWODPLog.isOn(LogLevel.TRACE)) {
                            os = new ByteArrayOutputStream();
                        }

                        if (isHTTPSSOEnabled()) {
                            // For Kerberos signon the SSO ticket is
                            // requested on behalf of the JAAS subject.
                            SNWODPLog.getLogger("Connection").log(
                                    LogLevel.TRACE,
                                    "JAASSubject Kerberos signon");

                            Subject subject = connectionParameters
                                    .valueOf(JAASSubjectParameter.class,
                                            Subject.class);
                            // Overwrites any USER set from the user ID parameter with the string
                            // form of the subject's principal set, which getSSOTicket then passes
                            // to the cache as the user.
                            setProperty(STR_SAP_USER, subject.getPrincipals()
                                    .toString());

							// Wraps getSSOTicket(true) so Subject.doAs can run it with the
							// subject's credentials. It keeps any exception in ex instead of
							// throwing, so a failed lookup does not abort the logon; the ticket
							// check below decides what happens next.
							class KerberosTask implements
									java.security.PrivilegedAction<Exception> {
                                ByteArrayOutputStream os;
                                Exception ex = null;

                                KerberosTask(ByteArrayOutputStream theOs) {
                                    os = theOs;
                                }

                                @Override
                                public Exception run() {
                                    // Saved so the finally block can restore it even when
                                    // getSSOTicket throws; System.setOut is process-wide, so other
                                    // threads' output is also redirected until then.
                                    PrintStream old = System.out;
                    
                                    if (os != null) {
                                        PrintStream ps = new PrintStream(os);
                                        System.setOut(ps);	
                                    }
                                    
									try {
										getSSOTicket(true);
									} catch (Exception e) {
										ex = e;
									} finally {
										// Restore stdout
										System.setOut(old);
									}
                                    return ex;
                                }

                                public Exception getException() {
                                    return ex;
                                }
                            }

                            KerberosTask kerberosTask = new KerberosTask(os);

                            // Do the task as the user.
                            Subject.doAs(subject, kerberosTask);

                            // A missing ticket only leads to a trace message here; the check at
                            // 289 then decides whether user and password parameters must be
                            // present.
                            if (getProperty(STR_SAP_SSO) == null) {
                                // No ticket was obtained; trace the reason
                                // if the task captured an exception.
                                Exception e = kerberosTask.getException();
                                String message = "";

                                if (e != null) {
                                    message = e.getMessage();
                                }

                                if (SNWODPLog.isOn("Connection",
                                        LogLevel.TRACE)) {
                                    SNWODPLog.getLogger(
                                            "Connection").log(
                                    		LogLevel.TRACE,
                                            "JAASSubject Kerberos "
                                                    + "Signon failed. "
                                                    + message);
                                }
                            }
                        }
                    }

                    // An explicit ticket parameter is used only when no cached ticket was stored
                    // and there is no usable password. A null or empty password both qualify, so
                    // an empty password can be stored at 183 and still be sent alongside this
                    // ticket.
                    if (connectionParameters
                            .contains(SSOTicketParameter.class)
                            && null == getProperty(STR_SAP_SSO)
                            && (null == pwd || "".equals(pwd))) {
                        setProperty(STR_SAP_SSO, (String) connectionParameters
                                .valueOf(SSOTicketParameter.class));
                    }

                    // Without any ticket, both the user ID and password parameters must be
                    // present; only their presence is checked here, not their values.
                    if (null == getProperty(STR_SAP_SSO)) {
                        if (!connectionParameters
                                .contains(UserIDParameter.class)) {
                            throw new SNWODPException(
                                    SNWODPMessageKeys.ERR_NO_USERID);
                        }
                        if (!connectionParameters
                                .contains(PasswordParameter.class)) {
                            throw new SNWODPException(
                                    SNWODPMessageKeys.ERR_NO_PASSWD);
                        }
                    }

                    if (connectionParameters.contains(RunLocaleParameter.class)) {
                        String language = (String) connectionParameters
                                .valueOf(RunLocaleParameter.class);

                        // Scans the configured extended keys in list order and stops at the first
                        // whose mapped locale equals the run locale, ignoring case. For example,
                        // run locale "EN_GB" with "6N" in the list sets LANG to "6N" and overrides
                        // the code page.
                        java.util.List<String> extendedLanguages = SNWODPConfig
                                .instance().getExtendedLanguages();
                        Iterator<String> iter1 = extendedLanguages.iterator();
                        String sapLanguage;
                        while (iter1.hasNext()) {
                            sapLanguage = iter1.next();
                            // Configured keys that are not in the map are skipped, and if nothing
                            // matches, the run locale string itself becomes LANG.
                            if (localeToLanguageMap.containsKey(sapLanguage)) {
                                if (localeToLanguageMap.get(sapLanguage)
                                        .equalsIgnoreCase(language)) {
                                    language = sapLanguage;
                                    // Replaces the code page stored from CodePageParameter at 150,
                                    // because both calls use the same key.
                                    setProperty(STR_SAP_CODEPAGE, "4103");
                                    break;
                                }
                            }
                        }
                        setProperty(STR_SAP_LANG, language);
                    }

                    // Set unconditionally, and only after every credential check has passed.
                    setProperty("TYPE", "3");

                    if (SNWODPConfig.instance().getTraceRFC()) {
                        setProperty("TRACE", "1");
                    }
                } else {
                    throw new SNWODPException(
                            SNWODPMessageKeys.ERR_MISSING_CODEPAGE);
                }
            } else {
                throw new SNWODPException(
                        SNWODPMessageKeys.ERR_MISSING_CLIENT_NUMBER);
            }
        } else {
            throw new SNWODPException(SNWODPMessageKeys.ERR_MISSING_SERVER_TYPE);
        }
    }

    /**
     * Requires STR_NORBEVIA_SAP_SERVER_TYPE to be set already: getProperty returns null for a
     * missing key, and equals on it would throw. parseConnectionParams sets that key before either
     * caller runs.
     */
    private boolean isHTTPSSOEnabled() {

        // Destination logon never uses HTTP SSO, whatever the cache reports.
        if (getProperty(STR_NORBEVIA_SAP_SERVER_TYPE).equals(STR_DEST_SERVER)) {

            return false;
        }
        SNWODPSSOCache ssoCache = SNWODPSSOCache.getInstance();
        return ssoCache.isHTTPSSOEnabled();
    }

    /**
     * Looks up a ticket for the stored host and user and stores it under STR_SAP_SSO only when it
     * is non-empty. It returns silently when USER or the host key is missing or empty, so callers
     * detect failure by checking STR_SAP_SSO afterwards.
     */
    private void getSSOTicket(boolean isKerberos) {
        String user = getProperty(STR_SAP_USER);

        if (user == null || user.isEmpty()) {
            return;
        }

        String server = getProperty(STR_NORBEVIA_SAP_HOST);

        if (server == null || server.isEmpty()) {
            return;
        }

        if (SNWODPLog.isOn("Connection", LogLevel.TRACE)) {
            SNWODPLog.getLogger("Connection").log(
            		LogLevel.TRACE,
                    "GetSSOTicket: " + server + " / " + user);
        }

        SNWODPSSOCache ssoCache = SNWODPSSOCache.getInstance();
        // The Kerberos flag is passed through so the cache can choose how to fetch the ticket;
        // exceptions from this call propagate to the caller, and KerberosTask catches them.
        String ticket = ssoCache.getSSOTicket(server, user, isKerberos);

        // A null or empty ticket leaves any earlier STR_SAP_SSO value untouched and is only
        // traced.
        if (ticket == null || ticket.isEmpty()) {
            if (SNWODPLog.isOn("Connection", LogLevel.TRACE)) {
                SNWODPLog.getLogger("Connection").log(LogLevel.TRACE,
                        "SSO Ticket was empty!");
            }
        } else {
            setProperty(STR_SAP_SSO, ticket);
            if (SNWODPLog.isOn("Connection", LogLevel.INFO)) {
            	if (isKerberos) {
                    SNWODPLog.getLogger("Connection").log(LogLevel.INFO,
                    		"Kerberos SSO successful");
            		
            	} else {
                SNWODPLog.getLogger("Connection").log(LogLevel.INFO,
                        "HTTP SSO successful");
            	}
            }
        }
    }

    /**
     * Writes the star value only when a password is stored, so a property set without a password
     * does not gain a PASSWD key.
     */
    void obfuscatePassword() {

        if (null != getProperty(STR_SAP_PASSWD)) {
            setProperty(STR_SAP_PASSWD, STARS);
        }

    }

    /**
     * Same rule as for the password: an absent ticket stays absent, and an existing one is
     * replaced by the star value.
     */
    void obfuscateSSO() {

        if (null != getProperty(STR_SAP_SSO)) {
            setProperty(STR_SAP_SSO, STARS);
        }
    }

    /**
     * Uses a TreeMap, so keys iterate in sorted order, although parseConnectionParams only uses
     * containsKey and get. Each value is compared case-insensitively with the run locale.
     */
    private void setupLanguageMap() {

        localeToLanguageMap = new java.util.TreeMap<String, String>();
        localeToLanguageMap.put("0A", "ar_om");
        localeToLanguageMap.put("0S", "es_co");
        localeToLanguageMap.put("1A", "ar_dz");
        localeToLanguageMap.put("1B", "ar_qa");
        localeToLanguageMap.put("1C", "zh_hans_hk");
        localeToLanguageMap.put("1D", "nl_be");
        localeToLanguageMap.put("1E", "en_au");
        localeToLanguageMap.put("1F", "fr_be");
        localeToLanguageMap.put("1G", "de_at");
        localeToLanguageMap.put("1I", "it_ch");
        localeToLanguageMap.put("1M", "ms_bn");
        localeToLanguageMap.put("1N", "en_nz");
        localeToLanguageMap.put("1P", "pt_pt");
        localeToLanguageMap.put("1S", "es_ar");
        localeToLanguageMap.put("1U", "ur_in");
        localeToLanguageMap.put("1X", "es_mx");
        localeToLanguageMap.put("2A", "ar_bh");
        localeToLanguageMap.put("2B", "ar_sy");
        localeToLanguageMap.put("2C", "zh_hans_mo");
        localeToLanguageMap.put("2E", "en_bz");
        localeToLanguageMap.put("2F", "fr_cm");
        localeToLanguageMap.put("2G", "de_li");
        localeToLanguageMap.put("2H", "fr_re");
        localeToLanguageMap.put("2N", "en_ph");
        localeToLanguageMap.put("2S", "es_bo");
        localeToLanguageMap.put("2X", "es_ni");
        localeToLanguageMap.put("3A", "ar_eg");
        localeToLanguageMap.put("3B", "ar_tn");
        localeToLanguageMap.put("3C", "zh_hans_sg");
        localeToLanguageMap.put("3E", "en_ca");
        localeToLanguageMap.put("3F", "fr_ca");
        localeToLanguageMap.put("3G", "de_lu");
        localeToLanguageMap.put("3H", "fr_sn");
        localeToLanguageMap.put("3N", "en_sg");
        localeToLanguageMap.put("3P", "pa_arab_pk");
        localeToLanguageMap.put("3S", "es_cl");
        localeToLanguageMap.put("3X", "es_pa");
        localeToLanguageMap.put("4A", "ar_iq");
        localeToLanguageMap.put("4B", "ar_ae");
        localeToLanguageMap.put("4C", "zh_hant_tw");
        localeToLanguageMap.put("4G", "de_ch");
        localeToLanguageMap.put("4H", "fr_ch");
        localeToLanguageMap.put("4N", "en_za");
        localeToLanguageMap.put("4S", "es_cr");
        localeToLanguageMap.put("4X", "es_py");
        localeToLanguageMap.put("5A", "ar_jo");
        localeToLanguageMap.put("5B", "ar_ye");
        localeToLanguageMap.put("5E", "en_hk");
        localeToLanguageMap.put("5F", "fr_ci");
        localeToLanguageMap.put("5N", "en_tt");
        localeToLanguageMap.put("5R", "az_cyrl");
        localeToLanguageMap.put("5S", "es_do");
        localeToLanguageMap.put("5X", "es_pe");
        localeToLanguageMap.put("6A", "ar_kw");
        localeToLanguageMap.put("6B", "bn_in");
        localeToLanguageMap.put("6E", "en_in");
        localeToLanguageMap.put("6F", "fr_in");
        localeToLanguageMap.put("6N", "en_gb");
        localeToLanguageMap.put("6S", "es_ec");
        localeToLanguageMap.put("6X", "es_pr");
        localeToLanguageMap.put("7A", "ar_lb");
        localeToLanguageMap.put("7F", "fr_lu");
        localeToLanguageMap.put("7N", "en_zw");
        localeToLanguageMap.put("7R", "ro_md");
        localeToLanguageMap.put("7S", "es_sv");
        localeToLanguageMap.put("7X", "es_uy");
        localeToLanguageMap.put("8A", "ar_ly");
        localeToLanguageMap.put("8E", "en_ie");
        localeToLanguageMap.put("8F", "fr_ml");
        localeToLanguageMap.put("8R", "ru_md");
        localeToLanguageMap.put("8S", "es_gt");
        localeToLanguageMap.put("8X", "es_ve");
        localeToLanguageMap.put("9A", "ar_ma");
        localeToLanguageMap.put("9E", "en_jm");
        localeToLanguageMap.put("9F", "fr_mc");
        localeToLanguageMap.put("9N", "ne_in");
        localeToLanguageMap.put("9S", "es_hn");
    }
}
