/*
 * Holds a security profile: four per-instance maps of cube resources, roles, users and
 * authenticators, plus static local, anonymous and administrator authenticators and an
 * administrator user shared by every instance. The constructor fills each static only while it is
 * still null, so the first SecProfile built sets them and later ones reuse them, including the
 * first SecCommon passed in. Administrator credentials come from the repository database settings,
 * or from the first line of a support file when any of them is missing. If neither source yields a
 * connection, user and password, statusCode becomes 4 and administrator stays null.
 */
package com.ibm.cubeservices.mdx.security;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.common.CryptUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class SecProfile {
	
	/**
	 * Set once by the first constructor call; SecCommon arguments passed to later constructors are
	 * ignored.
	 */
	private static SecCommon secCommon;
	/**
	 * Zero unless this constructor found no administrator credentials, in which case it is 4.
	 */
	private int statusCode;
	private static SecAuthenticator localAuthenticator;
	private static SecAuthenticator anonymousAuthenticator;
	private static SecAuthenticator administratorAuthenticator;
	/**
	 * Null when no administrator credentials were found; otherwise it is also held in the
	 * administrator authenticator's user cache.
	 */
	private static SecUser administrator;
	/**
	 * The constructor creates none of the four maps, so each stays null until its setter is
	 * called.
	 */
	private ConcurrentHashMap<String, SecResource> cubeResources;
	private ConcurrentHashMap<String, SecRole> roles;
	private ConcurrentHashMap<String, SecUser> users;
	private ConcurrentHashMap<String, SecAuthenticator> authenticators;
	
	/**
	 * @return statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * @return localAuthenticator
	 */
	protected static SecAuthenticator getLocalAuthenticator() {
		return localAuthenticator;
	}
	/**
	 * @return anonymousAuthenticator
	 */
	protected static SecAuthenticator getAnonymousAuthenticator() {
		return anonymousAuthenticator;
	}
	/**
	 * @return administratorAuthenticator
	 */
	protected static SecAuthenticator getAdministratorAuthenticator() {
		return administratorAuthenticator;
	}
	/**
	 * @return administrator
	 */
	protected static SecUser getAdministrator() {
		return administrator;
	}
	/**
	 * get cubeResources
	 * @return <code>ConcurrentHashMap<String, SecResource></code>
	 */
	protected ConcurrentHashMap<String, SecResource> getCubeResources() {
		return cubeResources;
	}
	/**
	 * set cubeResources
	 * @param p_resources - <code>ConcurrentHashMap<String, SecResource></code>
	 */
	protected void setCubeResources(ConcurrentHashMap<String, SecResource> p_resources) {
		cubeResources = p_resources;
	}
	/**
	 * get roles
	 * @return <code>ConcurrentHashMap<String, SecRole></code>
	 */
	protected ConcurrentHashMap<String, SecRole> getRoles() {
		return roles;
	}
	/**
	 * set roles
	 * @param p_roles - <code>ConcurrentHashMap<String, SecRole></code>
	 */
	protected void setRoles(ConcurrentHashMap<String, SecRole> p_roles) {
		roles = p_roles;
	}
	/**
	 * get users
	 * @return <code>ConcurrentHashMap<String, SecUser></code>
	 */
	protected ConcurrentHashMap<String, SecUser> getUsers() {
		return users;
	}
	/**
	 * set users
	 * @param p_users - <code>ConcurrentHashMap<String, SecUser></code>
	 */
	protected void setUsers(ConcurrentHashMap<String, SecUser> p_users) {
		users = p_users;
	}
	/**
	 * get authenticators
	 * @return <code>ConcurrentHashMap<String, SecAuthenticator></code>
	 */
	protected ConcurrentHashMap<String, SecAuthenticator> getAuthenticators() {
		return authenticators;
	}
	/**
	 * set authenticators
	 * @param p_auth - <code>ConcurrentHashMap<String, SecAuthenticator></code>
	 */
	protected void setAuthenticators(ConcurrentHashMap<String, SecAuthenticator> p_auth) {
		authenticators = p_auth;
	}
	
	
	/**
	 * default constructor 
	 */
	private SecProfile() {
		
	}

	/**
	 * primary constructor
	 * @param p_secCommon - <code>SecCommon</code>
	 */
	protected SecProfile(SecCommon p_secCommon) {
		// Reset for every instance, but the static checks below mean only the first instance can
		// ever reach the status-4 branch.
		statusCode = 0;
		if (secCommon == null) {
			secCommon = p_secCommon;
		}
		if (localAuthenticator == null) {
			localAuthenticator = new SecAuthenticator(secCommon, SecInfo.LOCAL_AUTHENTICATOR, SecInfo.LOCAL_AUTHENTICATOR_NAME, SecInfo.LOCAL_AUTHENTICATOR_PARAM);
			secCommon.getLog();
			LogCommon.print(1083,  localAuthenticator.getFullName());
		}
		if (anonymousAuthenticator == null) {
			anonymousAuthenticator = new SecAuthenticator(secCommon, SecInfo.ANONYMOUS_AUTHENTICATOR, SecInfo.ANONYMOUS_AUTHENTICATOR_NAME, SecInfo.ANONYMOUS_AUTHENTICATOR_PARAM);
			secCommon.getLog();
			LogCommon.print(1084,  anonymousAuthenticator.getFullName());
		}
		if (administratorAuthenticator == null) {
			
			String connInfo = null;
			String adminUser = null;
			String adminPWD = null;
			
			secCommon.getCommon();
			RepositoryProperties rp = Common.getRepositoryProperties();
			// Only a database-type repository supplies credentials here; an exception from the
			// password lookup leaves adminPWD null, which sends control into the file fallback.
			if(rp.isDBType()){
				connInfo = rp.getDBUrl();
				adminUser = rp.getDBUsername();
				
				try {
					adminPWD = rp.getDBPassword();
				} catch (Exception ignore) {
				}
			}
			// The fallback runs when any one of the three values is missing, and it overwrites
			// them only when the file's first line splits into three or four parts.
			if (connInfo == null || adminUser == null || adminPWD == null) {
				// fall back to the support file next to the configuration: user!!password!!connection
				// or user!!protected!!encryptedPassword!!connection
				File dsConfigFile = ServerInfo.getDsConfigFile();
				String dir = dsConfigFile.getParent();
				if (dir != null) {
					String hidden = dir + File.separator + "bin" + File.separator + ".ibm_support_only";
					File ibmFl = new File(hidden);
					if (ibmFl.exists() && ibmFl.length() > 0L) {
						BufferedReader reader = null;
						try {
							reader = new BufferedReader(new FileReader(ibmFl));
						} catch (Exception e) {
							// Clearing dir records that the file could not be opened, so the read
							// below is skipped.
							dir = null;
						}
						if (dir != null) {
							String line = null;
							try {
								line = reader.readLine();
							} catch (Exception ignore) {
							}
							if (line != null) {
								
								// For example, "u!!p!!c" gives user u, password p and connection
								// c. Pattern.split drops trailing empty strings, so "u!!p!!"
								// yields only two parts, matches neither branch and leaves the
								// earlier values unchanged.
								String[] parts = Pattern.compile("!!").split(line);
								if (parts.length == 3) {
									adminUser = parts[0];
									adminPWD = parts[1];
									connInfo = parts[2];
								} else if (parts.length == 4) {
									adminUser = parts[0];
									adminPWD = null;
									// Only a second field reading "protected" in any letter case
									// decrypts the third field. Any other word, or a failed
									// decryption, ends with an empty password.
									if (parts[1].equalsIgnoreCase("protected")) {
										try {
											adminPWD = CryptUtils.decryptString(parts[2]);
										} catch (IOException ioe) {
											// adminPWD will remain null
										} catch (NumberFormatException nfe) {
											// adminPWD will remain null
										}
									}
									if (adminPWD == null) {
										adminPWD = "";
									}
									connInfo = parts[3];
								}
							}
						}
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException ignore) {
							}
						}
					}
				}
			}
			// An empty password from the four-part form still passes this check.
			if (connInfo != null && adminUser != null && adminPWD != null) {
				administratorAuthenticator = new SecAuthenticator(secCommon, SecInfo.ADMIN_AUTHENTICATOR, SecInfo.ADMIN_AUTHENTICATOR_NAME, connInfo);
				secCommon.getLog();
				LogCommon.print(1085,  administratorAuthenticator.getFullName());
				// The second argument is false exactly when the password is empty.
				administrator = new SecUser(secCommon, !adminPWD.equals(""), adminUser, adminPWD, administratorAuthenticator);
				// The user cache is switched on before the administrator is put into it, so the
				// administrator is stored in the authenticator's cache.
				administratorAuthenticator.setUserCache(true);
				administratorAuthenticator.cacheUser(administrator);
				secCommon.getLog();
				LogCommon.print(1077,  adminUser);
			} else {
				secCommon.getLog();
				LogCommon.print(1109);
				// This is the only place that sets a nonzero status.
				statusCode = 4;
			}
		}
		
	}

}
