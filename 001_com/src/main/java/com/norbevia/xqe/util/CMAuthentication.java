/*
 * Supplies the groups, roles and capabilities of the caller described by a RequestEnvironment,
 * loading each from the CM entity pool on first request and caching it in a field for later calls
 * on the same instance. Both loads fetch the pool entity keyed by the environment's CAM passport;
 * identities come from its session, capabilities from the package at the environment's model path.
 * prettyPrintUserIdentities reuses the same cached identity list.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqebifw.bibushandler.content.CMEntity;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMPackage;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class CMAuthentication
{

	protected static final String VALUE_PROPERTY = "value"; //$NON-NLS-1$
	private RequestEnvironment environment;

	private Set<String> capabilities = null;
	private List<ICMSessionIdentity> identities = null;

	public List<ICMSessionIdentity> getIdentities()
	{
		if (identities == null)
		{
			// Loaded once; if the load returns null, the next call loads again.
			identities = loadIdentitiesfromCM();
		}
		return identities;
	}

	//Gets the identities and returns them as string separated by comma
	public String prettyPrintUserIdentities()
	{
		if (identities == null)
		{
			identities = loadIdentitiesfromCM();
		}
		StringBuffer strBuf = new StringBuffer();
		for(ICMSessionIdentity cmIdentity : identities)
		{
			//Only groups and roles are listed
			if(!cmIdentity.getType().equals("group")  && !cmIdentity.getType().equals("role"))
				continue;
			// The comma goes only between names, so identities group A, user U, role R print as
			// "A, R".
			if(strBuf.length() > 0)
				strBuf.append(", ");
			strBuf.append(cmIdentity.getDefaultName());
		}
		return strBuf.toString();
	}

	public Set<String> getCapabilities()
	{
		if (capabilities == null)
		{
			capabilities = loadCapabilitiesfromCM();
		}
		return capabilities;
	}

	public CMAuthentication(RequestEnvironment env)
	{
		environment = env;
	}

	/*
	 * returns a list of CMSessionIdentity objects that represent this user's security.
	 */
	public List<ICMSessionIdentity> loadIdentitiesfromCM()
	{
		Element biBusHeader = environment.getBibusHeader();
		CMEntity entity = CMEntityPool.instance().get(environment.getCAMPassport());
		return entity.getSession(environment).getIdentitiesList();
	}

	/*
	 * Retrieves user capabilities
	 */
	public Set<String> loadCapabilitiesfromCM()
	{

		Element biBusHeader = environment.getBibusHeader();
		CMEntity e = CMEntityPool.instance().get(environment.getCAMPassport());
		CMPackage cmPackage = e.getPackage(environment.getModelPath(), environment);
		// Assigning the field here means a direct call also replaces what getCapabilities returns
		// afterwards.
		capabilities = cmPackage.getPackageCapabilities();
		return capabilities;
	}
}
