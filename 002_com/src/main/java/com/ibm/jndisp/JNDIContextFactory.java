/*
 * Chooses the JNDI Context for an environment table: a "connectionpoolingdatasourcename" entry
 * selects the database context; otherwise a provider URL starting with "alphabloxfile:", in any
 * case, selects the file context, and any other URL the database one. Naming errors pass through
 * unchanged, and other exceptions are wrapped with their cause kept.
 */
package com.ibm.jndisp;

import com.ibm.jndisp.exception.JNDIConfigurationException;
import com.ibm.jndisp.message.JNDIMessageHandler;

import java.util.Hashtable;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class JNDIContextFactory implements InitialContextFactory {

	public static final String FILE_SERVICE_PROVIDER = "alphabloxfile:";

	public JNDIContextFactory() {
	}

	public Context getInitialContext(Hashtable env) throws NamingException {

		try {
			String URL = (String)env.get(Context.PROVIDER_URL);
			String pool = (String)env.get("connectionpoolingdatasourcename");

			// With neither key set, no provider can be chosen.
			if(URL == null && pool == null) {
				throw new JNDIConfigurationException(-939, getMessageHandler(env));
			}

			Context provider;

			if(pool != null) {
				provider = new DBContextImp(env);
			}
			else {
				// Lower-casing with the English locale makes the prefix test case-insensitive, so
				// "AlphaBloxFile:/x" matches.
				if(URL.toLowerCase(Locale.ENGLISH).startsWith(FILE_SERVICE_PROVIDER)) {
					provider = new FSContextImp(env);
				} 
				else {
					provider = new DBContextImp(env);
				}
			}
			
			if(provider == null) {
				throw new JNDIConfigurationException(-940, getMessageHandler(env));
			}

			return provider;
		}
		catch(NamingException ne) {
			throw ne;
		}
		catch(Exception e) {
			NamingException ne = new NamingException(e.getLocalizedMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	protected JNDIMessageHandler getMessageHandler(Hashtable env) {
		Object localeEnv = env.get(JNDICommonUtils.LOCALE);
		Locale locale = null;
		if(localeEnv != null && localeEnv instanceof String){
			// The whole string becomes the language, so "en_US" is not split into language and
			// country here.
			locale = new Locale((String)localeEnv);
		}
		else{
			locale = Locale.getDefault();
		}

		return new JNDIMessageHandler(locale);
	}

}
