/*
 * Models a database node that records the data-source name and vendor type as attributes and owns
 * two sets, one of catalogs and one of schemas. Callers fill the sets through catalogsSet and
 * schemasSet, which return the live sets. childMetadataElements lists every catalog before every
 * schema, so that is the order children are walked in. The deprecated getters only forward to the
 * current accessors.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;

import java.util.ArrayList;
import java.util.Collection;

public class DatabaseElem extends ModelElement implements Database
{

	/**
	 * Public and reassignable; both constructors create the sets, so they are non-null unless code
	 * outside this class replaces them.
	 */
	public ReferenceableSetElem<Catalog> m_catalogCollection = null;
	public ReferenceableSetElem<Schema> m_schemaCollection = null;

	public static final String TAGNAME = "database";

	/* XML */
	public static final String ATTRIBUTE_vendorType="vendorType";

	public DatabaseElem(XmlAttributeGroup attributeGroup)
	{
		super(TAGNAME, attributeGroup);
		m_catalogCollection = new ReferenceableSetElem<Catalog>();
		m_schemaCollection = new ReferenceableSetElem<Schema>();
	}

	public DatabaseElem(String dataSourceName, EVendorType vendorType)
	{
		super(TAGNAME);
		addAttribute("dataSourceName", dataSourceName);
        addAttribute(ATTRIBUTE_vendorType, vendorType.toString());
		m_catalogCollection = new ReferenceableSetElem<Catalog>();
		m_schemaCollection = new ReferenceableSetElem<Schema>();
	}

    public String dataSourceName()
    {
        return this.attributeValue("dataSourceName");
    }

    public Database.EVendorType vendorType()
    {
        final String attributeValue = this.attributeValue(ATTRIBUTE_vendorType);
        // Enum.valueOf needs the stored text to be exactly the name of an EVendorType constant.
        // Other text throws IllegalArgumentException, and a missing attribute, passed as null,
        // throws NullPointerException.
        final EVendorType vendorType = Database.EVendorType.valueOf(attributeValue);
        return vendorType;
    }

	public ReferenceableSet<Catalog> catalogsSet()
	{
		return m_catalogCollection;
	}

	public ReferenceableSet<Schema> schemasSet()
	{
		return m_schemaCollection;
	}

	@Deprecated
    public String getDataSource()
    {
        return this.dataSourceName();
    }

	@Deprecated
    public Database.EVendorType getVendorType()
    {
        return this.vendorType();
    }

	@Deprecated
	public ReferenceableSet<Schema> getSchemaCollection()
	{
		return this.schemasSet();
	}

	@Deprecated
	public ReferenceableSet<Catalog> getCatalogCollection()
	{
		return catalogsSet();
	}

    //
	//	Children Metadata Elements
	//
	protected Collection<MetadataElement> childMetadataElements()
	{
		final Collection<MetadataElement> childElems = new ArrayList<MetadataElement>();

		childElems.addAll(catalogsSet());
		childElems.addAll(schemasSet());

		return childElems;
	}

}
