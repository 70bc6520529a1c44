/*
 * Turns a content-manager item element into a type name plus a map of named properties, and offers
 * typed accessors over that map. The constructor reads the xsi:type attribute and passes the
 * element to parseItem. parseItem walks the child elements. A child whose value element carries a
 * SOAP-ENC:arrayType attribute becomes a list of nested objects built the same way, and any other
 * child becomes its value text. Every accessor reads through getProperty, so a missing name gives
 * null or the caller's default.
 */
package com.norbevia.xqe.bibushandler.content;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Base class for CM Types, this class represents the base CM SOAP definition. It
 * extends that definition by allowing for the use of SOAP arrays.
 */
public class CMObject
{
    protected static final String DEFAULT_NAME_PROPERTY = "defaultName";

    protected static final String SEARCH_PATH_PROPERTY = "searchPath";

    protected static final String DATA_SOURCE_CONNECTION_PROPERTY = "dataSourceConnectionName";

    private static final Namespace XSI = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final Namespace SOAPENC = new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/"); //$NON-NLS-1$ //$NON-NLS-2$

    private static final QName ARRAY_TYPE = new QName("arrayType", SOAPENC); //$NON-NLS-1$

    private static final QName TYPE = new QName("type", XSI); //$NON-NLS-1$

    private static final String DOM_ELEMENT_VALUE = "value"; //$NON-NLS-1$

    private final String type;

    private final Map<String, Object> props;

    public CMObject(Element cmItemElement)
    {
        // Null when the element has no xsi:type attribute, and toString then prints null as the
        // type.
        this.type = cmItemElement.attributeValue(TYPE);
        this.props = parseItem(cmItemElement);
    }

    public String getType()
    {
        return type;
    }

    protected static Map<String, Object> parseItem(Element itemElement)
    {
        // Child elements are read in document order and keyed by their local name, so a later
        // child with the same name replaces an earlier one.
        Map<String, Object> props = new Flat3Map();
        Iterator<Element> itr = itemElement.elementIterator();
        while (itr.hasNext())
        {
            Element e = (Element) itr.next();
            String name = e.getName();
            Element valueElement = e.element(DOM_ELEMENT_VALUE);
            // A child with no value element adds no property, so getProperty returns null for that
            // name.
            if (valueElement == null)
                continue;
            String arrayType = valueElement.attributeValue(ARRAY_TYPE);
            // Any arrayType value marks an array and its text is not read. Only item children
            // become entries, and each is parsed recursively as its own CMObject with its own
            // type.
            if (arrayType != null)
            {
                List<CMObject> objects = new LinkedList<CMObject>();
                props.put(name, objects);
                Iterator<Element> itr1 = valueElement.elementIterator("item"); //$NON-NLS-1$
                while (itr1.hasNext())
                {
                    CMObject obj = new CMObject(itr1.next());
                    objects.add(obj);
                }
            }
            else
            {
                String value = valueElement.getText();
                if (value != null)
                {
                    props.put(name, value);
                }
            }
        }
        return props;
    }

    public Object getProperty(String name)
    {
        if (props != null)
        {
            return props.get(name);
        }
        return null;
    }

    public List<CMObject> getArrayProperty(String name)
    {
        Object obj = getProperty(name);

        // if this property is a LinkedList it is an array
        if (obj instanceof List)
        {
            return (List<CMObject>) props.get(name);
        }
        return null;
    }

    public String getStringProperty(String name)
    {
        Object obj = getProperty(name);
        if (obj != null)
        {
            // A list property is returned in the list's toString form, not as null.
            return obj.toString();
        }
        return null;
    }

    public boolean getBooleanProperty(String name, boolean defaultvalue)
    {
        Object obj = getProperty(name);
        if (obj != null)
        {
            // Only the text true, in any letter case, gives true: TRUE yields true, while yes or 1
            // yields false. The default applies only when the property is absent.
            return Boolean.valueOf(obj.toString()).booleanValue();
        }
        return defaultvalue;
    }

    public String getDefaultName()
    {
        return getStringProperty(DEFAULT_NAME_PROPERTY);
    }

    public String getSearchPath()
    {
        return getStringProperty(SEARCH_PATH_PROPERTY);
    }

    public String getDataSourceConnectionName()
    {
        return getStringProperty(DATA_SOURCE_CONNECTION_PROPERTY);
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(type);
        buffer.append(":Properties="); //$NON-NLS-1$
        buffer.append(props);
        return buffer.toString();
    }
}
