package com.norbevia.xqebifw.bibushandler.datasource;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.gss.CAM_GSSHelper;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.util.base64;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.CollectionCast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.ietf.jgss.GSSCredential;

/**
 * Accepts a caller's GSS token with the service's Kerberos login and exposes the resulting
 * delegated credential.
 */
public class JCAMImpersonator
{
	CAM_GSSHelper gssHelper = null;
	Subject dqSubject = null;
	/**
	 * Shared by all instances and created once, under the class lock, in the constructor.
	 */
	static CAMFactory cf = null;

	public final static String JAAS_CONFIGURATION_ENTRY = "com.norbevia.biserver.security.xqe";
	/**
	 * With a limit of 3, split keeps any further ':' inside the token: "s:0:a:b" gives ["s", "0",
	 * "a:b"].
	 */
	private final static int MAXIMUM_BLOB_PARTS = 3;
	
	/* 
	 * TRUSTED CRYPTO BLOB FORMAT
	 * 
	 * The components of the blob are separated by ':'. To reduce the chance
	 * that a token will contain ':', the maximum number of substrings is set to MAXIMUM_BLOB_PARTS(3).
	 * ie, String[] splits = cryptoblob.split( ":", MAXIMUM_BLOB_PARTS); 
	 * 
	 *  <session id>:<status code>:<token>
	 *  session id = a session id provided by the gateway
	 *  status code =  a status code indicating, an error, or that more tokens are required. 
	 *  token = the token produced by GSS apis (eg. GSSHelper)
	 */
	
	/**
	 * Accepts the GSS token of the caller's security blob.
	 * 
	 * @param securityBlob
	 *            - user info from the unauthenticated caller
	 * @return the crypto blob with the output token, or null if the context is
	 *         already established or no output token was produced.
	 */
	public String camImpUsrNegotiate(String securityBlob)
	{
		try
		{
			// Once the context is established no further token is exchanged, so the caller gets
			// null.
			if (gssHelper.isEstablished())
			{
				return null;
			}
			String[] blob = decodeAndSplitBlobString(securityBlob);
			// Index 1 is the token part returned by decodeAndSplitBlobString, not the status field
			// of the blob.
			byte[] outToken = gssHelper.acceptSecContext(blob[1].getBytes());
			if (outToken == null) return null;
			
			// Status true writes code 0, so the reply has the form <session id>:0:<token>.
			String cryptoBlob = createCryptoBlobString(blob[0], new String(outToken), true);
			return cryptoBlob;
		}catch (Exception ex)
		{
			throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_DELEGATION_ERROR, ex);
		}
	}

	/**
	 * Decodes the security blob into useable strings.
	 * @param sSecurityBlob - the security blob to be decoded.
	 * @return an array of strings where:
	 * 	String[session id, GSSAPI token]
	 */
	private String[] decodeAndSplitBlobString(String sSecurityBlob)
	{
		// Missing parts stay as empty strings: a blob with no ':' yields an empty session id and
		// token, and one with only two parts yields an empty token.
		String[] stuff = {"", ""};
		byte[] data = base64.decode(0, sSecurityBlob);
		try
		{	
			String tmp = new String(data, "UTF-8");
			String[] parts = tmp.split(":", MAXIMUM_BLOB_PARTS);
			
			if (parts.length > 1)
			{
				stuff[0] = parts[0];
			}
			if (parts.length == MAXIMUM_BLOB_PARTS)
			{
				// The middle status field is dropped; only session id and token are returned.
				stuff[1] = parts[2];
			}
			
		} catch (UnsupportedEncodingException ex)
		{
			throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_DELEGATION_ERROR, ex);
		}	
		return stuff;
	}
	
	/**
	 * Status true writes code 0 and false writes 1, e.g. ("abc", "T", true) gives "abc:0:T".
	 */
	private String createCryptoBlobString(String camId, String blob, boolean status)
	{
		String newBlob = camId;
		if ( status == true)
			newBlob += ":" + 0 + ":";
		else
			newBlob += ":" + 1 + ":";
		
		newBlob += blob;
		return newBlob;
	}
	
	/**
	 * on successfully execution of <code>camImpUsrNegotiate()</code>
	 * getDelegatedCredential is the next step in resolving delegation for XQE.
	 * The underlying Kerberos api returns two possible objects, a Subject or a
	 * user credential. These are wrapped in a class DelegatedCredential and
	 * returned.
	 * 
	 * @return DelegatedCredential
	 */
	@SuppressWarnings("restriction")
	public DelegatedCredential getDelegatedCredential()
	{
		// Get the credential.
		Object credential;
		// A GSSCredential result is paired with the service subject; any other result is cast to
		// Subject, so a value of another type fails with ClassCastException.
		XQELog.getLogger(ServiceEnumeration.XQE,"XQE","SecBridge", LogLevel.TRACE).log("Calling getDelegatedSubject.");
		try
		{
			credential = gssHelper.getDelegatedSubject();
		} catch (CAMCryptoException ex)
		{
			throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_DELEGATION_ERROR, ex);
		}
		// check to see if it is a credential, or subject.
		if (credential instanceof GSSCredential)
		{
			XQELog.getLogger(ServiceEnumeration.XQE,"XQE","SecBridge",LogLevel.TRACE).log("Returning GSSCredential.");
			return new DelegatedCredential(dqSubject, (GSSCredential) credential);
		}
		XQELog.getLogger(ServiceEnumeration.XQE,"XQE","SecBridge",LogLevel.TRACE).log("Returning Subject.");
		return new DelegatedCredential((Subject) credential);
	}

	public JCAMImpersonator()
	{
		try
		{
			
			// Login runs before the factory and helper are made, since the helper is built from
			// the logged-in subject.
			LoginContext lc = createLoginContext();
			// get the dqmgr subject.
			lc.login();
			
			// The lock keeps concurrent constructors from creating two factories.
			synchronized(JCAMImpersonator.class)
			{
				if (cf == null)
				{
					cf = new CAMFactory("XQE");
				}
			}
			
			dqSubject = lc.getSubject();
			XQELog.getLogger(ServiceEnumeration.XQE,"XQE","SecBridge",LogLevel.TRACE).log("New gssHelper");
			gssHelper = cf.createGSSHelper(dqSubject);
		} catch (LoginException ex)
		{
			throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_INIT_ERROR, ex);
		} catch (CAMCryptoException ex)
		{
			throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_INIT_ERROR, ex);
		}
	}
	
	private LoginContext createLoginContext() throws LoginException
	{
		LoginContext lc = null;
		try
		{
			// Use the configured JAAS entry, if there is one.
			lc = new LoginContext(JCAMImpersonator.JAAS_CONFIGURATION_ENTRY);
		} catch (LoginException e)
		{
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "SecBridge",
					LogLevel.TRACE).log(
					"Got exception " + e.getMessage()
							+ ", will create default configuration.");
		}
		// A failed lookup of the configured entry falls back to the built-in Kerberos
		// configuration instead of failing.
		if (lc == null)
		{
			// no configuration found; create a default configuration.
			lc = new LoginContext(JCAMImpersonator.JAAS_CONFIGURATION_ENTRY, null, null,
					new LocalSSOConfiguration());
		}
		return lc;
	}

	/**
	 * Provide configuration when no configuration is provided. This is used
	 * when no configured JAAS entry can be found.
	 */
	public static class LocalSSOConfiguration extends Configuration
	{
		private final static String KEYTAB_FILENAME = "ibmcognosba.keytab";
		private final static String TRUE = "true";

		// static to prevent processing more than once.
		static String keytabLocation = null;
		static String principalName = null;

		private final static String DQM_PRINCIPAL = "principal";
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String arg0)
		{
			Map<String, String> map = new HashMap<String, String>();
			String keyTabPath = getKeytabLocation();
			String sPrincipalName = getPrincipalName();
			String loginModuleClass;
			// IBM and other JVMs use different Krb5LoginModule classes with different option
			// names, so the map is built per vendor.
			if (System.getProperty("java.vendor").toUpperCase().contains("IBM"))
			{
				loginModuleClass = "com.ibm.security.auth.module.Krb5LoginModule";
				map.put(DQM_PRINCIPAL, sPrincipalName);
				map.put("useKeytab", keyTabPath);
				map.put("credsType", "both");
				map.put("useDefaultCcache", "false");
			} else
			{
				loginModuleClass = "com.sun.security.auth.module.Krb5LoginModule";
				map.put(DQM_PRINCIPAL, sPrincipalName);
				map.put("useKeyTab", TRUE);
				map.put("keyTab", keyTabPath);
				map.put("refreshKrb5Config", TRUE);
				map.put("storeKey", TRUE);
			}
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "SecBridge",
					LogLevel.TRACE).log("Principal name: " + sPrincipalName);
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "SecBridge",
					LogLevel.TRACE).log("Keytab location: " + keyTabPath);
			AppConfigurationEntry entry = new AppConfigurationEntry(
					loginModuleClass,
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, map);
			return new AppConfigurationEntry[] { entry };
		}

		public static String getKeytabLocation()
		{
			// Resolved once per JVM; a missing file throws each call, since keytabLocation is
			// already set and only the first call checks.
			synchronized (LocalSSOConfiguration.class)
			{
				if (keytabLocation == null)
				{
					String filename = "../configuration/" + KEYTAB_FILENAME;
					ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
					keytabLocation = cfg.resolveEffectivePath(filename);
					File tmp = new File(keytabLocation);
					if (!tmp.exists())
					{
						// Resolving the path does not prove the file exists, so absence is
						// reported here rather than at login.
						throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_KEYTAB_FILE_MISSING, keytabLocation);
					}
				}
				return keytabLocation;
			}
		}
		
		public static String getPrincipalName()
		{
			synchronized (LocalSSOConfiguration.class)
			{
				if (principalName == null)
				{
					try
					{
						// get the Norbevia configuration.
						XQECCLConfigurationFactory.getInstance().init();	
						Element element = XQECCLConfigurationFactory.getInstance().getValueElement("AAA", false);
						if (null != element)
						{
							principalName = extractSPName(element);
						}
					} catch (CCLConfigurationException e)
					{
						throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_NORBEVIA_CONFIG_ERROR, e);
					}
				}
				// Checked outside the null branch so every call throws while no principal has been
				// found, retrying the configuration lookup each time.
				if (principalName == null)
				{
					throw new XQERuntimeException(XQEMessageKeys.WSB_JCAM_DQM_PRINCIPAL_MISSING);
				}
				return principalName;
			}
		}

		@SuppressWarnings("unchecked")
		private static String extractSPName(Element element)
		{
			Namespace ns = element.getNamespace();
			String nsPrefix = ns.getPrefix();
			String actualPrefix;
			// The XPath steps carry the element's namespace prefix so they match qualified
			// children; with no prefix the names stay bare.
			if (null != nsPrefix && nsPrefix.length() > 0)
			{
				actualPrefix = nsPrefix + ':';
			}
			else
			{
				actualPrefix = "";
			}
			XPath xpath = DocumentHelper
					.createXPath(actualPrefix + "instances[@name=\"authProvider\"]/"
							+ actualPrefix
							+ "instance[@class=\"ActiveDirectory\"]/"
							+ actualPrefix
							+ "parameter[@name=\"DQ_SPNName\"]/" + actualPrefix
							+ "value");
			List<Node> nodeList = CollectionCast.uncheckedCast(xpath.selectNodes(element));
			for (Node node : nodeList)
			{
				// expect that there will only be one non-null.
				if (!node.getText().trim().isEmpty())
				{
					return node.getText();
				}
			}
			return null;
		}
	}

	/*
	 * Allows the passing of the DQM Subject and user information in a container
	 * to facilitate as much encapsulation of JCAM interaction with in this
	 * class.
	 */
	public static class DelegatedCredential
	{
		private Subject subject;
		private GSSCredential credential;

		public DelegatedCredential(Subject theSubject)
		{
			subject = theSubject;
		}

		public DelegatedCredential(Subject theDQSubject,
				GSSCredential userCredential)
		{
			subject = theDQSubject;
			credential = userCredential;
		}

		public boolean isConstrained()
		{
			return (credential != null);
		}

		public Subject getSubject()
		{
			return subject;
		}

		public GSSCredential getCredential()
		{
			return credential;
		}

		@Override
		public boolean equals(Object theOther)
		{
			if (theOther == null) return false;
			if (theOther instanceof JCAMImpersonator.DelegatedCredential == false) return false;
			DelegatedCredential otherCredential = (DelegatedCredential)theOther;

			// Equality and hashCode use the credential when constrained and the subject's
			// principal set otherwise, so the two stay consistent.
			if (isConstrained() != otherCredential.isConstrained()) // both must be constrained or unconstrained.
				return false;
			
			if (isConstrained()) // both are constrained.
				return getCredential().equals(otherCredential.getCredential());
			
			// both are unconstrained, compare the subject.
			return getSubject().getPrincipals().equals(
					otherCredential.getSubject().getPrincipals());
		}

		@Override
		public int hashCode()
		{
			if (isConstrained()) return getCredential().hashCode();
			return getSubject().getPrincipals().hashCode();
		}
	}
}
