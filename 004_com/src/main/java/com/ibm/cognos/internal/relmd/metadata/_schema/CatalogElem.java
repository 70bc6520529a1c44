/*
 * Represents a catalog node of the metadata model that owns a set of schemas. Schemas enter the
 * set in two ways: createChild builds a SchemaElem from the attributes of a nested schema element
 * while XML is read, or callers add to the set that schemasSet returns. childMetadataElements then
 * hands those schemas back as this node's children.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;

import java.util.ArrayList;
import java.util.Collection;

import org.dom4j.ElementHandler;

public class CatalogElem extends ModelElement implements Catalog
{
    /** The schemas of this catalog. */
    ReferenceableSetElem<Schema> m_schemaMap = new ReferenceableSetElem<Schema>();

    //
    //	Construction
    //

    /* XML */
    public static final String ELEMENT_catalog="catalog";

    public CatalogElem(XmlAttributeGroup attributes)
    {
        super(ELEMENT_catalog, attributes);
    }

    public CatalogElem(String objectName, String objectDescription)
    {
       super(ELEMENT_catalog, objectDescription, objectName, true);

    }

    //
    //	Properties
    //

    public ReferenceableSet<Schema> schemasSet()
    {
        return m_schemaMap;
    }

    //
    //	Children Metadata Elements
    //
    @Override
    protected Collection<MetadataElement> childMetadataElements()
    {
        // A fresh list is built on every call, so callers may change it without touching
        // m_schemaMap.
        Collection<MetadataElement> childElems = new ArrayList<MetadataElement>();
        Collection<Schema> schemaCollection = m_schemaMap;
        childElems.addAll(schemaCollection);

        return childElems;
    }

    //
    //	Metadata Element Generation
    //
    protected ElementHandler createChild(String elemName, XmlAttributeGroup attributes)
    {
        ElementHandler returnValue = null;

        // Only an element named schema is handled; any other name adds nothing. The handler
        // returned is always null, since returnValue is never reassigned.
        if ("schema".equals(elemName))
        {
            final SchemaElem schema = new SchemaElem(attributes);
            final Collection<Schema> schemas = schemasSet();
            schemas.add(schema);
        }

        return returnValue;
    }

    @Deprecated
    public ReferenceableSet<Schema> getSchemaCollection()
    {
        return schemasSet();
    }

}
