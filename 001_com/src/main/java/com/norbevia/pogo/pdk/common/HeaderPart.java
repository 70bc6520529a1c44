package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

/**
 * Base of the typed views on the parts of a bus header: each wraps the element it reads and
 * changes in place.
 */
abstract class HeaderPart {

    protected final Element mElement;

    /**
     * The element isn't copied, so the view and the message share it.
     */
    protected HeaderPart(Element element) {
        mElement = element;
    }

    /** The element this view reads. */
    public Element getElement() {
        return mElement;
    }

    /** The first child element with the given local name, or null. */
    protected Element child(String localName) {
        return child(mElement, localName);
    }

    /**
     * Matches the local name in any namespace, so prefixed and unprefixed parts are found alike. A
     * null parent gives null.
     */
    protected static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Object o : parent.elements()) {
            Element e = (Element) o;
            if (localName.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    /** The trimmed text of the named child, or null when there is no such child. */
    protected String childText(String localName) {
        Element e = child(localName);
        // Empty, not null, when the child is present but has no text.
        return e == null ? null : e.getTextTrim();
    }

    public String toString() {
        return mElement == null ? "null" : mElement.asXML();
    }
}
