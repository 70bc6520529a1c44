package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.connection.parameters.JAASSubjectParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserIDParameter;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.trace.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * The map itself is the shared state: keys are SAP logon names such as ASHOST or PASSWD, plus the
 * internal norbevia.sap.* keys that carry host and server type to the SSO helpers.
 */
class SBWODPLogonInfo extends Properties {
	private static final String STARS = "*****";
	private static final long serialVersionUID = 1L;
	/**
	 * One process-wide lock, because swapping System.out affects every thread; it serializes the
	 * Kerberos ticket fetches that capture output.
	 */
	private static final Object SYSTEM_OUT_LOCK = new Object();
	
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
	 * A user id equal to this literal is rejected the same way as an empty one.
	 */
	public static final String STR_PLACEHOLDER = "%s";
	public static final String STR_NORBEVIA_SAP_HOST = "norbevia.sap.host"; // host name
	public static final String STR_NORBEVIA_SAP_SERVER_TYPE = "norbevia.sap.serverType"; // SAP server type
	public static final String STR_SAP_USER = "USER";
	public static final String STR_SAP_ASHOST = "ASHOST";
	public static final String STR_SAP_MSHOST = "MSHOST";
	public static final String STR_SAP_DEST = "DEST";
	public static final String STR_SAP_PASSWD = "PASSWD";
	public static final String STR_SAP_SSO = "MYSAPSSO2";
	public static final String STR_SAP_SYSNR = "SYSNR";
	public static final String STR_SAP_R3NAME = "R3NAME";
	public static final String STR_SAP_LANG = "LANG";
	/**
	 * Inside this regex class the backslash escapes the semicolon, so the class matches a double
	 * quote, a semicolon or an equals sign.
	 */
	public static final String CONTROL_CHARS = "[\"\\;=]";
	
	/**
	 * Throws SBWODPException for the first required parameter found missing, so properties set
	 * before the throw stay in the map.
	 */
	public void parseConnectionParams(ConnectionParameters connectionParameters) throws SBWODPException {
		String serverType;
        String hostname = "";
        String routeString = "";

		// Every other step runs only when a server type is supplied; otherwise the final else
		// throws ERR_MISSING_SERVER_TYPE.
		if (connectionParameters.contains(ServerTypeParameter.class)) {
			serverType = (String) connectionParameters.valueOf(ServerTypeParameter.class);
			
			// Written first because isHTTPSSOEnabled reads this key, and would fail if it were
			// absent.
			setProperty(STR_NORBEVIA_SAP_SERVER_TYPE, serverType);
			// Defaults to the empty string, so concatenating it later yields the bare value when
			// no route is given.
			if (connectionParameters.contains(RouteParameter.class))
				routeString = (String) connectionParameters.valueOf(RouteParameter.class);
			
			// Only destination, applicationServer and messageServer are accepted; any other value
			// throws ERR_UNKNOWN_SRVR_TYPE.
			if (serverType.equals(STR_DEST_SERVER)) {
				//
				// Destination is supplied as the only argument
				//
				if (!connectionParameters.contains(SAPServerParameter.class))
					throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_DEST_HOST);

                hostname = (String) connectionParameters.valueOf(SAPServerParameter.class);
				setProperty(STR_SAP_DEST, hostname);
				// Each branch sets norbevia.sap.host, which getSSOTicket needs before it will
				// query the cache.
				setProperty(STR_NORBEVIA_SAP_HOST, hostname);

			} else if (serverType.equals(STR_APP_SERVER)) {
				// User params
				if (!connectionParameters.contains(SAPServerParameter.class))
					throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_APP_HOST);
                hostname = (String) connectionParameters.valueOf(SAPServerParameter.class);

                // Prepending routerString (remember it could be empty!)
				setProperty(STR_NORBEVIA_SAP_HOST, hostname);
				// The route string is prepended for ASHOST but not for norbevia.sap.host, so SSO
				// lookups use the bare host name; an empty route string leaves ASHOST equal to the
				// host.
				setProperty(STR_SAP_ASHOST, routeString + hostname);

				// Application server needs a system number
				if (!connectionParameters.contains(SystemNumberParameter.class))
					throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_SYS_NUMBER);
				setProperty(STR_SAP_SYSNR, (String) connectionParameters.valueOf(SystemNumberParameter.class));
			} else if (serverType.equals(STR_MSG_SERVER)) {
				// "messageServer";
				if (!connectionParameters.contains(SAPServerParameter.class))
					throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_MSG_HOST);

                hostname = (String) connectionParameters.valueOf(SAPServerParameter.class);
                
				setProperty(STR_SAP_MSHOST, hostname);
				setProperty(STR_NORBEVIA_SAP_HOST, hostname);

				if (!connectionParameters.contains(SystemIDParameter.class))
					throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_SYS_ID);
				// Here the route string is prepended to the system id rather than the host, e.g.
				// route "/H/r/" and id "BW1" give R3NAME "/H/r/BW1".
				setProperty(STR_SAP_R3NAME, routeString + (String) connectionParameters.valueOf(SystemIDParameter.class));

				if (!connectionParameters.contains(LogonGroupParameter.class))
					throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_LOGON_GRP);

                setProperty("GROUP", (String) connectionParameters.valueOf(LogonGroupParameter.class));
			} else
				throw new SBWODPException(SBWODPMessageKeys.ERR_UNKNOWN_SRVR_TYPE, serverType);

			// Client and code page are required for all three server types.
			if (connectionParameters.contains(ClientParameter.class)) {
				setProperty("CLIENT", (String) connectionParameters.valueOf(ClientParameter.class));
			} else
				throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_CLIENT_NUMBER);

			if (connectionParameters.contains(CodePageParameter.class)) {
				setProperty("CODEPAGE", (String) connectionParameters.valueOf(CodePageParameter.class));
			} else
				throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_CODEPAGE);

			String password = null;

			if (connectionParameters.contains(UserIDParameter.class)) {
				String userid = (String) connectionParameters.valueOf(UserIDParameter.class);

				if (userid.equals("") || userid.equals(STR_PLACEHOLDER)) {
					throw new SBWODPException(SBWODPMessageKeys.ERR_NO_USERID);
				}
				setProperty(STR_SAP_USER, userid);

				if (connectionParameters.contains(PasswordParameter.class)) {
					password = (String) connectionParameters.valueOf(PasswordParameter.class);

					if (password != null) {
					    // Uppercasing happens before the character check and before storing, so
					    // PASSWD holds the converted form.
					    if (SBWODPConfig.instance().getUppercasePwd()) {
					        password = password.toUpperCase();
					    }
						
						// keep trailing empty parts so that a control character at the end is detected too
						String[] s = password.split(CONTROL_CHARS, -1);
						// With limit -1, "ab;" splits into ["ab", ""] of length 2 and is rejected;
						// the default limit would drop the empty tail and give length 1.
						if (s.length > 1) {
							throw new JBapiException("Unsupported character(s) \"\\;= found in the password for user " + userid);
						}
						setProperty(STR_SAP_PASSWD, password);
					} else  if (isHTTPSSOEnabled()) {
						getSSOTicket(false);
					}
				}

				// With a user but no password and no ticket parameter, only a ticket already
				// obtained from HTTP SSO lets parsing continue.
				if (password == null && !connectionParameters.contains(SSOTicketParameter.class)) {
					 // check if it was set as a SAP SSO Ticket before in this class
					if (null == getProperty(STR_SAP_SSO)) {
						throw new SBWODPException(SBWODPMessageKeys.ERR_NO_PASSWD);
					}
				}
			}

			if (connectionParameters.contains(JAASSubjectParameter.class)) {
				ByteArrayOutputStream os = null;
				// The buffer exists only at trace level; KerberosTask redirects System.out into it
				// only when it is non-null.
				if (SBWODPLog.isOn(LogLevel.TRACE)) {
					os = new ByteArrayOutputStream();
				}

				if (isHTTPSSOEnabled()) {
					SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "JAASSubject Kerberos signon");
					Subject subject = connectionParameters.valueOf(JAASSubjectParameter.class, Subject.class);
					// USER is overwritten with the principal set's string form, which getSSOTicket
					// then passes to the cache as the user key.
					setProperty(STR_SAP_USER, subject.getPrincipals().toString());
					class KerberosTask implements PrivilegedAction<Exception> {
						ByteArrayOutputStream os;
						Exception ex = null;

						KerberosTask(ByteArrayOutputStream theOs) {
							this.os = theOs;
						}

						@Override
						public Exception run() {
							// Without capture, a fresh lock is used, so untraced Kerberos calls do
							// not wait on each other.
							Object lock = (os != null) ? SYSTEM_OUT_LOCK : new Object();
							synchronized (lock) {
								PrintStream old = System.out;
								if (os != null) {
									PrintStream ps = new PrintStream(os);
									System.setOut(ps);
								}
								try {
									// Calls the outer instance, so a ticket found is stored in
									// this map even though run executes inside doAs.
									SBWODPLogonInfo.this.getSSOTicket(true);
								} catch (Exception e) {
									ex = e;
								} finally {
									// Restores the previous stream even when the ticket fetch
									// throws.
									System.setOut(old);
								}
							}
							return ex;
						}

						public Exception getException() {
							return ex;
						}

					}

					KerberosTask kerberosTask = new KerberosTask(os);
					// Runs the task with the subject's credentials; any exception is kept in the
					// task rather than thrown, so a failed Kerberos signon only gets traced.
					Subject.doAs(subject, kerberosTask);

					// check if kerberos was successful
					if (getProperty(STR_SAP_SSO) == null) {
						Exception e = kerberosTask.getException();
						String message = "";
						if (e != null) {
							message = e.getMessage();
						}

						if (SBWODPLog.isOn("Connection", LogLevel.TRACE)) {
							SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "JAASSubject Kerberos Signon failed. " + message);
						}
					}
				}
			}

			if (connectionParameters.contains(SSOTicketParameter.class)) {
				//SAP SSO Ticket  provided
				if (null == getProperty(STR_SAP_SSO) && (null == password || password.equals(""))) {
					setProperty(STR_SAP_SSO, (String) connectionParameters.valueOf(SSOTicketParameter.class));
				}
			}

			// Without any ticket, both a user id and a password parameter must be present.
			if (null == getProperty(STR_SAP_SSO)) {
				// no SSO ticket, so user and password are required
				if (!connectionParameters.contains(UserIDParameter.class)) {
					throw new SBWODPException(SBWODPMessageKeys.ERR_NO_USERID);
				}

				// no password and no SAP ticket
				if (!connectionParameters.contains(PasswordParameter.class)) {
					throw new SBWODPException(SBWODPMessageKeys.ERR_NO_PASSWD);
				}
			}

			// Locale
			if (connectionParameters.contains(RunLocaleParameter.class))
				setProperty(STR_SAP_LANG, (String) connectionParameters.valueOf(RunLocaleParameter.class));

			// Set unconditionally for every server type.
			setProperty("TYPE", "3");

			if (SBWODPConfig.instance().getTraceRFC()) {
				setProperty("TRACE", "1");
			}

		} else
			throw new SBWODPException(SBWODPMessageKeys.ERR_MISSING_SERVER_TYPE);
	}

	private boolean isHTTPSSOEnabled() {
	    
		// HTTP SSO never applies to destination connections
        if (getProperty(STR_NORBEVIA_SAP_SERVER_TYPE).equals(STR_DEST_SERVER)) {
            return false;
        }
        
        // Whether HTTP SSO is on is decided by the shared cache singleton, not by this object.
        SBWODPSSOCache ssoCache = SBWODPSSOCache.getInstance();
     
        return ssoCache.isHTTPSSOEnabled();

	}
    
    /**
     * Does nothing unless USER and norbevia.sap.host are both non-empty; MYSAPSSO2 is set only when
     * the cache returns a non-empty ticket, so callers test that property for success.
     */
    private void getSSOTicket(boolean isKerberos) {
        // The USER value, from the user id or the Kerberos principals, is the user key passed to
        // the cache.
        String organisationCode = getProperty(STR_SAP_USER);
        
        if (organisationCode != null && !organisationCode.isEmpty()) {
            String server = getProperty(STR_NORBEVIA_SAP_HOST);
            // Without a host there is nothing to look up, so the method returns and MYSAPSSO2
            // stays unset.
            if (server == null || server.isEmpty()) {
                return;
            }
            
            //tracing
            if (SBWODPLog.isOn("Connection", LogLevel.TRACE)) {
                SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "GetSSOTicket: " + server + " / "+ organisationCode);
            }
            
            SBWODPSSOCache ssoCache = SBWODPSSOCache.getInstance();
         
            // The host is the bare norbevia.sap.host, so in the application server branch the
            // route string is not part of the lookup key.
            String ssoTicket = ssoCache.getSSOTicket(server, organisationCode, isKerberos);
        
            // A null or empty ticket leaves MYSAPSSO2 unset; callers detect this with a null check
            // on that property.
            if (ssoTicket != null && !ssoTicket.isEmpty()) {
                setProperty(STR_SAP_SSO, ssoTicket);
            
                //info
                if (SBWODPLog.isOn("Connection", LogLevel.INFO)) {
                    if (isKerberos) {
                        SBWODPLog.getLogger("Connection").log(LogLevel.INFO, "Kerberos SSO successful");
                    } else {
                        SBWODPLog.getLogger("Connection").log(LogLevel.INFO, "HTTP SSO successful");
                    }
                }
            } else {
                //tracing
                if (SBWODPLog.isOn("Connection", LogLevel.TRACE)) {
                    SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "SSO Ticket was empty!");
                }
            }
            
            return;
        }
	}

	/**
	 * Masks only an existing value, so a map without PASSWD does not gain the key.
	 */
	void obfuscatePassword() {
		if (null != this.getProperty(SBWODPLogonInfo.STR_SAP_PASSWD))
			this.setProperty(SBWODPLogonInfo.STR_SAP_PASSWD, STARS);
	}

	/**
	 * Same rule for the ticket: MYSAPSSO2 becomes five asterisks only if it was already set.
	 */
	void obfuscateSSO() {
		if (null != this.getProperty(SBWODPLogonInfo.STR_SAP_SSO))
			this.setProperty(SBWODPLogonInfo.STR_SAP_SSO, STARS);
	}
}
