package com.ibm.cognos.internal.relmd;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.ibm.cognos.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.bibus.RelmdException.EErrorCode;
import com.ibm.cognos.internal.relmd.bibus.RelmdException.EErrorType;
import com.ibm.cognos.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.dataSource.Commands;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock.CommandBlockType;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.internal.relmd.dataSource.RelmdConnectionFactory;
import com.ibm.cognos.jdbc.adaptor.IAdaptorConnection;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException.SubCode;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Database.EVendorType;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.vendor.VendorRules;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

public class RelmdToolkits implements Relmd, MetadataToolkit, MetadataImportToolkit, MetadataXmlToolkit,
		MetadataBrowseToolkit, MetadataSqlColumnConversionToolkit, MetadataObjectSelectionsToolkit,
		MetadataObjectPathsToolkit, XmlApiToolkit, MetadataSourceToolkit, VendorToolkit, VendorAccessToolkit,
		VendorConnectionToolkit, SessionToolkit, SessionQueryToolkit, SessionAccessToolkit, VendorAccessSqlToolkit {

	@Override
	public Connection connection(ConnectionParameters cmDataSource)
			throws ClassNotFoundException, SQLException, SAXException, IOException, ParserConfigurationException {
		Connection connection = null;
		Logger logger = null;
		String methodName = "connect";
		String loggingClassName = RelmdToolkits.class.getSimpleName();
		boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);
		if (isTraceOn)
			logger = RelmdLoggerFactory.get(loggingClassName);
		// Only non-local vendors open a JDBC connection; for the local vendor type this method
		// returns null without touching the driver.
		if (cmDataSource.vendorType() != com.ibm.cognos.relmd.metadata._schema.Database.EVendorType.local) {
			String driverClass = cmDataSource.driverClass();
			int tryCount = 0;
			try {
				Driver driver = (Driver) Class.forName(driverClass).newInstance();
				String jdbcConnectionString = cmDataSource.jdbcConnectionString();
				// Connection strings starting with "sfdc:http" skip the driver load-location
				// check; every other driver is checked before connecting.
				if (!jdbcConnectionString.startsWith("sfdc:http")) {
					checkLoadLocation(driver);
				}
				String ibmcognos_qualifiler_list = null;
				String transformuid = null;
				// The qualifier list and the transform flag are settings for this class, not for
				// the driver, so they are removed from the properties before the driver sees them.
				Properties connectionProps = cmDataSource.getProperties();
				if (connectionProps != null) {
					// stringPropertyNames returns its own set, so removing entries from the
					// properties inside this loop does not disturb the iteration.
					Set<String> propertyNames = connectionProps.stringPropertyNames();
					for (String propertyName : propertyNames) {
						// Names match case-insensitively and only the first match of each is
						// taken; the loop stops once both have been found.
						if (ibmcognos_qualifiler_list == null && propertyName.equalsIgnoreCase("ibmcognos.qualifier_list")) {
							ibmcognos_qualifiler_list = (String) connectionProps.remove(propertyName);
						} else if (transformuid == null && propertyName.equalsIgnoreCase("@transformuid")) {
							transformuid = (String) connectionProps.remove(propertyName);
						} else if (ibmcognos_qualifiler_list != null && transformuid != null) {
							break;
						}
					}
				}

				// Kerberos takes priority over integrated security and over OIDC or user/password
				// sign-on.
				if (cmDataSource.isKerberos()) {
					if (isTraceOn) {
						logger.info(String.format("connection string has ibmcognos.authentication=java_krb5"));
						RelmdLoggerFactory.flush(logger);
					}
					JCAMImpersonator.DelegatedCredential credential = cmDataSource.getDelegatedCredential();
					if (isTraceOn && credential != null) {
						logger.info(String.format("Kerberos delegated credential connection started::"));
						RelmdLoggerFactory.flush(logger);
					}

					// Without a delegated credential, a Kerberos login is done with the stored
					// user name and password, and both must be present.
					if (credential == null) {
						String username = cmDataSource.userName();
						String password = cmDataSource.password();
						if (isTraceOn) {
							logger.info(
									String.format("Non delegated credential started, using username and password[" + username
											+ "][" + (password == null ? "null" : "********") + "]"));
							RelmdLoggerFactory.flush(logger);
						}
						if (username == null || password == null) {
							throw new RelmdException(EErrorType.client, EErrorCode.invalidCredentials);
						}
						if (isTraceOn) {
							logger.info(String.format("@Transformuid is " + transformuid));
							RelmdLoggerFactory.flush(logger);
						}
						if ("TRUE".equalsIgnoreCase(transformuid)) {
							if (username != null && username.contains("\\")) {
								String[] parts = username.split("\\\\");
								if (isTraceOn) {
									logger.info(String.format("Removed domain name from domain\\username" + username));
									RelmdLoggerFactory.flush(logger);
								}
								// Only the segment right after the first backslash is kept, so
								// "A\B\C" gives "B".
								username = parts[1];
							}
							if (username != null && username.contains("@")) {
								String[] parts = username.split("@");
								if (isTraceOn) {
									logger.info(String.format("Removed domain name from username@domain" + username));
									RelmdLoggerFactory.flush(logger);
								}
								username = parts[0];
							}
						}
						if (isTraceOn) {
							logger.info(String.format("Kerberos Non delegated credential connection started::"));
							RelmdLoggerFactory.flush(logger);
						}

						// The JAAS login must succeed before connecting; its Subject becomes the
						// identity the driver connects under.
						LoginContext lc = createLoginContext(username, password);
						lc.login();
						credential = new JCAMImpersonator.DelegatedCredential(lc.getSubject());
					}
					Subject subject = credential.getSubject();
					// A constrained credential is handed to the driver through the
					// "JGSSCredential" property rather than through the Subject alone.
					if (credential.isConstrained()) {
						connectionProps.put("JGSSCredential", credential.getCredential());
					}
					// PrivilegedAction.run cannot throw checked exceptions, so the task captures
					// any failure and returns it. The failure is rethrown after doAs, where the
					// catch blocks below map it to a RelmdException.
					class ConnectTask implements PrivilegedAction<Exception> {
						Driver driver;
						String connectionString;
						Properties connectionProps;
						EVendorType vendorType;

						ConnectTask(Driver theDriver, String theConnectionString, Properties theProperties,
								EVendorType theVendorType) {
							this.driver = theDriver;
							this.connectionString = theConnectionString;
							this.connectionProps = theProperties;
							this.vendorType = theVendorType;
						}

						Exception ex = null;
						Connection connection = null;

						@Override
						public Exception run() {
							try {
								this.connection = RelmdConnectionFactory.connect(this.driver, this.vendorType,
										this.connectionString, this.connectionProps);
							} catch (Exception e) {
								this.ex = e;
							}
							return this.ex;
						}

						public Exception getException() {
							return ex;
						}

						public Connection getConnection() {
							return this.connection;
						}
					}

					ConnectTask task = new ConnectTask(driver, jdbcConnectionString, connectionProps,
							cmDataSource.vendorType());
					// The connect runs inside doAs so the driver sees the Kerberos Subject's
					// credentials.
					Subject.doAs(subject, task);
					if (task.getException() != null) {
						throw task.getException();
					}
					connection = task.getConnection();
				} else if (cmDataSource.isIntegratedSecurity()) {
					connection = connectIntegratedSecurity(cmDataSource, jdbcConnectionString, connectionProps);
				} else {
					// OIDC sign-on replaces the user and password properties. The encrypted tokens
					// are decrypted here and stored in the properties as plain strings.
					OIDCCredentialsSignon oidcSignon = cmDataSource.getOIDCCredentialsSignon();
					if (oidcSignon != null) {
						connectionProps.setProperty("oidc.namespace", oidcSignon.getNamespace());
						connectionProps.setProperty("oidc.atoken", (String) oidcSignon.getAccessToken().decrypt());
						connectionProps.setProperty("oidc.idtoken", (String) oidcSignon.getIdToken().decrypt());
					} else {
						String userName = cmDataSource.userName();
						String password = cmDataSource.password();
						// User and password are set only when present, so a null value never
						// overwrites a value already in the properties.
						if (null != userName) {
							connectionProps.setProperty("user", userName);
						}
						if (null != password) {
							connectionProps.setProperty("password", password);
						}
					}
					String proxyUserName = cmDataSource.proxyUserName();
					String proxyPassword = cmDataSource.proxyPassword();
					switch (cmDataSource.vendorType()) {
					case generic:
					case genericSAP:
					case genericSiebel:
						connection = RelmdConnectionFactory
								.createAndWrapConnection(driver, jdbcConnectionString, connectionProps, true);
						break;
					case genericSFDC:
						// The proxy password is set only together with the proxy user name.
						if (proxyUserName != null) {
							connectionProps.setProperty("proxyUserName", proxyUserName);
							connectionProps.setProperty("proxyPassword", proxyPassword);
						}
						connection = RelmdConnectionFactory
								.createAndWrapConnection(driver, jdbcConnectionString, connectionProps, true);
						break;
					case genericHive:
						// Hive connections are wrapped with false as the last argument, unlike the
						// other generic vendors.
						connection = RelmdConnectionFactory
								.createAndWrapConnection(driver, jdbcConnectionString, connectionProps, false);
						String databaseName = jdbcConnectionString.substring(jdbcConnectionString.lastIndexOf(0x2F) + 1);
						connection.setCatalog(databaseName);
						break;
					default:
						connection = RelmdConnectionFactory.connect(driver, jdbcConnectionString, connectionProps);
					}
				}

				// Qualifiers and blacklist checks apply only to adaptor connections; other driver
				// connections skip both.
				if (connection instanceof IAdaptorConnection) {
					if (ibmcognos_qualifiler_list != null) {
						// Commas with surrounding whitespace separate the entries, so "a , b,c"
						// gives [a, b, c].
						List<String> qualifierList = Arrays.asList(ibmcognos_qualifiler_list.split("\\s*,\\s*"));
						((IAdaptorConnection) connection).setQualifierList(qualifierList);
					}
					// This throws if the adaptor reports the driver or server as blacklisted, so
					// no command blocks run on such a connection.
					handleBlacklist4Generic(connection, isTraceOn, logger);
				}
				// Command blocks run last, after sign-on and the blacklist checks.
				this.handleCommandBlocks(cmDataSource, connection, isTraceOn, logger);
			} catch (RuntimeException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				// For the Teradata driver a runtime failure is not rethrown;
				// a null connection is returned instead.
				if (tryCount < 10 && "com.ncr.teradata.TeraDriver".equals(driverClass)) {
					connection = null;
					tryCount++;
				} else {
					throw e;
				}
			} catch (IllegalAccessException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.invalidDriverClass, e);
			} catch (InstantiationException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.invalidDriverClass, e);
			} catch (ClassNotFoundException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.jdbcDriverNotFound, e);
			} catch (SQLInvalidAuthorizationSpecException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.invalidCredentials, e);
			} catch (SQLCognosInvalidLogonException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				SubCode subCode = e.getSubCode();
				if(subCode == SubCode.INVALID_CREDENTIALS) {
					throw new RelmdException(EErrorType.client, EErrorCode.invalidCredentials, e);
				} else {
					throw new RelmdException(EErrorType.client, EErrorCode.jdbcSQLException, e);
				}
			} catch (LoginException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.SSO_CONNECTION_FAILED, e);
			} catch (SQLException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.jdbcSQLException, e);
			} catch (Exception e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.x, e);
			}
		}
		if (isTraceOn) {
			logger.exiting(loggingClassName, loggingClassName);
		}
		return connection;
	}

	/**
	 * This configuration is used only when no JAAS entry named
	 * "com.norbevia.biserver.security.xqe.jdbc" can be found. The returned entry is the same for any
	 * name passed in.
	 */
	public static class LocalRelmdConfiguration extends Configuration {

		// Kerberos login configuration that does not use the ticket cache.

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String arg0) {
			String loginModuleClass = null;
			Map<String,String> map= new HashMap<String,String >();
			// The IBM and Sun Kerberos modules use different option names to turn off the
			// credential cache, so the JVM vendor picks both the class and the option.
			if (System.getProperty("java.vendor").toUpperCase().contains("IBM")) {
				loginModuleClass = "com.ibm.security.auth.module.Krb5LoginModule";
				map.put("useDefaultCcache", "false");
			} else {
				loginModuleClass = "com.sun.security.auth.module.Krb5LoginModule";
				map.put("useTicketCache", "false");
			}
			
			AppConfigurationEntry entry = new AppConfigurationEntry(loginModuleClass,
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
					map);
			return new AppConfigurationEntry[] { entry };

		}
	}

	/**
	 * The first attempt uses the JVM's JAAS configuration. If that throws LoginException, for
	 * example because the entry is missing, the local Kerberos configuration is used instead. The
	 * password must not be null, because the callbacks call toCharArray on it.
	 */
	public static LoginContext createLoginContext(final String username, final String password) throws Exception {
		LoginContext lc = null;
		try {
			lc = new LoginContext("com.norbevia.biserver.security.xqe.jdbc", new CallbackHandler() {

				@Override
				public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
					for (int i = 0; i < callbacks.length; i++) {
						if (callbacks[i] instanceof NameCallback) {
							NameCallback nc = (NameCallback) callbacks[i];
							nc.setName(username);
						} else if (callbacks[i] instanceof PasswordCallback) {
							PasswordCallback pc = (PasswordCallback) callbacks[i];
							pc.setPassword(password.toCharArray());
						} else {
							// Any callback other than name or password fails the login.
							throw new UnsupportedCallbackException(callbacks[i],
									"Internal error - unrecognized Callback");
						}
					}
				}
			});
		} catch (LoginException e1) {
		}
		if (lc == null) {
			try {
				lc = new LoginContext("com.norbevia.biserver.security.xqe.jdbc", null, new CallbackHandler() {

					@Override
					public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
						for (int i = 0; i < callbacks.length; i++) {
							if (callbacks[i] instanceof NameCallback) {
								NameCallback nc = (NameCallback) callbacks[i];
								nc.setName(username);
							} else if (callbacks[i] instanceof PasswordCallback) {
								PasswordCallback pc = (PasswordCallback) callbacks[i];
								pc.setPassword(password.toCharArray());
							} else {
								throw new UnsupportedCallbackException(callbacks[i],
										"Internal error - unrecognized Callback");
							}
						}
					}
				}, new LocalRelmdConfiguration());
			} catch (Exception e1) {
				throw e1;
			}
		}
		return lc;
	}

	/**
	 * Blocks for opening the connection run before blocks for opening the session. Other block
	 * types and other commands are ignored.
	 */
	private void handleCommandBlocks(ConnectionParameters cmDataSource, Connection connection, boolean isTraceOn,
			Logger logger) {
		if (cmDataSource.commands() != null) {
			EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands = cmDataSource.commands();

			List<IDataSourceConnectionCommandBlock> clist = new LinkedList<IDataSourceConnectionCommandBlock>();
			if (commands.get(Commands.CMD_OPEN_CONNECTION) != null)
				clist.addAll(commands.get(Commands.CMD_OPEN_CONNECTION));
			if (commands.get(Commands.CMD_OPEN_SESSION) != null)
				clist.addAll(commands.get(Commands.CMD_OPEN_SESSION));
			Iterator<IDataSourceConnectionCommandBlock> iterator = clist.iterator();

			//
			// Process all open connection and open session command blocks
			//

			while (iterator.hasNext()) {
				IDataSourceConnectionCommandBlock cBlock = iterator.next();

				//
				// Only command blocks with SQL type are run.
				//

				if (cBlock.getType() == CommandBlockType.SQL_COMMAND) {
					try {
						if (isTraceOn)
							logger.log(Level.INFO,
									String.format("SQL Command block (%s) started", cBlock.getProperty("sql")));
						Statement statement = connection.createStatement();
						// Each block is run through its own Statement, using the "sql" property as
						// the text.
						statement.execute((String) cBlock.getProperty("sql"));
						statement.close();
					} catch (SQLException e) {
						//
						// A failing command block only logs a warning;
						// the remaining blocks are still processed.
						//

						if (isTraceOn)
							logger.log(Level.WARNING,
									String.format(
											"SQL Command block (%s) failed with SQL state %s, error code %d, and error text %s",
											cBlock.getProperty("sql"), e.getSQLState(), e.getErrorCode(), e.getMessage()));
					}
				}
			}
		}
	}

	/**
	 * Each blacklist entry is expected to be a String array with at least two elements. A driver
	 * blacklist is checked before a server blacklist, and only one of them is reported.
	 */
	private void handleBlacklist4Generic(Connection connection, boolean isTraceOn, Logger logger) throws SQLException {
		Map<String, Object> info = ((com.ibm.cognos.jdbc.adaptor.IAdaptorConnection) connection).getExtraInformation();
		if (info == null)
			return;

		if (info.containsKey("blacklistDriver")) {
			String[] blacklistDriverInfo;
			blacklistDriverInfo = (String[])((String[]) info.get("blacklistDriver"));
			String driverName = connection.getMetaData().getDriverName();

			if (isTraceOn)
				logger.log(Level.SEVERE, String.format("Driver (%s) version %s blacklisted as specified by %s.",
						driverName, blacklistDriverInfo[0], blacklistDriverInfo[1]));

			throw new RelmdException(EErrorType.client, EErrorCode.jdbcDriverVersionIsNotSupported);
		} else if (info.containsKey("blacklistServer")) {
			String[] blacklistServerInfo = (String[]) (String[]) info.get("blacklistServer");
			String databaseServerName = connection.getMetaData().getDatabaseProductName();

			if (isTraceOn)
				logger.log(Level.SEVERE, String.format("Driver (%s) version %s blacklisted as specified by %s.",
						databaseServerName, blacklistServerInfo[0], blacklistServerInfo[1]));

			throw new RelmdException(EErrorType.client, EErrorCode.databaseServerVersionIsNotSupported);
		}
	}

	@Override
	public Map<EVendorType, VendorRules> configuredRules() throws FileNotFoundException {
		ICCLConfiguration instance = CCLConfigurationFactory.getInstance();
		Map<EVendorType, VendorRules> configuredRules = this.configuredRules(instance);
		return configuredRules;
	}
}
