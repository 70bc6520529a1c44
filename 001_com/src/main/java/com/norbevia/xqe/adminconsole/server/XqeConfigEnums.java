/*
 * Builds a list of allowed values from the XQEConfigEnum children of a DOM node. Each call to
 * readEnums appends to the same list that getEnums returns.
 */
package com.norbevia.xqe.adminconsole.server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XqeConfigEnums
{
    XqeConfigEnums()
    {
    }

    private List<XqeConfigEnum> mEnums = new ArrayList<XqeConfigEnum>();

    public List<XqeConfigEnum> getEnums()
    {
        return mEnums;
    }

    public void readEnums(Node node)
    {
        NodeList enums = node.getChildNodes();
        int size = enums.getLength();

        // Only direct children are scanned; text, comments and elements with other tag names are
        // skipped.
        for (int i = 0; i < size; i++)
        {
            Node childNode = enums.item(i);
            if (Node.ELEMENT_NODE == childNode.getNodeType()
                    && "XQEConfigEnum".equals(childNode.getNodeName()))
            {

                NamedNodeMap attributes = childNode.getAttributes();
                // The name, displayName and value attributes must all be present, or getNamedItem
                // returns null and the chained getNodeValue throws a NullPointerException.
                String name = attributes.getNamedItem("name").getNodeValue();
                String displayName = attributes.getNamedItem("displayName")
                        .getNodeValue();

                String value = attributes.getNamedItem("value").getNodeValue();

                XqeConfigEnum configEnum = new XqeConfigEnum(name, displayName, value);
                mEnums.add(configEnum);
            }
        }
    }
}
