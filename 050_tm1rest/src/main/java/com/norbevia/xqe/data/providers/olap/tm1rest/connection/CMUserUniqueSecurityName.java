/*
 * Turns the content manager user's "account.parameters.iui" value into a connection parameter
 * named "CM_USER_UNIQUE_SECURITY_NAME". resolveCMUserUniqueSecurityName reads that value from the
 * user's parameter map and adds one such parameter to the given ConnectionParameters. The same
 * string serves both as the base parameter value and as the value returned by
 * getUniqueSecurityName.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMUser;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;

import java.util.ArrayList;
import java.util.Map;

/**
 * A subclass of {@link AbstractConnectionParameter} representing the unique security name of the user in content manager.
 */
public class CMUserUniqueSecurityName extends AbstractConnectionParameter<String> {
	
	private final static String ACCOUNT_PARAMETERS_IUI = "account.parameters.iui";
	
	private final String mIUI;
	
	public CMUserUniqueSecurityName(final String iui, final boolean matchablePassport) {
		super("CM_USER_UNIQUE_SECURITY_NAME", iui, false, matchablePassport);
		mIUI = iui;
	}
	
	public String getUniqueSecurityName() {
		return mIUI;
	}
	
	/**
	 * Helper method for resolving {@link CMUserUniqueSecurityName}.
	 *  
	 * @param env IExecutionEnvironment
	 * @param params ConnectionParameters
	 * @param matchablePassport boolean
	 */
	public static void resolveCMUserUniqueSecurityName(IExecutionEnvironment env, ConnectionParameters params, boolean matchablePassport) {
		// A missing execution environment throws, while a missing request environment returns
		// without touching params.
		if (null == env) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
		}
		IRequestEnvironment requestEnv = env.getRequestEnvironment();
		if (null == requestEnv) {
			return;
		}
		String iui = null;
		ICMUser cmUser = ContentManager.getUser(requestEnv);
		// A null user is treated the same as a user without a parameter map.
		Map<String, ArrayList<String>> parameterMap = null != cmUser ? cmUser.getParameterMap() : null;
		if (null != parameterMap && parameterMap.containsKey(ACCOUNT_PARAMETERS_IUI)) {
			ArrayList<String> iuiList = parameterMap.get(ACCOUNT_PARAMETERS_IUI);
			// Only the first entry is used; a null or empty list leaves iui null.
			if (null != iuiList && !iuiList.isEmpty()) {
				iui = iuiList.get(0);
			}
		}
		// Nothing is added when no value was found, so params keeps whatever it held before.
		if (null != iui) {
			params.put(new CMUserUniqueSecurityName(iui, matchablePassport));
		}		
	}
	
}
