/*
 * Turns the content manager's account identity into a connection parameter named
 * "CM_USER_IDENTITY", whose value is the identity string and which also carries the user's default
 * name. resolveCMUserIdentity searches the request's identity list for the first entry of type
 * "account" and adds one such parameter to the given ConnectionParameters. getUserName separately
 * reads the user name from the content manager user's parameter map.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.bibushandler.content.ICMUser;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.ParameterMapCM;

import java.util.List;

/**
 * A subclass of {@link AbstractConnectionParameter} representing the identity of the user in content manager.
 */
public class CMUserIdentity extends AbstractConnectionParameter<String> {
	
	private final String mDefaultName;
	
	private final static String ACCOUNT = "account";
	
	public CMUserIdentity(final String userIdentity, final String name, final boolean matchablePassport) {
		// Only userIdentity becomes the parameter value; the default name is kept beside it in
		// mDefaultName.
		super("CM_USER_IDENTITY", userIdentity, false, matchablePassport);
		mDefaultName = name;
	}
	
	public String getDefaultName() {
		return mDefaultName;
	}
	
	/**
	 * Helper method for resolving {@link CMUserIdentity}.
	 *  
	 * @param env IExecutionEnvironment
	 * @param params ConnectionParameters
	 * @param matchablePassport boolean
	 */
	public static void resolveCMUserIdentity(IExecutionEnvironment env, ConnectionParameters params, boolean matchablePassport) {
		// A missing execution environment is an error, but a missing request environment simply
		// leaves params unchanged.
		if (null == env) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
		}
		IRequestEnvironment requestEnv = env.getRequestEnvironment();
		if (null == requestEnv) {
			return;
		}
		String uniqueSecurityName = null;
		String defaultName = null;
		List<ICMSessionIdentity> identitiesList = ContentManager.getIdentitiesList(requestEnv);		
		// The loop stops at the first "account" identity, so any later account entries are
		// ignored.
		for (int i = 0; i < identitiesList.size(); ++i) {
			ICMSessionIdentity identity = identitiesList.get(i);
			if (ACCOUNT.equals(identity.getType())) {
				uniqueSecurityName = identity.getIdentity();
				defaultName = identity.getDefaultName();
				break;
			}
		}
		// If no account identity was found, nothing is added and any existing entries in params
		// stay as they were; defaultName may still be null here.
		if (null != uniqueSecurityName) {
			params.put(new CMUserIdentity(uniqueSecurityName, defaultName, matchablePassport));
		}
	}
	
	public static String getUserName(IExecutionEnvironment env) {
		IRequestEnvironment requestEnv = env.getRequestEnvironment();
		if (null == requestEnv) {
			return null;
		}
		// The key joins "account.personalInfo." with the key of the USERNAME property.
		final String userNamePropertyKey = ACCOUNT + ".personalInfo." + ParameterMapCM.EPROPERTY.USERNAME.getKey();
		ICMUser cmUser = ContentManager.getUser(requestEnv);
		// Only the first value of the list is returned; a missing user, map or key, or an empty
		// list, all yield null.
		if (null != cmUser && null != cmUser.getParameterMap() && cmUser.getParameterMap().containsKey(userNamePropertyKey) && !cmUser.getParameterMap().get(userNamePropertyKey).isEmpty()) {
			return cmUser.getParameterMap().get(userNamePropertyKey).get(0);
		} else {
			return null;
		}
	}
	
}
