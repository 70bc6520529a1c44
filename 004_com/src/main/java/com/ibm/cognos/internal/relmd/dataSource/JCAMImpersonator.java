package com.ibm.cognos.internal.relmd.dataSource;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.gss.CAM_GSSHelper;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.util.base64;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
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
 * This class is used to delegate Kerberos credentials from a DQM service ticket.
 * */
public class JCAMImpersonator
{
    /**
     * JAAS entry name, used for both the file-based configuration and the built-in fallback.
     */
    public static final String JAAS_CONFIGURATION_ENTRY = "com.norbevia.biserver.security.xqe";

    /**
     * Limit of three splits keeps any colons inside the token in the last part.
     */
    private static final int MAXIMUM_BLOB_PARTS = 3;

    CAM_GSSHelper gssHelper = null;
    Subject dqSubject = null;
    // CAMFactory instance shared by all impersonators
    static CAMFactory cf = null;

    /**
     * Default constructor
     */
    public JCAMImpersonator()
    {
        try
        {
            // Login comes before the factory is created, so a failed login leaves the factory
            // untouched.
            LoginContext lc = createLoginContext();
            //This will attempt the login
            lc.login();

            synchronized (JCAMImpersonator.class)
            {
                if (cf == null)
                {
                    cf = new CAMFactory("XQE");
                }
            }

            dqSubject = lc.getSubject();
            gssHelper = cf.createGSSHelper(dqSubject);
        }
        catch (LoginException ex)
        {
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamInitError, ex);
        }
        catch (CAMCryptoException ex)
        {
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamInitError, ex);
        }
    }

    /**
     * This method contains the logic that can be used to create the login context
     * 1- If JAAS configuration file is available then use it without any callbackHandler or additional properties
     * 2- If JAAS configuration file is not available then default to passing no callback handler & KRB5 configuration
     * @return the login context
     * @throws LoginException
     */
    private LoginContext createLoginContext() throws LoginException
    {
        LoginContext lc = null;
        try
        {
            //Attempt to see if XQE JAAS configuration is available from a file on the classpath
            lc = new LoginContext(JCAMImpersonator.JAAS_CONFIGURATION_ENTRY);
        }
        catch (LoginException e)
        {
            // fall back to the built-in configuration below
        }

        // The constructor never returns null, so this branch runs only when the first attempt
        // threw.
        if (lc == null)
        {
            //since the JAAS configuration is not available pass no callback handler & KRB5 configuration
            lc = new LoginContext(JCAMImpersonator.JAAS_CONFIGURATION_ENTRY, null, null, new LocalSSOConfiguration());
        }

        return lc;
    }

    /**
     * This negotiates Kerberos delegated credentials with the client application.
     * @param securityBlob base64 encoded blob of the form camID:stage:token.
     * @return token for the handshake in the form camID:0:token, or null if no further handshake is needed.
     */
    public String camImpUsrNegotiate(String securityBlob)
    {
        try
        {
            // Once the context is established, further calls return null without decoding the
            // blob.
            if (gssHelper.isEstablished())
            {
                return null; //Session already established
            }

            String blob[] = decodeAndSplitBlobString(securityBlob);

            //Attempt to establish the context
            byte[] outToken = gssHelper.acceptSecContext(blob[1].getBytes());
            if (outToken == null)
            {
                //The context was established
                return null;
            }
            //Create and return the correct string
            return createCryptoBlobString(blob[0], new String(outToken), true);
        }
        catch (Exception ex)
        {
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamDelegationError, ex);
        }
    }

    private String[] decodeAndSplitBlobString(String sSecurityBlob)
    {
        // Missing parts stay empty strings. "id:1:tok" gives {"id","tok"}, "id" gives {"",""}, and
        // "id:1" gives {"id",""}.
        String[] stuff = {"", ""};
        byte data[] = base64.decode(0, sSecurityBlob);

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
                stuff[1] = parts[2];
            }

            return stuff;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamDelegationError, ex);
        }
    }

    /**
     * Create a blob token with the following format:
     * camID:stage:blob
     * @param camId the destination
     * @param blob the encoded token
     * @param status <i>true</i> if the token should go to the next stage.
     * @return the blob token
     */
    private String createCryptoBlobString(String camId, String blob, boolean status)
    {
        // Example: camId "A", blob "x", status false gives "A:1:x".
        String newBlob = camId;
        if (status)
        {
            newBlob += ":0:";
        }
        else
        {
            newBlob += ":1:";
        }

        newBlob += blob;

        return newBlob;
    }

    /**
     * Extract the delegated credential from a Kerberos session.
     * @return DelegatedCredential
     */
    public DelegatedCredential getDelegatedCredential()
    {
        Object credential;
        try
        {
            credential = gssHelper.getDelegatedSubject();
        }
        catch (CAMCryptoException ex)
        {
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamDelegationError, ex);
        }

        // A GSS credential means constrained delegation and is paired with this service's own
        // subject; anything else is cast to Subject and throws if it is not one.
        if (credential instanceof GSSCredential)
        {
            return new DelegatedCredential(dqSubject, (GSSCredential) credential);
        }
        else
        {
            return new DelegatedCredential((Subject)credential);
        }
    }

    /**
     * Data model to encapsulate the Kerberos delegated credential for transport
     */
    public static class DelegatedCredential
    {
        private Subject subject;
        private GSSCredential credential;

        public DelegatedCredential (Subject theSubject)
        {
            subject = theSubject;
        }

        public DelegatedCredential (Subject theDQSubject, GSSCredential userCredential)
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
        /**
         * Two instances are considered equal if:
         * a) One instance object is not null and other is also not null
         * b) Both instances have same isConstrained() value
         * c) Both instances have equal service and user credentials
         */
        public boolean equals(Object theOther)
        {
            if (theOther == null || !(theOther instanceof DelegatedCredential))
            {
                return false;
            }

            DelegatedCredential otherCredential  = (DelegatedCredential) theOther;
            if (this.isConstrained() != otherCredential.isConstrained())
            {
                return false;
            }

            if (this.isConstrained())
            {
                // We know both credentials are instances of GSSCredential
                // because isConstrianed() did return the same value. If
                // getCredential() returned null then isConstrained() would
                // be false and not meet the above conditions.
                return this.getCredential().equals(otherCredential.getCredential());
            }
            // Unconstrained credentials compare on principals alone, ignoring the subjects' other
            // credentials.
            return this.getSubject().getPrincipals().equals(otherCredential.getSubject().getPrincipals());
        }
        
        @Override
        public int hashCode() {
        	// Hash follows the same split as equals, so equal instances hash alike.
        	if (this.isConstrained()) {
        		return this.getCredential().hashCode();
        	}
        	else return this.getSubject().getPrincipals().hashCode();
        }
    }

    /**
     * Fallback JAAS configuration that logs in from the keytab through the JVM vendor's Kerberos
     * module; the requested name is ignored.
     */
    public static class LocalSSOConfiguration extends Configuration
    {
        // Kerberos parameter names
        private static final String KEYTAB_FILENAME = "ibmcognosba.keytab";
        private static final String TRUE = "true";
        private static final String DQM_PRINCIPAL = "principal";

        static String keytabLocation = null;
        static String principalName = null;

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
        {

            Map<String, String> map = new HashMap<String, String>();

            String loginModuleClass;
            // The IBM and Sun modules differ in option names: the IBM one takes the keytab path in
            // "useKeytab", the Sun one wants a flag plus "keyTab".
            if (System.getProperty("java.vendor").toUpperCase().contains("IBM"))
            {
                // IBM Module
                loginModuleClass = "com.ibm.security.auth.module.Krb5LoginModule";
                map.put(DQM_PRINCIPAL, getPrincipalName());
                map.put("useKeytab", getKeytabLocation());
                map.put("credsType", "both");
                map.put("useDefaultCcache", "false");
            }
            else
            {
                // Sun Module
                loginModuleClass = "com.sun.security.auth.module.Krb5LoginModule";
                map.put(DQM_PRINCIPAL, getPrincipalName());
                map.put("useKeyTab", TRUE);
                map.put("keyTab", getKeytabLocation());
                map.put("refreshKrb5Config", TRUE);
                map.put("storeKey", TRUE);
            }

            AppConfigurationEntry entry = new AppConfigurationEntry(loginModuleClass,
                                                                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                                map);

            return new AppConfigurationEntry[]
            { entry };
        }

        /**
         * locate the Kerberos keytab file.
         * @return The path of the keytab file.
         */
        public static String getKeytabLocation()
        {
            // Resolved once and cached; the path is stored before the existence check, so a later
            // call returns it without checking again.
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
                        throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamKeytabFileMissing);
                    }
                }

                return keytabLocation;
            }
        }

        public static String getPrincipalName()
        {
            synchronized (LocalSSOConfiguration.class)
            {
                // Lookup is retried on each call while the result is null; a found name is cached
                // for good.
                if (principalName == null)
                {
                    try
                    {
                        ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();

                        cfg.init();

                        java.lang.String XPATH = "AAA";

                        Element element = cfg.getValueElement(XPATH, false);

                        if (null != element)
                        {
                            principalName = extractSPName(element);
                        }
                    }
                    catch (CCLConfigurationException e)
                    {
                        throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamNorbeviaConfigError, e);
                    }
                }

                // A missing element or an empty value ends up here and throws.
                if (principalName == null)
                {
                    throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jcamDqmPrincipalMissing);
                }

                return principalName;
            }
        }

        private static String extractSPName(Element element)
        {
            Namespace ns = element.getNamespace();

            String nsPrefix = ns.getPrefix();

            String actualPrefix;

            // Every step of the path needs the element's namespace prefix, or XPath finds no
            // nodes.
            if (null != nsPrefix && nsPrefix.length() > 0)
            {
                actualPrefix = nsPrefix + ':';
            }
            else
            {
                actualPrefix = "";
            }

            String xpathExr = new StringBuilder().append(actualPrefix).append("instances[@name=\"authProvider\"]").append("/")
                    .append(actualPrefix).append("instance[@class=\"ActiveDirectory\"]").append("/").append(actualPrefix)
                    .append("parameter[@name=\"DQ_SPNName\"]").append("/").append(actualPrefix).append("value").toString();

            XPath xpath = DocumentHelper.createXPath(xpathExr);
            List<Node> nodeList = xpath.selectNodes(element);

            for (Iterator<Node> i = nodeList.iterator(); i.hasNext();)
            {
                Node node = i.next();
                // The first value that is not blank wins; it is returned untrimmed.
                if (!node.getText().trim().isEmpty())
                {
                    return node.getText();
                }
            }
            return null;
        }
    }
}
