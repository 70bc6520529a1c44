// Stand-in for Apache Xindice's org.apache.xindice.util.Configuration (not served by Maven Central):
// a view on a DOM element of a configuration document (attributes and named children).
package org.apache.xindice.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Configuration {

    private final Element element;
    private final boolean readOnly;

    public Configuration(Element element, boolean readOnly) {
        this.element = element;
        this.readOnly = readOnly;
    }

    /** A configuration on the document's root element. */
    public Configuration(Document document, boolean readOnly) {
        this(document.getDocumentElement(), readOnly);
    }

    public Configuration(Element element) {
        this(element, true);
    }

    public Element getElement() {
        return element;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getName() {
        return element.getNodeName();
    }

    /** The first child element with this name, or null. */
    public Configuration getChild(String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return new Configuration((Element) n, readOnly);
            }
        }
        return null;
    }

    /** The attribute's value, or null when it is not set. */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public String getAttribute(String name, String defaultValue) {
        String v = getAttribute(name);
        return v == null ? defaultValue : v;
    }

    public void setAttribute(String name, String value) throws ReadOnlyException {
        if (readOnly) {
            throw new ReadOnlyException("Configuration " + getName() + " is read-only");
        }
        element.setAttribute(name, value);
    }

    public void setAttribute(String name, int value) throws ReadOnlyException {
        setAttribute(name, Integer.toString(value));
    }
}
