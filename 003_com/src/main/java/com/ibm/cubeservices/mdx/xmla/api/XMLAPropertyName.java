/*
 * Holds a property's name read from the PROPERTY_NAME child of an XML/A schema row, together with
 * its level. The hierarchy is obtained through the level.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.IHierarchy;
import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IPropertyName;
import com.ibm.cubeservices.mdx.common.MDXException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLAPropertyName implements IPropertyName {

    private XMLAConnection con;
    private ILevel level;
    private String name;

    public XMLAPropertyName(XMLAConnection connection, ILevel lev, Node propertyNode) {
        this.con = connection;
        this.level = lev;
        NodeList nodes = propertyNode.getChildNodes();
        // If PROPERTY_NAME occurs more than once, the last occurrence wins. Without it, getName
        // returns null.
        for (int i=0; i<nodes.getLength(); i++)
            if (nodes.item(i).getLocalName() != null &&
                nodes.item(i).getLocalName().equals("PROPERTY_NAME")) {
                name = nodes.item(i).getTextContent();
            }
    }

    public IHierarchy getHierarchy() throws MDXException {
        return level.getHierarchy();
    }

    public ILevel getLevel() throws MDXException {
        return level;
    }

    public String getName() throws MDXException {
        return name;
    }
}
