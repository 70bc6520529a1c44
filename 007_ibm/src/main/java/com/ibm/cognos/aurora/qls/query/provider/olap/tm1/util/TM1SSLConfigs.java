/*
 * Reads an XML file that lists SSL settings per admin host and keeps one SSLConfig per host for
 * later lookup. loadFile expects a root element "sslconfigs" holding "sslconfig" elements. In each
 * one, child elements carry attributes for the host, the certificate authority file, the
 * certificate id and an optional revocation list file. Entries from every loadFile call accumulate
 * in one map, and a repeated host replaces the earlier config.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util;

import com.ibm.cognos.aurora.core.xml.DOM4JUtil;
import com.ibm.norbevia.tm1.SSLConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class TM1SSLConfigs
{
    public static final String DEFAULT_CONFIG_PATH = "../configuration/tm1.sslconfigs.xml";
    /**
     * Filled only by loadFile, so an instance starts empty.
     */
    private final Map<String,SSLConfig> mAdminHost2Config = new HashMap<String,SSLConfig>();

    public void loadFile(File sslConfigsFile)
    throws IOException, DocumentException
    {
        Document doc = DOM4JUtil.parseDocument(sslConfigsFile);

        Element sslConfigsElem = doc.getRootElement();
        assertElementName(sslConfigsElem, "sslconfigs");

        // Each entry is stored as soon as it validates, so an exception on a later entry leaves
        // the earlier entries of the same file in the map.
        for (Element sslConfigElem : DOM4JUtil.elementsOf(sslConfigsElem, "sslconfig"))
        {
            String adminHost = elementAttributeValue(sslConfigElem, "adminhost", "value");
            String certificateAuthority = elementAttributeValue(sslConfigElem, "certificateAuthority", "file");
            String certificateId = elementAttributeValue(sslConfigElem, "certificateId", "value");
            // The revocation list is never checked and may reach createSSLConfig as null or empty.
            String certificateRevocationList = elementAttributeValue(sslConfigElem, "certificateRevocationList", "file");

            // A missing child element, a missing attribute and an empty string are all rejected
            // alike, because elementAttributeValue turns the first two into null.
            if ( (null == adminHost) || (0 == adminHost.length()) )
            {
                throw new DocumentException("adminhost was not specified in sslconfig");
            }
            if ( (null == certificateAuthority) || (0 == certificateAuthority.length()) )
            {
                throw new DocumentException("certificateAuthority was not specified in sslconfig");
            }
            if ( (null == certificateId) || (0 == certificateId.length()) )
            {
                throw new DocumentException("certificateId was not specified in sslconfig");
            }

            mAdminHost2Config.put(adminHost, SSLConfig.createSSLConfig(certificateAuthority, certificateId, certificateRevocationList));
        }
    }

    public String[] getAdminHosts()
    {
        // Returns a new array of the keys in HashMap order, which is unspecified. The array is
        // empty when nothing has been loaded.
        return mAdminHost2Config.keySet().toArray(new String[0]);
    }

    public SSLConfig getSSLConfig(String adminHost)
    {
        // Returns null for a host that was never loaded. The lookup is exact and case-sensitive.
        return mAdminHost2Config.get(adminHost);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        boolean separate = false;
        sb.append('{');
        for (Map.Entry<String,SSLConfig> e : mAdminHost2Config.entrySet())
        {
            if (separate)
                sb.append(", ");
            else
                separate = true;
            // For one loaded host the output looks like {h1=SSLConfig[certAuth=ca.pem, certId=id1,
            // certRevocList=null]}.
            sb.append(e.getKey()).append('=');
            sb.append("SSLConfig[certAuth=").append(e.getValue().getCertificateAuthority());
            sb.append(", certId=").append(e.getValue().getCertificateID());
            sb.append(", certRevocList=").append(e.getValue().getCertificateRevocationList());
            sb.append(']');
        }
        sb.append('}');
        return sb.toString();
    }

    private static String elementAttributeValue(Element elem, String childName, String attributeName) {
        Element childElem = elem.element(childName);
        // Returns null both when the child element is absent and, through dom4j's attributeValue,
        // when the attribute is absent.
        if (null == childElem) return null;
        return childElem.attributeValue(attributeName);
    }
    
    private static void assertElementName(Element elem, String expectedName)
    throws DocumentException
    {
        // The comparison is exact and case-sensitive, so a root named "SSLConfigs" is rejected.
        if ( ! elem.getName().equals(expectedName) )
        {
            throw new DocumentException(String.format("Expected element '%s', but found '%s'.", expectedName, elem.getName()));
        }
    }
}
