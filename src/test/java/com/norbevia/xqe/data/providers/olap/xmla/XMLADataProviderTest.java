/*
 * Checks that converting an XMLA member unique name to the query service's form and back gives the
 * exact original string. Only configDirectory is set before the XQE configuration is registered,
 * and the provider is built with empty properties.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;

/** The XMLA provider's member unique names, turned to the query service's form and back. */
class XMLADataProviderTest
{
    @Test
    void keepsAClosingBracketOfAMemberKey(@TempDir Path dir)
    {
        Properties props = new Properties();
        props.setProperty("configDirectory", dir.toString());
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XMLADataProvider provider = new XMLADataProvider("XMLA", new Properties());
        // In MDX a doubled ']]' inside brackets stands for one literal ']'. The key part here
        // therefore contains an escaped closing bracket, which must survive both conversions.
        String mun = "[Product].&[a]]b]";
        assertEquals(mun, provider.norbeviaUNToNativeUN(null, null, provider.nativeUNToNorbeviaUN(null, mun)));
    }
}
