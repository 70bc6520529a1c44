package com.norbevia.pogo.contentmanager;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * One object of a Content Manager query result: the item element of the reply, its class (the
 * item's xsi:type, such as "bus:dataSource") and its properties (the item's child elements).
 */
public class CMClass {

    private final Element mItemElement;

    public CMClass(Element itemElement) {
        mItemElement = itemElement;
    }

    public Element getItemElement() {
        return mItemElement;
    }

    /** The item's xsi:type, as written in the reply. */
    public String getCMClassName() {
        // Matched by local name alone, so any "type" attribute counts whatever its namespace, and
        // the first one found wins. The value keeps its prefix, e.g. "bus:dataSource".
        for (Object o : mItemElement.attributes()) {
            Attribute a = (Attribute) o;
            if ("type".equals(a.getName())) {
                return a.getValue();
            }
        }
        return null;
    }

    /** The names of the properties the item holds. */
    public List<String> getPropertyList() {
        List<String> names = new ArrayList<String>();
        // Names come in document order; a repeated property appears more than once.
        for (Object o : mItemElement.elements()) {
            names.add(((Element) o).getName());
        }
        return names;
    }

    /** The element of the named property, or null. */
    public Element getPropertyAsElement(String name) {
        for (Object o : mItemElement.elements()) {
            Element e = (Element) o;
            // Compared by local name; when a name repeats, the first element wins.
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
