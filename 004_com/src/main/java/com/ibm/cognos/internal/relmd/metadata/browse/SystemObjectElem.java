/*
 * Holds the name of a system catalog, schema or object, read from an XML element's name attribute
 * or given directly; equality and hashing use that name alone, and the element takes no text or
 * child elements.
 */
package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemCatalog;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemObject;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemSchema;

import org.xml.sax.Attributes;

/** A named system catalog, schema or object, identified by its name.
 */
public class SystemObjectElem implements
        SystemCatalog, SystemSchema, SystemObject, XmlElementHandler {

    private final String m_name;

    public SystemObjectElem(final Attributes parserAttributes) {

        // getValue yields null when the element has no name attribute, and equals and hashCode
        // dereference the name, so the element needs one.
        m_name = parserAttributes.getValue("name");
    }

    public SystemObjectElem(final String name) {
        m_name = name;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(final Object obj) {

        // Names are compared exactly, case included, and hashCode uses the same name so equal
        // elements hash alike.
        return obj instanceof SystemObjectElem
                && getName().equals(((SystemObjectElem) obj).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    // Methods from XmlElementHandler
    // ------------------------------
    @Override
    public void addText(final String text) {
        // do nothing.
    }

    @Override
    public XmlElementHandler createChild(final String elemName,
            final XmlAttributeGroup attributes) {
        // do nothing.
        return null;
    }

    @Override
    public String getTagName() {
        return "systemObject";
    }
}
